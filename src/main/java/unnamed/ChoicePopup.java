/*
 * Choice popup for a type 3 form row, titled with the row's label, or with the option set's
 * fallbackLabel when that label is empty. The constructor preselects the list row matching the
 * row's current stored value. It overrides OptionDialog's result handling: instead of a
 * SCREEN_EVENT, it sends listener2 FORM_SELECTION_CHANGED code 403, with itemIndex in param1 and
 * the chosen row in param2 (or -1 on cancel). DataForm turns that into a stored value.
 */
package unnamed;

public final class ChoicePopup extends OptionDialog {
    private FormItem item;
    private int itemIndex;

    public ChoicePopup(FormItem formItem, Object currentValue) {
        // getLabel2 is compared with "" by calling equals on it, so the row's label must not be
        // null here.
        super(formItem.getLabel2().equals("") ? formItem.options.fallbackLabel : formItem.getLabel2(), formItem.options);
        this.item = formItem;
        // The row's state is copied so that every result event names the row the popup was opened
        // for.
        this.itemIndex = formItem.state;
        ListViewLayout listViewLayout = this.choiceList;
        Object obj = currentValue;
        OptionSet optionSet = formItem.options;
        switch (optionSet.kind) {
            // Kind 0 compares each entry of values with the current value. With values
            // {"a","b","c"} and current "b", row 1 is selected. No match, or a null current value,
            // selects row 0; every entry of values must be non-null.
            case 0:
                int i = 0;
                while (true) {
                    if (i < ((Object[]) optionSet.values).length) {
                        if (!((Object[]) optionSet.values)[i].equals(obj)) {
                            i++;
                        } else {
                            listViewLayout.setSelectedIndex(i);
                            return;
                        }
                    } else {
                        listViewLayout.setSelectedIndex(0);
                        return;
                    }
                }
            case 1:
                // Kind 1 treats the stored text as a row index: "2" selects row 2 if there are at
                // least three labels. Any parsed number outside 0..labels.length-1 finds no match
                // and selects row 0.
                int parsed = RuntimeUtils.parseInt(String.valueOf(obj), -1);
                int index = 0;
                while (true) {
                    if (index < optionSet.labels.length) {
                        if (parsed != index) {
                            index++;
                        } else {
                            listViewLayout.setSelectedIndex(index);
                            return;
                        }
                    } else {
                        listViewLayout.setSelectedIndex(0);
                        return;
                    }
                }
            // Any other kind has nothing to match and starts on the first row.
            default:
                listViewLayout.setSelectedIndex(0);
                return;
        }
    }

    /**
     * Every path that reports a result sends listener2 the same code 403 shape: param2 is the
     * list's currentPage for a confirm and -1 for a cancel, and the subject is the form row.
     */
    @Override // unnamed.OptionDialog
    public final int handleEvent(int event, int code, int param1, int param2, Object subject, Object payload, Object extra) {
        switch (event) {
            case UIEvent.FORM_SELECTION_CHANGED:
                switch (code) {
                    // Code 300 comes from the command rows. param1 is the pressed row's state: 1
                    // confirms and 2 cancels, matching the okId 1 and cancelId 2 set by the
                    // two-argument OptionDialog constructor. This path does not remove the popup.
                    case 300: {
                        // The list's currentPage is read as the index of the focused row.
                        int focus = this.choiceList.viewState.currentPage;
                        switch (param1) {
                            case 1:
                                this.listener2.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 403, this.itemIndex, focus, this.item, this, null);
                                return 0;
                            case 2:
                                this.listener2.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 403, this.itemIndex, -1, this.item, this, null);
                                return 0;
                            default:
                                return 0;
                        }
                    }
                    // This result always counts as a confirmation of the focused row; the popup
                    // removes itself after notifying.
                    case UIEvent.OPTION_DIALOG_RESULT: {
                        int focus = this.choiceList.viewState.currentPage;
                        this.listener2.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 403, this.itemIndex, focus, this.item, this, null);
                        MainCanvas.getInstance().removeWidget(this);
                        return 0;
                    }
                    default:
                        return super.handleEvent(event, code, param1, param2, subject, payload, extra);
                }
            // Soft-key codes follow the same 1 confirm, 2 cancel scheme. Any other code closes the
            // popup without telling listener2.
            case UIEvent.SCREEN_EVENT: {
                int focus = this.choiceList.viewState.currentPage;
                switch (code) {
                    case 1:
                        this.listener2.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 403, this.itemIndex, focus, this.item, this, null);
                        break;
                    case 2:
                        this.listener2.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 403, this.itemIndex, -1, this.item, this, null);
                        break;
                    default:
                        break;
                }
                // Removal comes after the notification, so each of the three branches ends with
                // the popup off the canvas.
                MainCanvas.getInstance().removeWidget(this);
                break;
            }
            default:
                return super.handleEvent(event, code, param1, param2, subject, payload, extra);
        }
        return 0;
    }
}
