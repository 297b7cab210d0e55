/*
 * Base row model that keeps a type fixed at construction, plus the label, value, hint text, color,
 * indent and font that callers change through the ItemModel setters. Bounds are kept by reference,
 * so a Rect handed to setBounds is the same object the caller holds.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class AbstractItemModel extends Component implements ItemModel {
    public static int TYPE_NONE = 0;
    public static int TYPE_STRING = 1;
    public static int TYPE_INDEX = 2;
    /**
     * Private with no setter, so getType reports the constructor's argument for the model's whole
     * life.
     */
    private int type;
    public String label;
    public Object value;
    public String hintText = "";
    public Insets style = Insets.EMPTY;
    public int color;
    public int indent;
    public Font font = FontCache.plainFont;

    /**
     * value starts as the empty string instead of null, so a new model reads as empty text until
     * setValue is called.
     */
    public AbstractItemModel(int type) {
        this.type = type;
        this.value = "";
        this.preferredSize = new Size();
    }

    @Override // unnamed.ItemModel
    public int getType() {
        return this.type;
    }

    @Override // unnamed.ItemModel
    public final Object getValue() {
        return this.value;
    }

    @Override // unnamed.ItemModel
    public final String getLabel() {
        return this.label;
    }

    @Override // unnamed.ItemModel
    public final void setValue(Object value) {
        this.value = value;
    }

    @Override // unnamed.ItemModel
    public final void setLabel(String label) {
        this.label = label;
    }

    @Override // unnamed.Component, unnamed.ItemModel
    public Rect getBounds() {
        return this.bounds;
    }

    @Override // unnamed.Component, unnamed.ItemModel
    public final void setBounds(Rect rect) {
        this.bounds = rect;
    }

    @Override // unnamed.Component, unnamed.ItemModel
    public final void setFocusable(boolean focusable) {
    }

    @Override // unnamed.ItemModel
    public final void setColor(int color) {
        this.color = color;
    }

    @Override // unnamed.ItemModel
    public final void setHintText(String hintText) {
        this.hintText = hintText;
    }

    @Override // unnamed.ItemModel
    public final void setIndent(int indent) {
        this.indent = indent;
    }
}
