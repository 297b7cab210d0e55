/*
 * Handles every step of composing a mail message around one shared SessionBuilder and
 * currentDraft, the earlier record being answered or edited. Origin 100 opens compose screen 7,
 * seeded from a record with a quoted copy or from a bare address. Origin 105 replaces the
 * attachments. Origin 900000 runs send, leave, save-draft and the confirmation replies. Origin
 * 900001 opens picker screen 10, and 4000132 merges its result back. Attribute 2147483646 acts as
 * a dirty flag that send and leave consult.
 */
package unnamed;

public class SendMessageHandler extends BaseScreen {
	private SessionBuilder composer;
	private boolean askBody;
	private boolean askSubject;
	private MailRecord currentDraft;

	public SendMessageHandler() {
		// service.info must be registered before construction, because info.get is called without
		// a null check.
		Config info = (Config)RuntimeUtils.getAttribute("service.info");
		this.composer = new SessionBuilder("To-", "Cc-", "Bcc-");
		this.composer.attributes = new Config();
		// Copies key 101 of the service info into key 100 of the composer attributes.
		this.composer.attributes.put(100, info.get(101));
	}

	/**
	 * Dispatches on eventOrigin and then eventType, and returns 0 in every case.
	 */
	public final int handleEvent(int eventOrigin, int eventType, int code, int hash, Object context, Object object, Object payload) {
		switch (eventOrigin) {
		case 100: {
			ComposeScreen screen = (ComposeScreen) BaseScreen.getScreen(7, true);
			// mode becomes 1 only when currentDraft's alert has type 4, and then an attachment
			// notice follows the compose view.
			int mode = 0;
			int focusType = 1;
			// Without a jz context, none of this setup runs and the screen opens with focus on the
			// To field.
			if (context != null && context instanceof jz) {
				jz event = (jz) context;
				switch (event.code) {
				// In each seeded case, a true result from handleRequest means addresses were
				// dropped, and the same notice popup is pushed.
				case 2: {
					focusType = 2;
					this.currentDraft = (MailRecord) event.data;
					boolean invalid = this.composer.handleRequest(
							this.currentDraft, 2, "Re: ", buildQuote(this.currentDraft));
					if (invalid) {
						ListPanel popup = new ListPanel("Info");
						popup.setText("Some of the addresses are invalid and had been removed");
						popup.attachRoot(new RecordData(
								2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					}
					break;
				}
				// Code 3 alone uses the "Fwd: " prefix, with request mode 4, and focus goes to the
				// To field.
				case 3: {
					focusType = 3;
					this.currentDraft = (MailRecord) event.data;
					boolean invalid = this.composer.handleRequest(
							this.currentDraft, 4, "Fwd: ", buildQuote(this.currentDraft));
					if (invalid) {
						ListPanel popup = new ListPanel("Info");
						popup.setText("Some of the addresses are invalid and had been removed");
						popup.attachRoot(new RecordData(
								2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					}
					break;
				}
				case 4: {
					focusType = 4;
					this.currentDraft = (MailRecord) event.data;
					boolean invalid = this.composer.handleRequest(
							this.currentDraft, 3, "Re: ", buildQuote(this.currentDraft));
					if (invalid) {
						ListPanel popup = new ListPanel("Info");
						popup.setText("Some of the addresses are invalid and had been removed");
						popup.attachRoot(new RecordData(
								2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					}
					break;
				}
				case 5: {
					focusType = 5;
					this.currentDraft = (MailRecord) event.data;
					boolean invalid = this.composer.handleRequest(
							this.currentDraft, 5, "Re: ", buildQuote(this.currentDraft));
					if (invalid) {
						ListPanel popup = new ListPanel("Info");
						popup.setText("Some of the addresses are invalid and had been removed");
						popup.attachRoot(new RecordData(
								2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					}
					break;
				}
				// event.data is taken as an address string, and a null value skips adding it; a
				// BaseItem in data2 is added to the attachment items as a NamedEntry.
				default: {
					boolean invalid = false;
					focusType = 1;
					String target = (String)event.data;
					if (target != null) {
						invalid = this.composer.addAddresses(1, target, "", false);
						// Headers are rebuilt right after the address is added, so they include
						// it.
						this.composer.buildHeaders();
					}
					if (event.data2 != null && event.data2 instanceof BaseItem) {
						BaseItem theItem = (BaseItem)event.data2;
						this.composer.items.addElement(
								new NamedEntry(theItem.kind, theItem.getText(), String.valueOf(theItem.key)));
					}
					if (invalid) {
						ListPanel popup = new ListPanel("Info");
						popup.setText("Some of the addresses are invalid and had been removed");
						popup.attachRoot(new RecordData(
								2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					}
					break;
				}
				}
				if (this.currentDraft != null && this.currentDraft.alert.type == 4)
					mode = 1;
			}
			// The screen is bound to this handler and composer only when its state is 1.
			if (screen.state == 1) {
				screen.setNext(this);
				screen.setDraft(this.composer);
			}
			// Focus types 1 and 3 put focus on the To field, and 2, 4 and 5 on the message body.
			switch (focusType) {
			case 1:
				screen.fieldList.focus(screen.toField);
				break;
			case 2:
				screen.fieldList.focus(screen.messageField);
				break;
			case 3:
				screen.fieldList.focus(screen.toField);
				break;
			case 4:
			case 5:
				screen.fieldList.focus(screen.messageField);
				break;
			}
			// The view is shown first, so the attachment notice is pushed on top of it.
			MainCanvas.getInstance().showWidget(screen.getView());
			if (mode != 0) { // attachements were dropped
				ListPanel popup = new ListPanel("Info");
				popup.setText("Attachments will be removed, please add manually if required");
				popup.attachRoot(new RecordData(
						2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
				MainCanvas.getInstance().pushWidget(popup);
			}
			break;
		}
		case 105: {
			ComposeScreen screen = (ComposeScreen) BaseScreen.getScreen(7, true);
			// A null context keeps the current attachment list, but the screen is still refreshed
			// and shown.
			if (context != null)
				this.composer.items = (ModCountVector) context;
			screen.updateAttachments();
			showScreen(7, true);
			break;
		}
		case 900000: {
			switch (eventType) {
			case 201: {
				// askSubject and askBody are only ever set true here, and the flag is cleared, so
				// a rerun of 201 from 208 or 209 keeps the earlier checks and just skips the one
				// that was answered.
				if (this.composer.attributes.getInt(2147483646, 0) == 1) {
					this.askSubject = true;
					this.askBody = (this.composer.mode == 0);
				}
				this.composer.attributes.set(2147483646, 0);
				if (this.composer.entries.size() == 3) { // no recipient
					ListPanel popup = new ListPanel("Info");
					popup.setText("Need at least one address");
					popup.attachRoot(new RecordData(
							2, this, 1, "Ok", 0, "", 0, "", 0, null, 1));
					MainCanvas.getInstance().pushWidget(popup);
				} else if (this.askBody && "".equals(this.composer.attributes.getString(500, ""))) {
					ListPanel popup = new ListPanel("Info");
					popup.setText("Send without message?");
					// Ok sends 208, which clears askBody and reruns 201; Cancel sends 0 and leaves
					// the user in the editor.
					popup.attachRoot(new RecordData(
							2, this, 3, "Ok", 208, "", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(popup);
				} else if (this.askSubject && "".equals(this.composer.attributes.getString(301, ""))) {
					ListPanel popup = new ListPanel("Info");
					popup.setText("Send without subject?");
					popup.attachRoot(new RecordData(
							2, this, 3, "Ok", 209, "", 0, "Cancel", 0, null, 1));
					MainCanvas.getInstance().pushWidget(popup);
				} else {
					MessageItem toSend;
					MessageItem oldMsg = null;
					boolean isDraft = false;
					MailRecord oldDraft;
					// A currentDraft whose 1002 value is 3 is an existing draft, so its alert and
					// record are reused instead of new ones; the status passed on is 3 for such a
					// draft and 5 otherwise.
					if (this.currentDraft != null && this.currentDraft.getInt(1002, 0) == 3) {
						isDraft = true;
						oldMsg = this.currentDraft.alert;
						oldDraft = this.currentDraft;
					} else {
						oldDraft = new MailRecord();
						oldMsg = new MessageItem();
					}
					toSend = this.composer.toRecord(
							oldMsg, isDraft ? 3 : 5);
					MailRecord params = this.composer.writeParams(
							oldDraft, "draft", isDraft ? 3 : 5);
					PushService pusher = (PushService) RuntimeUtils.getAttribute("service.push");
					// An existing draft has its saved entry deleted and its item moved to 5, while
					// a new message is enqueued under 5.
					if (isDraft) {
						pusher.deleteNewItem(params);
						pusher.moveItemTo(toSend, 5);
					} else {
						pusher.enqueueItem(5, toSend, params);
					}
					ModCountVector addresses = new ModCountVector();
					// Only non-literal entries give addresses to the recent-recipient store.
					for (int i = 0; i < this.composer.entries.size(); ++i) {
						ResultItem entry = (ResultItem) this.composer.entries.elementAt(i);
						if (!entry.literal)
							addresses.addElement(entry.address);
					}
					RecentContactStore locator = ((RecentContactStore) RuntimeUtils.getAttribute("locator.recipient"));
					locator.queueList(addresses, 1);
					locator.close(1);
					// Attachment items other than RecordEntry and MailEntry are handed to the
					// shared formatter to store.
					for (int i = 0; i < this.composer.items.size(); ++i) {
						Object object2 = this.composer.items.elementAt(i);
						if (!(object2 instanceof RecordEntry) && !(object2 instanceof MailEntry)) {
							SessionBuilder.formatter.store(object2);
						}
					}
					Mailer mailer = (Mailer)RuntimeUtils.getAttribute("service.mailer");
					// The mailer starts only after the message is queued, and then 207 closes the
					// compose screen.
					mailer.start();
					sendEvent(207);
				}
				break;
			}
			case 203: {
				// Stores code both as attribute 400 and as the dirty flag.
				this.composer.attributes.set(400, code);
				this.composer.attributes.set(2147483646, code);
				ComposeScreen fields = (ComposeScreen)BaseScreen.getScreen(7, true);
				fields.refreshFields();
				break;
			}
			case 205: {
				// Leaving unchanged exits at once. With no recipient and an empty body, the draft
				// is discarded after Ok. Otherwise Ok saves the draft through 206, and Cancel
				// exits through 207.
				if (this.composer.attributes.getInt(2147483646, 0) == 1) {
					if (this.composer.entries.size() == 3 && "".equals(this.composer.attributes.getString(500, ""))) {
						ListPanel popup = new ListPanel("Info");
						popup.setText("No recipient and empty message, draft will be discarded");
						popup.attachRoot(new RecordData(
								2, this, 1, "Ok", 207, "", 0, "", 0, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					} else {
						ListPanel popup = new ListPanel("Info");
						popup.setText("Save draft message?");
						popup.attachRoot(new RecordData(
								2, this, 3, "Ok", 206, "", 0, "Cancel", 207, null, 1));
						MainCanvas.getInstance().pushWidget(popup);
					}
				} else {
					sendEvent(207);
				}
				break;
			}
			case 208: {
				this.askBody = false;
				sendEvent(201);
				break;
			}
			case 209: {
				this.askSubject = false;
				sendEvent(201);
				break;
			}
			case 206: {
				MessageItem oldMsg;
				MailRecord oldDraft;
				boolean isDraft = false;
				// Uses the same draft-reuse rule as sending, but always with status 3.
				if (this.currentDraft != null && this.currentDraft.getInt(1002, 0) == 3) {
					isDraft = true;
					oldMsg = this.currentDraft.alert;
					oldDraft = this.currentDraft;
				} else {
					oldMsg = new MessageItem();
					oldDraft = new MailRecord();
				}
				MessageItem item = this.composer.toRecord(oldMsg, 3);
				MailRecord params = this.composer.writeParams(oldDraft, "draft", 3);
				PushService poster = (PushService)RuntimeUtils.getAttribute("service.push");
				// An existing draft's item is removed and its saved entry deleted, while a new
				// draft is enqueued under status 3.
				if (isDraft) {
					poster.removeItem(item);
					poster.deleteNewItem(params);
				} else {
					poster.enqueueItem(3, item, params);
				}
				sendEvent(207);
				break;
			}
			case 207: {
				// Goes back, then clears context 7.
				GameMidlet.getInstance().back(null);
				GameMidlet.clearContext(7, 7);
				break;
			}
			}
			break;
		}
		case 900001: {
			switch (eventType) {
			case 4001: {
				// Codes 200, 201 and 202 open picker screen 10 with values 1, 2 and 3, handing
				// over the current entries and this handler.
				switch (code) {
				case 200:
					GameMidlet.getInstance().navigate(10, new jz(0, 1, 0, 0, this.composer.entries, this, null));
					break;
				case 201:
					GameMidlet.getInstance().navigate(10, new jz(0, 2, 0, 0, this.composer.entries, this, null));
					break;
				case 202:
					GameMidlet.getInstance().navigate(10, new jz(0, 3, 0, 0, this.composer.entries, this, null));
					break;
				}
				break;
			}
			}
			break;
		}
		case 4000132: {
			switch (eventType) {
			case 10: {
				ComposeScreen screen = (ComposeScreen) BaseScreen.showScreen(7, true);
				ModCountVector result = (ModCountVector) context;
				if (result != null) {
					// Code 1 appends each address not already present by indexOf and sets the
					// dirty flag for each one it adds.
					if (code == 1) {
						for (int i = 0; i < result.size(); ++i) {
							ResultItem address = (ResultItem) result.elementAt(i);
							if (this.composer.entries.indexOf(address) == -1) {
								this.composer.entries.addElement(address);
								this.composer.attributes.set(2147483646, 1);
							}
						}
					} else {
						// Otherwise the result replaces the entries. The flag is set when the size
						// differs, or, if the flag is not already set, when any result address is
						// missing; for example, entries a,b and result a,c set it because c is not
						// found.
						if (result.size() != this.composer.entries.size()) {
							this.composer.attributes.set(2147483646, 1);
						} else if (this.composer.attributes.getInt(2147483646, 0) != 1) {
							for (int i = 0; i < result.size(); ++i) {
								ResultItem address = (ResultItem) result.elementAt(i);
								if (this.composer.entries.indexOf(address) == -1) {
									this.composer.attributes.set(2147483646, 1);
									break;
								}
							}
						}
						this.composer.entries = result;
					}
					this.composer.buildHeaders();
					// Flag bit 0x1 shows the Cc field, and bit 0x2 shows the Bcc field.
					if ((this.composer.flags & 0x1) == 1)
						screen.showCcField(true);
					if ((this.composer.flags & 0x2) == 2)
						screen.showBccField(true);
					screen.refreshFields();
				}
				break;
			}
			}
			break;
		}
		}
		return 0;
	}

	/**
	 * Builds the quoted original: From from keys 1009 and 1008, Date from 1010, To (2003) and Cc
	 * (2004) only when set, Subject from 1012, then the body from 1013. Missing string keys become
	 * empty, and a missing date becomes 0.
	 */
	private static String buildQuote(MailRecord data) {
		StringBuffer text = new StringBuffer();
		text.setLength(0);
		text.append("-*-*- Original Message -*-*-").append("\n\n");
		String from = SessionBuilder.formatAddress(
				data.getString(1009, ""), data.getString(1008, ""));
		text.append("From: ").append(from).append("\n");
		text.append("Date: ").append(DateFormatter.format(
				2, data.getLong(1010, 0L)))
				.append("\n");
		String to = data.getString(2003, "");
		if (RuntimeUtils.hasValue(to))
			text.append("To: ").append(to).append("\n");
		String cc = data.getString(2004, "");
		if (RuntimeUtils.hasValue(cc))
			text.append("Cc: ").append(cc).append("\n");
		text.append("Subject: ").append(data.getString(1012, "")).append("\n\n");
		text.append(data.getString(1013, ""));
		return text.toString();
	}
}
