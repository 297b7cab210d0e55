/*
 * Runs the account list. On open it shows the list screen and asks the ComposeHandler for the
 * accounts behind a wait dialog, and its 900000 commands add, edit, delete or leave. Requests
 * reply as event 900001, which is re-posted as 90005. That branch closes the wait dialog, then
 * fills the list, removes a deleted account, or shows an error. The active flag is set on open and
 * cleared on leaving, so a late list reply is dropped.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AccountListController extends BaseScreen {

    private ListPanel wait;
    /**
     * True from opening the list until leaving it with 7802; list replies are ignored while it is
     * false.
     */
    private boolean active;

    public AccountListController() {

        this.active = false;
    }

    public final int handleEvent(int event, int id, int param,
            int extra, Object data, Object text, Object value) {
        switch (event) {
            case 100:

                // getScreen with true creates the list screen if needed, so no null check is used
                // here, unlike in AccountEditor.
                AccountListScreen screen = ((AccountListScreen) BaseScreen.getScreen(300, true));

                screen.setNext(this);
                MainCanvas.getInstance().showWidget(screen.getView());
                this.active = true;
                ComposeHandler cc = ((ComposeHandler) RuntimeUtils
                        .getAttribute("handler.cc"));
                // Requests the account list as 1230001; the reply arrives as 900001.
                cc.sendMailRequest(this, 900001, 1230001);
                this.showWaitDialog();
                break;
            case 105:

                BaseScreen.showScreen(300, true);

                break;
            case 90005:
                // The wait dialog is removed whatever the reply was, and the list view is
                // repainted afterwards in every case.
                MainCanvas.getInstance().removeWidget(this.wait);

                this.wait = null;
                switch (id) {
                    case 1230001:
                        ((AccountListScreen) BaseScreen.getScreen(300, true))
                                .setAccounts(((ModCountVector) data));
                        break;
                    case 1230002:
                        ((AccountListScreen) BaseScreen.getScreen(300, true))
                                .removeAccount(((Config) data));
                        break;
                    case 1230005:

                        ListPanel dialogContainer = new ListPanel("Error");
                        dialogContainer.setText((((String) text)));
                        dialogContainer.addItem(this, 1, "Ok", 0, "", 0,
                                "", 0);
                        MainCanvas.getInstance().pushWidget(dialogContainer);
                }

                ((AccountListScreen) BaseScreen.getScreen(300, true)).getView()
                        .repaint();
                break;
            case 900000:
                switch (id) {
                    case 7802:
                        // Back, also sent by the wait dialog's Cancel: clearing active drops a
                        // list reply that is still to come.
                        this.active = false;
                        MainCanvas.getInstance().removeWidget(this.wait);
                        GameMidlet.getInstance().command(1, null);
                        GameMidlet.clearContext(300, 300);
                        break;
                    case 7803:
                        Config serviceInfo = (Config) RuntimeUtils
                                .getAttribute("service.info");
                        // Add: the app property NoAutoName set to "1" opens the editor with an
                        // empty name, otherwise key 104 of the service info is offered; message
                        // code 1 tells the editor to take it as the name.
                        String usrname = ((MIDlet) GameMidlet.getInstance())
                                .getAppProperty("NoAutoName");
                        if ("1".equals(usrname)) {
                            usrname = "";
                        } else {
                            usrname = serviceInfo.getString(104, "");
                        }
                        Message message = new Message(1, this, usrname);
                        GameMidlet.getInstance().navigate(
                                400, message);
                        break;
                    case 7804:
                        AccountListScreen listScreen = ((AccountListScreen) BaseScreen.getScreen(300, true));
                        Config selected = listScreen.getSelectedAccount();
                        // Accounts of type -1 cannot be edited, and 7805 refuses to delete them
                        // the same way.
                        if (selected.getInt(3, -10) == -1) {
                            ListPanel dialogContainer = new ListPanel("Info");
                            dialogContainer.setText("Email account modification is not allowed.");
                            dialogContainer.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                            MainCanvas.getInstance().pushWidget(dialogContainer);
                            break;
                        }

                        Config account = new Config();
                        // putAll is called on the selected account with a new Config, the same
                        // call updateAccount uses to write an edited account back into its list
                        // slot.
                        selected.putAll(account);
                        // Edit mode: key 1000 makes the editor submit an update, key 1001 keeps
                        // the email as identifier, and the passwords and their changed flags are
                        // cleared so the form starts with them empty.
                        account.set(1000, 1);
                        account.put(1001, account.get(2));
                        account.set(18, 0);
                        account.put(7, "");
                        account.set(19, 0);
                        account.put(13, "");
                        // Message code 2 hands this Config to the editor as the account to edit.
                        message = new Message(2, this, account);
                        GameMidlet.getInstance().navigate(
                                400, message);
                        break;
                    case 7805:
                        ListPanel dialogContainer;
                        listScreen = ((AccountListScreen) BaseScreen.getScreen(300, true));
                        dialogContainer = new ListPanel("Info");
                        account = listScreen.getSelectedAccount();
                        if (account.getInt(3, -10) == -1) {
                            dialogContainer.setText("Email account modification is not allowed.");
                            dialogContainer.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                        } else {
                            dialogContainer.setText("Delete selected account?");
                            // OK on the confirmation sends 7806, Cancel sends 0.
                            dialogContainer.addItem(this, 3, "Ok", 7806, "", 0, "Cancel", 0);
                        }
                        MainCanvas.getInstance().pushWidget(dialogContainer);
                        break;
                    case 7806:
                        listScreen = ((AccountListScreen) BaseScreen.getScreen(300, true));

                        account = listScreen.getSelectedAccount();
                        // Delete request of type 3, with the email copied to key 1001 as
                        // identifier; removeAccount later matches on that key.
                        account.put(1001, account.get(2));
                        cc = ((ComposeHandler) RuntimeUtils.getAttribute("handler.cc"));
                        cc.sendAccountInfo(this, 900001,
                                1230002, 3, account.getString(
                                        1001, ""), account);
                        this.showWaitDialog();
                        break;
                }
                break;
            case 900001:
                switch (id) {
                    case 1230001:
                        // A reply with a code carries its message in data, not the account list.
                        if (param != 0 && this.active) {
                            GameMidlet.getInstance().postEvent(
                                    this, 90005, 1230005, param, extra,
                                    null, data, null);
                        } else if (this.active) {
                            GameMidlet.getInstance().postEvent(
                                    this, 90005, 1230001, 0, 0, data, null, null);
                        }
                        break;
                    case 1230002:
                        // Unlike the list reply, a delete reply is passed on whether or not the
                        // list is active; a nonzero param becomes the error case.
                        if (param != 0) {
                            GameMidlet.getInstance().postEvent(
                                    this, 90005, 1230005, param, extra,
                                    data, text, value);
                            break;
                        }

                        GameMidlet.getInstance().postEvent(
                                this, 90005, id, param, extra, data,
                                text, value);
                        break;
                }
                break;
        }

        return 0;
    }

    private void showWaitDialog() {
        this.wait = new ListPanel("Info");
        this.wait.setText("Please wait while your accounts is being requested");
        // Cancel sends 7802, so cancelling the wait also leaves the account list.
        this.wait.addItem(this, 2, "", 0, "", 0, "Cancel", 7802);
        MainCanvas.getInstance().pushWidget(this.wait);
    }

}
