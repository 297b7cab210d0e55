/*
 * Form row that wraps an ItemModel: it forwards layout, paint and soft-key events to the model and
 * takes its size from the model. When activated, it opens the editor that fits its type. Static
 * factories build each kind: text fields (type 1), toggles (2), choices (3), commands (4),
 * headings (9), image labels (10) and date fields (11), plus rows around TextBlock and HtmlBlock
 * models. Factories for data-bound rows set dataKey equal to state, which is how DataForm links
 * the row to its Config entry.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormItem extends Component {
    /**
     * Config key that DataForm reads and writes for this row; commands, headings and labels leave
     * it at 0.
     */
    public int dataKey;
    public OptionSet options;
    /**
     * 65536 makes DataForm mask the value; the whole value is also handed to the text editor in
     * activate.
     */
    public int flags;
    private int maxSize;
    private boolean multiline;
    private int inputMin;
    private int inputMax;
    private String pattern;
    public ItemModel model;
    public int index;
    /**
     * When true, activate returns false without opening anything, so DataForm reports plain focus
     * instead.
     */
    public boolean disabled;
    public int displayMode;

    /**
     * Delegates to the typed constructor, so the model is a FormControl of type 10; both the row
     * and its model are then made non-focusable.
     */
    private FormItem(String label, Image image) {
        this(10, label);
        this.focusable = false;
        ((FormControl) this.model).tileImage = image;
        ((FormControl) this.model).focusable = false;
    }

    /**
     * Heading rows hold a type 9 FormControl and never take focus.
     */
    private FormItem(String label) {
        FormControl formControl = new FormControl(9);
        formControl.setLabel(label);
        this.focusable = false;
        this.model = formControl;
    }

    /**
     * Rows take focus unless a factory turns it off.
     */
    private FormItem(int type, String label) {
        this.focusable = true;
        FormControl formControl = new FormControl(type);
        formControl.setLabel(label);
        this.model = formControl;
    }

    /**
     * Wraps a model built by the caller; the given label replaces whatever label that model had.
     */
    private FormItem(ItemModel itemModel, String label) {
        this.focusable = true;
        this.model = itemModel;
        this.model.setLabel(label);
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Layout (30002), paint (30003) and soft-key events reach the row first and then its model.
     * Code 1001 fills in the soft-key record. Everything else goes to Component.
     */
    @Override
    public final int handleEvent(int event, int code, int param1, int param2, Object subject, Object payload, Object extra) {
        switch (event) {
            // The model's origin is copied from the row after the row's own handling, so the model
            // lays out at the row's current position.
            case 30002:
                super.handleEvent(event, code, param1, param2, subject, payload, extra);
                this.model.getBounds().x = this.bounds.x;
                this.model.getBounds().y = this.bounds.y;
                this.model.handleEvent(event, code, param1, param2, subject, payload, extra);
                break;
            // The subject is the GraphicsWrapper being drawn into; the model paints over the row's
            // own drawing.
            case 30003:
                super.handleEvent(event, code, param1, param2, subject, payload, extra);
                this.model.handleEvent(event, code, param1, param2, subject, payload, extra);
                // The focused row gets the selection outline the list rows use.
                if (this.focusable && this.needsRepaint) {
                    ((GraphicsWrapper) subject).setColor(0x84ACDD);
                    ((GraphicsWrapper) subject).drawRoundRect(0, 0, this.bounds.width - 1, this.bounds.height - 1, 4, 4);
                }
                break;
            case UIEvent.FORM_SELECTION_CHANGED:
                switch (code) {
                    // Command rows (type 4) name the soft key after their own label; every other
                    // row shows "Edit". The root is then marked dirty so the bar redraws.
                    case 1001:
                        ((RecordData) subject).name = this.model.getType() == 4 ? this.model.getLabel() : "Edit";
                        MainCanvas.getInstance().markRootDirty();
                        return 0;
                    default:
                        return 0;
                }
            case UIEvent.SOFT_KEY_BAR_SELECT:
                super.handleEvent(event, code, param1, param2, subject, payload, extra);
                this.model.handleEvent(event, code, param1, param2, subject, payload, extra);
                break;
            default:
                return super.handleEvent(event, code, param1, param2, subject, payload, extra);
        }
        return 0;
    }

    @Override // unnamed.Component
    public final Size getPreferredSize(Size size) {
        return this.model.getPreferredSize(size);
    }

    /**
     * The text becomes the TextBlock's value and the row label is empty; the row cannot take
     * focus.
     */
    public static Component createTextLabel(String text) {
        TextBlock textBlock = new TextBlock(Integer.MAX_VALUE);
        textBlock.setValue(text);
        FormItem formItem = new FormItem(textBlock, "");
        formItem.focusable = false;
        return formItem;
    }

    /**
     * Plain text field: max size 999, no flags, empty hint, and an indent equal to TYPE_STRING's
     * current value of 1.
     */
    public static FormItem createText(int state, String label) {
        return createTextFieldWithValue(state, label, 999, 0, "", AbstractItemModel.TYPE_STRING);
    }

    public static FormItem createTextWithValue(int state, String label, String hint, int indent) {
        return createTextFieldWithValue(state, label, 999, 0, hint, indent);
    }

    /**
     * Same as createTextWithValue apart from flag 65536, which makes DataForm show asterisks.
     */
    public static FormItem createPassword(int state, String label, String hint, int indent) {
        return createTextFieldWithValue(state, label, 999, 65536, hint, indent);
    }

    public static FormItem createTextField(int state, String label, int max, int itemFlags) {
        return buildItem(state, label, max, itemFlags, false, 0, 0, null, "", AbstractItemModel.TYPE_STRING);
    }

    /**
     * The label doubles as hint text, and the max size is fixed at 999.
     */
    public static FormItem createNamedField(int state, String label, int max, int itemFlags) {
        return buildItem(state, label, 999, itemFlags, false, 0, 0, null, label, AbstractItemModel.TYPE_STRING);
    }

    public static FormItem createTextFieldWithValue(int state, String label, int max, int itemFlags, String hint, int indent) {
        return buildItem(state, label, max, itemFlags, false, 0, 0, null, hint, indent);
    }

    /**
     * Data-bound row around an HtmlBlock model, with no flags, no multiline, zero range and no
     * pattern.
     */
    public static FormItem createFormField(int state, String label, int max, int blockType, int unused, String hint, int indent) {
        FormItem item = new FormItem(new HtmlBlock(blockType), label);
        item.setHintText2(hint);
        item.setIndent2(indent);
        item.state = state;
        item.dataKey = state;
        item.maxSize = max;
        item.flags = 0;
        item.multiline = false;
        item.inputMin = 0;
        item.inputMax = 0;
        item.pattern = null;
        return item;
    }

    /**
     * Builds a type 1 field with flags 2, multiline on, min 1, the given maxValue and pattern, an
     * empty hint and indent 0.
     */
    public static FormItem createIntField(int state, String label, int max, int itemFlags, boolean isMultiline, int min, int maxValue, String pattern) {
        return buildItem(state, label, max, 2, true, 1, maxValue, pattern, "", AbstractItemModel.TYPE_NONE);
    }

    /**
     * Every text-style factory ends here: a type 1 FormControl whose state and dataKey are equal,
     * so edits are stored under the row's id.
     */
    private static FormItem buildItem(int state, String label, int max, int itemFlags, boolean isMultiline, int min, int maxValue, String pattern, String hint, int indent) {
        FormItem item = new FormItem(1, label);
        item.setHintText2(hint);
        item.setIndent2(indent);
        item.state = state;
        item.dataKey = state;
        item.maxSize = max;
        item.flags = itemFlags;
        item.multiline = isMultiline;
        item.inputMin = min;
        item.inputMax = maxValue;
        item.pattern = pattern;
        return item;
    }

    public static Component createImageLabel(String label, Image image) {
        return new FormItem(label, image);
    }

    public static FormItem createHeading(String label) {
        return new FormItem(label);
    }

    /**
     * The option set drives both the popup list and the text DataForm shows for the stored value.
     */
    public static FormItem createChoice(int state, String label, OptionSet optionSet) {
        FormItem formItem = new FormItem(3, label);
        formItem.state = state;
        formItem.dataKey = state;
        formItem.options = optionSet;
        return formItem;
    }

    /**
     * Commands keep dataKey 0 and hold no data; activating them falls to the default branch, so
     * DataForm reports them as code 300.
     */
    public static FormItem createCommand(int state, String label) {
        FormItem item = new FormItem(4, label);
        item.state = state;
        return item;
    }

    public static FormItem createCommandMode(int state, String label, int mode) {
        FormItem item = new FormItem(4, label);
        item.state = state;
        item.displayMode = 3;
        return item;
    }

    /**
     * The title is reused as hint text; TYPE_STRING's value, 1, is used as the indent.
     */
    public static FormItem createDateField(int state, String title) {
        FormItem item = new FormItem(11, title);
        item.state = state;
        item.dataKey = state;
        item.setHintText2(title);
        item.setIndent2(AbstractItemModel.TYPE_STRING);
        return item;
    }

    public static FormItem createToggle(int state, String label) {
        FormItem formItem = new FormItem(2, label);
        formItem.state = state;
        formItem.dataKey = state;
        return formItem;
    }

    public final int getType() {
        return this.model.getType();
    }

    /**
     * Returns true when the row handled activation itself, which stops DataForm from reporting
     * code 300. Types 11–13 open their editor but still return false, so their focus is reported
     * as well.
     */
    public final boolean activate(DataForm dataForm) {
        if (this.disabled) {
            return false;
        }
        switch (getType()) {
            case 1:
            case 8:
                // The editor gets the current Config text, flags, max size, pattern, multiline,
                // range and this row, with dataForm passed as its owner.
                GameMidlet.getInstance().setScreen(DialogFactory.create(dataForm, this.state, this.model.getLabel(), dataForm.data.getString(this.dataKey), this.flags, this.maxSize, this.pattern, this.multiline, null, this.inputMin, this.inputMax, this));
                return true;
            case 2:
                // Flips between "1" and "0" on the model, then writes the new value through
                // setItemValue so the Config and listener see it. The model's value must be
                // non-null here.
                if (getValue().equals("1")) {
                    setValue("0");
                } else {
                    setValue("1");
                }
                dataForm.setItemValue(this, getValue());
                dataForm.repaint();
                return true;
            case 3:
                // The popup preselects from the row's stored value; listener2 is set to the form
                // so the code 403 result reaches DataForm.handleEvent.
                OptionDialog optionDialog = new ChoicePopup(this, dataForm.data.get(this.dataKey));
                optionDialog.listener2 = dataForm;
                MainCanvas.getInstance().pushWidget(optionDialog);
                return true;
            case 11:
            case 12:
            case 13:
                // Date and time rows pass the stored long (0 when missing) to a number editor
                // instead of a text editor.
                GameMidlet.getInstance().setScreen(NumberEditRequest.create(dataForm, this.state, this.model.getLabel(), dataForm.data.getLong(this.dataKey, 0L), this.pattern, this.multiline, null, this.inputMin, this.inputMax, this));
                return false;
            default:
                return false;
        }
    }

    /**
     * Commands, toggles, headings, image labels, type 14 and any row with a null label report
     * false; every other row reports true.
     */
    public final boolean isEditable() {
        int type = getType();
        return (4 == type || 2 == type || 9 == type || 14 == type || 10 == type || this.model.getLabel() == null) ? false : true;
    }

    public final void setItemLabel(String label) {
        this.model.setLabel(label);
    }

    public final String getLabel2() {
        return this.model.getLabel();
    }

    public final void setHintText2(String hint) {
        this.model.setHintText(hint);
    }

    public final void setIndent2(int indent) {
        this.model.setIndent(indent);
    }

    private Object getValue() {
        return this.model.getValue();
    }

    public final void setValue(Object value) {
        this.model.setValue(value);
    }

    /**
     * Only valid for rows whose model is a FormControl, meaning those built with a type number
     * rather than around a TextBlock, HtmlBlock or other model.
     */
    public final void setFont(Font font) {
        ((FormControl) this.model).font = font;
    }

    /**
     * The row and its model end up sharing this one Rect object.
     */
    public final void setBounds2(Rect rect) {
        this.bounds = rect;
        this.model.setBounds(rect);
    }

    /**
     * Does nothing unless the parent is a DataForm. The row is re-read from the Config first, then
     * the form is laid out again before the repaint, since the new text can change the row's size.
     */
    public final void refreshOwner() {
        if (this.parent == null || !(this.parent instanceof DataForm)) {
            return;
        }
        DataForm dataForm = (DataForm) this.parent;
        dataForm.refreshItem(this);
        dataForm.relayout();
        dataForm.repaint();
    }
}
