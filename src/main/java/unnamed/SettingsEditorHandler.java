/*
 * Editor form for one settings section; it writes changes straight into the Config that the
 * controller passed to setAccount. Item event 90006 with sub-code 300 on key 10000 opens a weekday
 * picker. Sub-code 301 keeps dependent items in step with a change. The picker reports back as
 * event 900000 with 9901 or 9902, and anything else goes to next, the controller.
 */
package unnamed;

public class SettingsEditorHandler extends AccountForm
{
    public SettingsEditorHandler() {
        form.root.rank = 2;
    }
    
    /**
     * Returns 0 for events handled here; for any other event it returns the next handler's result.
     */
    public final int handleEvent(final int n, final int n2, int selection, final int n3, final Object o, final Object o2, final Object object) {
        int i = 0;
        switch (n) {
            case 90006: {
                switch (n2) {
                    case 300: {
                        // Builds the picker's tags from the stored weekday flags at key 4100
                        // onward, with ids starting at 1, so the picker opens with the current
                        // choice marked.
                        if (selection == 10000) {
                            int i2 = 0;
                            ItemList e = new ItemList();
                            while (i2 < UiStrings.weekdayNames.length) {
                                final Tag e2;
                                (e2 = new Tag(i2 + 1, UiStrings.weekdayNames[i2])).marked = account.getBoolean(i2 + 4100, false);
                                e.items.addElement(e2);
                                ++i2;
                            }
                            final MarkItemScreen markItemScreen;
                            (markItemScreen = new MarkItemScreen("Select day", e, 9901, 9902)).listener = this;
                            MainCanvas.getInstance().pushWidget(markItemScreen);
                        }
                        break;
                    }
                    case 301: {
                        // Every change sets key 30000 to 1, whichever item changed.
                        account.set(30000, 1);
                        switch (selection) {
                            default: {
                                break;
                            }
                            case 9001:
                            case 9002:
                            case 9003: {
                                // Switching all three off and then the chosen one on leaves
                                // exactly one font key set, and the controller's save step picks
                                // the size from that key.
                                account.set(9001, 0);
                                account.set(9002, 0);
                                account.set(9003, 0);
                                account.set(selection, 1);
                                list.refreshAll();
                                break;
                            }
                            case 4200:
                            case 4201: {
                                final int startHour = account.getInt(4200, 0);
                                // Picking a start hour moves the end hour to the same hour, so the
                                // span starts again at 0 until the end hour is set.
                                if (selection == 4200) {
                                    account.set(4201, startHour);
                                }
                                int silentHours;
                                // The span runs from start to end and wraps past midnight. Start
                                // 22 and end 3 give 3 - 22 = -19, plus 24 is 5, shown as Silent
                                // for 5 hour(s). Only a span of exactly 24 reads Always notify.
                                if ((silentHours = account.getInt(4201, 0) - startHour) < 0) {
                                    silentHours += 24;
                                }
                                String label = "Status: ";
                                if (silentHours == 24) {
                                    label = new StringBuffer().append(label).append("Always notify").toString();
                                }
                                else {
                                    label = new StringBuffer().append(label).append(MessageFormat.format("Silent for {0} hour(s)", String.valueOf(silentHours))).toString();
                                }
                                ((FormItem)list.children.elementAt(4)).model.setLabel(label);
                                // Child 4 is the status heading placed there by the controller's
                                // section 7 items, and it is relabeled just before this refresh.
                                list.refreshAll();
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        return next.handleEvent(n, n2, selection, n3, o, o2, object);
                    }
                }
                break;
            }
            case 900000: {
                switch (n2) {
                    default: {
                        return next.handleEvent(n, n2, selection, n3, o, o2, object);
                    }
                    // 9902 leaves the stored days unchanged.
                    case 9902: {
                        break;
                    }
                    case 9901: {
                        final StringBuffer sb = new StringBuffer();
                        // The picker's own list holds the edited marks, so o2 must be the
                        // MarkItemScreen that sent 9901.
                        final ItemList source = (ItemList)((MarkItemScreen)o2).source;
                        int allMarked = 1;
                        while (i < source.items.size()) {
                            final Tag tag = (Tag)source.items.elementAt(i);
                            // Each day's mark is stored as the text 1 or 0 under key 4100 plus its
                            // index. These are the keys that the controller and the picker builder
                            // above read as booleans.
                            account.putInternal((byte)4, i + 4100, String.valueOf(tag.marked ? 1 : 0));
                            if (tag.marked) {
                                sb.append(MessageFormat.format(", {0}", UiStrings.shortWeekdayNames[i]));
                            }
                            else {
                                allMarked = 0;
                            }
                            ++i;
                        }
                        if (sb.length() > 0) {
                            sb.delete(0, 2);
                        }
                        // Child 1 is the repeat choice. Its label reads Everyday when all days are
                        // marked; otherwise it is the marked short names joined by ', '.
                        final FormItem formItem = (FormItem)list.children.elementAt(1);
                        if (allMarked != 0) {
                            formItem.options.fallbackLabel = "Everyday";
                        }
                        else {
                            formItem.options.fallbackLabel = sb.toString();
                        }
                        list.refreshAll();
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        return 0;
    }
}
