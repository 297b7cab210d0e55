package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An img tag: the image drawn at its layout item.
 */
public final class ImageNode extends TagHandler {
    public Image image;
    public Rect bounds = new Rect();

    public ImageNode() {
        // Set so the tag is drawn.
        visible = true;
    }

    public final void render(GraphicsWrapper g, int x, int y, HtmlBox item) {
        // Item bounds are relative to the x, y origin passed in.
        g.drawImage(image, x + item.bounds.x, y + item.bounds.y, Graphics.TOP | Graphics.LEFT);
    }
}
