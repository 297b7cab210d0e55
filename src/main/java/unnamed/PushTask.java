/*
 * Tracks a request's stream and sends stage events 0 to 3 to its own AdCache from the notify
 * methods. It cancels the request's timer on close and asks the app service to close the stream on
 * cancel.
 */
package unnamed;

public class PushTask
{
    public Request request;
    public boolean open;
    public AdCache queue;
    public Object payload;
    
    public PushTask() {
    }
    
    public static String folderName(final int i) {
        try {
            // Indexes 0 to 7 map to folder names, with 5 to 7 all giving "mail"; any other index
            // returns null.
            return new String[] { "mail", "usr", "sys", "draft", "sent", "mail", "mail", "mail" }[i];
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public PushTask(final Request request) {
        // Only this constructor creates the AdCache that the notify methods use.
        this.queue = new AdCache();
        this.request = request;
        this.open = true;
    }
    
    public void close() {
        ((TimeKeeper)RuntimeUtils.getAttribute("time-keeper")).cancel(this.request.timerId);
    }
    
    public void notifyStarted() {
        this.queue.handleEvent(900001, 9000, 0, 0, this, this.payload, null);
    }
    
    public void notifyPaused() {
        this.queue.handleEvent(900001, 9000, 1, 0, this, this.payload, null);
    }
    
    public void notifyResumed() {
        this.queue.handleEvent(900001, 9000, 2, 0, this, this.payload, null);
    }
    
    public void notifyFinished() {
        this.queue.handleEvent(900001, 9000, 3, 0, this, this.payload, null);
    }
    
    public void cancel() {
        ((AppService)RuntimeUtils.getAttribute("app.serv")).closeStream(this);
    }
}
