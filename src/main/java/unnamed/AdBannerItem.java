/*
 * Paints an ad banner 55 pixels high: a row of tiles from the "user" skin, the current ad logo
 * centred, and a one-pixel black divider. AdRotator sets logo and asks for a repaint; every other
 * event goes to WapLinkItem.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AdBannerItem extends WapLinkItem {

    Image logo;

    public AdBannerItem() {
        this.setPreferredSize(0, 55);
    }

    public final int handleEvent(int event, int id, int param, int extra, Object data,
            Object text, Object value) {
        switch (event) {
            case 30003: {
                GraphicsWrapper g = ((GraphicsWrapper) data);
                Skin skin = Skin.getSkin("user");
                Image tile = skin.getImage(400);
                // Tile count is the width divided by 20, rounded up: a width of 50 gives 2 tiles
                // plus a 10-pixel remainder, so 3.
                int tiles = this.bounds.width / 20;
                if (this.bounds.width - (tiles * 20) > 0) {
                    ++tiles;
                }

                // Nothing stores skin "user" images in this build; without the tile no background is
                // drawn, as ItemLayoutPanel does.
                for (int i = 0; tile != null && i < tiles; ++i) {
                    // Each tile is a 20-pixel-wide strip from y 52 of the tile image, taken at x
                    // 20 when needsRepaint is set and 0 otherwise, and at most 32 pixels high.
                    g.drawRegionAt(
                            tile,
                            (this.needsRepaint ? 20 : 0),
                            52,
                            20,
                            Math.min(tile.getHeight() - 52, 0x20),
                            i * 20,
                            0);
                }

                // Until the first ad's image arrives there is no logo to draw, as in AdBannerView.
                if (this.logo != null) {
                    g.drawImage(
                            this.logo,
                            this.bounds.width / 2,
                            this.bounds.height / 2,
                            3);
                }
                g.setColor(0);
                // A banner whose bottom reaches the canvas content height gets its divider along
                // the top, otherwise along its own bottom edge.
                if (this.getAbsoluteBounds().y + this.bounds.height >= MainCanvas.getInstance().contentSize.height) {
                    g.drawLine(0, 0, this.bounds.width, 0);
                } else {
                    g.drawLine(
                            0,
                            this.bounds.height - 1,
                            this.bounds.width,
                            this.bounds.height - 1);
                }

                return 0;
            }
            default: {
                break;
            }
        }

        return super.handleEvent(event, id, param, extra, data,
                text, value);
    }
}
