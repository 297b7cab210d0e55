/*
 * Contract a FormItem uses to reach its model: type, value and label access, sizing, bounds and
 * display settings, on top of event handling.
 */
package unnamed;

public interface ItemModel extends EventHandler {
    int getType();

    Object getValue();

    String getLabel();

    void setValue(Object value);

    void setLabel(String label);

    Size getPreferredSize(Size size);

    Rect getBounds();

    void setBounds(Rect rect);

    void setFocusable(boolean focusable);

    void setColor(int color);

    void setHintText(String hintText);

    void setIndent(int indent);
}
