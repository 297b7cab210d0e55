/*
 * Runs timed events: schedule, reschedule and cancel keep ScheduledEvent entries in the queue in
 * ascending time order under the queue's lock, and notify it after every change. handleEvent with
 * command 1000000 loops, waiting on the queue until its first event is due, then removes it and,
 * outside the lock, posts it to its target EventQueue with its sink, code and payload. Command
 * 1000001 clears running so that loop ends. ensureInstance creates the single static instance when
 * none exists yet.
 */
package unnamed;

public final class TimeKeeper implements EventHandler
{
    private static TimeKeeper instance;

    private final LinkedQueue queue = new LinkedQueue();
    private boolean running;

    public static void ensureInstance()
    {
        if(instance == null)
            instance = new TimeKeeper();
    }

    public TimeKeeper()
    {
        RuntimeUtils.startPrioritizedThread("time-keeper", this, 10, null, 0, 11);
        RuntimeUtils.setAttribute("time-keeper", this);
    }

    /**
     * Returns the new event's serial, which reschedule and cancel use to find it. notifyAll runs
     * in finally so a waiting dispatch loop wakes to recompute its wait even when the new event is
     * earlier than the one it was waiting for.
     */
    public final int schedule(long time, EventHandler sink, int code, EventQueue target, Object payload)
    {
        synchronized(queue)
        {
            try
            {
                final ScheduledEvent event = new ScheduledEvent(time, sink, code, target, payload);
                insert(event);
                return event.serial;
            }
            finally
            {
                queue.notifyAll();
            }
        }
    }

    /**
     * Puts the event before the first one with an equal or later time; the caller holds the
     * queue's lock.
     */
    private void insert(ScheduledEvent event)
    {
        // Ties go to the newest event: after A and then B are both scheduled at time 100, B comes
        // first.
        final QueueIterator iter = queue.newIterator();
        while(iter.hasNext())
        {
            if(((ScheduledEvent)iter.next()).time >= event.time)
            {
                iter.insertBeforeCurrent(event);
                return;
            }
        }
        queue.add(event);
    }

    /**
     * Returns false when no event has the serial, for example one that has already been dispatched
     * or cancelled.
     */
    public final boolean reschedule(long serial, long newTime)
    {
        synchronized(queue)
        {
            try
            {
                final QueueIterator iter = queue.newIterator();
                ScheduledEvent event;
                while(iter.hasNext())
                {
                    event = (ScheduledEvent)iter.next();
                    if(event.serial == serial)
                    {
                        // Update the time.
                        event.time = newTime;
                        // The event is moved to its new place so that the queue stays ascending.
                        iter.remove();
                        insert(event);
                        return true;
                    }
                }

                return false;
            }
            finally
            {
                queue.notifyAll();
            }
        }
    }

    /**
     * Removes only the first event with the serial and does nothing when there is none.
     */
    public final void cancel(long serial)
    {
        synchronized(queue)
        {
            try
            {
                final QueueIterator iter = queue.newIterator();
                ScheduledEvent event;
                while(iter.hasNext())
                {
                    event = (ScheduledEvent)iter.next();
                    if(event.serial == serial)
                    {
                        iter.remove();
                        return;
                    }
                }
            }
            finally
            {
                queue.notifyAll();
            }
        }
    }

    public final int handleEvent(int command, int arg1, int arg2, int arg3, Object source, Object extra, Object related)
    {
        switch(command)
        {
            case 1000000:
            {
            running = true;

            // An empty queue leaves nextEventTime at 0, which the wait branch turns into a wait
            // time of 0.
            long nextEventTime = 0;
            ScheduledEvent nextEvent = null;
            ScheduledEvent event;

            while(running)
            {
                synchronized(queue)
                {
                    if(queue.size > 0)
                    {
                        event = (ScheduledEvent)queue.first();
                        nextEventTime = event.time;
                        // The event is due. Do it...
                        if(event.time <= System.currentTimeMillis())
                        {
                            // A due event is removed under the lock but dispatched only after the
                            // lock is released, so posting it never blocks schedule calls.
                            queue.remove(event);

                            nextEvent = event;
                        }
                    }
                    else
                        nextEventTime = 0;

                    final long time = System.currentTimeMillis();
                    // A due first event takes the yield branch, so it is dispatched at once;
                    // otherwise the loop waits its remaining time, so an event 500 ms away gives
                    // waitFor(queue, 500).
                    if(nextEventTime == 0 || nextEventTime > System.currentTimeMillis())
                    {
                        long waitTime = nextEventTime - time;
                        if(waitTime < 0)
                            waitTime = 0;
                        RuntimeUtils.waitFor(queue, waitTime);
                    }
                    else
                        Thread.yield();
                }

                if(nextEvent != null && nextEvent.time <= System.currentTimeMillis())
                {
                    // Handle the event.
                    nextEvent.target.enqueueWithTarget(nextEvent.sink, 90007, nextEvent.code, 0, 0, nextEvent.payload, null, null);

                    // Cleared so the next pass does not dispatch the same event again.
                    nextEvent = null;
                }
            }

            break;
            }

            case 1000001:
                // The loop checks running only between passes, so clearing it takes effect after
                // the current wait or dispatch.
                running = false;
                RuntimeUtils.notifyWaiters(queue);
                break;
        }

        return 0;
    }
}
