/*
 * Pairs a task with its absolute due time in milliseconds; 0 means it is due at once.
 */
package unnamed;

final class TimerEntry {

    Task task;
    long nextRun = 0;

    public TimerEntry(MainCanvas canvas, Task task) {
        this.task = task;
    }
}
