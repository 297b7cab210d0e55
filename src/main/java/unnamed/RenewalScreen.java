package unnamed;

import java.util.TimeZone;
import java.util.Vector;

public class RenewalScreen extends BaseScreen {
    private AccountForm form;
    private Config formData;
    private ListPanel waitDialog;
    private String smsFormat;
    /**
     * Character code of build property 500, default 'H', compared below as 65 for 'A', 66 for 'B',
     * 77 for 'M' and against 'P'.
     */
    private int renewalType;

    public RenewalScreen() {
        this.formData = new Config();
    }

    public final int handleEvent(int commandId, int uniqueId, int p1, int p2, Object paramObject, Object sender, Object extra) {
        switch(commandId) {
            case 100: {
                // Key 10 is also the key of the Reference Id field and is sent as ref in both the
                // SMS and the HTTP request.
                formData.putLong(10, System.currentTimeMillis());

                form = new AccountForm();
                form.setNext(this);
                form.setTitle("Register");
                form.setAccount(formData);
                form.setItems(new Component[]{
                    FormItem.createTextFieldWithValue(10, "Reference Id*", 999, 0, "Enter your reference id", AbstractItemModel.TYPE_STRING),
                    FormItem.createTextFieldWithValue(18, "Renewal Code*", 999, 0, "Enter renewal code", AbstractItemModel.TYPE_STRING),
                    FormItem.createTextFieldWithValue(17, "Mobile ID*", 999, 0, "Enter mobile ID", AbstractItemModel.TYPE_STRING),
                    FormItem.createTextLabel("Note: Clicking on Renewal means you have Read & you Agree to the User License")
                });

                // The ids 1000 and 1001 passed next to "Register" and "Back" are the ones handled
                // under command 900000 below.
                form.getView().root = new RecordData(1, this, 7, "Register", 1000, "Edit", -1, "Back", 1001, null, 1);

                // An offset of 19800 seconds gives hours 5 and minutes 30, and the sign "+"
                // followed by pad2(5) and pad2(30); for negative offsets truncation toward zero
                // makes both parts negative, so their absolute values are used.
                int offsetSecs = TimeZone.getDefault().getRawOffset() / 1000;
                int offsetHrs = offsetSecs / 3600;

                int offsetMins = (offsetSecs % 3600) / 60;
                String sign = offsetSecs < 0 ? "-" : "+";
                String zoneTime = sign + MessageFormat.pad2(Math.abs(offsetHrs)) + MessageFormat.pad2(Math.abs(offsetMins));
                Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");

                formData.putString(12, buildProp.getString(301, "12wap"));
                formData.putString(14, buildProp.getString(400, ""));
                formData.putString(13, buildProp.getString(403, "12wap"));
                formData.putString(15, zoneTime);
                formData.set(5, 0);
                formData.putString(1, "");

                buildProp.getString(406, "");

                // Pattern for the renewal SMS, filled later with reference id, mobile ID and
                // renewal code in that order.
                smsFormat = buildProp.getString(505, "");

                String simNumber = buildProp.getString(407, "");
                if (RuntimeUtils.hasValue(simNumber)) {
                    FormItem simNumberItem = ((FormItem) form.list.children.elementAt(11));
                    simNumberItem.setValue(simNumber);
                }

                if (buildProp == null) {
                    buildProp = new Config();
                    buildProp.set(402, 72);
                    buildProp.getChar(400, 'M');
                    buildProp.set(401, 70);
                }

                // renewalType comes from the third argument, build property 500 with default 'H'.
                setRenewalMode(buildProp.getChar(402, ' '), buildProp.getChar(400, 'N'), buildProp.getChar(500, 'H'));
                form.list.refreshAll();

                // A Message with code 1001 makes the screen dispatch event 1000 through sendEvent
                // and go back at once, so the form is never shown.
                if (paramObject != null && paramObject instanceof Message) {
                    Message msg = (Message) paramObject;
                    if (msg.code == 1001) {
                        sendEvent(1000);
                        GameMidlet.getInstance().back(null);
                        break;
                    }
                }

                MainCanvas.getInstance().showWidget(form.getView());
                break;
            }
            case 900000:
                switch (uniqueId) {
                    case 1000: {
                        // get non-optional fields

                        if (!(renewalType == 65 || renewalType == 66)) {
                            // Types 'A' and 'B' skip this check. Otherwise only index 0, the
                            // reference id, is tested: index 1, the renewal code, is exempt, and
                            // the mobile ID at index 2 lies beyond count.
                            int count = 2;
                            for (int i = 0; i < count; i++) {
                                FormItem item = (FormItem) form.list.children.elementAt(i);

                                if (i != 1 && "".equals(formData.getString(item.dataKey, ""))) {
                                    ListPanel dialog = new ListPanel("Info");
                                    dialog.setText("One or more required field is still empty");
                                    dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                                    MainCanvas.getInstance().pushWidget(dialog);
                                    return 0;
                                }
                            }
                        }
                        
                        // Example: with property 500 absent the type is 'H', the required check
                        // runs, sendSMS is false and only the HTTP request below is made; with 'M'
                        // only the SMS is sent and the method ends after its dialog.
                        boolean sendSMS = (renewalType == 77 || renewalType == 65 || renewalType == 66);

                        if (sendSMS) {
                            String refId = formData.getString(10, "");
                            String mobileId = formData.getString(17, "");
                            String renewalCode = formData.getString(18, "");
                            String message = MessageFormat.format(smsFormat, new Object[]{refId, mobileId, renewalCode});
                            Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");

                            ListPanel dialog;

                            try {
                                ResultListener smsSender = (ResultListener) Class.forName("id").newInstance();
                                smsSender.onResult(buildProp.getString(504, ""), message);

                                dialog = new ListPanel("Info");
                                dialog.setText("Renewal SMS is sent. You can proceed to login now.");
                                dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                                MainCanvas.getInstance().pushWidget(dialog);
                            } catch (Exception ex) {
                                dialog = new ListPanel("Info");
                                dialog.setText("Failed to send SMS.");
                                dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                                MainCanvas.getInstance().pushWidget(dialog);
                                // A failed SMS returns here, so types 'A' and 'B' never reach the
                                // HTTP request after a send error.
                                return -1;
                            }
                        }


                        // Types 'A' and 'B' reach this point after a successful SMS too, so the
                        // wait dialog is pushed on top of the SMS dialog.
                        if (!sendSMS || renewalType == 65 || renewalType == 66) {
                            Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");

                            String mobileIdentifier = formData.getString(17, "");
                            RuntimeUtils.toBytes(mobileIdentifier, "UTF-8");

                            // The mobile ID is appended as typed, without Codec encoding, and rt
                            // repeats build property 500; this query has no trailing "&". The URL
                            // comes from build property 503.
                            String requestContent = ""
                                    + ("ref=" + formData.getString(10) + "&")
                                    + ("code=" + formData.getString(18, "") + "&")
                                    + ("id=" + mobileIdentifier + "&")
                                    + ("rt=" + buildProp.getString(500, ""));

                            HttpWorker worker = (HttpWorker) RuntimeUtils.getAttribute("context.http");
                            String url = buildProp.getString(503, "");
                            url = url + "&" + "b64=1&" + requestContent;
                            worker.startRequest(GameMidlet.wrap(this), 2000, 2001, 0, 0, url, 0, null, null);

                            waitDialog = new ListPanel("Info");
                            waitDialog.setText("Please wait while we register your information");
                            waitDialog.addItem(this, 2, "", -1, "", -1, "Back", -1);
                            MainCanvas.getInstance().pushWidget(waitDialog);
                        }
                        break;
                    }
                    case 1001:
                        GameMidlet.getInstance().back(null);
                        // Back also clears context 8002, while 1002, from the Ok after a
                        // successful reply, only goes back.
                        GameMidlet.clearContext(8002, -1);
                        break;
                    case 1002:
                        GameMidlet.getInstance().back(null);
                        break;
                }
                break;

            case 900001:
                switch (uniqueId) {
                    case 2001: {
                        ListPanel dialog = new ListPanel("Error");
                        dialog.setText("The registration cannot be made because of some connection problem to the server.");
                        dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                        MainCanvas.getInstance().pushWidget(dialog);
                        break;
                    }
                    case 2000: {
                        HttpTransfer job = (HttpTransfer) paramObject;
                        String result = new String(job.buffer.toByteArray());
                        Vector lines = MessageFormat.split(result, '\n');
                        lines.elementAt(0);
                        int statusCode = RuntimeUtils.parseInt((String) lines.elementAt(1), 0);
                        String description;
                        try {
                            byte[] msgBytes = Codec.decode((String) lines.elementAt(2));
                            description = RuntimeUtils.decodeBytes(msgBytes, "UTF-8");
                        } catch (Exception e) {
                            description = "";
                        }

                        MainCanvas.getInstance().removeWidget(waitDialog);
                        waitDialog = null;

                        // Codes 0 to 2 count as success and their Ok fires 1002 to leave the
                        // screen; nothing is saved, and any other code keeps the form open.
                        switch (statusCode) {
                            case 0:
                            case 1:
                            case 2: {
                                ListPanel dialog = new ListPanel("Info");
                                dialog.setText(description);
                                dialog.addItem(this, 1, "Ok", 1002, "", -1, "", -1);
                                MainCanvas.getInstance().pushWidget(dialog);
                                break;
                            }
                            default:
                                ListPanel dialog = new ListPanel("Info");
                                dialog.setText(description);
                                dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                                MainCanvas.getInstance().pushWidget(dialog);
                                break;
                        }


                        break;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * After every item is made visible, only the renewal code item at index 1 depends on the type
     * and stays shown just for 'P'; the other two parameters are not read here.
     */
    private void setRenewalMode(char type, char field, char mobileTypeSelectEnabled) {
        renewalType = mobileTypeSelectEnabled;

        // enable all fields
        for (int i = 0; i < form.list.children.size(); i++) {
            FormItem item = (FormItem) form.list.children.elementAt(i);
            item.visible = true;
        }

        FormItem options = ((FormItem) form.list.children.elementAt(1));
        boolean enable = (renewalType == 'P');
        options.visible = enable;
    }
}
