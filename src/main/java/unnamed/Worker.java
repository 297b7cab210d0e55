/*
 * Background event loop: handling code 1000000 loops over its own EventQueue until a stop event
 * arrives, with a as the wait timeout. Targeted events are dispatched, while null-target events
 * act as control codes. After dispatched work, once the queue drains, it notifies its AdCache with
 * 900001.
 */
package unnamed;

public final class Worker implements EventHandler {
 
  public String name;
  public EventQueue queue;
  private AdCache dispatcher;
  private int timeout;
  private boolean pending;

  /**
   * Constructor for the Worker object
   */
  public Worker(String name) {
    queue = new EventQueue();
    this.name = name;
    dispatcher = new AdCache();
    timeout = 0;
  }

  public final void enqueue(jz event) {
    queue.addEvent(event);
  }

  public final int handleEvent(int event, int a, int b, int c, Object obj1, Object obj2, Object obj3) {
    switch (event) {
      case 1000000:
        boolean running = true;
        timeout = a;
        try {
          while (running) {
            jz ev = queue.take();
            if (ev.target != null) {
              queue.dispatch(ev);
              pending = true;
            } else switch (ev.code) {
              // The idle event: wait for work, and if events were dispatched since the last idle
              // pass and none remain, notify once.
              case 1879048191:
                Thread.yield();
                queue.waitForEvent(timeout);
                if (pending && !queue.hasPending()) {
                  pending = false;
                  dispatcher.handleEvent(900001, 1879048191, 0, 0, null, null, null);
                }
                break;
              // 2147483645 sets the wait timeout from arg1; 2147483646 ends the loop.
              case 2147483645:
                timeout = ev.arg1;
                break;
              case 2147483646:
                running = false;
                break;
              default:
                break;
            }
            queue.finish(ev);
          }
        } catch (Exception ex) {
          throw new GameException((byte) 0);
        }
      default:
        return 0;
    }
  }
}
