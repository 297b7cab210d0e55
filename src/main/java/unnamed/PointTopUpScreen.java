/*
 * Runs a two-step voucher top-up for account points through one event handler. Event 100 builds a
 * form with a balance heading, a voucher code entry, an error line and a Submit command, and asks
 * for a fresh balance when the cached one is more than a minute old. Submit sends a "V" check
 * transaction, and its result shows a summary. Submit on that summary sends a "T" transaction that
 * commits the top-up. User commands arrive as type 900000 and account-point handler results as
 * type 900001, and waitDialog records whether a check is still pending.
 */
package unnamed;

public class PointTopUpScreen extends BaseScreen {

    private AccountForm form;
    private FormItem   balanceField;
    private FormItem   voucherField;

    /**
     * Form values keyed by item id, where 1000 holds the voucher code; a value of 1 under key
     * Integer.MAX_VALUE - 1 makes Back ask for confirmation, and the commit step resets it to 0.
     */
    private Config     fields = new Config();

    /**
     * Set while a voucher check is pending; the check result (1003) is shown only while this is
     * non-null, so clearing it discards a late answer.
     */
    private ListPanel  waitDialog;

    /**
     * Shared by the plain Back path and the confirmed exit (403): it navigates back, then clears
     * context 5002.
     */
    private static void exitToMain() {
        GameMidlet.getInstance().back(null);
        GameMidlet.clearContext(5002, -1);
    }

    /**
     * Dispatches on type: 100 builds and shows the screen, 105 shows the existing form again,
     * 90006 with param 301 blanks the voucher error line, 900000 carries command ids from buttons
     * and dialogs, and 900001 carries handler results, where x is a status or balance and y,
     * pointer, message and raw hold the payload. Always returns 0.
     */
    public final int handleEvent(int type, int param, int x, int y, Object pointer, Object message, Object raw) {
        switch (type) {
            case 100:
                AccountPointHandler handler = (AccountPointHandler) RuntimeUtils
                        .getAttribute("handler.account_point");
                final String pointBalanceFormat;
                // A cached balance older than 60000 ms triggers a refresh. For example, a last
                // update at 0 and now at 61000 gives 61000 > 60000, so the heading gets
                // "(Updating)" and fetchPoints runs further down.
                boolean updatePoint = System.currentTimeMillis()
                        - handler.lastUpdateTime > 60000L;
                if (updatePoint) {
                    pointBalanceFormat = "Point Balance: {0} point{0,p,,s} (Updating)";
                } else {
                    pointBalanceFormat = "Point Balance: {0} point{0,p,,s}";
                }

                form = new AccountForm();
                form.setNext(this);
                form.setTitle("Points System - Top-Up");
                form.setItems(new Component[] {
                        balanceField = FormItem.createHeading(MessageFormat
                                .format(pointBalanceFormat, String
                                        .valueOf(handler.pointBalance))),
                        FormItem.createText(1000, "Voucher Code") });
                // The empty heading serves as the voucher error line, later set to "PIN Error" or
                // blanked again.
                form.addItems(new Component[] { voucherField = FormItem.createHeading(""),
                        FormItem.createCommandMode(501, "Submit", 3) });
                // Voucher errors are shown in red
                voucherField.model.setColor(0xFF0000);
                // In the soft-key setup the Back key sends command 402, which is handled under
                // type 900000.
                form.getView().root = new RecordData(1, this, 6, "", -1, "Edit", -1,
                        "Back", 402, null, 1);
                // Binding the form to fields puts typed values under their item ids, so the
                // command handlers below can read the voucher code from key 1000.
                form.setAccount(fields);
                MainCanvas.getInstance().showWidget(form.getView());
                if (updatePoint)
                    handler.fetchPoints(GameMidlet.wrap(this), 900001, 1002);
                break;
            case 105:
                MainCanvas.getInstance().showWidget(form.getView());
                break;
            case 90006:
                switch (param) {
                    case 301:
                        // Clears a "PIN Error" left from an earlier failed check.
                        voucherField.setItemLabel("");
                        break;
                }
                break;
            case 900000:
                switch (param) {
                    case 402:
                        // Yes in the confirmation sends 403, which exits. No sends 0, which no
                        // case here handles.
                        if (fields.getInt(Integer.MAX_VALUE - 1, 0) == 1) {
                            ListPanel dialog = new ListPanel("Info");
                            dialog.setText("Cancel top-up your account?");
                            dialog.addItem(this, 3, "Yes", 403, "", 0, "No", 0);
                            MainCanvas.getInstance().pushWidget(dialog);
                        } else {
                            exitToMain();
                        }
                        break;
                    case 403:
                        exitToMain();
                        break;
                    case 501:
                        String voucherCode = fields.getString(1000, "");
                        // An empty code is refused with an error dialog, and nothing is submitted.
                        if (voucherCode.equals("")) {
                            ListPanel dialog = new ListPanel("Error");
                            dialog.setText("One or more required field is still empty");
                            dialog.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                            MainCanvas.getInstance().pushWidget(dialog);
                        } else {
                            handler = (AccountPointHandler) RuntimeUtils
                                    .getAttribute("handler.account_point");
                            // A "V" transaction only checks the voucher. Its answer arrives as
                            // type 900001, param 1003.
                            handler.submitTransaction(
                                    GameMidlet.wrap(this),
                                    900001,
                                    1003,
                                    "V",
                                    voucherCode,
                                    null, null);

                            waitDialog = new ListPanel("Info");
                            waitDialog
                                    .setText("Please wait while we are checking your voucher PIN code.");
                            // Cancel sends 503, which nulls waitDialog so that the pending check
                            // result is ignored when it arrives.
                            waitDialog.addItem(this, 2, "", 0, "", 0, "Cancel", 503);
                            MainCanvas.getInstance().pushWidget(waitDialog);
                        }
                        break;
                    case 502:
                        // The commit re-reads the code from fields and zeroes the confirmation
                        // flag, so Back exits straight away afterwards.
                        voucherCode = fields.getString(1000, "");
                        fields.set(Integer.MAX_VALUE - 1, 0);
                        handler = (AccountPointHandler) RuntimeUtils
                                .getAttribute("handler.account_point");
                        // A "T" transaction commits the voucher. Its answer arrives as type
                        // 900001, param 1004.
                        handler.submitTransaction(
                                GameMidlet.wrap(this),
                                900001,
                                1004,
                                "T",
                                voucherCode,
                                null, null);
                        waitDialog = new ListPanel("Info");
                        waitDialog
                                .setText("Please wait while we are submitting your voucher PIN code.");
                        // Close sends 0, which matches no command case, so the commit result is
                        // still shown when it arrives.
                        waitDialog.addItem(this, 2, "", 0, "", 0, "Close", 0);
                        MainCanvas.getInstance().pushWidget(waitDialog);
                        break;
                    case 503:
                        waitDialog = null;
                        break;
                }
                break;
            case 900001:
                switch (param) {
                    case 1002:
                        // x carries the balance that fetchPoints returned, and it replaces the
                        // "(Updating)" heading.
                        balanceField
                                .setItemLabel(MessageFormat
                                        .format("Point Balance: {0} point{0,p,,s}",
                                                String.valueOf(x)));
                        form.getView().repaint();
                        break;
                    case 1003:
                        // A null waitDialog means the user cancelled the check, so the result is
                        // dropped silently.
                        if (waitDialog != null) {
                            MainCanvas.getInstance().removeWidget(waitDialog);
                            waitDialog = null;
                            // x is the status: 0 means success, and any other value is an error
                            // whose text is in pointer.
                            ListPanel dialog = new ListPanel(x == 0 ? "Info"
                                    : "Error");
                            if (x == 0) {
                                // On success, message is the new balance, raw is an optional
                                // expiry, and y is the point value shown on the Point line.
                                String balance = (String) message;
                                String expiredTime = (String) raw;
                                String topUpSummary = MessageFormat
                                        .format("Voucher Code: {0}\nPoint: {1} point{1,p,,s}\nNew balance: {2}",
                                                new Object[] { fields.getString(
                                                        1000, ""), String.valueOf(y),
                                                        balance });
                                if (RuntimeUtils.isNotEmpty(expiredTime)) {
                                    topUpSummary += MessageFormat.format(
                                            "\nExpiry: {0}",
                                            expiredTime);
                                }
                                dialog.setText(topUpSummary);
                                // Submit sends 502 to commit the checked voucher. Cancel sends 0
                                // and leaves the form open.
                                dialog.addItem(this, 3, "Submit", 502, "", 0,
                                        "Cancel", 0);

                            } else {
                                // A failed check marks the voucher line in red before the error
                                // text is shown.
                                voucherField.setItemLabel("PIN Error");
                                dialog.setText((String) pointer);
                                dialog.addItem(this, 1, "Ok", 0, "", 0, "", 0);
                            }
                            MainCanvas.getInstance().pushWidget(dialog);
                        }
                        break;
                    case 1004:
                        // The commit result is handled without checking waitDialog, because its
                        // wait dialog offers only Close, which does not clear the field.
                        MainCanvas.getInstance().removeWidget(waitDialog);
                        waitDialog = null;
                        ListPanel dialog = new ListPanel(x == 0 ? "Info" : "Error");
                        if (x == 0) {
                            String balance = (String) message;
                            String expiredTime = (String) raw;
                            String topUpSummary = MessageFormat
                                    .format("<b>Top-up successful</b>\nVoucher Code: {0}\nPoint: {1} point{1,p,,s}\nNew balance: {2}",
                                            new Object[] { fields.getString(1000,
                                                    ""), String.valueOf(y), balance });
                            if (RuntimeUtils.isNotEmpty(expiredTime)) {
                                topUpSummary += MessageFormat.format(
                                        "\nExpiry: {0}",
                                        expiredTime);
                            }
                            dialog.setText(topUpSummary);
                            // Ok sends 403, which leaves the screen after a successful top-up.
                            dialog.addItem(this, 1, "Ok", 403, "", 0, "", 0);

                        } else {
                            // A failed commit keeps the user on the form with the voucher line
                            // marked.
                            voucherField.setItemLabel("PIN Error");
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
