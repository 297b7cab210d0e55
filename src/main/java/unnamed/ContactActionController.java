/*
 * Coordinates the screen of recently used contacts: it opens screen 1501 and asks the recipient
 * store for two recent lists. Each list arrives through event 900001/10000 and is merged into the
 * shared contacts vector. The Options commands then send mail, add to the phonebook, delete one
 * entry or delete all, and Back closes the store. contacts holds the same element objects as the
 * per-source lists in selectionLists, so deletes are applied to both by object identity. The
 * screen's softkey set is refreshed after each change so that it matches whether the list is
 * empty.
 */
package unnamed;

public class ContactActionController extends BaseScreen {

	/**
	 * Merged and sorted view of every recent list received so far; the screen displays this vector
	 * itself, not a copy.
	 */
	private ModCountVector contacts = new ModCountVector();
	/**
	 * Per-source lists indexed by the x value of the refresh reply; the delete handlers treat slot
	 * 1 as the MailAddress source and slot 2 as the other source.
	 */
	private ModCountVector[] selectionLists = new ModCountVector[3];

	public final int handleEvent(int action, int target, int x, int y, Object param1, Object payload, Object param3) {
		switch (action) {
			case 100: {
				RecentContactsScreen contactsScreen = (RecentContactsScreen) BaseScreen.showScreen(1501, true);
				contactsScreen.setNext(this);
				contactsScreen.setContacts(this.contacts);
				RecentContactStore recipient = (RecentContactStore) RuntimeUtils.getAttribute("locator.recipient");
				// Two refreshes with 1 and 2 as the last argument, one for each source list; each
				// reply is handled under 900001/10000 below.
				recipient.queueRefresh(GameMidlet.wrap(this), 900001, 10000, 1);
				recipient.queueRefresh(GameMidlet.wrap(this), 900001, 10000, 2);
				break;
			}
			case 105: {
				RecentContactsScreen contactsScreen = (RecentContactsScreen) BaseScreen.showScreen(1501, true);
				contactsScreen.refreshCommands();
				break;
			}
			case 900001:
				switch (target) {
					case 10000: {
						ModCountVector recentVector = (ModCountVector) param1;
						if (recentVector == null) {
							return 0;
						}

						// named peers are left out of the recent list
						VectorCursor curs = recentVector.newCursor();
						while (curs.hasNext()) {
							Object recipient = curs.next();
							if (recipient instanceof PeerRecord) {
								PeerRecord recentPlatform = (PeerRecord) recipient;
								if (recentPlatform.named) {
									curs.remove();
								}
							}
						}

						contacts.appendVector(recentVector);
						contacts.sortWith(new ItemComparator(this));
						
						// x selects the slot and must be 0..2 or the store throws
						// ArrayIndexOutOfBoundsException; replies for slots 1 and 2 fill the lists
						// that the delete cases use.
						selectionLists[x] = recentVector;

						RecentContactsScreen contactList = (RecentContactsScreen) BaseScreen.getScreen(1501, true);
						// Switches to the filled-list softkeys once the first entries arrive.
						contactList.refreshCommands();
						break;
					}
				}
				break;
			case 900000:
				switch (target) {
					case 100: {//send email
						RecentContactsScreen list = (RecentContactsScreen) BaseScreen.getScreen(1501, false);
						if (list.getSelectedIndex() < 0 && contacts.size() == 0) {
							return 0;
						}
						MailAddress recipient = (MailAddress) contacts.elementAt(list.getSelectedIndex());
						GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, recipient.render(), null, null));
						break;
					}
					case 101: {//add to phonebook
						RecentContactsScreen list = (RecentContactsScreen) BaseScreen.getScreen(1501, false);
						if (list.getSelectedIndex() < 0 && contacts.size() == 0) {
							return 0;
						}
						MailAddress recipient = (MailAddress) contacts.elementAt(list.getSelectedIndex());
						GameMidlet.getInstance().navigate(1103, new Message(0, recipient.address, recipient.name));
						break;
					}
					case 102: {//delete - remove recent from container
						RecentContactsScreen list = (RecentContactsScreen) BaseScreen.getScreen(1501, false);
						int idx = list.getSelectedIndex();
						if (idx < 0 && contacts.size() == 0) {
							return 0;
						}
						// The element is looked up before removal so that the same object can also
						// be removed from its source list; the MailAddress type decides between
						// slot 1 and slot 2.
						Object o = contacts.elementAt(idx);
						if (o instanceof MailAddress) {
							if (this.selectionLists[1] != null) {
								this.selectionLists[1].removeElement(o);
							}
						} else {
							if (this.selectionLists[2] != null) {
								this.selectionLists[2].removeElement(o);
							}
						}
						contacts.removeElementAt(idx);
						list.refreshCommands();
						break;
					}
					case 103: { //delete all - remove all recent from container
						RecentContactsScreen list = (RecentContactsScreen) BaseScreen.getScreen(1501, false);
						if (list.getSelectedIndex() < 0 && contacts.size() == 0) {
							return 0;
						}

						if (this.selectionLists[1] != null) {
							this.selectionLists[1].removeAllElements();
						}

						if (this.selectionLists[2] != null) {
							this.selectionLists[2].removeAllElements();
						}
						contacts.removeAllElements();
						list.refreshCommands();
						break;
					}
					case 110: {
						RecentContactStore recipient = (RecentContactStore) RuntimeUtils.getAttribute("locator.recipient");
						EventQueue queue = (EventQueue) RuntimeUtils.getAttribute("service.queue");

						// Notifies the store with target 102 and an Integer 1 payload before it is
						// closed and the screen is left.
						queue.enqueueWithTarget(recipient, 900001, 102, 0, 0, null, new Integer(1), null);

						recipient.close(1);
						GameMidlet.getInstance().back(null);
						GameMidlet.clearContext(1510, 1501);
						break;
					}
				}
				break;
		}
		return 0;
	}
}
