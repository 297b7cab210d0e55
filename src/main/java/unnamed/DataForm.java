/*
 * Scrolling form whose FormItem rows are bound to a Config: each row's dataKey names its entry.
 * refreshItem turns stored values into display text by row type. setItemValue writes a new value,
 * marks key 2147483646, re-renders the row and notifies the listener with code 301 when the value
 * changed. Focusing a row calls FormItem.activate; rows it does not handle are reported as code
 * 300. Values come back from choice popups as code 403 and from text edits as event 3000000, and
 * both paths go through setItemValue.
 */
package unnamed;

public class DataForm extends ScrollContainer {
    /**
     * Starts as an empty Config; setData swaps in another one and redraws every row from it.
     */
    public Config data;
    /**
     * Next insertion position, so addChild and addFormItem place children in call order.
     */
    public int nextIndex;

    public DataForm(ChildContainer container) {
        super(container);
        this.data = new Config();
    }

    public final void setData(Config config) {
        this.data = config;
        refreshAll();
    }

    public final void addChild(Component component) {
        super.insertChild(component, "", this.nextIndex++);
    }

    public final void addFormItem(FormItem item) {
        super.insertChild(item, "", this.nextIndex++);
    }

    /**
     * activate returns true when it opened an editor or popup, or flipped a toggle. Anything else
     * (disabled rows, commands, headings, and date/time rows after their editor opens) is reported
     * to the listener as code 300, with the row's state and the form's focusIndex.
     */
    @Override
    public void onItemFocused(Component child) {
        if (child instanceof FormItem) {
            FormItem item = (FormItem) child;
            if (!item.activate(this)) {
                this.listener.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 300, child.state, this.focusIndex, child, null, null);
                return;
            }
            return;
        }
        this.listener.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 300, child.state, this.focusIndex, child, null, null);
    }

    @Override
    public int handleEvent(int event, int code, int param1, int param2, Object subject, Object payload, Object extra) {
        switch (event) {
            case UIEvent.FORM_SELECTION_CHANGED:
                switch (code) {
                    case 403:
                        // param2 is the chosen row, -1 when the choice was cancelled
                        if (param2 != -1) {
                            FormItem item = (FormItem) subject;
                            OptionSet optionSet = item.options;
                            Object value = null;
                            // Kind 0 stores the values entry at the chosen row. Kind 1 stores the
                            // row number as text: row 2 stores "2", which refreshItem parses back
                            // into labels[2]. Other kinds store null.
                            switch (optionSet.kind) {
                                case 0:
                                    value = ((Object[]) optionSet.values)[param2];
                                    break;
                                case 1:
                                    value = String.valueOf(param2);
                                    break;
                                default:
                                    break;
                            }
                            setItemValue(item, value);
                        }
                        return 0;
                    default:
                        return 0;
                }
            case UIEvent.SOFT_KEY_BAR_SELECT: {
                // added is sampled before super runs, so refreshAll fires only when super's
                // handling flips added from false to true, not on every later call.
                boolean wasAdded = this.added;
                super.handleEvent(event, code, param1, param2, subject, payload, extra);
                if (!wasAdded && this.added) {
                    refreshAll();
                }
                break;
            }
            // Event 3000000 carries edited text in payload; a null payload leaves the Config
            // unchanged.
            case 3000000: {
                String text = (String) payload;
                if (text != null) {
                    FormItem item = (FormItem) subject;
                    setItemValue(item, text);
                    // The row's bounds are in content coordinates, so scrollY is subtracted to
                    // repaint the row where it currently shows.
                    repaint(item.bounds.x, item.bounds.y - this.scrollY, item.bounds.width, item.bounds.height);
                }
                break;
            }
            default:
                return super.handleEvent(event, code, param1, param2, subject, payload, extra);
        }
        return 0;
    }

    public final void refreshAll() {
        // Only FormItem children are bound to data; other components are skipped.
        for (int i = 0; i < this.children.size(); i++) {
            if (this.children.elementAt(i) instanceof FormItem) {
                FormItem item = (FormItem) this.children.elementAt(i);
                refreshItem(item);
            }
        }
        this.layout.addListener(this);
        repaint();
    }

    /**
     * Reads the row's Config entry and sets display text on the row's model according to its type.
     * Types not listed, such as commands (4) and headings (9), are left untouched.
     */
    public final void refreshItem(FormItem item) {
        Object obj = this.data.get(item.dataKey);
        int type = item.getType();
        // Type 13 skips the switch and is formatted at the end with DateFormatter mode 2; types 11
        // and 12 use modes 0 and 1. For all three, a missing key reads as 0L and displays as empty
        // text.
        if (type != 13) {
            switch (type) {
                case 1:
                case 8:
                    // Flag 65536, set by FormItem.createPassword, shows eight asterisks for any
                    // non-empty value, so the stored text is never put on screen.
                    if ((item.flags & 65536) != 0) {
                        item.setValue((obj == null || "".equals(obj)) ? "" : "********");
                        return;
                    } else {
                        item.setValue(obj == null ? "" : String.valueOf(obj));
                        return;
                    }
                case 2:
                    // Toggles show "1" or "0": null, "" and "0" read as off, and any other value,
                    // for example "yes", reads as on.
                    if (obj == null || "".equals(obj) || "0".equals(obj)) {
                        item.setValue("0");
                        return;
                    } else {
                        item.setValue("1");
                        return;
                    }
                case 3:
                    // Example for kind 1 with labels {"Low","High"}: stored "1" shows "High".
                    // Stored "5" matches nothing, so the row shows fallbackLabel, or "Low" when
                    // fallbackLabel is null.
                    if (item.options != null) {
                        boolean found = false;
                        OptionSet optionSet = item.options;
                        switch (optionSet.kind) {
                            case 0:
                                int i = 0;
                                while (true) {
                                    if (i >= ((Object[]) optionSet.values).length) {
                                        break;
                                    } else if (((Object[]) optionSet.values)[i].equals(obj)) {
                                        item.setValue(optionSet.labels[i]);
                                        found = true;
                                        break;
                                    } else {
                                        i++;
                                    }
                                }
                                break;
                            case 1:
                                int parsed = RuntimeUtils.parseInt(String.valueOf(obj), -1);
                                int index = 0;
                                while (true) {
                                    if (index >= optionSet.labels.length) {
                                        break;
                                    } else if (parsed == index) {
                                        item.setValue(optionSet.labels[index]);
                                        found = true;
                                        break;
                                    } else {
                                        index++;
                                    }
                                }
                        }
                        // A null stored value always ends here, so it shows the fallback text
                        // whatever the search found.
                        if (obj == null || !found) {
                            if (optionSet.fallbackLabel != null) {
                                item.setValue(optionSet.fallbackLabel);
                                return;
                            } else {
                                // With no fallbackLabel, labels must have at least one entry.
                                item.setValue(optionSet.labels[0]);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                default:
                    switch (type) {
                        case 11:
                            long dateValue = this.data.getLong(item.dataKey, 0L);
                            if (dateValue == 0) {
                                item.setValue("");
                                return;
                            } else {
                                item.setValue(DateFormatter.format(0, dateValue));
                                return;
                            }
                        case 12:
                            long timeValue = this.data.getLong(item.dataKey, 0L);
                            if (timeValue == 0) {
                                item.setValue("");
                                return;
                            } else {
                                item.setValue(DateFormatter.format(1, timeValue));
                                return;
                            }
                        default:
                            return;
                    }
            }
        }
        long dateTimeValue = this.data.getLong(item.dataKey, 0L);
        if (dateTimeValue == 0) {
            item.setValue("");
        } else {
            item.setValue(DateFormatter.format(2, dateTimeValue));
        }
    }

    /**
     * The old value is read before the put so the listener gets both values. A null old value
     * always counts as a change, so the first write to a key is always reported.
     */
    protected final void setItemValue(FormItem item, Object obj) {
        Object oldValue = this.data.get(item.dataKey);
        // Key 2147483646 is set to 1 on every write, whether or not the value changed.
        this.data.set(2147483646, 1);
        this.data.put(item.dataKey, obj);
        // Must follow the put, because refreshItem reads the row's text back from data.
        refreshItem(item);
        if (this.listener != null && (oldValue == null || !oldValue.equals(obj))) {
            this.listener.handleEvent(UIEvent.FORM_SELECTION_CHANGED, 301, item.dataKey, this.focusIndex, item, obj, oldValue);
        }
        this.layout.addListener(this);
    }
}
