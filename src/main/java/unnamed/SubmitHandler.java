/*
 * Event 100 fills the ConnectScreen with the message's status text and HTML, routes its commands
 * back here and shows it; its Back command 20020 goes back and clears context 90000.
 */
package unnamed;

public class SubmitHandler extends BaseScreen
{
  public final int handleEvent(int eventId, int command, int arg1, int arg2, Object source, Object param1, Object param2)
  {
    switch (eventId)
    {
    case 100:
      ConnectScreen screen = (ConnectScreen)getScreen(90000, true);
      screen.setNext(this);
      Message msg = (Message)source;
      screen.submit((String)msg.objects[0], (String)msg.objects[1]);
      MainCanvas.getInstance().showWidget(screen.getView());
      break;
    case 900000:
      switch (command)
      {
      case 20020:
        GameMidlet.getInstance().back(null);
        GameMidlet.clearContext(90000, 90000);
      }
    }
    return 0;
  }
}
