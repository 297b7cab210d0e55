/*
 * A timer task that re-sends the owner's last key as event 60003 and asks to run again after
 * keyTimer × 33 ms.
 */
package unnamed;

final class KeyRepeatTask implements Task {

    private final MainCanvas owner;

    KeyRepeatTask(MainCanvas owner) {
        this.owner = owner;
    }

    public final long nextDelay() {
        owner.handleKey(owner.lastKey, 60003);
        // With keyTimer at 10, the value keyPressed sets, the next repeat comes 330 ms later.
        return MainCanvas.getKeyTimer(owner) * 33;
    }
}
