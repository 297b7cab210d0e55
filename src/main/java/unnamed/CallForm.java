/*
 * Runs the "Make Call" form: a hidden Caller ID choice, a Call Me number and a disabled Call To
 * number, all backed by one Config keyed by field id. Key 1000 holds the destination, 1001 its
 * name, 2000 the call-me number and 3001 the caller ID. Menu commands arrive as event 900000 and
 * start a phone call through platformRequest, a smart call or rate check through CallRecordSync,
 * or pickers for contacts, history and recent numbers. Replies arrive as event 900001: cmd 100 is
 * a call or rate result, 102 a recent-number list and 401 the caller IDs. The constructor calls
 * SmsUtil.acquire and event 101 calls release, because every number goes through
 * SmsUtil.parseRecipient.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class CallForm extends BaseScreen {
	private ListPanel infoDialog;
	private AccountForm accountForm;
	private FormItem callToField;
	private FormItem callMeField;
	private Config config;
	private int defaultCode;
	private FormItem callerIdField;
	private ListPanel waitDialog;
	private boolean selectingCaller;
	private FormItem callButton;

	public CallForm() {
		Config serviceInfo = (Config) RuntimeUtils.getAttribute("service.info");
		// Service key 1401 holds "number,code". Only the code part is used here, for example
		// "91234567,65" gives defaultCode 65, and 65 is also the fallback when parsing fails.
		String regCode = MessageFormat.split(serviceInfo.getString(1401, ""), ',', 2)[1];
		defaultCode = RuntimeUtils.parseInt(regCode, 65);
		config = new Config();
		// Keeps the shared country table alive while this form exists; it is balanced by
		// SmsUtil.release under event 101.
		SmsUtil.acquire();
	}

	public final int handleEvent(int currTabId, int cmd, int keyCode, int charCode, Object data, Object extra, Object nextTabId) {
		switch (currTabId) {
		case 100: {
			accountForm = new AccountForm();
			accountForm.setNext(this);
			accountForm.setTitle("Make Call");
			accountForm.setAccount(config);
			accountForm.setItems(new Component[] {
					callerIdField = FormItem.createChoice(3001,
							"Caller ID", OptionSet.createValued("Caller ID",
									new String[] {})),
					callMeField = FormItem.createTextFieldWithValue(2000,
							MessageFormat.format("Call Me", ""), 50,
							3, "Enter destination number", AbstractItemModel.TYPE_STRING),
					callToField = FormItem.createTextFieldWithValue(1000,
							MessageFormat.format("Call To", ""), 50,
							3, "Enter destination number", AbstractItemModel.TYPE_STRING),
					FormItem.createTextLabel("Use '+' for non Singapore number") });
			// The Caller ID choice stays hidden until more than one caller ID is known. Call To is
			// disabled, so its text is only set by code such as fillCallToField.
			callerIdField.visible = false;
			callToField.disabled = true;
			accountForm.addItems(new Component[] { callButton = FormItem.createCommand(
					101, "Call") });
			// The menu ids 203, 204, 200, 201, 202 and 205 and Back's 100 match the cmd cases
			// handled under event 900000.
			RecordData softKeys = new RecordData(1, this, 6, "", -1,
					"Edit", -1, "Back", 100, new TreeNode(
							"Options", new TreeNode[] {
									new TreeNode("Smart Call", 203),
									(new TreeNode("Phone Call", 204))
											.expand(),
									new TreeNode("Add from Organizer", 200),
									new TreeNode("Call History", 201),
									new TreeNode("Check Rate", 202),
									new TreeNode("Recent call me number", 205) }), 1);
			accountForm.getView().root = softKeys;
			MainCanvas.getInstance().showWidget(accountForm.getView());
			// Must run after the fields exist, since it writes callMeField and moves focus in
			// accountForm.list.
			prefillFromService();
			if (data != null) {
				Message message = (Message) data;
				// A Message from another screen carries the number in objects[0] and an optional
				// name in objects[1]; with a number given, focus jumps straight to the Call
				// button.
				String name = message.objects.length > 1 ? (String)
						message.objects[1] : null;
				fillCallToField(name, (String) message.objects[0]);
				accountForm.list.focus(callButton);
			} else {
				accountForm.list.focus(callToField);
			}
			Vector callerIds = (ModCountVector) RuntimeUtils.getAttribute("caller.id");
			if (callerIds != null && callerIds.size() > 1) {
				String values[] = new String[callerIds.size()];
				String labels[] = new String[callerIds.size()];
				for (int i = 0; i < callerIds.size(); i++) {
					String value = (String) callerIds.elementAt(i);
					// Each cached entry is "value|label", for example "X|Office": key 3001 gets
					// "X" and the choice shows "Office". The first entry becomes the default.
					int index = value.indexOf('|');
					labels[i] = value.substring(0, index);
					values[i] = value.substring(index + 1);
				}
				config.put(3001, labels[0]);
				callerIdField.options.labels = values;
				callerIdField.options.values = labels;
				callerIdField.visible = true;
			} else {
				// With zero or one caller ID the choice stays hidden and key 3001 is empty.
				config.put(3001, "");
			}
			MainCanvas.getInstance().showWidget(accountForm.getView());
			CmrRequestHandler cmrRequestManager = (CmrRequestHandler) RuntimeUtils.getAttribute("handler.ch");
			// Fresh caller IDs are requested either way; the reply is handled under event 900001,
			// cmd 401.
			cmrRequestManager.createCidRequest(GameMidlet.wrap(this), 900001, 401,
					null);
			// The wait dialog appears only when nothing was cached. Its Cancel sends 103, which
			// leaves the form, and the 401 reply removes the dialog.
			if (callerIds == null) {
				waitDialog = new ListPanel("Info");
				waitDialog.setText("Please wait while your information is being retrieved");
				waitDialog.attachRoot(new RecordData(2, this, 2, "", 0,
						"", 0, "Cancel", 103, null, 1));
				MainCanvas.getInstance().pushWidget(waitDialog);
			}
			break;
		}
		case 105:
			MainCanvas.getInstance().showWidget(accountForm.getView());
			if (data != null) {
				Message message;
				switch (cmd) {
				case 6011:
					if (data != null) {
						message = (Message) data;
						switch (message.code) {
						case 1000:
							// When key 0x7ffffffe is 1, the picked record is not applied at once.
							// A confirm dialog is shown, and its Yes sends cmd 102, which resets
							// the form from the record.
							if (config.getInt(0x7ffffffe, 0) == 1) {
								showCancelConfirm(message.objects[0], 102);
								return 0;
							}
							resetFromRecord(message.objects[0]);
							accountForm.list.focus(callButton);
							break;
						case 1001:
							Contact contact = (Contact) message.objects[0];
							GameMidlet.getInstance().navigate(6010, new Message(0, contact.middleName, contact.familyName));
							break;
						}
						break;
					}
					if (config.getInt(0x7ffffffe, 0) == 1) {
						showCancelConfirm(null, 103);
					}
					break;
				case 1500:
					// The picker's ScreenBuilder carries the name in name and the number in
					// description.
					ScreenBuilder builder = (ScreenBuilder) data;
					String value = builder.name;
					String numbers = builder.description;
					fillCallToField(value, numbers);
					break;
				}
			}
			break;
		case 101:
			SmsUtil.release();
			break;
		case 900001:
			switch (cmd) {
			case 102:
				// Replies are ignored unless the recent-number picker was opened by cmd 205 and
				// not cancelled by 207.
				if (!selectingCaller) {
					break;
				}
				try {
					ItemList picked = new ItemList();
					picked.items = new ModCountVector();
					String rawList = new String(
							(byte[]) data,
							"UTF-8");
					// The UTF-8 payload is a tab-separated list; each entry is cut at its first
					// ',' or else its first '#'. For example "6591234567,a\t6591234567#b" yields
					// one number.
					Vector actions = MessageFormat.split(rawList, '\t');
					for (int i = 0; i < actions.size(); i++) {
						String action = (String) actions
								.elementAt(i);
						int splitIndex = action.indexOf(",");
						if (splitIndex == -1) {
							splitIndex = action.indexOf("#");
						}
						String number = action.substring(0,
								splitIndex);
						actions.setElementAt(number, i);
						// A number is skipped when it, or the same number with a leading '+', is
						// already in the list.
						if (!picked.items.contains(number)
								&& !picked.items.contains("+"
										.concat(number))) {
							picked.items.addElement(number);
						}
					}
					OptionDialog optionDialog = new OptionDialog(
							"Select number", picked, 206, 0);
					optionDialog.listener2 = this;
					MainCanvas.getInstance().pushWidget(
							optionDialog);
				} catch (UnsupportedEncodingException e) {
				}
				break;
			case 100:
				String errorMsg = (String) extra;
				// keyCode is the result code, extra the server's message and nextTabId the number.
				// On result 1 the number, normalised by parseRecipient, is stored with its country
				// code.
				int result = keyCode;
				if (result == 1) {
					String number = (String) nextTabId;
					Recipient recipient = SmsUtil.parseRecipient(number,
							defaultCode);
					CallRecordSync cbRequestManager = (CallRecordSync) RuntimeUtils.getAttribute("handler.callsms");
					cbRequestManager.storeEntry(recipient.address,
							recipient.countryCode);
				}
				MainCanvas.getInstance().removeWidget(infoDialog);
				String resultMsg = errorMsg;
				// A result code known to KeyIndexTable replaces the server message with the
				// matching text from UiStrings.resultMessages.
				int codeIndex = KeyIndexTable
						.indexOfSecondaryKey(result);
				if (codeIndex != -1) {
					resultMsg = UiStrings.resultMessages[codeIndex];
				}
				infoDialog = new ListPanel("Info");
				infoDialog.setText(resultMsg);
				infoDialog.attachRoot(new RecordData(2, this, 1, "Ok",
						result == 20 ? 0 : 103, "", 0,
						"", 0, null, 1));
				MainCanvas.getInstance().pushWidget(infoDialog);
				break;
			case 401:
				if (waitDialog != null) {
					MainCanvas.getInstance().removeWidget(waitDialog);
					waitDialog = null;
				}
				Vector ids = (ModCountVector) data;
				// Only with two or more IDs is the choice filled. The previous selection in key
				// 3001 is kept when it is still offered, otherwise the first ID is taken.
				if (ids.size() > 1) {
					String categories[] = new String[ids.size()];
					String info[] = new String[ids.size()];
					for (int i = 0; i < ids
							.size(); i++) {
						String entry = (String) ids
								.elementAt(i);
						int hash = entry.indexOf('|');
						categories[i] = entry.substring(0, hash);
						info[i] = entry.substring(hash + 1);
					}
					String previousId = config.getString(3001, "");
					String callerId = categories[0];
					for (int i = 0; i < categories.length; i++) {
						if (previousId.equals(categories[i])) {
							callerId = previousId;
							break;
						}
					}
					config.put(3001, callerId);
					callerIdField.options.labels = info;
					callerIdField.options.values = categories;
					callerIdField.visible = true;
					callerIdField.refreshOwner();
					accountForm.refresh();
					accountForm.getView().repaint();
				} else {
					config.put(3001, "");
				}
				// This local Config shadows the field. Every raw entry is stored under its index,
				// with the count under key -1, and written as record 5, while the form's own
				// config is left as set above.
				Config config = new Config();
				config.set(-1, ids.size());
				for (int i = 0; i < ids.size(); i++) {
					config.put(i, ids.elementAt(i));
				}
				HttpRequest
						.writeRecord(5, config);
				break;
			}
			break;
		case 90006:
			switch (cmd) {
			case 300:
				jz event = new jz(0, 1, 0, 0, null, this, null);
				GameMidlet.getInstance().navigate(7000, event);
				break;
			case 301:
				switch (keyCode) {
				case 1000:
					String number = (String) extra;
					Recipient recipient = SmsUtil.parseRecipient(
							number, defaultCode);
					// A number typed in directly drops any stored name under 1001, so the
					// destination is shown without a name.
					config.remove(1001);
					config.put(1000, recipient.address);
					callToField.setHintText2(recipient.address);
					callToField.setItemLabel(recipient.countryName == null ? "Call To"
							: MessageFormat
									.format(
											"Call To ({0})",
											recipient.countryName));
					accountForm.list.focus(callToField);
					break;
				case 2000:
					fillCallMeFromData(extra);
					break;
				}
				break;
			}
			break;
		case 900000:
			switch (cmd) {
			case 200:
				jz pickEvent = new jz(0, 1, 1, 0, null, this, null);
				GameMidlet.getInstance().navigate(7000, pickEvent);
				break;
			case 201:
				GameMidlet.getInstance().navigate(6011, null);
				break;
			case 204:
				// Places an ordinary phone call to the normalised destination, for example
				// "tel:+6591234567". A failure is only printed.
				if (validateFields()) {
					String destinationNumber = config.getString(1000, "");
					try {
						((MIDlet) GameMidlet.getInstance())
								.platformRequest(("tel:" + destinationNumber));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 100:
				// Back asks for confirmation while key 0x7ffffffe is 1. Otherwise it re-enters
				// this method as cmd 103, which clears context 6010 and goes back.
				if (config.getInt(0x7ffffffe, 0) == 1) {
					showCancelConfirm(null, 103);
					return 0;
				}
				handleEvent(900000, 103, 0, 0, null, null, null);
				break;
			case 202:
				if (validateFields()) {
					String callMeNumber = config.getString(2000, "");
					String destinationNumber = config.getString(1000, "");
					Recipient callback = new Recipient();
					callback.address = callMeNumber;
					Recipient destination = new Recipient();
					destination.name = config.getString(1001, "");
					destination.address = destinationNumber;
					CallRecordSync cbRequestManager = (CallRecordSync) RuntimeUtils.getAttribute("handler.callsms");
					// The rate check sends the call-me and destination numbers; its result returns
					// as event 900001, cmd 100. The dialog's Cancel sends 0.
					cbRequestManager.requestRecordDefault(GameMidlet
							.wrap(this), 900001, 100, callback,
							destination);
					infoDialog = new ListPanel("Info");
					infoDialog.setText(MessageFormat.format(
							"Initiating rate check",
							extra));
					infoDialog.attachRoot(new RecordData(2, this, 2, "", 0,
							"", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(infoDialog);
				}
				break;
			case 103:
				GameMidlet.clearContext(6010, -1);
				GameMidlet.getInstance().back(null);
				break;
			case 102:
				resetFromRecord(data);
				break;
			case 1000:
				jz organizerEvent = new jz(0, 1, 1, 0, null, this, null);
				GameMidlet.getInstance().navigate(7000, organizerEvent);
				break;
			case 203:
				if (validateFields()) {
					String callMeNumber = config.getString(2000, "");
					String destinationNumber = config.getString(1000, "");
					Recipient callback = new Recipient();
					String cid = config.getString(2001, "");
					RuntimeUtils.isNotEmpty(cid);
					callback.address = callMeNumber;
					Recipient destination = new Recipient();
					destination.name = config.getString(1001, "");
					destination.address = destinationNumber;
					String description = RuntimeUtils
							.isNotEmpty(destination.name) ? destination.name
							: destination.address;
					// Before the request, the destination is queued into the recent-contact store
					// under list 2, and that list is then closed.
					final ModCountVector entries = new ModCountVector();
					entries.addElement(new PeerRecord(destination.name,
							destination.address));
					RecentContactStore contactManager = (RecentContactStore) RuntimeUtils.getAttribute("locator.recipient");
					contactManager.queueList(entries, 2);
					contactManager.close(2);
					String callerId = config.getString(3001, "");
					// A caller ID value of "A" is replaced by the call-me number itself.
					if ("A".equals(callerId)) {
						callerId = callback.address;
					}
					CallRecordSync cbRequestManager = (CallRecordSync) RuntimeUtils.getAttribute("handler.callsms");
					// The returned PushTask is handed to the RequestScreen dialog; the result
					// arrives as event 900001, cmd 100.
					PushTask job = cbRequestManager.requestRecord(GameMidlet
							.wrap(this), 900001, 100, callback,
							destination, callerId);
					infoDialog = new RequestScreen(job, "Info");
					infoDialog.setText(MessageFormat.format(
							"Initiating smart call to {0}",
							description));
					infoDialog.attachRoot(new RecordData(2, this, 2, "", 0,
							"", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(infoDialog);
				}
				break;
			case 101:
				RuntimeUtils.getAttribute("service.info.plugins");
				// The Call button does not call directly but sends command 204 through sendEvent.
				sendEvent(204);
				break;
			case 205:
				// The flag is set before the request so that the cmd 102 reply is accepted; the
				// Cancel soft key sends 207, which clears it.
				selectingCaller = true;
				CmrRequestHandler cmrRequestManager = (CmrRequestHandler) RuntimeUtils
						.getAttribute("handler.ch");
				PushTask job = cmrRequestManager.createListRequest(
						GameMidlet.wrap(this), 900001, 102);
				infoDialog = new RequestScreen(job, "Info");
				RecordData softKeys = new RecordData(2, this, 2, "", 100,
						"", 0, "Cancel", 207, null, 1);
				infoDialog.attachRoot(softKeys);
				MainCanvas.getInstance().pushWidget(infoDialog);
				break;
			case 206:
				fillCallMeFromData(data);
				break;
			case 207:
				selectingCaller = false;
				break;
			}
			break;
		case 4000132:
			switch (cmd) {
			case 7000: {
				Vector contacts = (ModCountVector) data;
				if (contacts != null && contacts.size() > 0) {
					RecipientEntry entry = (RecipientEntry) contacts.elementAt(0);
					fillCallToField(entry.recipient.name, entry.recipient.address);
				}
				break;
			}
			}
			break;
		}
		return 0;
	}

	/**
	 * Picks the Call Me number in rising priority: the service default from key 1401, then the
	 * first pending record if it is not empty, then a number saved under key 100 of record 3 with
	 * its code under key 101.
	 */
	private void prefillFromService() {
		Config config = new Config();
		HttpRequest
				.readRecord(3, config);
		Config serviceConfig = (Config) RuntimeUtils
				.getAttribute("service.info");
		String values[] = MessageFormat.split(serviceConfig.getString(
				1401, ""), ',', 2);
		CallRecordSync cbRequestManager = (CallRecordSync) RuntimeUtils
				.getAttribute("handler.callsms");
		String pending[] = cbRequestManager.loadPendingRecords();
		if (RuntimeUtils.isNotEmpty(pending[0])) {
			values = pending;
		}
		String number = values[0];
		int code = RuntimeUtils.parseInt(values[1], 65);
		String callMeNumber = config.getString(100, "");
		int savedCode = config.getInt(101, 0);
		// A saved number also brings its own saved code, which falls back to 0 rather than the
		// service code.
		if (RuntimeUtils.hasValue(callMeNumber)) {
			number = callMeNumber;
			code = savedCode;
		}
		fillCallMeField(number, code);
	}

	private void fillCallMeFromData(Object value) {
		fillCallMeField(value, defaultCode);
	}

	/**
	 * The number is normalised with the given code; for example "091234567" with 65 stores
	 * "+6591234567" under 2000, and the label shows the country name when one is known.
	 */
	private void fillCallMeField(Object value, int defaultCode) {
		String number = (String) value;
		Recipient recipient = SmsUtil.parseRecipient(number,
				defaultCode);
		config.put(2000, recipient.address);
		callMeField.setHintText2(recipient.address);
		callMeField.setItemLabel(recipient.countryName == null ? "Call Me"
				: MessageFormat
						.format(
								"Call Me ({0})",
								recipient.countryName));
		accountForm.list.focus(callMeField);
	}

	/**
	 * The target rides on the dialog; Yes sends the given cmd and No sends 0.
	 */
	private void showCancelConfirm(Object target, int cmd) {
		ListPanel confirmDialog = new ListPanel("Info");
		confirmDialog
				.setText("You are currently trying to make a call, do you want to cancel the call?");
		confirmDialog.attachRoot(new RecordData(2, this, 3, "Yes", cmd,
				"", 0, "No", 0, null, 1));
		confirmDialog.target = target;
		MainCanvas.getInstance().pushWidget(confirmDialog);
	}

	private void resetFromRecord(Object record) {
		// Clears everything but the caller ID, including the call-in-progress flag, then fills the
		// call-me number again before setting the new destination.
		String callerId = config.getString(3001, "");
		config.clear();
		config.put(3001, callerId);
		accountForm.list.refreshAll();
		prefillFromService();
		Contact contact = (Contact) record;
		String name = contact.familyName;
		String number = contact.middleName;
		fillCallToField(name, number);
	}

	/**
	 * The first argument is the display name and the second the number. For example ("Office",
	 * "91234567") with code 65 stores "+6591234567" and shows "Office (+6591234567)".
	 */
	private void fillCallToField(String familyName, String middleName) {
		String number = middleName;
		String name = familyName;
		Recipient recipient = SmsUtil.parseRecipient(number,
				defaultCode);
		config.put(1001, name);
		config.put(1000, recipient.address);
		String description = null;
		if (RuntimeUtils.isNotEmpty(name)) {
			description = MessageFormat.format("{0} ({1})", name, recipient.address);
		} else {
			description = recipient.address;
		}
		callToField.setHintText2(description);
		callToField.setItemLabel(recipient.countryName == null ? "Call To"
				: MessageFormat.format(
						"Call To ({0})",
						recipient.countryName));
		accountForm.list.focus(callToField);
	}

	/**
	 * Both the destination and the call-me number must be set; otherwise an error dialog is pushed
	 * and false is returned, so no request is made.
	 */
	private boolean validateFields() {
		String callToValue = config.getString(1000, "");
		String callMeValue = config.getString(2000, "");
		if (RuntimeUtils.hasValue(callToValue)
				&& RuntimeUtils.hasValue(callMeValue)) {
			return true;
		}
		ListPanel errorDialog = new ListPanel("Error");
		errorDialog.setText("Callback or destination is empty");
		errorDialog.attachRoot(new RecordData(2, this, 1, "Ok", 0, "", 0,
				"", 0, null, 1));
		MainCanvas.getInstance().pushWidget(errorDialog);
		return false;
	}
}
