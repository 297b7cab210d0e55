package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Named image and string set; lookups fall back to the "default" skin.
 */
public final class Skin {
 
	private static Hashtable skins;
	private String name;
	private Config imageIds;
	private IntHashMap images;
	private Hashtable scaledCache;
	private Config strings;

	/**
	 * Constructor for the Skin object
	 */
	public Skin(String id) {
		this.name = id;
		imageIds = new Config();
		strings = new Config();
		images = new Config();
		scaledCache = new Hashtable();
	}

	public final void putImage(int id, Image image) {
		ImageEntry entry = new ImageEntry(image);
		// Replacing an image drops every scaled copy made from the old one.
		images.put(id, entry);
		// Keys are only removed from the Hashtable while enumerating, not added.
		for (Enumeration en = scaledCache.keys(); en.hasMoreElements(); ) {
			String key = (String) en.nextElement();
			ImageEntry entry2 = (ImageEntry) scaledCache.get(key);
			if ((entry2.frameId) == id) {
				scaledCache.remove(key);
			}
		}
	}

  /**
   * Gets the image attribute of the Skin object
   *
   * @param id  the image id
   * @return    The image value, or null if it cannot be loaded
   */
  public final Image getImage(int id) {
    ImageEntry entry = (ImageEntry) images.get(id);
    if (entry == null) {
      // Images not already cached are read from a record store named after the skin.
      RecordStorage rs = new CompressedRmsStore();
      try {
        rs.open(name);
        // An empty store yields null rather than an error.
        if (rs.size() == 0) {
          return null;
        }
        int index;
        // Ids without a mapped record index raise LoadException, which also ends in null.
        if ((index = imageIds.getInt(id, -1)) == -1) {
          throw new LoadException();
        }
        byte[] buf;
        buf = rs.readBytes(index);
        entry = new ImageEntry(Image.createImage(buf, 0, buf.length));
        // Once loaded, the image is cached and the store is not read again.
        images.put(id, entry);
      } catch (Exception e) {
        return null;
      } finally {
        rs.close();
      }
    }
    System.currentTimeMillis();
    return entry.image;
  }               

  /**
   * Gets the scaledImage attribute of the Skin object
   *
   * @param id      the source image id
   * @param width   the target width
   * @param height  the target height
   * @return        The scaledImage value
   */
  public final Image getScaledImage(int id, int width, int height) {
    // Each id and size pair gets its own entry, e.g. "5@32x16".
    String key = "" + id + "@" + width + "x" + height;
    ImageEntry entry = (ImageEntry) scaledCache.get(key);
    if (entry == null) {
      // A source image that cannot be loaded yields null.
      Image image = getImage(id);
      if (image == null) {
        return null;
      }
      Image scaled = scale(image, width, height);
      entry = new ImageEntry(scaled);
      entry.frameId = id;
      scaledCache.put(key, entry);
    }
    System.currentTimeMillis();
    return entry.image;
  }             

	private static Image scale(Image src, int w, int h) {
		int x = src.getWidth();
		int y = src.getHeight();
		// First pass stretches columns only, keeping the source height.
		Image dst = Image.createImage(w, y);
		Graphics g = dst.getGraphics();
		// 16.16 fixed-point step through the source columns
		int ddx = (x << 16) / w;
		// Starting at half a step samples column centres; e.g. 100 wide to 50 gives ddx 2.0 and
		// starts at 1.0.
		int xx = ddx / 2;
		for (int i = 0; i < w; i++) {
			// Each one-pixel clip shows a single source column, shifted to land at i.
			g.setClip(i, 0, 1, y);
			g.drawImage(src, (i - (xx >> 16)), 0, Graphics.TOP | Graphics.LEFT);
			xx += ddx;
		}
		// Second pass stretches rows of the column-scaled image to the final height.
		Image stretched = Image.createImage(w, h);
		g = stretched.getGraphics();
		// 16.16 fixed-point step through the source rows
		int ddy = (y << 16) / h;
		int yy = ddy / 2;
		for (int i = 0; i < h; i++) {
			g.setClip(0, i, w, 1);
			g.drawImage(dst, 0, (i - (yy >> 16)), Graphics.TOP | Graphics.LEFT);
			yy += ddy;
		}
		return stretched;
	}


	/**
	 * Sets the String attribute of the Skin object
	 *
	 * @param id   The string id
	 * @param str  The new String value
	 */
	public final void putString(int id, String str) {
		strings.put(id, str);
	}

	/**
	 * Gets the String attribute of the Skin object, falling back to the default skin
	 *
	 * @param id   The string id
	 * @param s    The fallback value
	 * @return     The String value
	 */
	public final String getString(int id, String s) {
		String res = (String)strings.get(id);
		if (res != null) return res;
		// Missing strings fall back to the default skin, and then to s.
		return getSkin("default").strings.getString(id, s);
	}

	/**
	 * Gets the skin attribute of the skins class
	 *
	 * @param id  The skin name
	 * @return    The skin value, or the default skin if not found
	 */
	public static Skin getSkin(String id) {
		Skin skin = (Skin) skins.get(id);
		// Unknown skin names return the default skin, which is null until registered.
		return (skin == null) ? (Skin) skins.get("default") : skin;
	}

	/**
	 * Sets the skin attribute of the skins class
	 *
	 * @param id   The skin name
	 * @param skin The new skin value
	 */
	public static void putSkin(String id, Skin skin) {
		skins.put(id, skin);
	}

	static {
		skins = new Hashtable();
	}
}
