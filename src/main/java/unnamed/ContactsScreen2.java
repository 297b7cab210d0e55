/*
 * Drives the group list shown on screen 1602, a MainScreen. Event 100 unlocks item kind 8,
 * requests it from the data service and shows the screen. The list arrives as event 5000132 and
 * search results arrive as event 900001; both are reposted to this object as event 90005, where
 * they are stored and handed to the screen. Commands come in as event 900000 with the focused item
 * in arg1. While search results are shown, Back restores the full list; a second Back leaves the
 * screen and locks kind 8 again.
 */
package unnamed;

public class ContactsScreen2 extends BaseScreen {
    // true while the list shows search results instead of the group list
    private boolean searchActive;
    /**
     * Non-null only while a search is pending. Event 90005, command 1002, drops any result that
     * arrives while this is null.
     */
    private ListPanel searchDialog;
    /**
     * Never reassigned in this class. It is the title set on entry and restored when leaving
     * search results.
     */
    private String title = "Groups";
    /**
     * The full list last received from the data service. Searches run over it, and Back from
     * search results puts it back on screen.
     */
    private ModCountVector items;
    /**
     * Kept so that the listener added for command 103 can be removed on exit.
     */
    private RecipientList recipientList;

    public final int handleEvent(int eventType, int command, int param1, int param2, Object arg1, Object arg2, Object arg3) {
        switch (eventType) {
            case 100: {
                // When the shared screen's state is 1, this controller is chained after it via
                // setNext before the screen is shown.
                MainScreen contactsScreenGroup = (MainScreen) BaseScreen.getScreen(1602, true);
                if (contactsScreenGroup.state == 1) {
                    contactsScreenGroup.setNext(this);
                }

                contactsScreenGroup.setTitle(title);
                DataService contactService1 = (DataService) RuntimeUtils.getAttribute("service.data");
                // This unlock pairs with lockItems(8) when the screen is left through command
                // 9790002.
                contactService1.unlockItems(8);
                contactService1.requestItems(8, this);
                MainCanvas.getInstance().showWidget(contactsScreenGroup.getView());
                break;
            }
            case 105:
                BaseScreen.showScreen(1602, true);
                break;
            case 900000:
                switch (command) {
                    case 1: {
                        // The keyword entered in this dialog comes back as event 3000000, command
                        // 10101, with the text in arg2.
                        ScreenRequest screenRequest = DialogFactory.create(this, 10101, "Enter Keyword", "", 0, 999, null, false, "", 0, 0, null);
                        GameMidlet.getInstance().setScreen(screenRequest);
                        break;
                    }
                    case 11: {
                        DataService dataService = (DataService) RuntimeUtils.getAttribute("service.data");
                        RecipientRecord recipientRecord = new RecipientRecord();

                        // A fresh record is filled from the focused item through updateItem with
                        // kind 0, and the item and record are passed together to screen 1103.
                        dataService.updateItem(0, (ListItem) arg1, recipientRecord);
                        GameMidlet.getInstance().navigate(1103, new Message(0, arg1, recipientRecord));
                        break;
                    }
                    case 40:
                        GameMidlet.getInstance().navigate(1510, null);
                        break;
                    case 12: {
                        ListPanel listPanel = new ListPanel("Info");
                        listPanel.setText("Are you sure you want to delete this item?");
                        // The dialog keeps the item as its target. Its Ok button is bound to
                        // command 14, which removes the item it receives in arg1.
                        listPanel.target = arg1;
                        RecordData confirmAction = new RecordData(2, this, 3, "Ok", 14, "", 0, "Cancel", 0, null, 1);
                        listPanel.attachRoot(confirmAction);
                        MainCanvas.getInstance().pushWidget(listPanel);
                        break;
                    }
                    case 14: {
                        DataService contactService = (DataService) RuntimeUtils.getAttribute("service.data");
                        contactService.removeItem(0, (ListItem) arg1);
                        break;
                    }
                    case 13: {
                        IdEntry recipient = (IdEntry) arg1;
                        GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, null, recipient, null));
                        break;
                    }
                    case 10:
                        GameMidlet.getInstance().navigate(1103, null);
                        break;
                    case 21:
                    case 22:
                    case 23:
                    case 24: {
                        IdEntry idEntry = (IdEntry) arg1;
                        switch (command) {
                            case 21: {
                                GameMidlet.getInstance().navigate(6010, new Message(0, idEntry.name, idEntry.name));
                                break;
                            }
                            case 22: { //Smart SMS
                                Recipient recipient = new Recipient(idEntry.name, "", true);
                                GameMidlet.getInstance().navigate(6000, new Message(101, recipient, null));
                                break;
                            }
                        }
                        break;
                    }
                    case 9790002: {
                        // leaving search results goes back to the full list first
                        if (searchActive) {
                            MainScreen screen = (MainScreen) BaseScreen.getScreen(1602, true);
                            screen.setItems(items);
                            screen.setTitle(title);
                            searchActive = false;
                            break;
                        }
                        // Leaving for real: go back, clear the contexts for 1201 and 1602, stop
                        // listening to the list, and lock kind 8 again.
                        GameMidlet.getInstance().command(1, null);
                        GameMidlet.clearContext(1201, 1602);
                        // recipientList stays null until a list has arrived in event 90005, so the
                        // listener removal is guarded.
                        if (recipientList != null) {
                            recipientList.dispatcher.removeListener(this);
                        }
                        RuntimeUtils.getAttribute("locator.pim");
                        DataService contactService = (DataService) RuntimeUtils.getAttribute("service.data");
                        contactService.lockItems(8);
                        break;
                    }
                    case 9790001: {
                        IdEntry idEntry = (IdEntry) arg1;
                        GameMidlet.getInstance().navigate(1200, new Message(0, idEntry.name));
                        break;
                    }
                    case 10102:
                        // Dropping the reference makes the result of the cancelled search be
                        // ignored when it arrives.
                        searchDialog = null;
                        break;
                }
                break;
            case 900001:
                switch (command) {
                    case 1002:
                        // Search results are not handled here. They are reposted as event 90005
                        // with the same arguments, so they go through the same branch as list
                        // updates.
                        GameMidlet.getInstance().postEvent(this, 90005, command, param1, param2, arg1, arg2, arg3);
                        break;
                }
                break;
            case 3000000:
                switch (command) {
                    case 10101: {
                        PimService syncService = (PimService) RuntimeUtils.getAttribute("locator.pim");
                        // The search covers the stored full list, not the result set currently on
                        // screen.
                        syncService.requestSearchList(this, 7, items, (String) arg2);
                        // Creating the dialog marks the search as pending. Its Cancel button posts
                        // command 10102.
                        searchDialog = new ListPanel("Info");
                        searchDialog.setText(MessageFormat.format("Searching for \'{0}\'", arg2));
                        RecordData cancelAction = new RecordData(2, this, 2, "", 0, "", 0, "Cancel", 10102, null, 1);
                        searchDialog.attachRoot(cancelAction);
                        MainCanvas.getInstance().pushWidget(searchDialog);
                        break;
                    }
                }
                break;
            case 5000132:
                switch (command) {
                    case 101:
                        // Command 101 is answered with 1; every other path of this method returns
                        // 0.
                        return 1;
                    case 102:
                    case 103:
                    case 10200:
                    case 10201:
                    case 10202:
                        GameMidlet.getInstance().postEvent(this, 90005, command, param1, param2, arg1, arg2, arg3);
                        break;
                }
                break;
            case 90005:
                switch (command) {
                    case 102:
                    case 103: {
                        // Command 103 also registers this object on the list's dispatcher; command
                        // 102 only delivers the list.
                        recipientList = (RecipientList) arg1;
                        if (103 == command) {
                            recipientList.dispatcher.addListener(this);
                        }

                        // Replacing items here also replaces what Back from search results
                        // restores.
                        items = recipientList.items;
                        MainScreen screen = (MainScreen) BaseScreen.getScreen(1602, true);
                        screen.setItems(items);
                        screen.getView().repaint();
                        break;
                    }
                    case 1002: {
                        // Results are used only while this search's dialog is still open. After
                        // Cancel the reference is null and the result is dropped.
                        if (searchDialog != null) {
                            MainCanvas.getInstance().removeWidget(searchDialog);
                            searchDialog = null;
                            ModCountVector searchResults = (ModCountVector) arg1;
                            // The flag is reset first, so an empty result leaves no search state
                            // for Back to undo.
                            this.searchActive = false;
                            // With matches, the results are sorted and shown under a title giving
                            // their count and the keyword. With none, only an info dialog appears
                            // and the screen keeps its current list.
                            if (searchResults.size() > 0) {
                                this.searchActive = true;
                                MainScreen screen = (MainScreen) BaseScreen.getScreen(1602, true);
                                searchResults.sortSimple();
                                screen.setTitle(MessageFormat.format("{0} contact{0,p,,s} matches \'{1}\'", String.valueOf(searchResults.size()), arg2));
                                screen.setItems(searchResults);
                            } else {
                                ListPanel info = new ListPanel("Info");
                                info.setText(MessageFormat.format("No item found for \'{0}\'", arg2));

                                RecordData okAction = new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1);
                                info.attachRoot(okAction);
                                MainCanvas.getInstance().pushWidget(info);
                            }
                        }
                        break;
                    }
                    case 10200:
                    case 10201:
                    case 10202: {
                        MainScreen screen = (MainScreen) BaseScreen.getScreen(1602, true);
                        // Change notices 10200 to 10202 do not replace the list. They only make
                        // the screen re-notify its view of the list it already holds.
                        screen.refresh();
                        break;
                    }
                }
                break;
        }
        return 0;
    }

}
