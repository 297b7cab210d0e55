/*
 * FIFO of jz events guarded by the queue's monitor, shared between posting threads and one
 * consumer thread. The consumer calls take, which records it as owner and returns the next event,
 * or a shared idle event when empty, then hands that event to dispatch and finish. send runs an
 * event inline on the owner thread; other threads enqueue it and wait on the event until dispatch
 * or finish marks it done and notifies. When pooling is on, events come from and return to an
 * ObjectPool.
 */
package unnamed;

public final class EventQueue {

  private LinkedQueue queue;
  private Thread owner;

  private jz current;
  private jz idleEvent;
  public EventFilter handler;
  private ObjectPool pool;
  private boolean pooling;

  public EventQueue() {
    this(false);
  }

  public EventQueue(boolean pooling) {
    queue = new LinkedQueue();
    idleEvent = new jz();
    // Worker treats this code as the signal to wait for new work.
    idleEvent.code = 1879048191;
    this.pooling = pooling || RuntimeUtils.parseBoolean(RuntimeUtils.getProperty("mq.pool", ""));
    this.pooling = false;
    if (this.pooling) pool = new ObjectPool(2);
  }

  public final jz take() {
    // Only the thread that last called take counts as owner in send.
    owner = Thread.currentThread();
    jz ev;
    synchronized (queue) {
      if (!queue.isEmpty()) {
        ev = (jz) queue.get();
      } else ev = idleEvent;
    }
    // done is cleared on every taken event, including the reused idle event.
    ev.done = false;
    current = ev;
    return ev;
  }

  public final jz getCurrent() {
    return current;
  }

  /**
   * On the owner thread the event runs at once, because waiting there would stall the only
   * consumer; timeout is not used.
   */
  public final int send(jz ev, int timeout) {
    if (owner == Thread.currentThread()) {
      if (ev.target == null) handler.accept(ev);
        else dispatch(ev);
        ev.done = true;
      return ev.result;
    }
    addEvent(ev);
    // The done check shares the event's lock with dispatch and finish, so a notify that lands
    // between addEvent and the wait is not lost.
    synchronized (ev) {
      if (!ev.done)
        RuntimeUtils.waitFor(ev, 0L);
    }
    return ev.result;
  }

  public final int postWithTarget(EventHandler target, int code, int arg1, int arg2, int arg3, Object data, Object data2, Object data3) {
    jz ev;
    if (pooling) {
      ev = (jz) pool.acquire(cachedClass == null ? (cachedClass = classOf("unnamed.jz")) : cachedClass);
      ev.done = false;
      ev.pooled = true;
      ev.reset(target, code, arg1, arg2, arg3, data, data2, data3);
    } else ev = new jz(target, code, arg1, arg2, arg3, data, data2, data3);
    return send(ev, 0);
  }
 
  private static Class cachedClass;

  public final void enqueueWithTarget(EventHandler target, int code, int arg1, int arg2, int arg3, Object data, Object data2, Object data3) {
    jz ev;
    if (pooling) {
      ev = (jz) pool.acquire(cachedClass == null ? (cachedClass = classOf("unnamed.jz")) : cachedClass);
      ev.done = false;
      ev.pooled = true;
      ev.reset(target, code, arg1, arg2, arg3, data, data2, data3);
    } else ev = new jz(target, code, arg1, arg2, arg3, data, data2, data3);
    addEvent(ev);
  }

  public final void postEvent(int code, int arg1, int arg2, int arg3, Object data, Object data2, Object data3) {
    enqueueWithTarget(null, code, arg1, arg2, 0, data, data2, null);
  }

  /**
   * notifyAll wakes a consumer blocked in waitForEvent.
   */
  public final void addEvent(jz ev) {
    synchronized (queue) {
      queue.add(ev);
      queue.notifyAll();
    }
  }

  /**
   * The emptiness check and the wait both happen under the queue lock, so an addEvent cannot slip
   * in between them.
   */
  public final void waitForEvent(long timeout) {
    synchronized (queue) {
      Thread.yield();
      if (queue.isEmpty()) {
        RuntimeUtils.waitFor(queue, timeout);
      }
    }
  }

  public final void dispatch(jz ev) {
    // current points at ev during the handler call and is restored in finally, so nested
    // dispatches see the innermost event. If the handler throws, the exception is printed and ev
    // stays not done until finish marks it.
    jz prev = current;
    current = ev;
    try {
      ev.result = ev.target.handleEvent(ev.code, ev.arg1, ev.arg2, ev.arg3, ev.data, ev.data2, ev.data3);
      synchronized (ev) {
        ev.done = true;
        ev.notifyAll();
      }
      if (pooling && ev.pooled) {
        ev.pooled = false;
        pool.release(ev);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      current = prev;
    }
  }

  public final void finish(jz ev) {
    synchronized (ev) {
      ev.done = true;
      ev.notifyAll();
    }
    if (pooling && ev.pooled) {
      ev.pooled = false;
      pool.release(ev);
    }
  }

  public final boolean hasPending() {
    synchronized (queue) {
      return !queue.isEmpty();
    }
  }

  private static Class classOf(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
