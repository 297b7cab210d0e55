/*
 * A Runnable that only asks the owning canvas to paint its queued components.
 */
package unnamed;

final class RelayoutTask implements Runnable {

    private final MainCanvas owner;

    RelayoutTask(MainCanvas owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.flushPaint();
    }
}
