/*
 * Holds a shared image together with a count of its current users.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CachedImage {
 
  public Image image;
  public int count;

  public final void release() {
    --count;
  }               
}
