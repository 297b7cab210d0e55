/*
 * A one-shot timer task for a long press. It posts message 900001 with 1003 to the canvas, which
 * re-sends the last pointer position as event 600013, and then removes itself and clears
 * pointerHeld.
 */
package unnamed;

final class PointerHoldTask implements Task {

    private final MainCanvas owner;

    PointerHoldTask(MainCanvas owner) {
        this.owner = owner;
    }

    public final long nextDelay() {
        GameMidlet.getInstance().postEvent(owner, 900001, 1003, 0, 0, null, null, null);
        if (owner.pointerHeld) {
            owner.cancel(this);
        }
        owner.pointerHeld = false;
        return Long.MAX_VALUE;
    }
}
