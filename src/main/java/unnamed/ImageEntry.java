/*
 * Holds an image plus frameId, which Skin sets to the source id for scaled copies.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageEntry {

    /**
     * изображение
     */
    public Image image;
    /**
     * id изображения в хранилище
     */
    public int frameId;

    public ImageEntry(Image image) {
        this.image = image;
    }

}
