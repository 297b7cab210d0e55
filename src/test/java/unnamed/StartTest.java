package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheSplash() throws Exception {
        GameMidlet midlet = Emulator.start();
        // Activity 0 showed scene 1, then the start went on to sign-in, 9000.
        assertEquals(9000, midlet.currentId());
        Scene splash = midlet.scenes.getScene(1, false);
        assertTrue(splash instanceof SplashApp);
        assertTrue(splash.getView().bounds.width > 0);
        MainCanvas canvas = MainCanvas.getInstance();
        Emulator.blank(canvas);
        splash.getView().repaint();
        canvas.flushPaint();
        int[] screen = Emulator.screen();
        // SplashScreen fills its area white over the blacked-out buffer.
        assertEquals(0xFFFFFF, screen[canvas.getWidth() * canvas.getHeight() / 2 + canvas.getWidth() / 2] & 0xFFFFFF);
    }
}
