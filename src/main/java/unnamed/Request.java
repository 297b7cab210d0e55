/*
 * Holds one request's state for RequestHandler: a generated id, an optional PushTask stream, and
 * timing and priority fields. The stream notifications go out only while isInteractive holds, that
 * is while a stream exists and is open. close needs only a stream.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class Request {

    public PushTask stream;
    public RequestHandler handler;
    public EventHandler owner;
    public long deadline;
    public Object payload;
    public String requestId;
    public int timerId;
    public int timeoutSeconds;
    public int type;
    public int priority;
    public int retryCount;
    public Object[] args;
    public int[] values;
    public boolean deferrable;
    public boolean highPriority;

    private static int idCounter;
    private static long dayStart;

    public Request(RequestHandler requestHandler, int t) {
        requestId = generateId();

        handler = requestHandler;
    }

    public final void createStream() {
        stream = new PushTask(this);
    }

    public final boolean isInteractive() {
        return stream != null && stream.open;
    }

    public final void resetStream() {
        if (isInteractive()) {
            stream.notifyResumed();
        }
    }

    public final void markApproved() {
        if (isInteractive())
            stream.notifyPaused();
    }

    public final void pause() {
        if (isInteractive()) {
            stream.notifyFinished();
        }
    }

    public final void close() {
        if (stream != null) {
            stream.close();
        }
    }

    // Id is the current time in milliseconds followed by a zero-padded sequence number.
    private static String generateId() {
        // The counter is shared by the class and padded to four digits: 7 gives 0007, while 12345
        // stays as it is.
        String unique = String.valueOf(idCounter++);
        while (unique.length() < 4) {
            unique = new StringBuffer().append("0").append(unique).toString();
        }
        long curr = System.currentTimeMillis();
        // Start of the local day in UTC milliseconds, using the raw offset, which excludes
        // daylight saving; the block below runs only when the day changes.
        long day = curr - (curr + TimeZone.getDefault().getRawOffset()) % 86400000;
        if (day != dayStart) {
            dayStart = day;
            StringBuffer dayStr = new StringBuffer();
            // The calendar is stored by the AppService constructor, so generating an id before
            // that service exists fails here.
            Calendar cal = (Calendar) RuntimeUtils.getAttribute("handler.calendar");
            dayStr.append(cal.get(Calendar.YEAR));
            dayStr.append(cal.get(Calendar.MONTH) + 1);
            dayStr.append(cal.get(Calendar.DAY_OF_MONTH));
            dayStr.toString();
        }
        return String.valueOf(new StringBuffer().append(System.currentTimeMillis()).append(unique).toString());
    }

    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();

        // Prints only the request id.
        sb.append("Request{, request_id='").append(requestId).append('\'').append('}');
        return sb.toString();
    }
}
