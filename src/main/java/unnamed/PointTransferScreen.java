/*
 * Runs a point transfer to another account through one event handler. Event 100 builds a form with
 * a balance heading, a destination id, an amount field and Submit, and refreshes the balance when
 * it is more than a minute old. Submit checks that both fields are filled and that the amount does
 * not exceed the cached balance, then asks for confirmation. Yes sends an "O" transaction, and its
 * type 900001, param 1003 result either reports success, with Ok leaving the screen, or shows the
 * handler's error text. Commands arrive as type 900000.
 */
package unnamed;

public class PointTransferScreen extends BaseScreen {

    private AccountForm form;
    private FormItem   balanceField;

    /**
     * Form values keyed by item id: 1001 holds the destination, 1002 the amount, and a 1 under
     * Integer.MAX_VALUE - 1 makes Back ask before leaving.
     */
    private Config     fields = new Config();
    /**
     * Set when the transfer is sent and removed when its result arrives.
     */
    private ListPanel  waitDialog;

    /**
     * Used both for a plain Back and for the Ok after a successful transfer (403). It navigates
     * back, then clears context 5003.
     */
    private static void exitToMain() {
        GameMidlet.getInstance().back(null);
        GameMidlet.clearContext(5003, -1);
    }

    public final int handleEvent(int type, int param, int x, int y, Object pointer, Object message, Object raw) {
        switch (type) {
            case 100:
                AccountPointHandler handler = (AccountPointHandler) RuntimeUtils
                        .getAttribute("handler.account_point");
                final String pointBalanceFormat;
                // Same one-minute staleness rule as the top-up screen: when it holds, "(Updating)"
                // is shown and a 1002 refresh is requested.
                boolean updatePoint = System.currentTimeMillis()
                        - handler.lastUpdateTime > 60000L;
                if (updatePoint) {
                    pointBalanceFormat = "Point Balance: {0} point{0,p,,s} (Updating)";
                } else {
                    pointBalanceFormat = "Point Balance: {0} point{0,p,,s}";
                }
                form = new AccountForm();
                form.setNext(this);
                form.setTitle("Points System - Transfer");
                form
                        .setItems(new Component[] {
                                balanceField = FormItem.createHeading(MessageFormat
                                        .format(pointBalanceFormat,
                                                String
                                                        .valueOf(handler.pointBalance))),
                                FormItem.createText(1001, "Destination ID"),
                                FormItem.createTextField(1002,
                                        "Point Amount To Transfer *", 999, 2) });
                form.addItems(new Component[] {
                        FormItem.createCommandMode(503, "Submit", 3) });
                // The footnote goes straight into the form's list rather than through addItems,
                // and relayout follows so the list takes the new child into account.
                form.list.addChild(FormItem.createTextLabel("*Max up to your balance"));
                form.list.relayout();
                // The Back soft key sends 402, which leads to a confirmation or a direct exit.
                form.getView().root = new RecordData(1, this, 6, "", -1, "Edit", -1,
                        "Back", 402, null, 1);
                form.setAccount(fields);
                MainCanvas.getInstance().showWidget(form.getView());
                if (updatePoint)
                    handler.fetchPoints(GameMidlet.wrap(this), 900001, 1002);
                break;
            case 105:
                MainCanvas.getInstance().showWidget(form.getView());
                break;
            case 900000:
                switch (param) {
                    case 402:
                        // Yes sends 403 to exit, and No sends 0, which no case handles.
                        if (fields.getInt(Integer.MAX_VALUE - 1, 0) == 1) {
                            ListPanel dialog = new ListPanel("Info");
                            dialog.setText("Cancel transferring points?");
                            dialog.addItem(this, 3, "Yes", 403, "", 0, "No", 0);
                            MainCanvas.getInstance().pushWidget(dialog);
                        } else {
                            exitToMain();
                        }
                        break;
                    case 403:
                        exitToMain();
                        break;
                    case 503:
                        handler = (AccountPointHandler) RuntimeUtils
                                .getAttribute("handler.account_point");
                        // An amount read as -1, the default when key 1002 holds nothing, counts as
                        // missing, as does an empty destination.
                        if ("".equals(fields.getString(1001, ""))
                                || fields.getInt(1002, -1) == -1) {
                            ListPanel dialog = new ListPanel("Error");
                            dialog.setText("One or more required field is still empty or error");
                            dialog.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                            MainCanvas.getInstance().pushWidget(dialog);
                            break;
                        }
                        // The amount is checked against the cached balance. For example, 50 with a
                        // balance of 30 is refused, while 30 with a balance of 30 passes.
                        if (fields.getInt(1002, 0) > handler.pointBalance) {
                            ListPanel dialog = new ListPanel("Error");
                            dialog.setText("You cannot transfer points more than your current points");
                            dialog.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                            MainCanvas.getInstance().pushWidget(dialog);
                            break;
                        }
                        ListPanel dialog = new ListPanel("Info");
                        // The confirmation text uses the raw strings from the fields. Yes sends
                        // 504, and No sends 0 and leaves the form as it was.
                        dialog.setText(MessageFormat
                                .format("You are going to transfer {0} point{0,p,,s} to {1}, which will be deducted from your point balance. Confirm to proceed?",
                                        fields.getString(1002, ""),
                                        fields.getString(1001, "")));
                        dialog.addItem(this, 3, "Yes", 504, "", 0, "No", 0);
                        MainCanvas.getInstance().pushWidget(dialog);
                        break;
                    case 504:
                        // The flag is cleared before sending, so a later Back exits without
                        // asking.
                        fields.set(Integer.MAX_VALUE - 1, 0);
                        handler = (AccountPointHandler) RuntimeUtils
                                .getAttribute("handler.account_point");
                        // The "O" transaction carries the destination and amount as strings, and
                        // its result comes back as type 900001, param 1003.
                        handler.submitTransaction(GameMidlet.wrap(this), 900001, 1003,
                                "O",
                                fields.getString(1001, ""),
                                fields.getString(1002, ""), "");
                        waitDialog = new ListPanel("Info");
                        waitDialog.setText("Please wait while we are transferring your point.");
                        waitDialog.addItem(this, 2, "", 0, "", 0, "Close", 0);
                        MainCanvas.getInstance().pushWidget(waitDialog);
                        break;
                }
                break;
            case 900001:
                switch (param) {
                    case 1002:
                        // x holds the refreshed balance.
                        balanceField
                                .setItemLabel(MessageFormat
                                        .format("Point Balance: {0} point{0,p,,s}",
                                                String.valueOf(x)));
                        form.getView().repaint();
                        break;
                    case 1003:
                        // x is the status: 0 means success, and any other value means pointer
                        // holds the error message.
                        MainCanvas.getInstance().removeWidget(waitDialog);
                        waitDialog = null;
                        ListPanel dialog = new ListPanel(x == 0 ? "Info" : "Error");
                        if (x == 0) {
                            dialog.setText("Transfer successful");
                            // Ok sends 403, so the screen closes after a successful transfer.
                            dialog.addItem(this, 1, "Ok", 403, "", 0, "", 0);
                        } else {
                            dialog.setText((String) pointer);
                            dialog.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                        }
                        MainCanvas.getInstance().pushWidget(dialog);
                        break;
                }
                break;
        }
        return 0;
    }

}
