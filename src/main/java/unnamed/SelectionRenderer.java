/*
 * Draws rows for a list that calls it with 90006 events: 9100 paints one row with highlight and
 * text, 9105 the empty-list placeholder, and 1000 prepares the scaled highlight image and font
 * first. The highlight image is cached per selectedIndex and release() frees it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class SelectionRenderer
  implements RecordSource
{
  private Image selectImage;
  private int selectedIndex = -1;

  public int handleEvent(int eventId, int command, int arg1, int arg2, Object source, Object option1, Object option2)
  {
    switch (eventId)
    {
    case 90006:
      switch (command)
      {
      case 9100:
        GraphicsWrapper gw = (GraphicsWrapper)source;
        Rect renderRect = (Rect)option1;
        int index = arg1;
        int selection = arg2;
        drawSelection(gw, renderRect, index, selection);
        gw.setColor(0);
        gw.drawStringEllipsis(String.valueOf(option2), 24, 2, renderRect.width - 30);
        break;
      case 9105:
        gw = (GraphicsWrapper)source;
        Rect rc = (Rect)option1;
        gw.setColor(0);
        // Anchor 17 is HCENTER | TOP, so the text centres on the rect's middle.
        gw.drawString("No Item", rc.x + rc.width / 2, rc.y + (rc.height - FontCache.fontHeight) / 2, 17);
        break;
      case 1000:
        // When arg2 changes, the previous scaled copy is released and a new one loaded; with the
        // same value the cached image is reused.
        if ((this.selectedIndex != -1) && (arg2 != this.selectedIndex))
          this.selectImage = null;
        if (this.selectImage == null)
        {
          CachedImage ci;
          if ((this.selectedIndex != -1) && (arg2 != this.selectedIndex) && ((ci = ImageCache.loadScaled("/select.png", 20, this.selectedIndex)) != null))
            ci.release();
          this.selectedIndex = arg2;
          this.selectImage = ImageCache.loadScaled("/select.png", 20, arg2).image;
        }
        gw = (GraphicsWrapper)source;
        gw.setFont(FontCache.plainFont);
      }
      break;
    }
    return 0;
  }

  public final void drawSelection(GraphicsWrapper gw, Rect renderRect, int index, int selection)
  {
    if (index == selection)
    {
      // Tiles the image in 20-pixel steps past the right edge: width 100 gives 6 tiles, covering
      // 120 pixels.
      int count = renderRect.width / 20 + 1;
      for (int i = 0; i < count; i++)
        gw.drawImageAt(this.selectImage, renderRect.x + i * 20, 0);
      gw.setColor(8695005);
      gw.drawRoundRect(0, 0, renderRect.width - 5, renderRect.height - 1, 4, 4);
    }
    gw.setColor(14737632);
    // Every row, selected or not, gets a separator line along its bottom.
    gw.drawLine(0, renderRect.height, renderRect.width, renderRect.height);
  }

  public void release()
  {
    CachedImage image;
    if ((image = ImageCache.loadScaled("/select.png", 20, this.selectedIndex)) != null)
      image.release();
  }
}
