/*
 * RenderBackend drawn from two PNG resources. The constructor loads them, and commit must run
 * before any draw call because it builds the cached frames, strip, tips and endCap images, sized
 * from the screen width and FontCache.fontHeight. ctrl.png is read as three square tiles side by
 * side: the first two become the normal and alt frames, and the third becomes the strip. The first
 * two tiles, plus the left square of ctrl4.png, also make the two tips.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBackground implements RenderBackend {
    private Image ctrlImage;
    private Image ctrlImageAlt;
    private Image strip;
    private Image endCap;
    private Image frames[];
    private Image tips[];
    
    public ImageBackground() {
        ctrlImage = ImageTools.createImage("/ctrl.png");
        ctrlImageAlt = ImageTools.createImage("/ctrl4.png");
        frames = new Image[2];
        tips = new Image[2];
        int icon[] = new int[1600];
        for(int i = 0; i < 40; i++)
            icon[i] = 0x80000000;

        for(int i = 0; i < 40; i++)
            System.arraycopy(icon, 0, icon, i * 40, 40);

        Image.createRGBImage(icon, 40, 40, true);
    }

    public void commit() {
        Graphics g[] = new Graphics[6];
        int w = MainCanvas.getInstance().screenSize.width;
        int h = ctrlImage.getHeight();
        // Tile side is a third of the sheet width, so a 48-wide sheet gives 16 px tiles.
        int imgh = ctrlImage.getWidth() / 3;
        int imgw = w / imgh;
        endCap = Image.createImage(4 + FontCache.fontHeight, 4 + FontCache.fontHeight);
        strip = Image.createImage(w, h);
        frames[0] = Image.createImage(w, h);
        frames[1] = Image.createImage(w, h);
        tips[0] = Image.createImage(FontCache.fontHeight, FontCache.fontHeight + 1);
        tips[1] = Image.createImage(FontCache.fontHeight, FontCache.fontHeight + 1);
        g[0] = frames[0].getGraphics();
        g[1] = frames[1].getGraphics();
        g[2] = strip.getGraphics();
        g[3] = tips[0].getGraphics();
        g[4] = tips[1].getGraphics();
        g[5] = endCap.getGraphics();

        // Tiles go left to right with anchor 20 (TOP|LEFT), and the extra pass covers the
        // remainder: a 240 px screen with 16 px tiles draws 16 tiles over 256 px.
        for(int i = 0; i < imgw + 1; i++)
        {
            g[0].drawRegion(ctrlImage, 0, 0, imgh, imgh, 0, i * imgh, 0, 20);
            g[1].drawRegion(ctrlImage, imgh, 0, imgh, imgh, 0, i * imgh, 0, 20);
            g[2].drawRegion(ctrlImage, imgh << 1, 0, imgh, imgh, 0, i * imgh, 0, 20);
        }

        imgw = FontCache.fontHeight / imgh;
        for(int i = 0; i < imgw + 1; i++)
        {
            g[3].drawRegion(ctrlImage, 0, 0, imgh, imgh, 0, 0, 0, 20);
            g[4].drawRegion(ctrlImage, imgh, 0, imgh, imgh, 0, 0, 0, 20);
        }

        imgw = ctrlImageAlt.getHeight();
        // Centers the left square of ctrl4.png in each tip: a font height of 14 and an 8 px square
        // give an offset of 4 on both axes.
        g[3].drawRegion(ctrlImageAlt, 0, 0, imgw, imgw, 0, (FontCache.fontHeight - imgw) / 2 + 1, (FontCache.fontHeight - imgw) / 2 + 1, 20);
        g[4].drawRegion(ctrlImageAlt, 0, 0, imgw, imgw, 0, (FontCache.fontHeight - imgw) / 2 + 1, (FontCache.fontHeight - imgw) / 2 + 1, 20);
        imgw = Math.min(strip.getHeight(), 4 + FontCache.fontHeight);
        // Transform 3 is Sprite.TRANS_ROT180, so the end cap starts from the bottom slice of the
        // strip turned upside down.
        g[5].drawRegion(strip, 0, strip.getHeight() - imgw, 4 + FontCache.fontHeight, imgw, 3, 0, ( 4 + FontCache.fontHeight) - imgw, 20);
        int sw = ctrlImageAlt.getHeight();
        imgw = ctrlImageAlt.getWidth() - sw;
        // Adds the part of ctrl4.png to the right of its left square onto the end cap.
        g[5].drawRegion(ctrlImageAlt, sw, 0, imgw, sw - 1, 0, (( 4 + FontCache.fontHeight) - imgw) / 2 + 1, (( 4 + FontCache.fontHeight) - imgw) / 3, 20);
    }

    public void drawSprite(GraphicsWrapper g, int x, int y, int w, int h, boolean alt)
    {
        // Height is clipped to the cached image, so a taller request draws at most one frame.
        g.drawRegionAt(frames[alt ? 1 : 0], 0, 0, w, Math.min(frames[alt ? 1 : 0].getHeight(), h), x, y);
    }

    public void drawFrame(GraphicsWrapper g, int x, int y, int w, int h)
    {
        g.drawRegionAt(strip, 0, 0, w, Math.min(strip.getHeight(), h), x, y);
    }

    public void fillFrame(GraphicsWrapper g, int x, int y, int w, int h)
    {
        int imgh = Math.min(strip.getHeight(), h);
        // Draws the strip rotated 180 degrees and aligned to the bottom of the h-high area, then
        // draws the end cap and a vertical divider at w - h.
        g.drawRegion(strip, 0, strip.getHeight() - imgh, w, imgh, 3, 0, 0 + (h - imgh), 20);
        ctrlImageAlt.getHeight();
        ctrlImageAlt.getWidth();
        AppHolder.getInstance().getStore();
        g.drawImageAt(endCap, w - h, 2);
        g.drawLine(w - h, 0, w - h, h + 0);
    }

    public void fillSprite(GraphicsWrapper g, int x, int y, int w, int h, boolean alt)
    {
        g.drawRegionAt(tips[alt ? 1 : 0], 0, 0, w, h, x, y);
    }

}
