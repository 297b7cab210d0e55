/*
 * Drawing backend interface. The canvas fetches one from the "awt.res" attribute and calls commit
 * after each size setup.
 */
package unnamed;

public interface RenderBackend {

    void commit();

    void drawSprite(GraphicsWrapper graphics, int x, int y, int size, int align, boolean mute);

    void drawFrame(GraphicsWrapper graphics, int x, int y, int width, int height);

    void fillFrame(GraphicsWrapper graphics, int x, int y, int width, int height);

    void fillSprite(GraphicsWrapper graphics, int offset, int y, int width, int height, boolean flipped);
}
