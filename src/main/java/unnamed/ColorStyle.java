package unnamed;

/**
 * The background of a div: takes the bounds of its block when the block closes and fills them
 * with the colour.
 */
public final class ColorStyle extends Component {
    public int color;

    public final int handleEvent(int event, int a, int b, int c, Object o1, Object o2, Object o3) {
        switch (event) {
            case 90006:
                // Only code 123 takes the block's bounds; other codes of this event are consumed
                // unchanged.
                if (a == 123) {
                    bounds = new Rect(((FlowBlock) o1).bounds);
                }
                return 0;
            case 30003:
                GraphicsWrapper g = (GraphicsWrapper) o1;
                g.setColor(color);
                // Fills from 0,0 over the size taken at block close.
                g.fillRect(0, 0, bounds.width, bounds.height);
                return 0;
        }
        return super.handleEvent(event, a, b, c, o1, o2, o3);
    }
}
