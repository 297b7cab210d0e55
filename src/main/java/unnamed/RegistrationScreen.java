/*
 * Drives a registration form whose items all read and write formData, keyed by the numbers given
 * to each item. Event 100 builds the fields, seeds formData with build properties, the time-zone
 * offset and a timestamp, and applies a registration mode. Event 900000 with id 1000 validates the
 * input and asks the user to confirm the login ID, and id 1003 submits it. In mode 'M' submission
 * sends an SMS through a class loaded by name, while other modes send formData as a query string
 * over HTTP, whose reply returns as event 900001 with id 2000 or 2001. On a successful reply the
 * login ID and password are saved under the LoginScreen keys.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class RegistrationScreen extends BaseScreen {
    private AccountForm form;
    private Config formData;
    /**
     * Character from build property 400; 'E' makes the email address the login ID, and other
     * values use the country code followed by the mobile number, except that on success only 'E'
     * or 'M' produce a non-empty saved login.
     */
    private char loginType;
    /**
     * Shown while the HTTP registration runs and kept so the id 2000 handler can remove it once
     * the reply is parsed.
     */
    private ListPanel waitDialog;
    /**
     * Message pattern from build property 406, filled with the password and the key 4 value when
     * registering by SMS.
     */
    private String smsFormat;
    private CountryTable countries;
    /**
     * Character from build property 402; 'M' selects SMS registration, hides the mobile and name
     * fields and skips the mobile-number checks, while any other value registers over HTTP.
     */
    private char registrationType;

    // form items
    private FormItem mobileField, emailField, mobileNumberField, firstNameField, lastNameField;
    /**
     * Index of the first form item the required-field check looks at; it stays 0 unless mode 'M'
     * sets it to 5.
     */
    private int startIndex;

    public RegistrationScreen() {
        this.formData = new Config();
        this.countries = new CountryTable();
    }
    
    public final int handleEvent(int commandId, int uniqueId, int p1, int p2, Object paramObject, Object sender, Object extra) {
        switch (commandId) {
            case 100: {

                // Country codes become two parallel arrays: values holds each code as text and
                // labels holds the country name followed by that code in parentheses, so the sort
                // below must keep both aligned.
                int length = countries.codes.size();
                String[] values = new String[length];
                String[] labels = new String[length];

                int c = 0;
                HashEntryIterator iterator = countries.codes.entryIterator();
                while (iterator.hasNext()) {
                    IntHashEntry e = iterator.next();
                    
                    values[c] = String.valueOf(e.key);
                    labels[c] = countries.nameOf(e.key) + " (" + values[c] + ")";
                    c++;
                }
                
                // Exchange sort by label: whenever a pair is out of order both arrays are swapped
                // together, so with labels "B (2)" and "A (1)" at indexes 0 and 1 the result puts
                // "A (1)" and its value "1" at index 0.
                for (int i = 0; i < labels.length; i++) {
                    for (int k = i + 1; k < labels.length; k++) {
                        if (labels[i].compareTo(labels[k]) > 0) {
                            String temp = labels[i];
                            labels[i] = labels[k];
                            labels[k] = temp;
                            
                            String temp2 = values[i];
                            values[i] = values[k];
                            values[k] = temp2;
                        }
                    }
                }
                
                // Key 10 carries the current time in milliseconds and is later sent as the "ref"
                // parameter of the HTTP registration.
                formData.putLong(10, System.currentTimeMillis());

                form = new AccountForm();
                form.setNext(this);
                form.setTitle("Register");
                form.setAccount(formData);
                form.setItems(new Component[]{
                        emailField = FormItem.createTextFieldWithValue(4, "Email Address (Login ID)", 999, 0, "Email Address", AbstractItemModel.TYPE_STRING),
                        mobileField = FormItem.createChoice(11, "Mobile No:", OptionSet.createMappedKind("Select Countries", labels, values, 0)),
                        mobileNumberField = FormItem.createTextFieldWithValue(3, null, 999, 0, "Mobile Number", AbstractItemModel.TYPE_STRING),
                        FormItem.createPassword(6, "Password (6-20 chars)", "Enter Password", AbstractItemModel.TYPE_STRING),
                        FormItem.createPassword(7, "Confirm Password", "Confirm Password", AbstractItemModel.TYPE_STRING),
                        firstNameField = FormItem.createNamedField(2, "First Name", 999, 0),
                        lastNameField = FormItem.createNamedField(19, "Last Name", 999, 0),
                        FormItem.createTextLabel("Note: Clicking on Register means you have Read & you Agree to the User License")
                });

                // The ids 1000 and 1001 passed next to "Register" and "Back" are the ones handled
                // under command 900000 below.
                form.getView().root = new RecordData(1, this, 7, "Register", 1000, "Edit", -1, "Back", 1001, null, 1);

                // The raw offset leaves out daylight saving. Java division truncates toward zero,
                // so an offset of -19800 seconds gives hours -5 and minutes -30; the sign is taken
                // from the total and both parts are made positive, giving "-" followed by pad2(5)
                // and pad2(30).
                int offsetSecs = TimeZone.getDefault().getRawOffset() / 1000;
                int offsetHrs = offsetSecs / 3600;
                
                int offsetMins = (offsetSecs % 3600) / 60;
                String sign = offsetSecs < 0 ? "-" : "+";
                String zoneTime = sign + MessageFormat.pad2(Math.abs(offsetHrs)) + MessageFormat.pad2(Math.abs(offsetMins));
                Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");

                // These values are sent later as pid, idtype, sp and z, and keys 5 and 1 are sent
                // as add and code.
                formData.putString(12, buildProp.getString(301, "12wap"));
                formData.putString(14, buildProp.getString(400, ""));
                formData.putString(13, buildProp.getString(403, "12wap"));
                formData.putString(15, zoneTime);
                formData.set(5, 0);
                formData.putString(1, "");

                smsFormat = buildProp.getString(406, "");

                buildProp.getString(505, "");

                String simNumber = buildProp.getString(407, "");
                if (RuntimeUtils.hasValue(simNumber)) {
                    // When build property 407 holds a value it is written into the last child of
                    // the form list.
                    FormItem simNumberItem = ((FormItem) form.list.children.lastElement());
                    simNumberItem.setValue(simNumber);
                }

                if (buildProp == null) {
                    buildProp = new Config();
                    buildProp.set(402, 72);
                    buildProp.getChar(400, 'M');
                    buildProp.set(401, 70);
                }

                // Build property 402 supplies the registration type and 400 the login type; both
                // must be set here because validation and submission read them.
                setRegistrationMode(buildProp.getChar(402, ' '), buildProp.getChar(400, 'N'), buildProp.getChar(401, ' '));
                form.list.refreshAll();

                MainCanvas.getInstance().showWidget(form.getView());
                break;
            }
            case 101:
                countries = null;
                break;

            case 900000:
                switch (uniqueId) {
                    case 1000: {
                        // get non-optional fields
                        int count = 6;
                        // Only children 0 to 5 are visited: email, country, mobile number,
                        // password, confirm password and first name. Index 3, the first password
                        // field, is exempt from the empty test because the length check below
                        // covers it. In mode 'M' startIndex is 5 and the first name is hidden, so
                        // no field is checked here.
                        for (int i = startIndex; i < count; i++) {
                            FormItem item = (FormItem) form.list.children.elementAt(i);
                            
                            if (item.dataKey == 3 && registrationType == 'M') {
                                continue;
                            }

                            if (!item.visible) {
                                continue;
                            }
                            
                            // Keys 19 to 22 (last name, gender, birth date, city) are treated as
                            // optional whenever an item with one of those keys is reached.
                            switch (item.dataKey) {
                            	case 19:
                            	case 20:
                            	case 21:
                            	case 22:
                            		continue;
                            }

                            if (i != 3 && "".equals(formData.getString(item.dataKey, ""))) {
                                ListPanel dialog = new ListPanel("Info");
                                dialog.setText("One or more required field is still empty");
                                dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                                MainCanvas.getInstance().pushWidget(dialog);
                                return 0;
                            }
                        }
                        
                        boolean valid = true;
                        String message = "";

                        // Key 3 is first read as a number, and zero, which is also the result when
                        // it is missing, fails unless the type is 'M'. The remaining checks run in
                        // order and stop at the first failure, so one message is shown: mobile
                        // number of at least 6 characters after trimming, email address, password
                        // of at least 6 characters, then password and confirmation equal.
                        if (formData.getLong(3, 0) == 0 && registrationType != 'M') {
                            message = "Invalid mobile number";
                            valid = false;
                        } else {
                            String mobileNumber = formData.getString(3, "").trim();
                            if ((mobileNumber.length() < 6) && registrationType != 'M') {
                                valid = false;
                                message = "Invalid mobile number";
                            } else if (!MailAddress.isValidAddrSpec(formData.getString(4, ""), true)) {
                                valid = false;
                                message = "Invalid email address";
                            } else if (formData.getString(6, "").length() < 6) {
                                valid = false;
                                message = "Password to short";
                            } else if (!formData.getString(6).equals(formData.getString(7))) {
                                valid = false;
                                message = "Password not match";
                            }
                        }

                        if (valid) {
                            ListPanel dialog;
                            String confirmMsg;

                            // Any login type other than 'E' shows the country code followed by the
                            // trimmed mobile number here.
                            if (this.loginType == 'E') {
                                confirmMsg = MessageFormat.format("{0} will be used as your Mobile Login ID, is it entered correctly?", formData.getString(4));
                            } else {
                                confirmMsg = MessageFormat.format("{0} number will be used as your Mobile Login ID, is it entered correctly?", formData.getString(11, "").trim() + formData.getString(3, "").trim());
                            }

                            // ask the user to confirm the login id
                            dialog = new ListPanel("Info");
                            dialog.setText(confirmMsg);
                            // Confirm fires 1003, which calls submitRegistration; Cancel fires 0,
                            // which the 900000 branch does not act on.
                            dialog.addItem(this, 3, "Confirm", 1003, "", -1, "Cancel", 0);
                            MainCanvas.getInstance().pushWidget(dialog);
                        } else {
                            ListPanel dialog = new ListPanel("Error");
                            dialog.setText(message);
                            dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                            MainCanvas.getInstance().pushWidget(dialog);
                        }
                        break;
                    }
                    case 1001:
                        // Both 1001 and 1002 leave the screen and clear context 8001; 1002 comes
                        // from the Ok button after a successful reply.
                        GameMidlet.getInstance().back(null);
                        GameMidlet.clearContext(8001, -1);
                        break;
                    case 1002:
                        GameMidlet.getInstance().back(null);
                        GameMidlet.clearContext(8001, -1);
                        break;
                    case 1003: // confirm registration
                        submitRegistration();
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

                        // Status codes 0, 1 and 2 count as success: the login ID, built as in the
                        // confirm dialog but empty for a login type other than 'E' or 'M', and the
                        // password are passed to HttpRequest.writeRecord with 1 as its first
                        // argument, and Ok fires 1002 to leave the screen. Any other code shows
                        // the server text and keeps the form open.
                        switch (statusCode) {
                            case 0:
                            case 1:
                            case 2: {
                                String str;

                                if (loginType == 'E') {
                                    str = formData.getString(4, "");
                                } else {
                                    if (loginType == 'M') {
                                        str = formData.getString(11, "").trim() + formData.getString(3, "").trim();
                                    } else {
                                        str = "";
                                    }
                                }
                                
                                Config config = new Config();
                                config.putString(LoginScreen.loginKey, str);
                                config.putString(LoginScreen.passwordKey, formData.getString(6, ""));

                                HttpRequest.writeRecord(1, config);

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
     * In mode 'M' the registration goes out as an SMS and a dialog whose Ok fires 1001 follows;
     * otherwise a query string built from formData is requested over HTTP and the reply comes back
     * to handleEvent as id 2000 or 2001.
     */
    private void submitRegistration() {
        if (registrationType == 'M') {
            Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");

            String password = formData.getString(6, "");
            String mobileId = formData.getString(4, "");
            // smsFormat receives the password as argument 0 and the key 4 value, the email field,
            // as argument 1.
            String message = MessageFormat.format(smsFormat, password, mobileId);

            try {
                // The sender is loaded by class name at run time; a missing class, a failed cast
                // or an error while sending all land in the catch, which reports the failure
                // before the login attribute is set.
                ResultListener smsSender = (ResultListener) Class.forName("id").newInstance();
                smsSender.onResult(buildProp.getString(405, ""), message);

                Config config = new Config();
                String str;

                if (loginType == 'E') {
                    str = formData.getString(4);
                    config.putString(LoginScreen.loginKey, str);
                } else if (loginType == 'M') {
                    str = formData.getString(11, "").trim() + formData.getString(3, "").trim();
                    config.putString(LoginScreen.loginKey, str);
                }

                config.putString(LoginScreen.passwordKey, formData.getString(6));
                // Here the login details are put in the runtime attribute rather than passed to
                // writeRecord as on the HTTP path; with a login type other than 'E' or 'M' only
                // the password is set.
                RuntimeUtils.setAttribute("datamap.ui.login", config);

                ListPanel dialog = new ListPanel("Info");
                dialog.setText("Registration SMS is sent, you should receive SMS confirmation shortly. You can proceed to login now");
                dialog.addItem(this, 1, "Ok", 1001, "", -1, "", -1);
                MainCanvas.getInstance().pushWidget(dialog);
            } catch (Exception ex) {
                ListPanel dialog = new ListPanel("Info");
                dialog.setText("Failed to send SMS.");
                dialog.addItem(this, 1, "Ok", -1, "", -1, "", -1);
                MainCanvas.getInstance().pushWidget(dialog);
                return;
            }
        } else {
            byte[] bytes = RuntimeUtils.toBytes(formData.getString(4, ""), "UTF-8");
            // Free-text values are turned into UTF-8 bytes and passed through Codec.encode, while
            // ref, code, add, cc, gd, rn and the build-property values are appended as they stand.
            // Every parameter ends with "&", so the finished query ends with one as well.
            String requestString = ""
                    + ("ref=" + formData.getString(10, "") + "&")
                    + ("code=" + formData.getString(1, "") + "&")
                    + ("ea=" + Codec.encode(bytes, 0, bytes.length) + "&");

            // The value sent as no is the country code followed by the mobile number, while cc
            // also sends the country code alone.
            String mobileNumber = formData.getString(11, "") + formData.getString(3, "");
            bytes = RuntimeUtils.toBytes(mobileNumber, "UTF-8");
            requestString += ""
                    + ("add=" + formData.getString(5, "") + "&")
                    + ("cc=" + formData.getString(11, "") + "&")
                    + ("no=" + Codec.encode(bytes, 0, bytes.length) + "&");

            String pass = formData.getString(6, "");
            bytes = RuntimeUtils.toBytes(pass, "UTF-8");
            requestString += "pwd=" + Codec.encode(bytes, 0, bytes.length) + "&";

            String firstName = formData.getString(2, "");
            bytes = RuntimeUtils.toBytes(firstName, "UTF-8");
            requestString += "nm=" + Codec.encode(bytes, 0, bytes.length) + "&";
            
            String lastName = formData.getString(19, "");
            bytes = RuntimeUtils.toBytes(lastName, "UTF-8");
            requestString += "lnm=" + Codec.encode(bytes, 0, bytes.length) + "&";
            
            String gender = formData.getString(20, "");
            requestString += "gd=" + gender + "&";
            
            // Key 21 holds a time in milliseconds and defaults to 0, which the default-zone
            // Calendar renders as the epoch's local date. Calendar months start at 0, hence the
            // +1, and the parts are joined as day, month, year.
            long date = formData.getLong(21, 0);
            Calendar calendar = Calendar.getInstance();
            Date d = new Date(date);
            calendar.setTime(d);
            requestString += "bod=" + MessageFormat.pad2(calendar.get(Calendar.DAY_OF_MONTH)) + MessageFormat.pad2(calendar.get(Calendar.MONTH) + 1) + MessageFormat.pad2(calendar.get(Calendar.YEAR)) + "&";
            
            String city = formData.getString(22, "");
            bytes = RuntimeUtils.toBytes(city, "UTF-8");
            requestString += "city=" + Codec.encode(bytes, 0, bytes.length) + "&";
            
            requestString += ""
                    + ("rn=" + formData.getString(9, "") + "&")
                    + ("pid=" + formData.getString(12, "") + "&")
                    + ("sp=" + formData.getString(13, "") + "&")
                    + ("z=" + formData.getString(15, "") + "&")
                    + ("idtype=" + formData.getString(14, "") + "&")
                    + "";

            HttpWorker worker = (HttpWorker) RuntimeUtils.getAttribute("context.http");
            Config buildProp = (Config) RuntimeUtils.getAttribute("build.prop");
            String url = buildProp.getString(404, "");
            // The query is joined to the URL from build property 404 with "&" rather than "?",
            // after the fixed "b64=1" parameter.
            url = url + "&" + "b64=1&" + requestString;
            // GameMidlet.wrap(this) is passed as the listener; ids 2000 and 2001 are the success
            // and failure cases handled under command 900001.
            worker.startRequest(GameMidlet.wrap(this), 2000, 2001, 0, 0, url, 0, null, null);

            waitDialog = new ListPanel("Info");
            waitDialog.setText("Please wait while we register your information");
            waitDialog.addItem(this, 2, "", -1, "", -1, "Back", -1);
            MainCanvas.getInstance().pushWidget(waitDialog);
        }
    }

    /**
     * Visibility is reset before the switch so that a mode applied earlier leaves nothing hidden.
     * Mode 'M' then sets startIndex to 5 and hides the country, mobile number and both name
     * fields, while 'H' and 'S' only move focus to the email field; any other type keeps every
     * field visible and the focus unchanged.
     */
    private void setRegistrationMode(char type, char field, char mobileTypeSelectEnabled) {
        registrationType = type;
        loginType = field;

        // enable all fields
        for (int i = 0; i < form.list.children.size(); i++) {
            FormItem item = (FormItem) form.list.children.elementAt(i);
            item.visible = true;
        }

        switch (type) {
            case 'H':
                form.list.focus(emailField);
                break;

            case 'M': {
                startIndex = 5;
                form.list.focus(emailField);

                mobileField.visible = false;
                mobileNumberField.visible = false;
                firstNameField.visible = false;
                lastNameField.visible = false;
                
                break;
            }
            
            case 'S':
                form.list.focus(emailField);
                break;
        }
    }
}
