/*
 * Shows one mail or alert record on form screen 4 and turns taps and dialog choices on that view
 * into navigation, service calls and follow-up dialogs. handleEvent dispatches first on the event
 * code and then on the action code. renderMessage builds a markup document from the record's
 * numbered fields and writes it to the form. Rendering also fills the contacts map and the
 * attachments array, which later link and menu actions read back, so a record must have been
 * rendered before those actions arrive. Confirmation dialogs carry the action code they post on Ok
 * (2023 to 2029), and those codes come back here under event 900000. A body request started by
 * "readmore" reports progress as event 900002 or 900001/9000, and both are reposted as 90005.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

public class MessageController extends BaseScreen {
	/**
	 * Record currently on screen, set by event 100 when the payload's arg1 is 10; almost every
	 * action and renderMessage read it, so they expect it to be set.
	 */
	private MailRecord item;
	/**
	 * Maps String.hashCode of an address to its MailAddress; cleared and refilled on each render
	 * so that "from" and "rcpt" link taps can find the address from their href.
	 */
	private IntHashMap contacts;
	/**
	 * Hash of the last From address stored, or of the raw string when a From, To or Cc list fails
	 * to parse; action 1204 with x 5 reads it.
	 */
	private int lastContactHash;
	/**
	 * Filled only when a type 0 record is rendered; action 1100 lists these entries.
	 */
	private MailEntry[] attachments;

	public MessageController() {
		this.contacts = new IntHashMap();
	}

	/**
	 * Returns 0 on every path, including the early return in action 1202.
	 */
	public final int handleEvent(int event, int action, int x, int y, Object item, Object cookie, Object aux) {
		switch (event) {
		case 100: {
			MailForm screen = (MailForm)getScreen(4, true);
			if (screen.state == 1) {
				screen.setNext(this);
			}
			// Without a payload the form is shown as it is, with whatever was rendered last.
			if (item != null) {
				jz tx = (jz)item;
				switch (tx.arg1) {
				case 10: {
					this.item = (MailRecord)tx.data;
					PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");
					// Only an alert in state 0 gets setItemType(…, 1) when opened; alerts in other
					// states are not changed here.
					if (this.item.alert.state == 0) {
						pushService.setItemType(this.item.alert, 1);
					}
					// reset is true for a newly opened record; later re-renders of the same record
					// pass false.
					renderMessage(screen, this.item, true);
					screen.updateMenu(this.item);
					// A non-null extra is the pending body request attached at "readmore", so
					// reopening the record shows the status line again.
					if (this.item.alert.extra != null) {
						screen.showStatus();
					}
					break;	
				}
				}
			}
			
			MainCanvas.getInstance().showWidget(screen.getView());
			break;
		}
		case 105: {
			// Passes false instead of true, so the form that already exists is shown again without
			// being re-rendered.
			MailForm screen = (MailForm) getScreen(4, false);
			MainCanvas.getInstance().showWidget(screen.getView());
			break;
		}
		// Progress of the body request, reposted from events 900001/9000 and 900002.
		case 90005: {
			switch (action) {
			case 1002: {
				// 1002 is the action code given to createBodyRequest; the cookie check ignores
				// results for a record that is no longer shown, and clearing extra before
				// re-rendering removes the "More content is coming" line.
				if (cookie == this.item.alert) {
					this.item.alert.extra = null;
					MailForm screen = (MailForm) getScreen(4, true);
					this.renderMessage(screen, this.item, false);
					screen.hideStatus();
				}
				break;	
			}
			case 9000: {
				MailForm screen = (MailForm)getScreen(4, true);
				if (cookie == this.item.alert) {
					// x is an index into requestStatusMessages, so it must lie within that array.
					screen.setStatus(UiStrings.requestStatusMessages[x]);					
				}
				// Statuses 3 and 4 clear the alert-to-task and task-to-alert links in both
				// directions, so a later "readmore" can attach a new request.
				switch (x) {
				case 4:
				case 3: {
					MessageItem 	message = (MessageItem)cookie;
					PushTask 		task 	= (PushTask)item;
					
					message.extra = null;
					task.payload = null;
					
					break;	
				}
				}
				break;	
			}
			}
			break;	
		}
		case 90006: {
			switch (action) {
			// Both actions lead to the download confirmation; 100234 uses the payload as the
			// target, and 100235 builds a RecordEntry from the attachment's name.
			case 100234: {
				attachmentAction((MailEntry)cookie, item);
				break;	
			}
			case 100235: {
				MailEntry att = (MailEntry)cookie;
				attachmentAction(att, new RecordEntry(att.name));
			}
			}
			break;
		}
		case 900000: {
			
			switch (action) {
			case 1001: {
				// Opens field 1014 with the session id appended, through command -255.
				String 				url 			= this.item.getString(1014, "");
				AppService 		pushService2 	= (AppService)RuntimeUtils.getAttribute("app.serv");
				String				fullUrl			= pushService2.appendSessionId(url);
				
				GameMidlet.getInstance().command(-255, fullUrl);
				break;
			}
			case 1025: {
				// A negative x only changes the title; Ok posts 2028, which moves the alert.
				ListPanel dialog = new ListPanel((x == -1) ? "Delete All" : "Delete");
				dialog.setText("Are you sure you want to delete this item?");
				dialog.attachRoot(new RecordData(2, this, 3, "Ok", 2028, "", 0, "Cancel", 0, null, 1));
				MainCanvas.getInstance().pushWidget(dialog);
				break;
			}
			case 1026: {
				MailForm screen = (MailForm)getScreen(4, true);
				screen.hideStatus();
				
				GameMidlet.getInstance().command(2, new jz(0, 1, this.item.alert.type, 0, null, null, null));
				break;
			}
			case 1100: {
				ItemList 	itemList 	= new ItemList();
				itemList.items 			= new ModCountVector();
				
				// Reads the array set by the last type 0 render; the dialog's listener2 is this
				// controller, so choices come back here.
				for (int i = 0; i < this.attachments.length; i++) {
					MailEntry attachment = this.attachments[i];
					itemList.items.addElement(attachment);
				}
				
				OptionDialog dialog = new OptionsScreen("Attachments", itemList);
				dialog.useCustomRender 	= true;
				dialog.ownerId 			= 607233;
				dialog.listener2		= this;
				
				MainCanvas.getInstance().pushWidget(dialog);

				break;
			}
			case 1200: {
				GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, null, null, null));
				break;
			}
			case 1201: {
				// x 0 does the same thing as action 1200; x 1 to 3 pass the current record with
				// modes 2, 4 and 3.
				switch (x) {
				case 0: {
					GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, null, null, null));
					break;
				}
				case 1: {
					GameMidlet.getInstance().navigate(7, new jz(2, 0, 0, 0, this.item, null, null));
					break;
				}
				case 2: {
					GameMidlet.getInstance().navigate(7, new jz(4, 0, 0, 0, this.item, null, null));
					break;
				}
				case 3: {
					GameMidlet.getInstance().navigate(7, new jz(3, 0, 0, 0, this.item, null, null));
					break;
				}
				}
				break;
			}
			case 1202: {
				
				// Builds a command URL from field 2005; for example, a base of "m?a=1" with x 2
				// and an id of "42" gives "m?a=1&func=reply_all&id=42". An x other than 0 to 3
				// leaves func empty.
				String 				url 		= this.item.getString(2005, "");
				String 				command 	= url + "&func=";
				
				switch (x) {
				case 0:			
					// x 0 ignores field 2005 and opens the URL built for 1070, returning at once.
					AppService 		pushService2 	= (AppService)RuntimeUtils.getAttribute("app.serv");
					String				mainUrl			= pushService2.buildUrl(1070);
					
					GameMidlet.getInstance().command(-255, mainUrl);
					
					return 0;
				case 1:
					command += "reply";
					break;
				case 2:
					command += "reply_all";
					break;
				case 3:
					command += "forward";
					break;
				}
				
				command += "&id=" + this.item.getString(1007, "");
				
				AppService 		pushService2 	= (AppService)RuntimeUtils.getAttribute("app.serv");
				String				fullCommand		= pushService2.appendSessionId(command);
				
				GameMidlet.getInstance().command(-255, fullCommand);
				
				break;
			}
			case 1203: {
				MessageItem 	alert 		= this.item.alert;
				PushService 	pushService = (PushService)RuntimeUtils.getAttribute("service.push");
				
				// x 1 and 2 set a state and then insert or move the alert; x 3 and 4 only set its
				// type to 1 or 0.
				switch (x) {
				case 1:
					pushService.setItemState(alert, 4);
					pushService.insertItem(alert);
					break;
				case 2:
					pushService.setItemState(alert, 5);
					pushService.moveItemTo(alert, 6);
					break;
				case 3:
					pushService.setItemType(alert, 1);
					break;
				case 4:
					pushService.setItemType(alert, 0);
					break;
				}
				
				break;
			}
			case 1204: {
				switch (x) {
				case 5: {
					// Acts on the address last stored by renderMessage and does nothing if none is
					// found; a missing address string falls back to the display name.
					MailAddress address = (MailAddress)this.contacts.get(lastContactHash);
					if (address == null) {
						break;
					}
					String name = address.address;
					if (address.address == null) {
						name = address.name;
					}
					GameMidlet.getInstance().command(2, new jz(0, 5, 0, 0, null, name, null));
					break;	
				}
				case 6: {
					GameMidlet.getInstance().command(2, new jz(0, 6, 0, 0, null, this.item.getString(1012, ""), null));
					break;	
				}
				}
				break;	
			}
			case 2021:
			case 2022:
				// Choices from the address OptionDialogs created with codes 2021/2022; aux is the
				// dialog target, a MailAddress, and tag ids 501 to 503 match the menu Tags built
				// under event 900001.
				if (item != null) {
					Tag tag = (Tag)item;
					switch (tag.id) {
					case 501: {
						MailAddress address = (MailAddress)aux;
						String name = address.address;
						if (address.address == null) {
							name = address.name;
						}
						GameMidlet.getInstance().command(2, new jz(0, 5, 0, 0, null, name, null));
						break;
					}
					case 502: {
						MailAddress vAddress = (MailAddress)aux;
						GameMidlet.getInstance().navigate(0x44f, new Message(0, vAddress.address, vAddress.name));
						break;	
					}
					case 503: {
						MailAddress lAddress = (MailAddress)aux;
						GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, lAddress.render(), null, null));
						break;	
					}
					}
				}
				break;
			case 2023: {
				// Account filter confirmed; the payload is the dialog target, which is the account
				// string from the link.
				GameMidlet.getInstance().command(2, new jz(0, 2, 0, 0, null, item, null));
				break;
			}
			case 2024: {
				// Subject filter confirmed; it uses field 1012 of the current record, not the
				// dialog target.
				GameMidlet.getInstance().command(2, new jz(0, 6, 0, 0, null, this.item.getString(1012, ""), null));
				break;	
			}
			case 2025: {
				GameMidlet.getInstance().command(-255, item);
				break;	
			}
			case 2026: {
				GameMidlet.getInstance().command(-255, item);
				break;	
			}
			case 2027: {
				String text = (String)item;
				GameMidlet.getInstance().navigate(7, new jz(1, 0, 0, 0, text, null, null));
				break;
			}
			// Delete confirmed: the alert is moved to 7 before command 2 is sent.
			case 2028: {
				PushService 	pushService = (PushService)RuntimeUtils.getAttribute("service.push");
				pushService.moveItemTo(this.item.alert, 7);
				GameMidlet.getInstance().command(2, null);
				break;
			}
			case 2029: {
				// The payload is the XmlWriter built by attachmentAction, which holds the
				// attachment and its target.
				DownloadDialog 	dialog 		= new DownloadDialog();
				XmlWriter pendingDL 	= (XmlWriter)item;
				dialog.startDownload(pendingDL);
				MainCanvas.getInstance().pushWidget(dialog);
				break;	
			}
			case 2030: {
				// Phone menu choices; aux is the number from the "mobile" link.
				Tag phoneTag = (Tag)item;
				switch (phoneTag.id) {
				case 504:
					GameMidlet.getInstance().navigate(6010, new Message(0, aux, ""));
					break;
				case 505:
					// A failed platformRequest is only printed, and nothing else is shown to the
					// user.
					try {
						((MIDlet)GameMidlet.getInstance()).platformRequest("tel:" + aux);
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					break;
				case 506:
				case 507:
					GameMidlet.getInstance().navigate(6000, new Message(0, aux, ""));
					break;
				case 508:
					String name 		= (String)aux;
					GameMidlet.getInstance().navigate(0x44f, new Message(1000, name, ""));
					break;	
				}
				break;
			}
			case 2051:
			case 2052:
				if (item != null) {
					// An x of -1 is treated as 1.
					if (x == -1) {
						x = 1;
					}
					switch (x) {
					case 0: {
						// Saving needs FileConnection; without it the choice falls back to the
						// download confirmation, with a RecordEntry named after the attachment.
						if (Features.hasFileConnection) {
							SaveDialog saveDialog = new SaveDialog("Save To");
							saveDialog.fileName = ((MailEntry)item).name;
							saveDialog.listener = this;
							saveDialog.target = item;
							MainCanvas.getInstance().pushWidget(saveDialog);
							break;
						}
						MailEntry att = (MailEntry)item;
						attachmentAction(att, new RecordEntry(att.name));
						break;
					}
					case 1:
						GameMidlet.getInstance().navigate(20, new Message(100, item));
						break;
					case 2:
						GameMidlet.getInstance().navigate(20, new Message(101, item));
						break;
					}
				}
				break;
			}
			break;	
		}
		case 900001: {
			// Taps on markup links: item is the link id and cookie is its href.
			switch (action) {
			case 100: {
				if ("func".equals(item)) {
					// Starts the body request with reply event 900002 and action 1002, and links
					// alert and task both ways; the re-render then shows "More content is coming",
					// because extra is now non-null.
					if ("readmore".equals(cookie)) {
						CmrRequestHandler handler = (CmrRequestHandler)RuntimeUtils.getAttribute("handler.ch");
						PushTask task = handler.createBodyRequest(this, 900002, 1002, this.item);
						this.item.alert.extra = task;
						task.payload = this.item.alert;
						task.queue.addListener(this);
						MailForm screen = (MailForm) getScreen(4, true);
						this.renderMessage(screen, this.item, false);
						screen.showStatus();
					}
				} else if ("rcpt".equals(item)) {
					String 			addressStr 	= (String)cookie;
					// The href was written from the same address whose hash renderMessage stored,
					// so hashing it finds that entry; if nothing is found, no menu opens.
					MailAddress 	address 	= (MailAddress)this.contacts.get(addressStr.hashCode());
					
					if (address != null) {
						ItemList 	itemList 	= new ItemList();
						itemList.items 			= new ModCountVector();
						itemList.items.addElement(new Tag(503, "Send Email"));
						itemList.items.addElement(new Tag(502, "Add to Contact"));
						
						OptionDialog dialog = new OptionDialog(address.render(), itemList, 2021, 2022);
						((SoftKeyBar)dialog).target = address;
						dialog.listener2 		= this;
						
						MainCanvas.getInstance().pushWidget(dialog);
					}
				} else if ("from".equals(item)) {
					String addressStr = (String)cookie;
					MailAddress address = (MailAddress)this.contacts.get(addressStr.hashCode());
					ItemList itemList = new ItemList();
					itemList.items = new ModCountVector();
					itemList.items.addElement(new Tag(501, MessageFormat.format("Show alert from {0}", address.render())));
					int type = this.item.alert.type;
					// Only type 0 alerts get the send and add-contact choices; every sender gets
					// choice 501.
					if (type == 0) {
						itemList.items.addElement(new Tag(503, "Send Email"));
						itemList.items.addElement(new Tag(502, "Add to Contact"));					
					}
					
					OptionDialog dialog = new OptionDialog(address.render(), itemList, 2021, 2022);
					((SoftKeyBar)dialog).target = address;
					dialog.listener2 = this;
					
					MainCanvas.getInstance().pushWidget(dialog);
				} else if ("account".equals(item)) {
					ListPanel dialog = new ListPanel("Filter");
					((SoftKeyBar)dialog).target = cookie;
					dialog.setText(MessageFormat.format("Show {0} emails", cookie));
					dialog.attachRoot(new RecordData(2, this, 3, "Ok", 2023, "", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(dialog);
				} else if ("subject".equals(item)) {
					ListPanel dialog = new ListPanel("Filter");
					((SoftKeyBar)dialog).target = cookie;
					dialog.setText("Show related emails");
					dialog.attachRoot(new RecordData(2, this, 3, "Ok", 2024, "", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(dialog);
				} else if ("url".equals(item)) {
					ListPanel dialog = new ListPanel("Action");
					((SoftKeyBar)dialog).target = cookie;
					dialog.setText(MessageFormat.format("Open {0} in browser?", cookie));
					dialog.attachRoot(new RecordData(2, this, 3, "Ok", 2025, "", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(dialog);
				} else if ("mobile".equals(item)) {
					String 			mobile 		= (String)cookie;
					RuntimeUtils.getAttribute("service.info.plugins");
					ItemList 		itemList	= new ItemList();
					
					itemList.items				= new ModCountVector();
					itemList.items.addElement(new Tag(505, MessageFormat.format("Phone Call", mobile)));
					
					// The SMS choice is offered only when wireless messaging is available.
					if (Features.hasWirelessMessaging) {
						itemList.items.addElement(new Tag(507, MessageFormat.format("Phone SMS", mobile)));						
					}
					
					itemList.items.addElement(new Tag(508, "Add to Contact"));
					
					OptionDialog 	dialog		= new OptionDialog(mobile, itemList, 2030, 0);
					((SoftKeyBar)dialog).target = mobile;
					dialog.listener2			= this;
					
					MainCanvas.getInstance().pushWidget(dialog);
				} else if ("email".equals(item)) {
					// Builds a new address from the href, because body links are not stored in
					// contacts.
					MailAddress 	address 	= new MailAddress((String)cookie);
					ItemList 		itemList 	= new ItemList();
					itemList.items 				= new ModCountVector();
					itemList.items.addElement(new Tag(503, "Send Email"));
					itemList.items.addElement(new Tag(502, "Add to Contact"));
					
					OptionDialog 	dialog 		= new OptionDialog(address.render(), itemList, 2021, 2022);
					((SoftKeyBar)dialog).target = address;
					dialog.listener2 			= this;
					
					MainCanvas.getInstance().pushWidget(dialog);
				} else if ("atts".equals(item)) {
					// Goes through the same path as the attachments menu action 1100.
					sendEvent(1100);
				}
				break;
			}
			case 9000: {
				// Reposted with the same arguments so that status handling stays in the 90005
				// branch.
				GameMidlet.getInstance().postEvent(this, 90005, action, x, y, item, cookie, aux);
				break;	
			}
			default:
				break;
			}
			break;
		}
		case 900002:
			GameMidlet.getInstance().postEvent(this, 90005, action, x, y, item, cookie, aux);
			break;
		}
		return 0;
	}

	/**
	 * Asks for confirmation before a download; Ok posts 2029 with an XmlWriter holding the
	 * attachment and its target.
	 */
	private void attachmentAction(MailEntry att, Object e) {
		ListPanel dialog = new ListPanel("Notice!");
		// The XmlWriter holds the attachment in owner and the target in value, and becomes the
		// dialog target that 2029 receives.
		XmlWriter pending = new XmlWriter();
		pending.owner = att;
		pending.value = e;
		((SoftKeyBar)dialog).target = pending;
		// sizeText is shown so the user sees the download size before confirming.
		dialog.setText(MessageFormat.format("You are going to download {0} from internet which might cost you money. Download?", att.sizeText));
		dialog.attachRoot(new RecordData(2, this, 3, "Ok", 2029, "", 0, "Cancel", 0, null, 1));
		MainCanvas.getInstance().pushWidget(dialog);
	}
	
	private void renderMessage(MailForm screen, MailRecord todo, boolean reset) {
		final CharSource	Source 		= new CharSource();
		String 				mailAddress = null;
		
		Source.append("<div background=\"#eaeaea\" inset=\"4\">");
		int type = this.item.alert.type;
		// Account, To and Cc lines appear only for types 0, 4, 6 and 7.
		boolean showRcpt = type == 0 || type == 7 || type == 6 || type == 4;
		
		if (showRcpt) {
			mailAddress = todo.getString(2009, "");
			if (RuntimeUtils.isNotEmpty(mailAddress)) {
				Source.append("<b>").append("Account:").append(" </b>");
				Source.append("<a id=\"account\" href=\"").appendValue(mailAddress).append("\">");
				SettingsStore.appendEscaped(Source, mailAddress);
				Source.append("</a>");
				Source.append("\r\n");
			}
		}
		
		// Cleared before From is parsed, so taps can only find addresses of the record now shown.
		contacts.clear();
		mailAddress = SessionBuilder.formatAddress(todo.getString(1009, ""), todo.getString(1008, ""));
		
		// Type 4 shows field 2009 as the sender instead of the formatted 1009/1008 pair.
		if (type == 4) {
			mailAddress = todo.getString(2009, "");
		}
		
		if (RuntimeUtils.isNotEmpty(mailAddress)) {
			Source.append("<b>").append("From:").append(" </b>");
			try {
				// If parsing throws ItemArrayException, the whole string becomes one link and one
				// contacts entry.
				MailAddress[] addresses = MailAddress.parseList(mailAddress, false, false);
				for (int i = 0; i < addresses.length; i++) {
					// After the loop this holds the hash of the last From address.
					this.lastContactHash = addresses[i].address.hashCode();
					this.contacts.put(this.lastContactHash, addresses[i]);
					Source.append("<a id=\"from\" href=\"").appendValue(addresses[i].address).append("\">");
					SettingsStore.appendEscaped(Source, addresses[i].render());
					Source.append("</a>");
					if (i + 1 < addresses.length) {
						Source.append(", ");						
					}
				}
				Source.append("\r\n");
			} catch (ItemArrayException e) {
				Source.append("<a id=\"from\" href=\"").appendValue(mailAddress).append("\">");
				SettingsStore.appendEscaped(Source, mailAddress);
				Source.append("</a>\r\n");
				this.lastContactHash = mailAddress.hashCode();
				this.contacts.put(this.lastContactHash, new MailAddress(mailAddress));
			}
		}
		
		if (showRcpt) {
			mailAddress = todo.getString(2003, "");
			if (RuntimeUtils.isNotEmpty(mailAddress)) {
				Source.append("<b>").append("To:").append(" </b>");
				
				try {
					MailAddress[] addresses = MailAddress.parseList(mailAddress, false, false);
					for (int i = 0; i < addresses.length; i++) {
						// Successful To and Cc parses add entries but leave lastContactHash
						// unchanged; only their failure paths change it.
						this.contacts.put(addresses[i].address.hashCode(), addresses[i]);
						Source.append("<a id=\"rcpt\" href=\"").appendValue(addresses[i].address).append("\">");
						SettingsStore.appendEscaped(Source, addresses[i].render());
						Source.append("</a>");
						if (i + 1 < addresses.length) {
							Source.append(", ");
						}
					}
					Source.append("\r\n");
				} catch (ItemArrayException e) {
					Source.append("<a id=\"rcpt\" href=\"").appendValue(mailAddress).append("\">");
					SettingsStore.appendEscaped(Source, mailAddress);
					Source.append("</a>\r\n");
					this.lastContactHash = mailAddress.hashCode();
					this.contacts.put(this.lastContactHash, new MailAddress(mailAddress));
				}
			}
			
			mailAddress = todo.getString(2004, "");
			
			if (RuntimeUtils.isNotEmpty(mailAddress)) {
				Source.append("<b>").append("Cc:").append(" </b>");
				
				try {
					MailAddress[] addresses = MailAddress.parseList(mailAddress, false, false);
					for (int i = 0; i < addresses.length; i++) {
						this.contacts.put(addresses[i].address.hashCode(), addresses[i]);
						Source.append("<a id=\"rcpt\" href=\"").appendValue(addresses[i].address).append("\">");
						SettingsStore.appendEscaped(Source, addresses[i].render());
						Source.append("</a>");
						if (i + 1 < addresses.length) {
							Source.append(", ");
						}
					}
					Source.append("\r\n");
				} catch (ItemArrayException e) {
					Source.append("<a id=\"rcpt\" href=\"").appendValue(mailAddress).append("\">");
					SettingsStore.appendEscaped(Source, mailAddress);
					Source.append("</a>\r\n");
					this.lastContactHash = mailAddress.hashCode();
					this.contacts.put(this.lastContactHash, new MailAddress(mailAddress));
				}
			}
		}
		
		// A missing field gives 0L, which is formatted like any other time.
		long sent = todo.getLong(1010, 0L);
		Source.append("<b>").append("Sent:").append(" </b>").append(DateFormatter.format(2, sent)).append("\n");
		
		if (type != 4) {
			long recv = todo.getLong(1011, 0L);
			Source.append("<b>").append("Received:").append(" </b>").append(DateFormatter.format(2, recv)).append("\n");			
		}
		
		int vAttCount = 0;
		if (type == 0) {
			// Attachment sizes are multiplied by 1024 (<< 10) before formatSize; for example, two
			// files of 3 and 5 give "2 files, " followed by the size text for 8192.
			this.attachments = MailEntry.parseEntries(this.item);
			vAttCount = this.attachments.length;
			
			if (vAttCount > 0) {
				Source.append("<b>").append("Attachment:").append(" </b>");
				Source.append("<a id=\"atts\">");
				if (vAttCount == 1) {
					Source.appendValue(attachments[0].name).append("(").append(MessageFormat.formatSize(attachments[0].size << 10)).append(")");
				} else {
					int totalSize = 0;
					for (int i = 0; i < attachments.length; i++) {
						totalSize += attachments[i].size;
					}
					Source.append(MessageFormat.format("{2} files, {1}", "", MessageFormat.formatSize(totalSize << 10), String.valueOf(vAttCount)));					
				}
				Source.append("</a>\n");
			}
		} else if (type == 4) {
			// Type 4 reads the count, name and size from their own fields and passes the size
			// unshifted.
			int fileCount 	= this.item.getInt(5000000, 0);
			String fName 	= this.item.getString(5000002, "");
			int size 		= this.item.getInt(5000003, 0);
			if (fileCount > 0) {
				Source.append("<b>").append("Attachment:").append(" </b>");
				if (fileCount == 1) {
					Source.appendValue(fName).append("(").append(MessageFormat.formatSize(size)).append(")");
				} else {
					Source.append(MessageFormat.format("{2} files, {1}", "", MessageFormat.formatSize(size), String.valueOf(fileCount))); 
				}
				
				Source.append(" \n");
			}
		}

		int priority = todo.getInt(2001, 0);
		// Priority 1 gets no line; any other value indexes priorityLevels and must be within it.
		if (priority != 1) {
			Source.append("<b>").append("Priority:").append(" </b>").append(UiStrings.priorityLevels[priority]).append("\n");
		}
		
		Source.append("<b>").append("Subject:").append(" </b>");
		String subject = todo.getString(1012, "");
		// The label is always written, but the link only when the subject is non-empty.
		if (!"".equals(subject)) {
			Source.append("<a id=\"subject\" href=\"subject\">");
			SettingsStore.appendEscaped(Source, subject).append("\n");
			Source.append("</a>");			
		}
		
		Source.append("<br size=\"5\"/></div><br size=\"2\"/>");

		Source.append("<div inset=\"4\">");
		
		String body = todo.getString(1013, "");
		if (type == 0 || type == 2) {
			String compactInfo = todo.getString(2006, "");
			
			// A null, empty or "new" spec means the body is escaped whole, with no links.
			if (compactInfo == null || "new".equals(compactInfo) || "".equals(compactInfo)) {
				SettingsStore.appendEscaped(Source, body);
			} else {
				String spec = compactInfo;
				int pos = 0;
				
				String Buffer = body;
				
				int lan = 0;
				
				CharSource composer = Source;
				
				int loop = spec.length();
				// Tab-separated records of "start,end,type,target"; each wraps a body range in a link
			    parseLoop:
				while (pos < loop) {
					int recordOffsetEnd = spec.indexOf("\t", pos);
					if (recordOffsetEnd == -1) {
						recordOffsetEnd = loop;
					}
					
		            int type1Position = pos;
		            int idx = spec.indexOf(",", type1Position);
		    		String museumText = spec.substring(type1Position, idx);
		    		int start = RuntimeUtils.parseInt(museumText, 0);
		    		
		            type1Position = idx + 1;
		            idx = spec.indexOf(",", type1Position);
		    		
		    		int end = RuntimeUtils.parseInt(spec.substring(type1Position, idx), 0);
		    		
		    		// Stopping here leaves everything from lan onward to the plain tail write
		    		// after the loop.
		    		if (start >= Buffer.length() || end >= Buffer.length()) {
		    			break;
		    		}
		    		
		            if (start < lan) {
		            	pos = recordOffsetEnd + 1;
		            	continue parseLoop;
		            }
		 
		            SettingsStore.appendEscaped(composer, Buffer.substring(lan, start));
		 
		            int type0Position = idx + 1;
		           
		            idx = spec.indexOf(",", type0Position);
		            
		            String itemType = spec.substring(type0Position, idx).toLowerCase();
		            type0Position = idx + 1;
		            
		            String targetId = spec.substring(type0Position, recordOffsetEnd);
		    		composer.append("<a id=\"");
		    		SettingsStore.appendEscaped(composer, itemType);
		    		composer.append("\" href=\"");
		    		SettingsStore.appendEscaped(composer, targetId);
		    		composer.append("\">");
		    		SettingsStore.appendEscaped(composer, Buffer.substring(start, end));
					composer.append("</a>");
					
					// lan marks how much of the body has been written; the tail after the loop
					// starts from it.
					lan = end;
					pos = recordOffsetEnd + 1;
					if (start == end) {
						break;
					}
			    }
				SettingsStore.appendEscaped(composer, Buffer.substring(lan, Buffer.length()));
				composer.toString();
			}			
		} else if (type == 4) {
			// Type 4 writes field 1013 and then field 7001 straight after it.
			SettingsStore.appendEscaped(Source, body);
			body = todo.getString(7001, "");
			SettingsStore.appendEscaped(Source, body);
		} else {
			SettingsStore.appendEscaped(Source, body);
		}

		int bodySize = todo.getInt(1006, 0);
		
		// A value of 1 in field 1006 adds an ellipsis; outside type 4 it adds a "Read more" link,
		// or a waiting line while a request is attached.
		if (bodySize == 1) {
			Source.append("...");
			Source.append("\n");
			if (type != 4) {
				if (this.item.alert.extra == null) {
					Source.append("<br size=\"5\"/><a id=\"func\" href=\"readmore\">").append("Read more").append("</a><br size=\"10\"/>\n");						
				} else {
					Source.append("<br size=\"5\"/>").append("More content is coming").append("<br size=\"10\"/>\n");
				}					
			}
		} else {
			Source.append("<br size=\"5\"/>\n");
		}

		Source.append("</div>");
		
		try {
			// Failures while writing are only printed.
			screen.writeTo(Source, reset);	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
