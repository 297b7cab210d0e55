/*
 * Bottom-anchored list picker: a title label, a scrolling list fed by an ItemSource, and, on
 * pointer devices, OK and Cancel command rows in a DataForm. Layout event 30002 sizes the list
 * from the item count, caps it at 70% of the available height and pins the dialog to the bottom.
 * Confirming by soft key, button row or list result removes the dialog. It then sends listener2 a
 * SCREEN_EVENT with okId, the focused row index and that row's item, or with cancelId and no item.
 * Row drawing can be handed to renderer.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class OptionDialog extends SoftKeyBar implements RecordSource {
    /**
     * Receives results. Only the DIALOG_RESULT path checks it for null, so it must be set before
     * the dialog can be confirmed or cancelled.
     */
    public EventHandler listener2;
    private ScrollList itemList;
    public ListViewLayout choiceList;
    /**
     * Being a DataForm, its command rows return false from activate. Pressing one is therefore
     * reported back here as code 300, with the row's state (okId or cancelId) in param1.
     */
    private DataForm buttonBar;
    private int okId;
    private int cancelId;
    /**
     * When true, renderer supplies the row height (code 404) and header height (code 405) at
     * layout; when renderer is set, it also paints rows (code 406), with ownerId in param1.
     */
    public boolean useCustomRender;
    public int ownerId;
    public RecordSource renderer;
    public ItemSource source;
    public Image selectIcon;

    public OptionDialog(String title, ItemSource source) {
        this(title, source, 1, 2);
    }

    public OptionDialog(String title, ItemSource source, int okId, int cancelId) {
        super(new BorderLayout(0));
        this.background = 16777215;
        this.okId = okId;
        this.cancelId = cancelId;
        this.source = source;
        ListViewLayout listViewLayout = new ListViewLayout(source, this, FontCache.fontHeight + 4, FontCache.fontHeight + 4);
        this.choiceList = listViewLayout;
        this.itemList = new ScrollList(listViewLayout);
        this.buttonBar = new DataForm(new ListLayout());
        // The buttons exist only on devices with pointer events; keypad devices confirm and cancel
        // through the soft keys in root.
        if (((Canvas) MainCanvas.getInstance()).hasPointerEvents()) {
            this.buttonBar.addFormItem(FormItem.createCommand(okId, "OK"));
            this.buttonBar.addFormItem(FormItem.createCommand(cancelId, "Cancel"));
        }
        LabelItem labelItem = new LabelItem(title, 0, 0x404040, 4, 0, 2, 0);
        labelItem.setDividers(false, true);
        labelItem.backgroundImage = ImageCache.load("/label.png").image;
        insertChild(labelItem, "", 1);
        insertChild(this.itemList, "", 0);
        this.buttonBar.listener = this;
        this.choiceList.listener = this;
        focus(this.itemList);
        // Soft-key record labelled Ok and Cancel, carrying the same ids as the buttons so both
        // paths reach the same branches.
        this.root = new RecordData(2, this, 3, "Ok", okId, "20", cancelId, "Cancel", cancelId, null, 1);
        Skin skin = Skin.getSkin("user");
        RuntimeUtils.parseHexInt(skin.getString(10001, "ccff00"), 13434624);
        RuntimeUtils.parseHexInt(skin.getString(10002, "b8e500"), 12117248);
    }

    /**
     * Each close path removes the dialog from the canvas before calling listener2.
     */
    @Override
    public int handleEvent(int event, int code, int param1, int param2, Object subject, Object payload, Object extra) {
        switch (event) {
            case 30002: {
                // code carries the available width, param1 the available height
                int rowHeight = FontCache.fontHeight + 5;
                // Code 100 asks the source for its item count; OptionSet answers with
                // labels.length.
                int count = this.choiceList.adapter.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 100, 0, 0, null, null, null);
                int listHeight = count * rowHeight - 1;
                if (this.useCustomRender) {
                    int customRowHeight = this.renderer.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 404, this.ownerId, 0, null, null, null);
                    this.choiceList.viewState.headerSize = this.renderer.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 405, this.ownerId, 0, null, null, null);
                    this.choiceList.viewState.itemSize = customRowHeight;
                    // With custom rendering, the first row uses the header height and the
                    // remaining count-1 rows use the renderer's row height.
                    listHeight = (count - 1) * customRowHeight + this.choiceList.viewState.headerSize + 1;
                }
                // The list never takes more than 70% of the available height; any rows beyond that
                // are reached by scrolling.
                if (listHeight > (param1 * 7) / 10) {
                    listHeight = (param1 * 7) / 10;
                }
                this.itemList.setPreferredSize(code, listHeight);
                this.bounds.width = code;
                this.bounds.height = listHeight + FontCache.fontHeight + 9 + 1;
                this.layout.addListener(this);
                this.bounds.x = 0;
                this.bounds.y = param1 - this.bounds.height;
                return 0;
            }
            // After the children draw, black lines are drawn across the top and bottom edges.
            case 30003:
                GraphicsWrapper graphicsWrapper = (GraphicsWrapper) subject;
                super.handleEvent(event, code, param1, param2, subject, payload, extra);
                graphicsWrapper.setColor(0);
                graphicsWrapper.drawLine(0, 0, this.bounds.width, 0);
                graphicsWrapper.drawLine(0, this.bounds.height, this.bounds.width, this.bounds.height);
                return 0;
            case 60001:
            case 60002:
            case 60003:
            case 600010:
            case 600011:
            case 600012:
            case 600013:
                return super.handleEvent(event, code, param1, param2, subject, payload, extra);
            case UIEvent.FORM_SELECTION_CHANGED:
                switch (code) {
                    // Code 300 comes from the button rows. OK sends the focused row and its item;
                    // Cancel sends row 0 and no item. Any other id just closes the dialog.
                    case 300: {
                        int focus = this.choiceList.viewState.currentPage;
                        MainCanvas.getInstance().removeWidget(this);
                        if (param1 == this.okId) {
                            this.listener2.handleEvent(UIEvent.SCREEN_EVENT, this.okId, focus, 0, this.choiceList.adapter.getItem(focus), this, this.target);
                            return 0;
                        } else if (param1 != this.cancelId) {
                            return 0;
                        } else {
                            this.listener2.handleEvent(UIEvent.SCREEN_EVENT, this.cancelId, 0, 0, null, this, this.target);
                            return 0;
                        }
                    }
                    // The select image is loaded once; later calls with a different param2 reuse
                    // the first scaled copy.
                    case 1000:
                        if (this.selectIcon == null) {
                            this.selectIcon = ImageCache.loadScaled("/select.png", 20, param2).image;
                        }
                        ((GraphicsWrapper) subject).setFont(FontCache.plainFont);
                        return 0;
                    // param1 == param2 marks the focused row, which gets the tiled select image
                    // and a rounded outline. Every row then gets a bottom separator and either
                    // default text or the renderer's drawing.
                    case UIEvent.PAINT_ITEM: {
                        GraphicsWrapper itemGraphics = (GraphicsWrapper) subject;
                        Rect rect = (Rect) payload;
                        if (param1 == param2) {
                            // One extra tile covers the remainder: a width of 100 gives 6 tiles of
                            // 20, spanning 120 pixels.
                            int tiles = (rect.width / 20) + 1;
                            for (int tile = 0; tile < tiles; tile++) {
                                itemGraphics.drawImageAt(this.selectIcon, rect.x + (tile * 20), 0);
                            }
                            itemGraphics.setColor(8695005);
                            itemGraphics.drawRoundRect(0, 0, rect.width - 5, rect.height - 1, 4, 4);
                        }
                        itemGraphics.setColor(14737632);
                        itemGraphics.drawLine(0, rect.height, rect.width, rect.height);
                        // Plain text is drawn at x 20 and clipped to width-30 only when there is
                        // no renderer and custom rendering is off; turning on useCustomRender
                        // therefore requires renderer to be set.
                        if (this.renderer == null && !this.useCustomRender) {
                            itemGraphics.setColor(0);
                            itemGraphics.drawStringEllipsis(String.valueOf(extra), 20, 2, rect.width - 30);
                            return 0;
                        }
                        this.renderer.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 406, this.ownerId, param1 == param2 ? 1 : 0, itemGraphics, rect, extra);
                        return 0;
                    }
                    // This result always confirms the focused row.
                    case UIEvent.OPTION_DIALOG_RESULT: {
                        int focus = this.choiceList.viewState.currentPage;
                        MainCanvas.getInstance().removeWidget(this);
                        this.listener2.handleEvent(UIEvent.SCREEN_EVENT, this.okId, focus, 0, this.choiceList.adapter.getItem(focus), this, this.target);
                        return 0;
                    }
                    // Passed on unchanged, and only when a listener is set.
                    case UIEvent.DIALOG_RESULT:
                        if (this.listener2 == null) {
                            return 0;
                        }
                        this.listener2.handleEvent(event, code, param1, param2, subject, payload, extra);
                        return 0;
                    default:
                        return super.handleEvent(event, code, param1, param2, subject, payload, extra);
                }
            // Soft-key selections are matched against okId and cancelId; ChoicePopup overrides
            // this to report code 403 instead.
            case UIEvent.SCREEN_EVENT: {
                MainCanvas.getInstance().removeWidget(this);
                int focus = this.choiceList.viewState.currentPage;
                if (code == this.okId) {
                    this.listener2.handleEvent(UIEvent.SCREEN_EVENT, this.okId, focus, 0, this.choiceList.adapter.getItem(focus), this, this.target);
                    return 0;
                } else if (code != this.cancelId) {
                    return 0;
                } else {
                    this.listener2.handleEvent(UIEvent.SCREEN_EVENT, this.cancelId, 0, 0, null, this, this.target);
                    return 0;
                }
            }
            default:
                return super.handleEvent(event, code, param1, param2, subject, payload, extra);
        }
    }
}
