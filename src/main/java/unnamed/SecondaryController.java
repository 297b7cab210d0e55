/*
 * Controls the file browser screen (200). Event 100 makes this controller the next handler and
 * shows the browser, while 105 only shows it. Browser message 812301 navigates to 201 with a
 * non-null result wrapped in a Message. Message 812302 runs command 1 and then clears context 200.
 */
package unnamed;

public class SecondaryController
  extends BaseScreen
{
  public final int handleEvent(int code, int msg, int param, int tag, Object handler, Object keyResponder, Object extra)
  {
    FileBrowserForm browser;
    switch(code) {
    case 900000:
      
      switch(msg)
      {
      case 812301:
        // A null result is ignored and no navigation happens.
        if (handler != null) {
          GameMidlet.getInstance().navigate(201, new Message(0, handler));
        }
        
        break;
      case 812302:
        GameMidlet.getInstance().command(1, null);
        GameMidlet.clearContext(200, 200);
        break; }
      break;
      
    case 105: 
      browser = (FileBrowserForm)BaseScreen.getScreen(200, true);
      MainCanvas.getInstance().showWidget(browser.getView());
      break;
      
    case 100: 
      browser = (FileBrowserForm)BaseScreen.getScreen(200, true);
      browser.setNext(this);
      MainCanvas.getInstance().showWidget(browser.getView());
    }
    
    return 0;
  }
}
