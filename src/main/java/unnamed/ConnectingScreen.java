/*
 * Shows connection progress: a spinner sprite beside a label under the centred title image, inside
 * a StackLayout container whose Cancel soft key carries action 590065. As a Task it is scheduled
 * on MainCanvas while event 701002 has p1 1, and each tick advances the spinner and repaints only
 * its rectangle. Event 900000 is forwarded to the next handler, and each time the frame sequence
 * wraps, next receives 900001 with p1 101.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ConnectingScreen extends Scene implements Task {
    private Sprite spinner; // animated connection indicator
    private Container container;
    private ForwardingWidget spriteView;
    private Image titleImage; // "s.ttl.png"
    
    public ConnectingScreen() {
        Image spinnerSheet = ImageTools.createImage("/uplink3.png");
        titleImage = ImageTools.createImage("/s.ttl.png");
        
        if ("wl".equals(RuntimeUtils.getProperty("phone_ccode", ""))) {
            // Frames here are 48 pixels wide, and the sheet's default frame sequence is kept.
            spinner = new Sprite(spinnerSheet, 48, spinnerSheet.getHeight());
        } else {
            // Square frames sized by the sheet height; the custom sequence holds index 0's frame
            // for two ticks and frame 14 for three, 20 ticks per cycle, about 1.3 s at 66 ms each.
            spinner = new Sprite(spinnerSheet, spinnerSheet.getHeight(), spinnerSheet.getHeight());
            spinner.setFrameSequence(new int[] {0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14, 14, 15, 16});
        }
        
        spriteView = new ForwardingWidget(this);
        container = new Container(new StackLayout());
        container.insertChild(spriteView, "", 1);
        // Cancel produces a 900000 event with p1 590065, which the 0xDBBA0 case passes on to next.
        container.root = new RecordData(1, this, 2, "", 0, "", 0, "Cancel", 590065, null, 1);
    }
    
    public final Component getView() {
        return container;
    }
    
    public final int handleEvent(int eventType, int p1, int p2, int p3, Object context, Object data, Object extra) {
        switch(eventType) {
            case 30002:
                int labelWidth = FontCache.plainFont.stringWidth("Connecting...");
                // Y is centered relative to logo: (Height - ImageHeight)/2 - SpriteHeight + ImageHeight
                int posY = (p2 - titleImage.getHeight()) / 2 - spinner.getHeight() + titleImage.getHeight();
                // E.g. p1 240, spinner 32 high, label 70 wide: posX = (240 - 32 - 70 - 5) / 2 =
                // 66, leaving the 5-pixel gap used when the label is drawn right of the sprite.
                int posX = (p1 - spinner.getHeight() - labelWidth - 5) / 2;
                spinner.setPosition(posX, posY);
                return 0;
            case 30003:
                GraphicsWrapper g = (GraphicsWrapper)context;
                // Sprite.paint needs the plain lcdui Graphics, so the wrapper's graphics field is
                // passed.
                spinner.paint(g.graphics);
                
                // The title sits one spinner height above centre, the same offset SplashScreen
                // uses, so the logo keeps its place when this view replaces the splash.
                g.drawImageAt(titleImage, 
                    (container.bounds.width - titleImage.getWidth()) / 2, 
                    (container.bounds.height - titleImage.getHeight()) / 2 - spinner.getHeight());
                
                g.setColor(0x000000);
                // Anchor 20 is Graphics.TOP | LEFT; the y expression centres the text vertically
                // on the spinner.
                g.drawString("Sign In", 
                    spinner.getX() + spinner.getWidth() + 5, 
                    spinner.getY() + (spinner.getHeight() - FontCache.fontHeight) / 2, 
                    20);
                return 0;
            case 701002:
                if (p1 == 1) {
                    MainCanvas.getInstance().post(this);
                } else {
                    MainCanvas.getInstance().cancel(this);
                }
                return 0;
            case 0xDBBA0:
                next.handleEvent(eventType, p1, p2, p3, context, data, extra);
                return 0;
            default:
                return 0;
        }
    }
    
    /**
     * Each call advances one frame and repaints just the sprite's area; the returned 66 is the
     * delay in milliseconds before the next tick.
     */
    public final long nextDelay() {
        spinner.nextFrame();
        spriteView.repaint(spinner.getX(), spinner.getY(), spinner.getWidth(), spinner.getHeight());
        
        // getFrame returns the index into the frame sequence, so this holds once per cycle, right
        // after it wraps: every 20 ticks with the custom sequence.
        if (spinner.getFrame() == 0) {
            next.handleEvent(0xDBBA1, 101, 0, 0, null, null, null);
        }
        return 66L;
    }
    
    public final void repaintView(boolean repaint) {
        spriteView.repaint();
    }
}
