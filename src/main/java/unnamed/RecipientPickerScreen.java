/*
 * Drives the recipient picker shown through screen 1500. Event 100 requests items from the data
 * service. Event 5000132 reposts several keys as 90005, and key 103 of that turns each contact
 * into entries chosen by the type bit mask. Keyword search filters those entries and reports back
 * through 900001. The 900000 commands return the checked entries, the single selected one, or null
 * to the previous screen.
 */
package unnamed;

public class RecipientPickerScreen extends BaseScreen {
    
    /**
     * Recipients accounts.
     */
    private RecipientList recipients;
    /**
     * All entries built from the contact list. Every search filters this vector, not earlier
     * results.
     */
    private ModCountVector selected;
    private ModCountVector searchResults;

    /**
     * True from the start of a search until Cancel or Back. While it is false, arriving results
     * are dropped.
     */
    private boolean searching;
    /**
     * Bit mask, default 2. Bit 4 adds mode entries, bit 2 adds name-field entries, and bit 1 adds
     * email entries only when bit 2 is clear. Bit 8 makes confirm return the selected entry alone.
     */
    private int type;
    private ListPanel alert;

    public RecipientPickerScreen() {
        new Object();
        this.type = 2;
        this.selected = new ModCountVector();
    }

    /**
     * Slot 0 is never read, because the loop starts at 1.
     */
    private static final int[] fieldIndexes = { 0, 10005, 10006, 10007, 10008, 10009 };

    public final int handleEvent(int cm, int translatedKey, int x, int y,
        Object gfx, Object region, Object data) {

        switch (cm) {
        case 3000000: {
            switch (translatedKey) {
            case 1001: {
                searching = true;
                ((RecipientPickerScreen2) BaseScreen.getScreen(1500, true)).showAddMenu(false);
                alert = new ListPanel("Info");
                alert.setText(MessageFormat.format("Searching for '{0}'", region));
                alert.attachRoot(new RecordData(2, this, 2, "", 0, "", 0, "Cancel", 204, null, 1));
                MainCanvas.getInstance().pushWidget(alert);
                // The keyword is handed to a separate thread with code 991, while the alert offers
                // Cancel (204).
                RuntimeUtils.startThread("", this, 991, region);
                break;
            }
            }
            break;
        }
        case 5000132: {
            switch (translatedKey) {
            case 101: {
                break;
            }
            case 102:
            case 103:
            case 10200:
            case 10201:
            case 10202: {
                // Reposted through the event queue as 90005 with the same arguments. Key 101 is
                // ignored.
                GameMidlet.getInstance().postEvent(this, 90005, translatedKey, x, y, gfx, region, data);
                break;
            }
            }
            break;
        }
        case 100: {
            RecipientPickerScreen2 form;
            Message message;
            DataService dataService;
            form = (RecipientPickerScreen2) BaseScreen.getScreen(1500, true);

            if (form.state == 1) {
                form.setNext(this);
            }

            if ((message = (Message) gfx) != null) {
                // Without a message the previous type is kept.
                type = message.ints[0];
            }

            form.setMode(type);
            form.setTitleText(MessageFormat.format("Contacts ({0})", String.valueOf(0)));
            dataService = (DataService) RuntimeUtils.getAttribute("service.data");
            dataService.unlockItems(0);
            dataService.requestItems(0, this);
            MainCanvas.getInstance().showWidget(form.getView());
            break;
        }
        case 101: {
            DataService dataService;
            dataService = (DataService) RuntimeUtils.getAttribute("service.data");
            dataService.lockItems(0);
            GameMidlet.clearContext(1500, 1500);
            break;
        }
        case 90005: {
            switch (translatedKey) {
            case 103: {
                final ModCountVector compiled;
                recipients = (RecipientList)gfx;

                if (103 == translatedKey) {
                    recipients.dispatcher.addListener(this);
                }

                compiled = new ModCountVector();

                for (int index = 0; index < recipients.items.size(); ++index) {
                    final EmailAccount item;

                    item = (EmailAccount)recipients.items.elementAt(index);
                    // For example, type 5 gives a mode entry for a contact with a nonzero mode
                    // plus an email entry when it has an email. Type 3 acts like 2, because the
                    // email branch is an else.
                    if ((type & 0x4) == 0x4 && item.mode != 0) {
                        compiled.addElement(new ScreenBuilder(item.statusCode, item.getText(), -1, "", item.mode));
                    }

                    if ((type & 2) == 2) {
                        if (item.hasName) {
                            final String[] fields;
                            // item.level is split at commas, and parts 1 to 5 pair with ids 10005
                            // to 10009. For ",a,,b,," only parts 1 and 3 are nonempty, giving
                            // entries for 10005 and 10007.
                            fields = MessageFormat.split(item.level, ',', fieldIndexes.length);
                            for (int cursor = 1; cursor < fieldIndexes.length; ++cursor) {
                                if (!"".equals(fields[cursor])) {
                                    compiled.addElement(new ScreenBuilder(item.statusCode, item.getText(), fieldIndexes[cursor], fields[cursor]));
                                }
                            }
                        }
                    } else if ((type & 1) == 1) {
                        if (item.hasEmail) {
                            compiled.addElement(new ScreenBuilder(item.statusCode, item.getText(), 10003, item.email));
                        }
                    }
                }
                // Replaces the whole entry list, so each reply rebuilds it from scratch.
                selected = compiled;

                RecipientPickerScreen2 list;
                list = (RecipientPickerScreen2) BaseScreen.getScreen(1500, true);
                list.setTitleText(MessageFormat.format("Add Recipients ({0})", String.valueOf(selected.size())));
                list.setContacts(selected);
                list.getView().repaint();
                break;
            }
            }
            break;
        }
        case 900000: {
            switch (translatedKey) {
            case 201: {
                RecipientPickerScreen2 widget;
                // Without bit 8, every entry whose visible flag is set is returned. That is the
                // flag the picker renderer draws as its checkbox.
                if ((type & 8) != 8) {
                    final ModCountVector added = new ModCountVector();
                    for (int index = 0; index < selected.size(); ++index) {
                        final ScreenBuilder item;
                        if ((item = (ScreenBuilder)selected.elementAt(index)).visible) {
                            added.addElement(item);
                        }
                    }

                    GameMidlet.getInstance().back(added);
                    break;
                }

                final ScreenBuilder contact;
                widget = (RecipientPickerScreen2) BaseScreen.getScreen(1500, true);
                contact = widget.getSelectedContact();
                final ModCountVector results;
                (results = new ModCountVector(1)).addElement(contact);
                GameMidlet.getInstance().back(results);
                break;
            }
            case 202: {
                RecipientPickerScreen2 list;
                // Back during a search restores the full list and its count instead of leaving the
                // screen.
                if (searching) {
                    alert = null;
                    searching = false;
                    list = (RecipientPickerScreen2) BaseScreen.getScreen(1500, true);
                    list.setTitleText(MessageFormat.format("Contacts ({0})", String.valueOf(selected.size())));
                    list.setContacts(selected);
                    list.showAddMenu(false);
                    list.getView().repaint();
                } else {
                    GameMidlet.getInstance().back(null);
                }
                break;
            }
            case 203: {
                final ScreenRequest search;
                // Code 1001 is handled under event 3000000 above, which reads the keyword from
                // region.
                search = DialogFactory.create(this, 1001, "Enter Keyword", "", 0, 999, null, false, "", 0, 0, null);
                GameMidlet.getInstance().setScreen(search);
                break;
            }
            case 204: {
                // Clears only the flag, so a search finishing later is discarded by the 900001
                // check.
                searching = false;
                RecipientPickerScreen2 list;
                list = (RecipientPickerScreen2) BaseScreen.getScreen(1500, true);
                list.showAddMenu(false);
                break;
            }
            }
            break;
        }
        case 1000000: {
            final String keyword;
            final String lower;
            final ModCountVector matching;
            keyword = (String)gfx;
            lower = keyword.toLowerCase();
            matching = new ModCountVector();
            for (int index = 0; index < selected.size(); ++index) {
                final ScreenBuilder item;
                boolean result;
                String lowerKw = lower;
                // Case-insensitive substring test on name or description, so "ann" matches
                // "Joanne".
                result = ((item = (ScreenBuilder)selected.elementAt(index)).name.toLowerCase().indexOf(lowerKw) != -1) ||
                            item.description.toLowerCase().indexOf(lowerKw) != -1;

                if (result) {
                    matching.addElement(item);
                }
            }
            // The keyword travels with the matches so the title can quote it.
            GameMidlet.getInstance().postEvent(this, 900001, 1002, 0, 0, matching, gfx, null);
            break;
        }
        case 900001: {
            switch (translatedKey) {
            case 1002:
                if (searching) {
                    final RecipientPickerScreen2 list;
                    MainCanvas.getInstance().removeWidget(alert);
                    alert = null;
                    searchResults = (ModCountVector)gfx;
                    (list = (RecipientPickerScreen2) BaseScreen.getScreen(1500, true)).setTitleText(MessageFormat.format("{0} contact{0,p,,s} matches '{1}'", String.valueOf(searchResults.size()), region));
                    list.setContacts(searchResults);
                    list.getView().repaint();
                }
                break;
            }
            break;
        }
        }

        return 0;
    }
}
