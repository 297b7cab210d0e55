package unnamed;

/**
 * Runs on the UI thread after a client cycle; starts the task's next cycle on a thread of its own.
 */
final class ResultCallback implements Runnable {
	private final ClientTask task;

	ResultCallback(ClientTask task) {
		this.task = task;
	}

	public final void run() {
		// A fresh thread per cycle, so run returns to the UI thread at once.
		new Thread(this.task).start();
	}
}
