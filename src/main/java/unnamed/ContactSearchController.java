/*
 * Drives the contact list screen 1601 for one keyword, either as a filtered list of contacts whose
 * notes match the keyword or as the result of a free-text PIM search. Data-service callbacks
 * (5000132) and search results (900001/1002) are re-posted as event 90005 and handled there. The
 * flags fs and searchResult record whether a search is running and whether its results are on
 * screen. Entering unlocks item set 7 and requests it; leaving unregisters the listener and locks
 * set 7 again. Menu commands from the list arrive as 900000, with the focused ContactEntry in
 * param1.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class ContactSearchController extends BaseScreen {

	/**
	 * Keyword taken from the entering Message; it is also used as the default title and as the
	 * filter on entry notes.
	 */
	private String searchString;
	/**
	 * Progress panel of a running search; null means no search is pending, so a late result is
	 * ignored.
	 */
	private ListPanel fs;
	private RecipientList recipientList;
	/**
	 * Notes-filtered contacts; it is used as the search scope and restored when Back leaves search
	 * results.
	 */
	private ModCountVector res;
	/**
	 * True while search results replace the filtered list, so that the next Back restores res
	 * instead of leaving.
	 */
	private boolean searchResult;

	public final int handleEvent(int command, int result, int x, int y, Object param1, Object payload, Object param3) {
		switch (command) {
			case 100: {
				ContactListScreen contactsScreen = (ContactListScreen) BaseScreen.getScreen(1601, true);
				// The next handler is set only when the screen's state is 1.
				if (contactsScreen.state == 1) {
					contactsScreen.setNext(this);
				}
				if (param1 != null) {
					this.searchString = (String) ((Message) param1).objects[0];
					contactsScreen.setTitle(this.searchString);
				}
				DataService dataProvider = (DataService) RuntimeUtils.getAttribute("service.data");
				dataProvider.unlockItems(7);
				dataProvider.requestItems(7, this);
				MainCanvas.getInstance().showWidget(contactsScreen.getView());
				break;
			}
			case 105:
				BaseScreen.showScreen(1601, true);
				break;
			case 3000000:
				switch (result) {
					case 10101:
						PimService locator = (PimService) RuntimeUtils.getAttribute("locator.pim");
						// Searches within res, the current filtered list, for the typed keyword;
						// the answer comes back as 900001/1002.
						locator.requestSearchList(this, 7, this.res, (String) payload);
						this.fs = new ListPanel("Info");
						this.fs.setText(MessageFormat.format("Searching for \'{0}\'", payload));
						this.fs.attachRoot(new RecordData(2, this, 2,
								"", 0, "", 0, "Cancel", 10102, null, 1));
						MainCanvas.getInstance().pushWidget(this.fs);
						break;
				}
				break;
			case 90005:
				switch (result) {
					case 102:
					case 103: {
						this.recipientList = (RecipientList) param1;

						if (103 == result) {
							// Only the 103 variant registers for change notifications; the
							// listener is removed when the screen is left.
							this.recipientList.dispatcher.addListener(this);
						}

						// The capacity is the list's count, but only entries whose notes equal the
						// keyword exactly are added.
						this.res = new ModCountVector(this.recipientList.count);
						for (int i = 0; i < recipientList.items.size(); i++) {
							ContactEntry entry = (ContactEntry) recipientList.items.elementAt(i);
							if (entry.notes.equals(this.searchString)) {
								this.res.addElement(entry);
							}
						}

						ContactListScreen contactsScreen = (ContactListScreen) BaseScreen.getScreen(1601, true);
						contactsScreen.setContacts(this.res);
						contactsScreen.getView().repaint();
						break;
					}
					case 10201:
					case 10200:
					case 10202: {
						ContactListScreen contactsScreen = (ContactListScreen) BaseScreen.getScreen(1601, true);
						contactsScreen.refresh();
						break;
					}
					case 1002:
						if (this.fs != null) {
							MainCanvas.getInstance().removeWidget(this.fs);
							this.fs = null;

							ModCountVector resultList = (ModCountVector) param1;
							this.searchResult = false;
							// Non-empty results are sorted and shown under a count title; an empty
							// result keeps the current list and only shows an alert.
							if (resultList.size() > 0) {
								// show the matching contacts
								this.searchResult = true;
								ContactListScreen contactsScreen = (ContactListScreen) BaseScreen.getScreen(1601, true);
								resultList.sortSimple();
								contactsScreen.setTitle(MessageFormat.format("{0} contact{0,p,,s} matches \'{1}\'", String.valueOf(resultList.size()), payload));
								contactsScreen.setContacts(resultList);
							} else {
								// build alert dialog
								ListPanel dilogAlert = new ListPanel("Info");
								dilogAlert.setText(MessageFormat.format("No item found for \'{0}\'", payload));
								dilogAlert.attachRoot(new RecordData(2, this, 1,
										"Ok", 0, "", 0, "", 0, null, 1));

								MainCanvas.getInstance().pushWidget(dilogAlert);
							}
						}
						break;
				}
				break;
			case 5000132:
				switch (result) {
					case 10200:
					case 10201:
					case 10202:
					case 102:
					case 103:
						// Data callbacks are re-posted as 90005 with the same arguments and
						// handled in the branch above.
						GameMidlet.getInstance().postEvent(this, 90005, result, x, y, param1, payload, param3);
						break;
					case 101:
						// Code 101 is answered with 1 without further handling.
						return 1;
				}
				break;
			case 900001:
				switch (result) {
					case 1002:
						GameMidlet.getInstance().postEvent(this, 90005, result, x, y, param1, payload, param3);
						break;
				}
				break;
			case 900000:
				switch (result) {
					case 40:
						GameMidlet.getInstance().navigate(1510, (Object) null);
						break;
					case 20: {
						ContactEntry entry = (ContactEntry) param1;
						MailAddress mailAddr = new MailAddress(entry.name, entry.label);
						GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, mailAddr.render(), null, null));
						break;
					}
					case 9790002:
						// The first Back after a search restores the filtered list and keyword
						// title; the next Back leaves the screen.
						if (this.searchResult) {
							ContactListScreen contactsScreen = (ContactListScreen) BaseScreen.getScreen(1601, true);
							contactsScreen.setContacts(this.res);
							contactsScreen.setTitle(this.searchString);
							this.searchResult = false;
						} else {
							GameMidlet.getInstance().back(null);
							GameMidlet.clearContext(1200, 1601);
							if (this.recipientList != null) {
								this.recipientList.dispatcher.removeListener(this);
							}
							RuntimeUtils.getAttribute("locator.pim");
							DataService dataProvider = (DataService) RuntimeUtils.getAttribute("service.data");
							// Locking set 7 pairs with the unlockItems call made on entry.
							dataProvider.lockItems(7);
						}
						break;
					case 21:
					case 22:
					case 23:
					case 24: {
						ContactEntry entry = (ContactEntry) param1;

						switch (result) {
							case 21: //smart-call
								GameMidlet.getInstance().navigate(6010, new Message(0, entry.details, entry.name));
								break;
							case 23: //call
								try {
									((MIDlet) GameMidlet.getInstance()).platformRequest("tel:" + entry.details);
								} catch (ConnectionNotFoundException ex) {
									// If the platform cannot place the call, the exception is only
									// printed and nothing is shown.
									ex.printStackTrace();
								}
								break;
							case 24: // sms
							case 22: // smart-sms
								GameMidlet.getInstance().navigate(6000, new Message(0, entry.details, entry.name));
								break;
						}
						break;
					}
					case 10: {
						GameMidlet.getInstance().navigate(1103, (Object) null);
						break;
					}
					case 11: {
						DataService dataProvider = (DataService) RuntimeUtils.getAttribute("service.data");
						RecipientRecord record = new RecipientRecord();

						// A fresh RecipientRecord is passed to updateItem with the selected item,
						// and the item and record are then handed together to screen 1103.
						dataProvider.updateItem(0, (ListItem) param1, record);
						GameMidlet.getInstance().navigate(1103, new Message(0, param1, record));
						break;
					}
					case 12: {
						ListPanel confirmAlert = new ListPanel("Info");
						confirmAlert.setText("Are you sure you want to delete this item?");
						// The dialog keeps the item as its target; Ok sends 14, whose handler
						// removes param1 from data set 0.
						confirmAlert.target = param1;
						confirmAlert.attachRoot(new RecordData(2, this, 3,
								"Ok", 14, "", 0, "Cancel", 0, null, 1));
						MainCanvas.getInstance().pushWidget(confirmAlert);
						break;
					}
					case 13: {
						ContactEntry entry = (ContactEntry) param1;
						GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, null, entry, null));
						break;
					}
					case 1: {
						// The keyword dialog answers with code 10101, which starts the search.
						ScreenRequest dialog = DialogFactory.create(this, 10101, "Enter Keyword", "", 0, 0x3e7, null, false, "", 0, 0, null);
						GameMidlet.getInstance().setScreen(dialog);
						break;
					}
					case 10102:
						// search cancelled
						this.fs = null;
						break;
					case 14: {
						DataService dataProvider = (DataService) RuntimeUtils.getAttribute("service.data");
						dataProvider.removeItem(0, (ListItem) param1);
						break;
					}
				}
				break;
		}
		return 0;
	}
}
