/*
 * Relays service events: it registers itself under "service.dispatcher", acts on two actions of
 * category 90005, rebroadcasts those events to its listeners as 900002, and posts 900002 events
 * back to the midlet as 90005.
 */
package unnamed;

public final class ServiceDispatcher implements EventHandler {

  public AdCache dispatcher = new AdCache();

  public ServiceDispatcher() {

    RuntimeUtils.setAttribute("service.dispatcher", this);
  }

  public final int handleEvent(int category, int action, int eventArg2, int eventArg3, Object eventArg4, Object eventArg5, Object eventArg6) {
    switch (category) {
    case 90005:
      switch (action) {
        case 10003:
        // Action 10003 fetches the mailer registered under "service.mailer" and starts it.
        Mailer mailer = (Mailer)RuntimeUtils.getAttribute("service.mailer");
        mailer.start();
        break;
        case 10015:
            System.out.println("o1 = " + eventArg4);
          break;
      }
      
      // Runs for every 90005 action, including the two handled above.
      this.dispatcher.handleEvent(900002, action, eventArg2, eventArg3, eventArg4, eventArg5, eventArg6);
      break;
      
    case 900002:
      GameMidlet.getInstance().postEvent(this, 90005, action, eventArg2, eventArg3, eventArg4, eventArg5, eventArg6);
      break;
    }

    return 0;
  }

}
