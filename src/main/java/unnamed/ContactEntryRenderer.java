/*
 * Draws one row of the PIM contact list. The row always shows the name. The focused row, where
 * param equals index, also shows an email line and a details line. Email and phone icons are cut
 * from one 16x16 sprite sheet, and release frees that sheet together with the base renderer.
 */
package unnamed;

public final class ContactEntryRenderer extends SelectionRenderer {

	/**
	 * Sprite sheet with 16x16 cells: column x=0 holds the email icon and x=16 the phone icon, and
	 * row y=16 is used only for the focused row.
	 */
	private CachedImage contactIcon = ImageCache.load("/pimc.png");

	public final int handleEvent(int eventType, int code, int param, int index, Object item, Object itemData, Object data) {
		switch (eventType) {
			case 90006:
				switch (code) {
					case 9100:// draw row
						GraphicsWrapper graphics = (GraphicsWrapper) item;
						Rect rect = (Rect) itemData;
						this.drawSelection(graphics, rect, param, index);
						graphics.setColor(0);

						ContactEntry cnt = (ContactEntry) data;
						
						// Draw text
						graphics.drawStringEllipsis(cnt.name, 24, 2, rect.width - 70);
						// Only the focused row gets the extra lines, which matches the three-line
						// expanded row height that ContactListScreen gives the list.
						if (param == index) {
							int textY = 2;
							textY += FontCache.fontHeight;

							if (!"".equals(cnt.label)) {
								//display email
								graphics.drawStringEllipsis(MessageFormat.format("Email: {0}", cnt.label), 24, textY, rect.width - 30);
								textY += FontCache.fontHeight;
							}

							if (RuntimeUtils.isNotEmpty(cnt.details)) {
								graphics.drawStringEllipsis(MessageFormat.format(UiStrings.contactLabels[0], cnt.details), 24, textY, rect.width - 30);
							}
						}

						//draw email icon
						if (RuntimeUtils.isNotEmpty(cnt.label)) {
							if (param == index) {
								// On the focused row the second-row cell is drawn first, then the
								// first-row cell at the same spot on top of it. Y places the 16 px
								// icon by the font baseline: with a baseline of 13, y = 3 + 13 -
								// 15 = 1.
								graphics.drawRegionAt(this.contactIcon.image, 0, 16, 16, 16, (rect.width - 24), 3 + FontCache.plainFont.getBaselinePosition() - 15);
							}
							graphics.drawRegionAt(this.contactIcon.image, 0, 0, 16, 16, (rect.width - 24), 3 + FontCache.plainFont.getBaselinePosition() - 15);
						}

						//draw phone icon
						if (RuntimeUtils.isNotEmpty(cnt.details)) {
							if (param == index) {
								// The phone icon sits 20 px left of the email icon, at rect.width
								// - 44.
								graphics.drawRegionAt(this.contactIcon.image, 16, 16, 16, 16, (rect.width - 24 - 20), 3 + FontCache.plainFont.getBaselinePosition() - 15);
							}
							graphics.drawRegionAt(this.contactIcon.image, 16, 0, 16, 16, (rect.width - 24 - 20), 3 + FontCache.plainFont.getBaselinePosition() - 15);
						}
						return 0;
					default:
						return super.handleEvent(eventType, code, param, index, item, itemData, data);
				}
		}
		return 0;
	}

	public final void release() {
		super.release();

		if (this.contactIcon != null) {
			this.contactIcon.release();
		}
	}
}
