package unnamed;

/**
 * Layout item content (size 4) that changes text state when its tag opens (1) and closes (2), and
 * paints at its item.
 */
public class TagHandler extends Metrics {
    public boolean visible;

    public TagHandler() {
        // Size 4 marks handler content; subclasses override only the hooks they need.
        size = 4;
    }

    public void handle(int phase, TextSlot text) {
    }

    public void render(GraphicsWrapper g, int x, int y, HtmlBox item) {
    }

    public void shift(int dx) {
    }
}
