/*
 * Process-wide cache of CachedImage entries keyed by the hashCode of the path, or of the path plus
 * size for scaled copies; each load increments the entry's count.
 */
package unnamed;

public final class ImageCache {

	private static final IntHashMap cache;

	public static CachedImage loadScaled(String basename, int w, int h) {
		// Example: "/a.png" at 16 by 16 hashes "/a.png16x16"; different strings with equal hashes
		// share one entry.
		int hash = (basename + w + "x" + h).hashCode();
		CachedImage imageCache;
		if ((imageCache = (CachedImage) cache.get(hash)) == null) {
			imageCache = new CachedImage();
			imageCache.image = ImageTools.scaleImage(ImageTools.createImage(basename), w, h);
			cache.put(hash, imageCache);
		}
		imageCache.count++;
		return imageCache;
	}

	public static CachedImage load(String basename) {
		int hash = basename.hashCode();
		CachedImage imageCache;
		if ((imageCache = (CachedImage) cache.get(hash)) == null) {
			imageCache = new CachedImage();
			imageCache.image = ImageTools.createImage(basename);
			cache.put(hash, imageCache);
		}
		imageCache.count++;
		return imageCache;
	}

	/**
	 * The entry is dropped only once its count has reached 0 through CachedImage.release.
	 */
	public static void release(String basename) {
		int hash = basename.hashCode();
		CachedImage imageCache = (CachedImage) cache.get(hash);
		if (imageCache.count == 0) {
			cache.put(hash, null);
		}
	}

	static {
		cache = new IntHashMap();
	}
}
