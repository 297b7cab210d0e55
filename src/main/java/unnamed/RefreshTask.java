/*
 * Runnable that lays out the home header panel again and then refreshes the whole canvas.
 */
package unnamed;

final class RefreshTask implements Runnable {
	private final HomeScreen home;

	RefreshTask(HomeScreen m) {
		this.home = m;
	}

	public final void run() {
		HomeScreen.getRoot(this.home).layoutItems();
		MainCanvas.getInstance().refreshAll();
	}
}
