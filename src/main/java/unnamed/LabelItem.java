/*
 * Paints a one-line text item over a background taken from one of three sources, in order of
 * priority: the painter, a tiled background image, or a flat colour inside the padding. Optional
 * one-pixel divider lines can be drawn along the top and bottom edges, and the preferred size is
 * worked out from the text width, the font height and the padding.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LabelItem extends Component {
	public String text;
	public int background;
	private int foreground;
	public Insets padding;
	public RecordSource painter;
	public Image backgroundImage;

	private boolean topDivider;
	private boolean bottomDivider;

	/**
	 * Creates an item with the given text on a white background; the int arguments are ignored
	 *
	 * @param text The text to display in the menu item
	 */
	public LabelItem(String text, int x, int color) {
		this.text = text;
		foreground = 0x000000;
		background = 0xFFFFFF;

		preferredSize = new Size();

		padding = new Insets(0, 0, 0, 0);
	}

	public void setDividers(boolean top, boolean bottom) {
		topDivider = top;
		bottomDivider = bottom;
	}

	public LabelItem(String text, int width, int bgColour, int top, int left, int bottom, int right) {
		this.text = text;
		foreground = 0x000000;
		background = bgColour;

		preferredSize = new Size();

		padding = new Insets(top, left, bottom, 0);
	}

	public int handleEvent(int type, int param1, int param2, int param3, Object param4, Object param5, Object param6) {
		switch (type) {
			case 30003:
				GraphicsWrapper g = (GraphicsWrapper) param4;

				if (painter != null) {
					// The painter receives event 90006 with the graphics and this item, and it
					// replaces all other background drawing.
					painter.handleEvent(90006, 200, 0, 0, g, this, null);
				}
				else if (backgroundImage != null) {
					// The image is scaled into one strip 20 pixels wide and the full item height,
					// which is then tiled.
					Image raster = ImageTools.scaleImage(backgroundImage, 20, bounds.height);

					// One extra strip covers the remainder; for example, a width of 130 draws 7
					// strips that reach 140.
					int cols = (bounds.width / 20) + 1;

					for (int i = 0; i < cols; i++) {
						g.drawImageAt(raster, i * 20, 0);
					}
				}
				else {
					g.setColor(background);
					// The fill stops one pixel above the bottom padding.
					g.fillRect(padding.left, padding.top, bounds.width - padding.left - padding.right,
								bounds.height - padding.top - padding.bottom - 1);
				}

				g.setColor(foreground);
				// Text is inset 4 pixels from the left padding and 2 pixels from the top, and it
				// is cut off with an ellipsis 4 pixels inside the right padding.
				g.drawStringEllipsisShadow(text, padding.left + 4, padding.top + 2, bounds.width - padding.right - 4);

				if (topDivider) {
					g.setColor(0x2D3033);
					g.drawLine(0, 0, bounds.width, 0);
				}

				if (bottomDivider) {
					g.setColor(0x2D3033);
					g.drawLine(0, bounds.height - 1, bounds.width, bounds.height - 1);
				}
				return 0;

			default:
				return super.handleEvent(type, param1, param2, param3, param4, param5, param6);
		}
	}

	/**
	 * Refills and returns the shared preferredSize object, so a later call overwrites any result
	 * still held by a caller.
	 */
	public Size getPreferredSize(Size container) {
		// [text width] [text height] {paddings}
		preferredSize.width = FontCache.plainFont.stringWidth(text);
		preferredSize.height = FontCache.fontHeight + 4;

		if (padding != null) {
			preferredSize.width += padding.left + padding.right;
			preferredSize.height += padding.top + padding.bottom;
		}

		return preferredSize;
	}

	public void setText(String text) {
		this.text = text;
		repaint();
	}
}
