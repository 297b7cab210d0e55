/*
 * On event 100 builds a form for one recipient, then on Send asks the CallRecordSync handler to
 * send the text and shows a cancellable progress panel. The answer arrives as event 900001 and
 * replaces that panel with a result message. SmsUtil is acquired in the constructor and released
 * on event 101.
 */
package unnamed;

/**
 * Activity 6000: an SMS to one recipient, opened with Message(0, number, name) or Message(101,
 * Recipient), sent through the server by CallRecordSync; key 1 holds the text.
 */
public class SmsForm extends BaseScreen {
	private AccountForm form;
	private Config config = new Config();
	private Recipient recipient;
	private ListPanel infoDialog;

	public SmsForm() {
		SmsUtil.acquire();
	}

	public final int handleEvent(int event, int cmd, int keyCode, int charCode, Object data, Object extra, Object extra2) {
		switch (event) {
		case 100: {
			Message message = (Message) data;
			if (message.code == 101) {
				recipient = (Recipient) message.objects[0];
			} else {
				// The default country code is the second part of entry 1401, as in CallForm.
				Config serviceInfo = (Config) RuntimeUtils.getAttribute("service.info");
				// parseInt falls back to 65 when that part is not a number.
				int code = RuntimeUtils.parseInt(MessageFormat.split(serviceInfo.getString(1401, ""), ',', 2)[1], 65);
				recipient = SmsUtil.parseRecipient((String) message.objects[0], code);
				recipient.name = (String) message.objects[1];
			}
			form = new AccountForm();
			form.setNext(this);
			form.setTitle("Send SMS");
			form.setAccount(config);
			// Shows "name (address)" when a name is set, otherwise the address alone.
			String to = RuntimeUtils.isNotEmpty(recipient.name) ? MessageFormat.format("{0} ({1})", recipient.name, recipient.address) : recipient.address;
			form.setItems(new Component[] { FormItem.createTextLabel(MessageFormat.format("To: {0}", to)),
					FormItem.createTextFieldWithValue(1, "Message", 160, 0, "Enter message", AbstractItemModel.TYPE_STRING) });
			form.addItems(new Component[] { FormItem.createCommand(101, "Send") });
			form.getView().root = new RecordData(1, this, 6, "", -1, "Edit", -1, "Back", 103, null, 1);
			MainCanvas.getInstance().showWidget(form.getView());
			break;
		}
		case 101:
			SmsUtil.release();
			break;
		case 900000:
			switch (cmd) {
			case 101: {
				CallRecordSync sync = (CallRecordSync) RuntimeUtils.getAttribute("handler.callsms");
				// The request is tagged with event 900001 so its result returns to this screen's
				// case 900001.
				infoDialog = new RequestScreen(sync.requestSms(GameMidlet.wrap(this), 900001, 100, recipient, config.getString(1, "")), "Info");
				infoDialog.setText(MessageFormat.format("Sending SMS to {0}", recipient.getAddress()));
				infoDialog.attachRoot(new RecordData(2, this, 2, "", 0, "", 0, "Cancel", 0, null, 1));
				MainCanvas.getInstance().pushWidget(infoDialog);
				break;
			}
			case 103:
				// Context 6000 is cleared before returning to the previous screen.
				GameMidlet.clearContext(6000, -1);
				GameMidlet.getInstance().back(null);
				break;
			}
			break;
		case 900001: {
			MainCanvas.getInstance().removeWidget(infoDialog);
			String text = (String) extra;
			// Known result codes replace the server's text with a local message.
			int index = KeyIndexTable.indexOfPrimaryKey(keyCode);
			if (index != -1) {
				text = UiStrings.resultMessages[index];
			}
			infoDialog = new ListPanel("Info");
			infoDialog.setText(text);
			// Ok issues command 103, leaving the screen, only for result code 1; otherwise it just
			// closes the panel.
			infoDialog.attachRoot(new RecordData(2, this, 1, "Ok", keyCode == 1 ? 103 : 0, "", 0, "", 0, null, 1));
			MainCanvas.getInstance().pushWidget(infoDialog);
			break;
		}
		}
		return 0;
	}
}
