/*
 * Mutable event record: target handler, a code, three int arguments and three object payloads,
 * plus done and result that EventQueue uses to return a reply to a waiting sender. pooled marks
 * instances taken from ObjectPool.
 */
package unnamed;

public class jz {
 
  public EventHandler target;
  public int code;
  public int arg1;
  public int arg2;
  public int arg3;
  public Object data;
  public Object data2;
  public Object data3;
  /**
   * EventQueue reads and writes done under this event's own monitor.
   */
  public boolean done;
  public int result;
  boolean pooled;

  public jz() {
  }

  public jz(int what, int type, int arg, int arg2, Object data1, Object data2, Object data3) {
    this.code = what;
    this.arg1 = type;
    this.arg2 = arg;
    this.arg3 = 0;
    this.data = data1;
    this.data2 = data2;
    this.data3 = null;
  }

  public jz(EventHandler target, int code, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3) {
    this.target = target;
    this.code = code;
    this.arg1 = arg1;
    this.arg2 = arg2;
    this.arg3 = arg3;
    this.data = data1;
    this.data2 = data2;
    this.data3 = data3;
  }

  public final void reset(EventHandler target, int event, int a, int b, int c, Object obj1, Object obj2, Object obj3) {
    this.target = target;
    this.code = event;
    this.arg1 = a;
    this.arg2 = b;
    this.arg3 = c;
    this.data = obj1;
    this.data2 = obj2;
    this.data3 = obj3;
  }
}
