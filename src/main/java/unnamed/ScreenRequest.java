package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * A screen of its own that GameMidlet.setScreen shows in place of the canvas.
 */
public interface ScreenRequest {
    public Displayable getScreen();
}
