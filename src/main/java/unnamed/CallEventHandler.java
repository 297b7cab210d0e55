/*
 * Handles the events of the call-history flow and drives the CallHistoryForm shown as screen 6002.
 * Event 100 opens that screen and asks the "service.data" service for items of kind 5. Those
 * results come back as event 5000132 and are re-posted as 90005, which hands them to the form.
 * Menu commands under event 900000 turn the selected Contact into navigation: add to contacts,
 * return to the call form, show details, or send a message.
 */
package unnamed;

public class CallEventHandler extends BaseScreen {
	private RecipientList list;

	public final int handleEvent(int event, int cmd, int keyCode, int charCode,
			Object data, Object extra, Object extra2) {
		switch (event) {
		case 100:
			Scene historyScreen = BaseScreen.showScreen(6002, true);
			// The handler is set as the screen's next so that screen 6002 leads back here; event
			// 101 later locks kind 5 again.
			historyScreen.setNext(this);
			
			DataService syncManager = (DataService) RuntimeUtils
					.getAttribute("service.data");
			syncManager.unlockItems(5);
			syncManager.requestItems(5, this);
			break;
		case 101:
			syncManager = (DataService) RuntimeUtils
					.getAttribute("service.data");
			syncManager.lockItems(5);
			break;
		case 105:
			BaseScreen.showScreen(6002, true);
			break;
		case 900000:
			switch (cmd) {
			case 405:
				Contact contactToAdd = (Contact) data;
				// Contact.middleName is passed first as the number and familyName second as the
				// name, the same order used by the send-message case below.
				GameMidlet.getInstance().navigate(1103, 
						new Message(1000, contactToAdd.middleName, contactToAdd.familyName));
				break;
			case 402:
				GameMidlet.getInstance().back(null);
				GameMidlet.clearContext(6011, 6002);
				break;
			case 403:
				Contact calledContact = (Contact) data;
				// Goes back with a Message of code 1000 carrying the whole Contact, the shape
				// CallForm reads under event 105 with cmd 6011. Screens 6011 and 6002 are then
				// cleared.
				GameMidlet.getInstance().back
						( new Message(1000, calledContact));
				GameMidlet.clearContext(6011, 6002);
				break;
			case 406:
				Contact detailContact = (Contact) data;
				CharSource buf = SmsUtil.buildDetail(detailContact);
				ListPanel formWidget = new ListPanel("View Detail");
				formWidget.setResource(buf);
				// A single "Ok" soft key closes the detail view; the text is the markup built by
				// SmsUtil.buildDetail.
				RecordData keys = new RecordData(2, this, 1, "Ok", 0,
						"", 0, "", 0, null, 1);
				formWidget.attachRoot(keys);
				MainCanvas.getInstance().pushWidget(formWidget);
				break;
			case 404:
				Contact messagedContact = (Contact) data;
				GameMidlet.getInstance().navigate(6000, new Message(0, messagedContact.middleName, messagedContact.familyName));
				break;
			}
			break;
		case 5000132:
			switch (cmd) {
			case 101:
				return 1;
			case 10200:
			case 10201:
			case 10202:
			case 102:
			case 103:
				// Cmd 101 is answered with 1 directly, while the list and reload commands are
				// re-posted as event 90005 with every argument unchanged.
				GameMidlet.getInstance().postEvent(this, 90005, cmd, keyCode,
						charCode, data, extra, extra2);
				break;
			}
			break;
		case 90005:
			switch (cmd) {
			case 10200:
			case 10201:
			case 10202:
				CallHistoryForm screen = (CallHistoryForm) BaseScreen.getScreen(6002, true);
				screen.reload();
				return 0;
			case 102:
			case 103:
				// The latest RecipientList is kept in this.list. Cmd 103 also unregisters this
				// handler from the list's dispatcher, so later updates stop arriving, and both
				// commands push the items into the history screen.
				this.list = (RecipientList) data;
				if (103 == cmd) {
					this.list.dispatcher.removeListener(this);
				}

				screen = (CallHistoryForm) BaseScreen.getScreen(6002,
						true);
				screen.setEntries(this.list.items);
			}
		}

		return 0;
	}
}
