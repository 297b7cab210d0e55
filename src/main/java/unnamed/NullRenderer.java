/*
 * Supplies the shared RenderBackend. The static initializer builds an ImageBackground and falls
 * back to this class, whose drawing methods do nothing, when that throws.
 */
package unnamed;

public final class NullRenderer implements RenderBackend
{

    public static RenderBackend getInstance()
    {
        return instance;
    }

    public void commit()
    {
    }

    public void drawSprite(GraphicsWrapper g, int t, int x, int y, int w, boolean cursor)
    {
    }

    public void drawFrame(GraphicsWrapper g, int t, int x, int y, int w)
    {
    }

    public void fillFrame(GraphicsWrapper g, int t, int x, int y, int w)
    {
    }

    public void fillSprite(GraphicsWrapper g, int t, int x, int y, int w, boolean cursor)
    {
    }

    private static RenderBackend instance;

    static 
    {
        // Catching Throwable means errors such as OutOfMemoryError also select the fallback.
        try{ instance = new ImageBackground(); }catch(Throwable t){ instance = new NullRenderer(); }
    }
    
}
