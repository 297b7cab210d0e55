/*
 * Records one event to deliver at a given time, with its handler, code, target queue and payload,
 * tagged with a serial number.
 */
package unnamed;

final class ScheduledEvent {
  private static int nextId = 1;

  int serial;
  long time;
  EventHandler sink;
  int code;
  EventQueue target;
  Object payload;

  ScheduledEvent(long time, EventHandler sink, int code,
                  EventQueue target, Object payload) {
    // Serials come from a shared counter, so later events get larger numbers.
    this.serial = nextId++;
    this.time = time;
    this.sink = sink;
    this.code = code;
    this.target = target;
    this.payload = payload;
  }
}
