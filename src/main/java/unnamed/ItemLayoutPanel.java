/*
 * Lays out and paints a header made of LayoutItems. On event 30002, the base handler runs, and
 * then layoutItems asks listener4 to refresh item texts and places each item from its margins and
 * size, inside its parent's bounds or the whole panel. On 30003, paint draws the items in list
 * order, each clipped to its bounds, and then calls the item's own handler. The natural size of an
 * item comes from its source region, its skin image or the width of its text.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Screen header: draws its LayoutItems (skin images from imageBundle, texts, filled boxes). Items
 * with hasHandler get their text from listener4 (90006/91000) on each layout; an item's own
 * handler is told 90006/91001 after the item is drawn.
 */
public final class ItemLayoutPanel extends Component {
    public EventHandler listener4;
    public String imageBundle;
    public Vector items = new Vector();

    public final int handleEvent(int event, int a, int b, int c, Object o1, Object o2, Object o3) {
        switch (event) {
            case 30002:
                super.handleEvent(event, a, b, c, o1, o2, o3);
                layoutItems();
                return 0;
            case 30003:
                paint((GraphicsWrapper) o1);
                return 0;
            default:
                return super.handleEvent(event, a, b, c, o1, o2, o3);
        }
    }

    /**
     * Refreshes the handler texts and places every item; a parent item must come before its
     * children.
     */
    public final void layoutItems() {
        Rect panel = new Rect(0, 0, this.bounds.width, this.bounds.height);
        for (int i = 0; i < this.items.size(); i++) {
            LayoutItem item = (LayoutItem) this.items.elementAt(i);
            if (item.hasHandler && this.listener4 != null) {
                this.listener4.handleEvent(90006, 91000, 0, 0, item, null, null);
            }
            // A parent's bounds are already absolute, so the child's offset is added to them; this
            // is why parents must be placed earlier in the list.
            Rect p = (item.parent != null) ? item.parent.bounds : panel;
            Insets m = item.margins;
            Size natural = naturalSize(item);
            int w = item.size.width;
            // A negative margin counts as unset. A width of 0 stretches between the left and right
            // margins when both are set, and otherwise takes the natural width; a panel 240 wide
            // with margins 4 and 4 gives 232.
            if (w == 0) {
                w = (m.left >= 0 && m.right >= 0) ? p.width - m.left - m.right : natural.width;
            }
            // x comes from the left margin, else from the right edge, else 0; with width 240,
            // right margin 10 and w 50, x is 180.
            int x = (m.left >= 0) ? m.left : ((m.right >= 0) ? p.width - m.right - w : 0);
            int h = item.size.height;
            int y;
            if (h != 0) {
                // With a fixed height, the bottom margin wins over the top margin, and an unset
                // top counts as 0.
                y = (m.bottom >= 0) ? p.height - m.bottom - h : Math.max(m.top, 0);
            } else if (m.top >= 0 && m.bottom >= 0) {
                // With both vertical margins set and no fixed height, the item stretches between
                // them.
                y = m.top;
                h = p.height - m.top - m.bottom;
            } else {
                h = natural.height;
                y = (m.bottom >= 0) ? p.height - m.bottom - h : Math.max(m.top, 0);
            }
            item.bounds.x = p.x + x;
            item.bounds.y = p.y + y;
            item.bounds.width = w;
            item.bounds.height = h;
        }
        repaint();
    }

    private Size naturalSize(LayoutItem item) {
        if (item.content instanceof ImageSpec) {
            ImageSpec spec = (ImageSpec) item.content;
            if (spec.region != null) {
                return new Size(spec.region.width, spec.region.height);
            }
            Image image = Skin.getSkin(this.imageBundle).getImage(spec.id);
            return (image == null) ? new Size() : new Size(image.getWidth(), image.getHeight());
        }
        if (item.content instanceof String) {
            return new Size(FontCache.plainFont.stringWidth((String) item.content), FontCache.fontHeight);
        }
        return new Size();
    }

    private void paint(GraphicsWrapper g) {
        Skin skin = Skin.getSkin(this.imageBundle);
        Rect clip = new Rect();
        g.getClipArea(clip);
        for (int i = 0; i < this.items.size(); i++) {
            LayoutItem item = (LayoutItem) this.items.elementAt(i);
            Rect r = item.bounds;
            // Each item is clipped to its bounds; the saved clip is restored before the item's
            // handler runs, so the handler draws with the panel clip.
            g.clipRect(r.x, r.y, r.width, r.height);
            if (item.filled) {
                g.setColor(item.color);
                g.fillRect(r.x, r.y, r.width, r.height);
            }
            if (item.content instanceof ImageSpec) {
                drawImage(g, skin, (ImageSpec) item.content, r);
            } else if (item.content instanceof String) {
                g.setColor(item.color);
                g.setFont(FontCache.plainFont);
                g.drawStringEllipsis((String) item.content, r.x, r.y, r.width);
            }
            g.setClipArea(clip);
            if (item.handler != null) {
                item.handler.handleEvent(90006, 91001, 0, 0, g, r, item);
            }
        }
    }

    /**
     * A skin without the image draws nothing.
     */
    private static void drawImage(GraphicsWrapper g, Skin skin, ImageSpec spec, Rect r) {
        Image image = skin.getImage(spec.id);
        if (image == null) {
            return;
        }
        // Without a region, the whole image is the source.
        Rect src = (spec.region != null) ? spec.region : new Rect(0, 0, image.getWidth(), image.getHeight());
        switch (spec.mode) {
            case 1:
                // Mode 1 tiles the source region across the item from its top-left corner,
                // stepping by the region size, and relies on the clip set in paint to trim the
                // last row and column.
                for (int y = r.y; y < r.y + r.height; y += src.height) {
                    for (int x = r.x; x < r.x + r.width; x += src.width) {
                        g.drawRegionAt(image, src.x, src.y, src.width, src.height, x, y);
                    }
                }
                break;
            case 2:
                // Mode 2 draws the skin's copy of the image scaled to the item's width and height.
                g.drawImageAt(skin.getScaledImage(spec.id, r.width, r.height), r.x, r.y);
                break;
            default:
                // Any other mode draws the source once at the item's top-left corner.
                g.drawRegionAt(image, src.x, src.y, src.width, src.height, r.x, r.y);
                break;
        }
    }
}
