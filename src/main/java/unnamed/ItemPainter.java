/*
 * Paints tab cells that show a service icon and name, with a framed highlight on the selected
 * cell. Command 1000 takes the cell Rect, rebuilds the frame image when the size changes and loads
 * the "user" skin; command 9100 then draws one cell using that frame and skin, so 1000 must run
 * before any 9100 or theme is still null. width, height and frame persist between calls to detect
 * size changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemPainter implements RecordSource {

    private Skin theme;
    private int width;
    private int height;
    private Image frame;


    public final int handleEvent(int kind, int command, int index, int selected, Object data1, Object data2, Object data3) {

        switch (kind) {
            case 90006: {
                switch (command) {
                    case 1000: {
                        Rect r = (Rect)data1;
                        // Example: a second 1000 call with an 80 by 60 rect after one of the same
                        // size keeps the frame, while 80 by 64 rebuilds it.
                        boolean needs = frame == null;
                        needs = needs || width != r.width;
                        needs = needs || height != r.height;
                        if (needs) {
                            if (frame != null) {
                                // width and height still hold the old size here, so this refers to
                                // the previously loaded image before they are overwritten.
                                ImageCache.loadScaled("/select.png",width,height).release();
                            }
                            CachedImage temp = ImageCache.loadScaled("/select.png",r.width,r.height);
                            this.width = r.width;
                            this.height = r.height;
                            this.frame = temp.image;
                            Image corner = ImageTools.createImage("/corner.png");
                            // The corner image is cut into four 5 by 5 tiles drawn into the
                            // frame's corners; for an 80 by 60 rect the bottom-right tile, from
                            // source 5,5, lands at 75,55.
                            this.frame.getGraphics().drawRegion(corner,0,0,5,5,0,0,0,Graphics.TOP | Graphics.LEFT);
                            this.frame.getGraphics().drawRegion(corner,5,0,5,5,0,r.width - 5,0,Graphics.TOP | Graphics.LEFT);
                            this.frame.getGraphics().drawRegion(corner,0,5,5,5,0,0,r.height - 5,Graphics.TOP | Graphics.LEFT);
                            this.frame.getGraphics().drawRegion(corner,5,5,5,5,0,r.width - 5,r.height - 5,Graphics.TOP | Graphics.LEFT);
                        }
                        // The skin is fetched again on every 1000 call, even when the frame is
                        // reused.
                        this.theme = Skin.getSkin("user");
                        String color_selected = theme.getString(10001,"ccff00");
                        RuntimeUtils.parseHexInt(color_selected,0xCCFF00);
                        String color_normal = theme.getString(10002,"b8e500");
                        RuntimeUtils.parseHexInt(color_normal,0xB8E500);
                        break;
                    }
                    case 9100: {
                        GraphicsWrapper g = (GraphicsWrapper)data1;
                        Rect r = (Rect)data2;
                        Image service_tabs = theme.getImage(403);
                        // Only the cell whose index equals selected gets the frame and the rounded
                        // outline, which stops one pixel short of the full height.
                        if (index == selected) {
                            g.drawImageAt(frame,0,0);
                            g.setColor(0x84ACDD);
                            g.drawRoundRect(0,0,r.width,r.height - 1,4,4);
                        }
                        SortableEntry se = (SortableEntry)data3;
                        g.setColor(0x000000);
                        // Icons sit side by side in 46 by 42 cells of skin image 403, so priority
                        // 2 selects the region starting at x 92; the icon is centred horizontally,
                        // 3 pixels from the top.
                        g.drawRegion(service_tabs,se.priority * 46,0,46,42,0,r.width / 2,3,Graphics.TOP | Graphics.HCENTER);
                        String name = UiStrings.serviceNames[se.priority];
                        // Width is measured with FontCache.plainFont; a name that fits is centred
                        // at y 44, and a longer one is drawn from x 2 with an ellipsis within
                        // r.width minus 4.
                        if (FontCache.plainFont.stringWidth(name) <= r.width) {
                            g.drawString(name,r.width / 2,44,Graphics.TOP|Graphics.HCENTER);
                        } else {
                            g.drawStringEllipsis(name,2,44,r.width - 4);
                        }
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }

}
