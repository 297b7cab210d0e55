package unnamed;

/**
 * A sync request, ordered among others by priority through compareTo.
 */
public final class SyncJob implements Sortable {

    public int handle;
    public int type;
    public int priority;
    public AbstractHandler owner;
    public Scheduler scheduler;
    public int mode;

    public SyncJob(AbstractHandler owner) {
        this.owner = owner;
    }

    public final void finish() {
        EventQueue queue = (EventQueue) RuntimeUtils.getAttribute("service.queue");
        // Posts the finish message to the scheduler set when this request was started, so finish()
        // only has a target once it has been dispatched.
        queue.enqueueWithTarget(this.scheduler, 90005, 5101, 0, 0, this, null, null);
    }

    // Lower priority values run first
    public final int compareTo(Object other) {
        SyncJob request;
        // Returns -1 when this priority is greater, so sortSimple, which sorts descending, puts
        // priority 3 ahead of 5.
        return this.priority == (request = (SyncJob) other).priority ? 0 : (this.priority <= request.priority ? 1 : -1);
    }

    public final String toString() {
        // Identified by handle alone.
        return "" + this.handle;
    }
}
