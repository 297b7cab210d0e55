/*
 * Runs SyncJob requests one at a time, with every change routed through handleEvent so that the
 * pending list and the active job are only touched there. enqueue posts event 90005/5100, which
 * adds a request unless one with the same handle and mode is already active or pending. dispatch
 * posts 5200, which starts the first pending job by calling its owner's onOpen for mode 1 and
 * onClose otherwise. A job's finish posts 5101, which releases it and starts the next, while event
 * 900002 clears or cancels the work.
 */
package unnamed;

public final class Scheduler implements Plugin, EventHandler {

    /**
     * Waiting requests; active is the single started job, and 5200 starts another only while
     * active is null.
     */
    private ModCountVector pending;
    private SyncJob active;

    public Scheduler(String name) {
        this.pending = new ModCountVector();
        // Registers this instance under the given name so other code can look it up through
        // RuntimeUtils.
        RuntimeUtils.setAttribute(name, this);
    }

    public final void applyConfig(Config config) {
    }

    public final void attach(AppService service) {
        service.addListener(this);
    }

    /**
     * The request must be a non-null SyncJob, since the 5100 case reads its handle and mode.
     */
    public final int enqueue(SyncJob request) {
        EventQueue queue = (EventQueue) RuntimeUtils.getAttribute("service.queue");
        
        return queue.postWithTarget(this, 90005, 5100, 0, 0, request, null, null);
    }

    public final void dispatch() {
        EventQueue queue = (EventQueue) RuntimeUtils.getAttribute("service.queue");
        queue.enqueueWithTarget(this, 90005, 5200, 0, 0, null, null, null);
    }

    /**
     * Only case 5100 can return 1. Example: with handle 7 mode 1 active, a second handle 7 mode 1
     * request returns 1 unadded, a copy already pending returns 0, and handle 7 mode 2 is added.
     */
    public final int handleEvent(int what, int action, int arg1, int arg2, Object obj1, Object obj2, Object obj3) {
        SyncJob request;
        int i;
        switch (what) {
            case 90005:
            switch (action) {
                case 5100:
                    // Adds the request unless the same handle and mode is already active or pending
                    request = (SyncJob) obj1;
                    if (this.active == null || this.active.handle != request.handle || this.active.mode != request.mode) {
                        for (i = 0; i < this.pending.size(); ++i) {
                            SyncJob queued;
                            if ((queued = (SyncJob) this.pending.elementAt(i)).handle == request.handle && queued.mode == request.mode) {
                                return 0;
                            }
                        }

                        this.pending.addElement(obj1);
                    }

                    return 1;
                case 5101:
                    // A request finished: release it and start the next one
                    request = (SyncJob) obj1;
                    // A finish from a job that is not the active one leaves active in place but
                    // still tries to start the next.
                    if (this.active != null && this.active.handle == request.handle && this.active.mode == request.mode) {
                        this.active = null;
                    }

                    if (this.pending.size() > 0) {
                        // Calls the start case directly, so the next job begins within this same
                        // event.
                        this.handleEvent(90005, 5200, 0, 0, (Object) null, (Object) null, (Object) null);
                    }

                    return 0;
                case 5200:
                    // Starts the highest-priority pending request if none is active
                    if (this.pending.size() > 0 && this.active == null) {
                        // Sorts on every start because requests may be added in any order;
                        // sortSimple sorts descending, so the lowest priority value is at index 0.
                        this.pending.sortSimple();
                        request = (SyncJob) this.pending.firstElement();
                        // Set before the owner callback so finish can post 5101 back to this
                        // scheduler.
                        request.scheduler = this;
                        this.active = request;
                        this.pending.removeElementAt(0);
                        if (request.mode == 1) {
                            request.owner.onOpen(request);
                        } else {
                            request.owner.onClose(request);
                        }
                    }

                    return 0;
                default:
                    return 0;
            }
            // Action 10008 only clears active. Action 10009 first calls onPause for mode 1 jobs
            // and onResume for others, pending jobs then the active one, and empties the list.
            case 900002:
            switch (action) {
                case 10008:
                    break;
                case 10009:
                    for (i = 0; i < this.pending.size(); ++i) {
                        SyncJob queued;
                        if ((queued = (SyncJob) this.pending.elementAt(i)).mode == 1) {
                            queued.owner.onPause(queued);
                        } else {
                            queued.owner.onResume(queued);
                        }
                    }

                    if (this.active != null) {
                        if (this.active.mode == 1) {
                            this.active.owner.onPause(this.active);
                        } else {
                            this.active.owner.onResume(this.active);
                        }
                    }

                    this.pending.removeAllElements();
                    break;
                default:
                    return 0;
            }

            // Reached only through the 10008 and 10009 breaks.
            this.active = null;
        }

        return 0;
    }

    public final long getIntervalMillis() {
        return 0L;
    }
}
