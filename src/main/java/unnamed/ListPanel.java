/*
 * Shows a titled, scrollable block of HTML content anchored to the bottom of the screen, with a
 * label above a ScrollList that scrolls an HtmlView. setText and setResource replace the document
 * and, when visible, re-run the invalidate case so the panel's height tracks the new content.
 * Pointer events cancel the timer that scheduleTimeout starts, and event 90007 removes the panel
 * from the canvas.
 */
package unnamed;

public class ListPanel extends RootLayer
{
	private int timerId = -1;

	private HtmlView content;

	private ScrollList list;

	public ListPanel(final String title)
	{
		super(new StackLayout(0));

		this.background = 0xffffff;
		content = new HtmlView();
		content.margins = new Insets(4, 2, 4, 2);

		list = new ScrollList(content);
		LabelItem label = new LabelItem(title, 0, 0x404040, 0, 0, 1, 0);
		label.setDividers(true, true);
		label.backgroundImage = ImageCache.load("/label.png").image;
		this.insertChild(label, "", 0);
		this.insertChild(list, "", 1);
		this.content.listener = this;
		this.focus(list);
	}

	public int handleEvent(final int eventType, final int rarg0, final int rarg1, final int rarg2, final Object oarg0, final Object oarg1, final Object oarg2)
	{
		switch (eventType) {
		case 30002: // invalidate
			// Height is the content height plus one font line and 10 px, capped at the available
			// height; e.g. rarg1 320, content 100 and font 16 give 126, and y becomes 194 so the
			// panel's bottom meets the bottom edge.
			bounds.width = rarg0; bounds.height = Math.min(rarg1, content.contentHeight + FontCache.fontHeight + 10);
			layout.addListener(this);
			bounds.x = 0;
			bounds.y = rarg1 - bounds.height;
			break;
		case 30003: // paint
			GraphicsWrapper graphics = (GraphicsWrapper)oarg0;
			super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
			// Children paint first, then black lines go over the top and bottom edges.
			graphics.setColor(0x000000);
			graphics.drawLine(0, 0, bounds.width, 0);
			graphics.drawLine(0, bounds.height, bounds.width, bounds.height);
			break;
		case 60001: // pointer-pressed
		case 60002: // pointer-released
			// A press or release cancels a pending timeout before the normal handling.
			if (timerId != -1) {
				TimeKeeper timeKeeper = (TimeKeeper)RuntimeUtils.getAttribute("time-keeper");
				timeKeeper.cancel(timerId);
			}
			super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
			break;
		case 701002:  // activation
			super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
			break;
		case 90007:
			MainCanvas.getInstance().removeWidget(this);
			break;
		default:
			return super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
		}
		return 0;
	}

	public final void scheduleTimeout(final int type)
	{
		TimeKeeper timeKeeper = (TimeKeeper)RuntimeUtils.getAttribute("time-keeper");
		Worker contextWorker = (Worker)RuntimeUtils.getAttribute("context.worker");
		// Event 10001 is delivered to this panel 10 seconds from now on the context worker's
		// queue; the returned id is kept so pointer events can cancel it.
		timerId = timeKeeper.schedule(System.currentTimeMillis() + 10000, this, 10001, contextWorker.queue, null);
	}

	public final void setResource(final CharSource source)
	{
		HtmlDocument document = new HtmlDocument();
		document.text = source;
		try {
			// A DataException is swallowed; the relayout below runs either way.
			content.setDocument(document);
		} catch (DataException e) {
			// ignore
		}
		if (this.visible) {
			MainCanvas display = MainCanvas.getInstance();
			this.handleEvent(30002, display.contentSize.width, display.contentSize.height, 0, null, null, null);
		}
	}

	public final void setText(final String text)
	{
		CharSource source = new CharSource();
		// The plain string is passed through escapeXml before it becomes the HTML document's
		// source.
		ImageTools.escapeXml(source, text);

		HtmlDocument document = new HtmlDocument();
		document.text = source;
		try {
			content.setDocument(document);
		} catch (DataException e) {
			// ignore
		}
		if (this.visible) {
			MainCanvas display = MainCanvas.getInstance();
			this.handleEvent(30002, display.contentSize.width, display.contentSize.height, 0, null, null, null);
		}
	}

	public final void addItem(final EventHandler handler, final int enterChar, final String tag, final int token1, final String tag2, final int token2, final String text, final int arg)
	{
		attachRoot(new RecordData(1, handler, enterChar, tag, token1, tag2, token2, text, arg, null, 1));
	}

}
