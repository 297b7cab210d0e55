package unnamed;

/**
 * A skin image for a header item: the image id, an optional source region and the draw mode
 * (0 as is, 1 region tiled over the item, 2 whole image scaled to the item).
 */
public final class ImageSpec {
    public int id;
    /**
     * Null means the whole image.
     */
    public Rect region;
    public int mode;

    public ImageSpec(int id) {
        // Mode 0: the image is drawn as is.
        this(id, null, 0);
    }

    public ImageSpec(int id, int mode) {
        this(id, null, mode);
    }

    public ImageSpec(int id, Rect region, int mode) {
        this.id = id;
        this.region = region;
        this.mode = mode;
    }
}
