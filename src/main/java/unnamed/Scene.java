/*
 * Base for scenes that SceneManager creates and caches, setting state to 1 for a new scene and 2
 * for a reused one. Event 900000, also raised by sendEvent, is forwarded to next when set; update
 * disposes the view.
 */
package unnamed;

public abstract class Scene implements EventHandler {
 
  public int state;
  public EventHandler next;

  /**
   * получить представление
   */
  public abstract Component getView();
  
  public final void markTime(int count) {
    System.currentTimeMillis();
  }
  
  public final void setNext(EventHandler next) {
    this.next = next;
  }

  public int handleEvent(int event, int a, int b, int c, Object obj1, Object obj2, Object obj3) {
    switch (event) {
      case 900000:
        if (next != null) return next.handleEvent(event, a, b, c, obj1, obj2, obj3);
        break;
    }
    return 0;
  }

  public void update() {
    Component view = getView();
    if (view != null) {
      view.dispose();
    }
  }

  public final void sendEvent(int value) {
    handleEvent(900000, value, 0, 0, null, null, null);
  }
}
