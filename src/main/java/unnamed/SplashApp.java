/*
 * Scene whose view is a StackLayout container holding a single SplashScreen, which is also given
 * focus within that container.
 */
package unnamed;

public class SplashApp extends Scene {
    
    private Container screenHost;
    
    public SplashApp() {
        SplashScreen splashScreen = new SplashScreen();
        this.screenHost = new Container(new StackLayout());
        this.screenHost.insertChild(splashScreen, "", 1);
        this.screenHost.focus(splashScreen);
    }
    
    public final Component getView() {
        return this.screenHost;
    }
}
