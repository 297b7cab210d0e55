/*
 * A popup saying a request is in progress, subscribed to a PushTask's queue. Any command cancels
 * the task, closes the popup and passes the command to next with target as source. Progress status
 * 2 reposts a "not responding" text as 121 and status 3 a close as 122, so both changes run later
 * through the midlet's event queue.
 */
package unnamed;

public final class RequestScreen extends ListPanel
{
  private PushTask task;

  public RequestScreen(PushTask task, String action)
  {
    super(action);
    this.task = task;
    this.task.queue.addListener(this);
    setText("Requesting to server");
  }

  public final int handleEvent(int eventId, int command, int arg1, int arg2, Object source, Object param1, Object param2)
  {
    switch (eventId)
    {
    case 900000:
      // Cancelling comes before removal and forwarding, so the task stops whichever command was
      // pressed.
      this.task.cancel();
      MainCanvas.getInstance().removeWidget(this);
      return this.next.handleEvent(eventId, command, arg1, arg2, this.target, param1, param2);
    case 900001:
      switch (command)
      {
      case 9000:
        switch (arg1)
        {
        case 2:
          GameMidlet.getInstance().postEvent(this, 90005, 121, 0, 0, "Server may not responding to your request.", null, null);
          break;
        case 3:
          GameMidlet.getInstance().postEvent(this, 90005, 122, 0, 0, null, null, null);
        }
        return 0;
      default:
        return super.handleEvent(eventId, command, arg1, arg2, source, param1, param2);
      }
    case 90005:
      switch (command)
      {
      case 121:
        setText((String)source);
        break;
      case 122:
        MainCanvas.getInstance().removeWidget(this);
      }
      return 0;
    }

    return super.handleEvent(eventId, command, arg1, arg2, source, param1, param2);
  }
}
