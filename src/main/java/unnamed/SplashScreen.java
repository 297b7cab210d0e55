/*
 * Component that fills its bounds with white and paints the title image centred, raised by the
 * height of the spinner sheet; every event other than painting goes to Component's own handling.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SplashScreen extends Component implements Task {
    
    private Image splashImage;
    private int logoOffsetY;
    
    public SplashScreen() {
        splashImage = ImageTools.createImage("/s.ttl.png");
        // Only the sheet height is kept; it equals the spinner height ConnectingScreen subtracts,
        // so the logo stays in place between the two screens.
        logoOffsetY = ImageTools.createImage("/uplink3.png").getHeight();
    }
    
    public final long nextDelay() {
        return 66; // ~15fps animation
    }
    
    public final int handleEvent(int msgType, int p1, int p2, int p3, Object context, Object data, Object extra) {
        switch(msgType) {
            case 30003:
            {
                GraphicsWrapper g = (GraphicsWrapper)context;
                g.setColor(0xFFFFFF); // White background
                g.fillRectArea(this.bounds);
                
                // Draw splash image centered with offset
                g.drawImageAt(splashImage, 
                    (this.bounds.width - splashImage.getWidth()) / 2,
                    (this.bounds.height - splashImage.getHeight()) / 2 - logoOffsetY);
                break;
            }
            case 30002:
            case 701002:
            default:
                return super.handleEvent(msgType, p1, p2, p3, context, data, extra);
        }
        return 0;
    }
}
