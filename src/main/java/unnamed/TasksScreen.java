/*
 * Runs the task list on screen 1121, a ContactsScreen3, with item kind 2. Event 100 unlocks and
 * requests the tasks. The list and search results come back reposted as event 90005, and the title
 * shows the task count. Commands open, edit, add or delete tasks and start a keyword search. Back
 * first leaves search results; otherwise it exits, removes the listener, starts a low-priority
 * sync when the PIM service reports true for kind 2, and locks kind 2.
 */
package unnamed;

public class TasksScreen extends BaseScreen {
    // true while the list shows search results instead of all tasks
    private boolean searchActive;
    /**
     * Non-null only while a search is pending; a result arriving while this is null is dropped.
     */
    private ListPanel searchDialog;
    /**
     * The latest task list from the data service. Its items are the full list that is restored
     * after a search.
     */
    private RecipientList recipientList;

    public final int handleEvent(int eventType, int command, int responseCode, int code, Object arg1, Object arg2, Object arg3) {
        switch (eventType) {
            case 100: {
                ContactsScreen3 cs = (ContactsScreen3) BaseScreen.getScreen(1121, true);
                if (cs.state == 1) {
                    cs.setNext(this);
                }

                // The count shows 0 until the list arrives in event 90005.
                cs.setTitle(MessageFormat.format("Tasks ({0})", "0"));
                DataService service = (DataService) RuntimeUtils.getAttribute("service.data");
                // This unlock pairs with lockItems(2) on exit through command 71011.
                service.unlockItems(2);
                service.requestItems(2, this);
                MainCanvas.getInstance().showWidget(cs.getView());
                break;
            }
            case 105:
                BaseScreen.showScreen(1121, true);
                break;
            case 900000:
                switch (command) {
                    case 71012: {
                        RecipientRecord contactRecipient = new RecipientRecord();
                        DataService ds = (DataService) RuntimeUtils.getAttribute("service.data");
                        // A fresh record filled from the item with kind 2 goes with the item to
                        // screen 1113.
                        ds.updateItem(2, (ListItem) arg1, contactRecipient);
                        GameMidlet.getInstance().navigate(1113, new Message(0, arg1, contactRecipient));
                        break;
                    }
                    case 71015: {
                        RecipientRecord currentItem = new RecipientRecord();
                        DataService ds2 = (DataService) RuntimeUtils.getAttribute("service.data");
                        ds2.updateItem(2, (ListItem) arg1, currentItem);
                        // Same filling as 71012, but the pair goes to screen 1112.
                        GameMidlet.getInstance().navigate(1112, new Message(0, arg1, currentItem));
                        break;
                    }
                    case 71014: {
                        DataService ds2 = (DataService) RuntimeUtils.getAttribute("service.data");
                        ds2.removeItem(2, (ListItem) arg1);
                        break;
                    }
                    case 71013: {
                        ListPanel dlg = new ListPanel("Info");
                        dlg.setText("Are you sure you want to delete this item?");
                        // Ok is bound to 71014, which removes the item it gets in arg1.
                        dlg.target = arg1;
                        RecordData action = new RecordData(2, this, 3, "Ok", 71014, "", 0, "Cancel", 0, null, 1);
                        dlg.attachRoot(action);
                        MainCanvas.getInstance().pushWidget(dlg);
                        break;
                    }
                    case 21001:
                        // Clearing the reference makes the result of the cancelled search be
                        // ignored.
                        searchDialog = null;
                        break;
                    case 71016: {
                        // The keyword comes back as event 3000000, command 1000, with the text in
                        // arg2.
                        ScreenRequest request = DialogFactory.create(this, 1000, "Enter Keyword", "", 0, 999, null, false, "", 0, 0, null);
                        GameMidlet.getInstance().setScreen(request);
                        break;
                    }
                    case 71011:
                        // leaving search results goes back to the full list first
                        if (searchActive) {
                            // Restores the full list and a "Tasks (n)" title, for example "Tasks
                            // (12)" for 12 items.
                            ContactsScreen3 cs = (ContactsScreen3) BaseScreen.getScreen(1121, true);
                            cs.setContacts(recipientList.items);
                            cs.setTitle(MessageFormat.format("Tasks ({0})", String.valueOf(recipientList.items.size())));
                            searchActive = false;
                        } else {
                            GameMidlet.getInstance().command(1, null);
                            GameMidlet.clearContext(1111, 1121);
                            if (recipientList != null) {
                                recipientList.dispatcher.removeListener(this);
                            }
                            PimService pimService = (PimService) RuntimeUtils.getAttribute("locator.pim");
                            // The sync runs only when the PIM service reports true for kind 2.
                            if (pimService.getBoolean(2)) {
                                PimSyncHandler psh = (PimSyncHandler) RuntimeUtils.getAttribute("handler.sync.pim");
                                psh.runLowPrioritySync(2);
                            }
                            DataService dataService = (DataService) RuntimeUtils.getAttribute("service.data");
                            dataService.lockItems(2);
                        }
                        break;
                    case 71017:
                        // With no message, screen 1113 opens without an item.
                        GameMidlet.getInstance().navigate(1113, null);
                        break;
                }
                break;
            case 900001:
                switch (command) {
                    case 1002:
                        // Search results are reposted as event 90005, so they are handled together
                        // with the list updates.
                        GameMidlet.getInstance().postEvent(this, 90005, command, responseCode, code, arg1, arg2, arg3);
                        break;
                }
                break;
            case 3000000:
                switch (command) {
                    case 1000: {
                        PimService ps = (PimService) RuntimeUtils.getAttribute("locator.pim");
                        // The search is given the list object itself, not its items vector.
                        ps.requestSearch(this, 2, recipientList, (String) arg2);
                        // Creating the dialog marks the search as pending. Its Cancel button posts
                        // command 21001.
                        searchDialog = new ListPanel("Info");
                        searchDialog.setText(MessageFormat.format("Searching for '{0}'", arg2));
                        RecordData action = new RecordData(2, this, 2, "", 0, "", 0, "Cancel", 21001, null, 1);
                        searchDialog.attachRoot(action);
                        MainCanvas.getInstance().pushWidget(searchDialog);
                        break;
                    }
                }
                break;
            case 5000132:
                switch (command) {
                    case 101:
                        return 1;
                    case 102:
                    case 103:
                    case 10200:
                    case 10201:
                    case 10202:
                        GameMidlet.getInstance().postEvent(this, 90005, command, responseCode, code, arg1, arg2, arg3);
                        break;
                }
                break;
            case 90005:
                switch (command) {
                    case 102:
                    case 103: {
                        recipientList = (RecipientList) arg1;
                        // Only command 103 registers this object on the list's dispatcher; command
                        // 102 just delivers the list.
                        if (103 == command) {
                            recipientList.dispatcher.addListener(this);
                        }

                        ContactsScreen3 cs = (ContactsScreen3) BaseScreen.getScreen(1121, true);
                        cs.setTitle(MessageFormat.format("Tasks ({0})", String.valueOf(recipientList.items.size())));
                        cs.setContacts(recipientList.items);
                        cs.getView().repaint();
                        break;
                    }
                    case 1002:
                        // Results are used only while the search dialog is open; after Cancel the
                        // reference is null.
                        if (searchDialog != null) {
                            MainCanvas.getInstance().removeWidget(searchDialog);
                            searchDialog = null;
                            ModCountVector searchResults = (ModCountVector) arg1;
                            searchActive = false;
                            // With matches, the results are sorted and shown under a title giving
                            // their count and the keyword. With none, an info dialog appears and
                            // the list stays as it was.
                            if (searchResults.size() > 0) {
                                searchActive = true;
                                ContactsScreen3 cs = (ContactsScreen3) BaseScreen.getScreen(1121, true);
                                searchResults.sortSimple();
                                cs.setTitle(MessageFormat.format("{0} contact{0,p,,s} matches \'{1}\'", String.valueOf(searchResults.size()), arg2));
                                cs.setContacts(searchResults);
                            } else {
                                ListPanel info = new ListPanel("Info");
                                info.setText(MessageFormat.format("No item found for \'{0}\'", arg2));
                                RecordData okAction = new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1);
                                info.attachRoot(okAction);
                                MainCanvas.getInstance().pushWidget(info);
                            }
                        }
                        break;
                    case 10200:
                    case 10201:
                    case 10202: {
                        ContactsScreen3 cs = (ContactsScreen3) BaseScreen.getScreen(1121, true);
                        // On change notices, the title count is recomputed from the full list and
                        // the screen is re-notified.
                        cs.setTitle(MessageFormat.format("Tasks ({0})", String.valueOf(recipientList.items.size())));
                        cs.refresh();
                        break;
                    }
                }
                break;
        }

        return 0;
    }

}
