/*
 * Static helpers load MIDP images from a resource path or a byte array, scale an image with
 * clipped drawImage calls, and append XML-escaped text to a CharSource. Both loaders return null
 * on any failure instead of throwing. The instance fields are only filled by the constructor and
 * are not used by the static methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTools {
  public int type;
  public int category;
  public String name;

  public ImageTools(int type, int category, String name) {
    this.type = type;
    this.category = category;
    this.name = name;
  }

  public ImageTools() {
  }

  public static Image createImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }

  public static Image createImageFromBytes(byte[] data) {
    try {
      // A null array throws inside the try block, so it also yields null.
      return Image.createImage(data, 0, data.length);
    } catch (Throwable e) {
      e.printStackTrace();
      return null;
    }
  }

  // Scales in two passes (columns, then rows) using 16.16 fixed-point steps
  public static Image scaleImage(Image src, int width, int height) {
    int oldWidth = src.getWidth();
    int oldHeight = src.getHeight();
    // The intermediate image already has the target width but keeps the source height; the second
    // pass fixes the height.
    Image tmp = Image.createImage(width, oldHeight);
    Graphics g = tmp.getGraphics();
    // dx is the number of source pixels per target column in 16.16 form. For example, with width
    // 100 scaled to 50, dx = 131072 and x starts at 65536, so target columns 0 and 1 show source
    // columns 1 and 3. A width of 0 throws ArithmeticException, and sources 32768 pixels or wider
    // overflow the shift.
    int dx = (oldWidth << 16) / width;
    int x = dx / 2;
    for (int i = 0; i < width; ++i) {
      g.setClip(i, 0, 1, oldHeight);
      // The clip is one column wide, so the offset draw copies exactly source column x>>16 into
      // column i. Anchor 20 is TOP|LEFT.
      g.drawImage(src, i - (x >> 16), 0, 20);
      x += dx;
    }
    Image dst = Image.createImage(width, height);
    g = dst.getGraphics();
    int dy = (oldHeight << 16) / height;
    int y = dy / 2;
    for (int j = 0; j < height; ++j) {
      g.setClip(0, j, width, 1);
      g.drawImage(tmp, 0, j - (y >> 16), 20);
      y += dy;
    }
    return dst;
  }

  /**
   * Unchanged runs between special characters are copied as single substrings. For example, "a<b"
   * appends "a", "&lt;", then "b". A tab becomes two spaces, and quotes are left as they are.
   */
  public static CharSource escapeXml(CharSource out, String s) {
    int pos = 0;
    int len = s.length();
    for (int i = 0; i < len; ++i) {
      char ch = s.charAt(i);
      if (ch == '&') {
        out.append(s.substring(pos, i));
        out.append("&amp;");
        pos = i+1;
        continue;
      }
      if (ch == '<') {
        out.append(s.substring(pos, i));
        out.append("&lt;");
        pos = i+1;
        continue;
      }
      if (ch == '>') {
        out.append(s.substring(pos, i));
        out.append("&gt;");
        pos = i+1;
        continue;
      }
      if (ch == '\t') {
        out.append(s.substring(pos, i));
        out.append("  ");
        pos = i+1;
        continue;
      }
    }
    // Appends the run after the last replaced character, or the whole string if nothing was
    // replaced.
    if (pos < len) {
      out.append(s.substring(pos, len));
    }
    return out;
  }
}
