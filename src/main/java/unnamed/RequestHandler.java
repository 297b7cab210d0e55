/*
 * Base for channels that process Requests, sharing one static table of pending requests keyed by
 * the hash of the request id. requestApproval queues a request on the AppService stored as
 * app.serv. When the session is ready, that service calls onApproved. onApproved runs
 * handleRequest and, for interactive or deferrable requests, schedules a timeout that returns as
 * event 90007. A request must be stored with storeRequest first, or onApproved ignores it.
 */
package unnamed;

public abstract class RequestHandler extends CommandHandler implements EventHandler {
    private static IntHashMap requestTable = new IntHashMap();

    public static void storeRequest(Request request) {
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArg("handler", "request set={0}", request.requestId);
        }
        // Ids with equal hash codes share one slot, so a later request replaces the earlier one.
        requestTable.put(request.requestId.hashCode(), request);
    }

    public static Request findRequest(String requestId) {
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArg("handler", "request get={0}", requestId);
        }
        // A null id yields null without a lookup.
        if (requestId == null) {
            return null;
        }
        Request response = (Request) requestTable.get(requestId.hashCode());
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArgs2("handler", "request return={0}, {1}", String.valueOf(requestId), String.valueOf(response));
        }
        return response;
    }

    public static void remove(String requestId) {
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArg("handler", "request del={0}", requestId);
        }
        // A null id throws NullPointerException here.
        requestTable.remove(requestId.hashCode());
    }

    public static void retryHighPriority() {
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArg("handler", "retry very high priority requests", String.valueOf(requestTable.size()));
        }
        HashEntryIterator iter = requestTable.entryIterator();
        while (iter.hasNext()) {
            IntHashEntry entry;
            Request request = (Request) (entry = iter.next()).value;
            // Only interactive high-priority requests with a handler are re-run, directly rather
            // than through the queue; other entries stay in the table.
            if (request.handler != null && request.isInteractive() && request.highPriority) {
                request.markApproved();
                request.handler.handleRequest(request);
            }
        }

    }

    public static void retryAll() {
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArg("handler", "retry all request of {0} total", String.valueOf(requestTable.size()));
        }
        HashEntryIterator iter = requestTable.entryIterator();
        while (iter.hasNext()) {
            IntHashEntry entry;
            Request request = (Request) (entry = iter.next()).value;
            // Interactive requests with a handler are queued again for approval; every other entry
            // is removed from the table during the walk.
            if (request.handler != null && request.isInteractive()) {
                request.resetStream();
                AppService service = (AppService) RuntimeUtils.getAttribute("app.serv");
                service.enqueueRequest(request.handler, request);
            } else {
                iter.remove();
            }
        }
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArg("handler", "number of retried request = {0}", String.valueOf(requestTable.size()));
        }
    }

    protected abstract void handleRequest(Request request);

    static boolean isDisabled() {
        return false;
    }

    public final void requestApproval(Request request) {
        if (Log.isInfoEnabled("handler")) {
            Log.logInfoArgs2("handler", "{1} requesting approval for {0}", request, getClass().getName());
        }
        AppService service = (AppService) RuntimeUtils.getAttribute("app.serv");
        service.enqueueRequest(this, request);
    }

    final void onApproved(Request request) {
        // Requests removed from the table after queuing are ignored.
        if (requestTable.containsKey(request.requestId.hashCode())) {
            if (Log.isInfoEnabled("handler")) {
                Log.logInfoMessage("handler", "request approved");
            }
            request.markApproved();
            handleRequest(request);
            if (request.isInteractive() || request.deferrable) {
                request.deadline = System.currentTimeMillis() + request.timeoutSeconds;
                if (Log.isInfoEnabled("handler")) {
                    Log.logInfoArg("handler", "interactive request, timeout within {0}s", String.valueOf((request.deadline - System.currentTimeMillis()) / 1000L));
                }
                AppService service = (AppService) RuntimeUtils.getAttribute("app.serv");
                // Schedules a timer with this handler and the service queue; the returned id is
                // kept in timerId.
                request.timerId = ((TimeKeeper) RuntimeUtils.getAttribute("time-keeper")).schedule(request.deadline, this, request.priority, service.queue, request);
            }
        }
    }

    public int handleEvent(int type, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3) {
        switch (type) {
            case 90007:
                final Request timedOutRequest = (Request) obj1;
                // Timeouts for requests already removed are ignored. Interactive or deferrable
                // requests reset their stream and reconnect through registry.
                if (requestTable.containsKey(timedOutRequest.requestId.hashCode())) {
                    if (Log.isInfoEnabled("handler")) {
                        Log.logInfoArg("handler", "request timeout {0}", timedOutRequest);
                    }

                    if (timedOutRequest.isInteractive() || timedOutRequest.deferrable) {
                        if (Log.isInfoEnabled("handler")) {
                            Log.logInfoMessage("handler", "request is interactive, stream reconnection begin");
                        }
                        timedOutRequest.resetStream();
                        registry.reconnect();
                    } else {
                        if (Log.isInfoEnabled("handler")) {
                            Log.logInfoArg("handler", "interactive request timeout, state is {0}", String.valueOf(timedOutRequest.isInteractive()));
                        }
                    }
                }
                break;
        }
        return 0;
    }
}
