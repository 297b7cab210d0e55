/*
 * Adapts an EventHandler to a TimerTask: run passes the stored limit, level and argument to
 * handleEvent with zeros and nulls for the rest. A ProcessingException from the handler is
 * rethrown unchanged; any other exception is printed and replaced by a ProcessingException with
 * code 0.
 */
package unnamed;

import java.util.TimerTask;

public final class ScheduledTask extends TimerTask {
    private int limit;
    private Object argument;
    private int level;
    private EventHandler task;

    // The limit parameter is ignored; 1000000 is always used.
    public ScheduledTask(final EventHandler task, final int limit, final int level, final Object argument) {
        super();
        this.task = task;
        this.limit = 1000000;
        this.level = level;
        this.argument = argument;
    }

    public final void run() {
        try {
            this.task.handleEvent(this.limit, this.level, 0, 0, this.argument, null, null);
        } catch (ProcessingException ex) {
            throw ex;
        } catch (final Exception e) {
            e.printStackTrace();
            final EventHandler changeListener;
            (changeListener = this.task).getClass();
            throw new ProcessingException((byte)0);
        }
    }
}
