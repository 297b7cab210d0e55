package unnamed;

/**
 * Event codes shared by the widgets: the list/form notification and its sub-codes.
 */
public final class UIEvent {
    /**
     * Its first argument carries a sub-code such as OPTION_DIALOG_RESULT, which is how SaveDialog
     * reads 9102.
     */
    public static final int FORM_SELECTION_CHANGED = 90006;
    public static final int PAINT_ITEM = 9100;
    public static final int OPTION_DIALOG_RESULT = 9102;
    public static final int DIALOG_RESULT = 9103;
    public static final int SCREEN_EVENT = 900000;
    public static final int SOFT_KEY_BAR_SELECT = 701002;
}
