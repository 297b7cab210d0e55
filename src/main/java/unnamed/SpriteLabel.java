/*
 * Draws a label centred in its bounds with an animated sprite 4 px to its left. While activated it
 * runs as a canvas task that advances the sprite one frame per call and repaints only the sprite's
 * rectangle; deactivation and event 701001 cancel it. Text and sprite are each painted only when
 * they intersect the clip.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteLabel extends Component implements Task
{

    private Sprite sprite;
    private Rect bounds2;
    public String label;

    public SpriteLabel() {
	Image planet = ImageTools.createImage("/test4.png");

	int iheight = planet.getHeight();
	// Frames are squares as tall as the image, so the image is read as a horizontal strip of
	// frames.
	this.sprite = new Sprite(planet, iheight, iheight);

	this.bounds2 = new Rect();
    }

    public final Size getPreferredSize(final Size sz) {
	return new Size(1, sprite.getHeight() << 1);
    }

    public final int handleEvent(final int eventType, final int rarg0, final int rarg1, final int rarg2, final Object oarg0, final Object oarg1, final Object oarg2)
    {
	switch (eventType) {
	case 30002: // invalidate
	    bounds.width = rarg0; bounds.height = rarg1;
	    bounds2.width = FontCache.plainFont.stringWidth(label);
	    bounds2.height = FontCache.fontHeight;
	    // E.g. bounds 240x40, text 60 wide and font 16 high put the text at (90, 12); a 16 px
	    // sprite then sits at (70, 12).
	    bounds2.x = (bounds.width - bounds2.width)/2;
	    bounds2.y = (bounds.height - bounds2.height)/2;

	    sprite.setPosition(bounds2.x - sprite.getWidth() - 4, (bounds.height - sprite.getHeight())/2);
	    break;
	case 30003:
	    GraphicsWrapper graphics = (GraphicsWrapper)oarg0;

	    graphics.getClipArea(new Rect());

	    if (graphics.rectIntersectsClip(sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight())) {
		sprite.paint(graphics.graphics);
	    }
	    if (graphics.clipIntersects(bounds2)) {
		graphics.setColor(0x000000);
		graphics.drawStringAt(label, bounds2.x, bounds2.y);
	    }
	    break;
	case 701000:
	    break;
	case 701001:
	    MainCanvas.getInstance().cancel((Task)this);
	    break;
	case 701002:  // activation
	    super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
	    if (rarg0 == 1) {
		MainCanvas.getInstance().post((Task)this);
	    } else {
		MainCanvas.getInstance().cancel((Task)this);
	    }
	    break;
	default:
	    return super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
	}
	return 0;
    }

    public final long nextDelay()
    {
	sprite.nextFrame();
	repaint(sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight());
	return 3;
    }

}
