/*
 * Draws one row of the recent contacts list: a MailAddress shows its rendered form, and any other
 * item is treated as a PeerRecord showing its host, with the name in parentheses when present.
 */
package unnamed;

public final class RecentContactRenderer extends SelectionRenderer {

	public final int handleEvent(int eventType, int code, int param, int offset, Object item, Object itemData,
			Object data) {
		switch (eventType) {
			case 90006:
				switch (code) {
					case 406: {
						GraphicsWrapper graphics = (GraphicsWrapper) item;
						Rect rect = (Rect) itemData;
						String text;

						if (data instanceof MailAddress) {
							MailAddress address = (MailAddress) data;
							text = address.render();
						} else {
							PeerRecord peer = (PeerRecord) data;
							if (!RuntimeUtils.isNotEmpty(peer.name)) {
								text = peer.host;
							} else {
								text = MessageFormat.format("{0} ({1})", peer.host, peer.name);
							}
						}
						
						// Width budget for the text; with a width of 176 and a fontHeight of 14 it
						// gives 148, and the text is clipped at 118 px.
						int spaceForContacts = rect.width - 6 - FontCache.fontHeight - 8;
						graphics.setColor(0);
						if (text != null) {
							graphics.drawStringEllipsis(text, 24, 2, spaceForContacts - 30);
						}
						return 0;
					}
					case 9100: {
						GraphicsWrapper graphics = (GraphicsWrapper) item;
						drawSelection(graphics, (Rect) itemData, param, offset);
						graphics.setColor(0);
						// Full-row drawing paints the selection and then reuses the 406 text
						// branch for the label.
						handleEvent(90006, 406, param, offset, item, itemData, data);
						return 0;
					}
					default:
						return super.handleEvent(eventType, code, param, offset, item, itemData, data);
				}
		}
		return 0;
	}
}
