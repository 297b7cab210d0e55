/*
 * Runs a mail-sending pipeline as a chain of 900001 events through the shared service queue. start
 * posts 291001, which, when no tasks are queued, loads stored data and observes push slot 5. Push
 * callbacks (900002, sub-event 3) fill the task queue with message items and post 291002. 291002
 * turns one item into a MailRecord, and 292000 reads its entries. 302001 and 302002 then upload
 * the entries one at a time before 292001 sends the mail. 292002 posts the save step and the next
 * task, so tasks are handled one after another.
 */
package unnamed;

public final class Mailer implements EventHandler {

	private LinkedQueue queue;
	/**
	 * Set when a start arrives while tasks are still queued; an empty 291002 then posts 291001
	 * again instead of finishing.
	 */
	private boolean started = false;

	public Mailer() {
		queue = new LinkedQueue();
		RuntimeUtils.setAttribute("service.mailer", this);
	}

	public final void start() {
		EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
		eventQueue.enqueueWithTarget(this, 900001, 291001, 0, 0, null, null, null);
	}

	public final int handleEvent(int event_lo, int event_hi, int value0, int value1, Object arg0, Object arg1, Object arg2) {
		switch (event_lo) {
			case 900001:
				switch (event_hi) {
					/** START MAILER */
					case 291001:
						// A non-empty queue means a run is already in progress, so only the
						// started flag is recorded.
						if(this.queue.size == 0)
						{
							Log.logInfoMessage("mailer", "start");
							PersistentStore persistentStore = (PersistentStore)RuntimeUtils.getAttribute("fs.download");
							persistentStore.getData();
							PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");
							pushService.addObserver(this);
							pushService.loadSlot(5);
							started = false;
						}
						else
						{
							Log.logInfoMessage("mailer", "already started");
							started = true;
						}
					break;

					case 291002: {
						// get next task
						if(this.queue.size > 0)
						{
							// get message
							Log.logInfoArg("mailer", "mailer tasks count = {0}", Integer.toString(this.queue.size));
							MessageItem alert = (MessageItem)this.queue.get();
							// new item
							MailRecord item = new MailRecord();
							// update values from message
							PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");
							pushService.updateItem(alert, item);
							// update message
							EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
							// The alert travels as arg0 and the new record as arg1; 292000 reads
							// only arg1.
							eventQueue.enqueueWithTarget(this, 900001, 292000, 0, 0, alert, item, null);
						}
						else
						{
							if(started == true) {
								Log.logInfoArg("mailer", "still more mail = {0}", Boolean.toString(started));
								// start again
								EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
								eventQueue.enqueueWithTarget(this, 900001, 291001, 0, 0, null, null, null);
							}
							else
								Log.logInfoArg("mailer", "mailer finished", Boolean.toString(started));
						}
					}
					break;

					/** LOAD ATTACHMENTS */
					case 292000: {
						ModCountVector attachments;
						MailRecord mailItem = (MailRecord)arg1;
						
						attachments = SessionBuilder.readItems(mailItem);
						
						Log.logInfoArg("mailer", "attachment size = {0}", Integer.toString(attachments.size()));
						// 0 attachments?
						MailAttachmentState state = new MailAttachmentState();
						state.mail = mailItem;
						if(attachments.size() > 0) {
							// Entries are stored on the mail for the upload loop and later for
							// MailSendHandler. With none, the mail is sent at once by a direct
							// call, and its entries field is left unchanged.
							mailItem.entries = attachments;
							// more attachments
							EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
							eventQueue.enqueueWithTarget(this, 900001, 302001, 0, 0, state, null, null);
						}
						else
						{
							// send
							this.handleEvent(900001, 292001, 0, 0, state, null, null);
						}
					}
					break;

					/** SEND MAIL */
					case 292001:
						MailAttachmentState mail = (MailAttachmentState)arg0;
						Log.logInfoArgs2("mailer", "sending to {1}, subject {0}", mail.mail.getString(1012, ""), mail.mail.getString(2003, ""));
						// send mail
						MailSendHandler handler = (MailSendHandler)RuntimeUtils.getAttribute("handler.mailer");
						handler.sendMail(this, 900001, 292002, mail);
					break;

					/** MAIL SENT */
					case 292002: {
						Log.logInfoMessage("mailer", "mail sent");
						EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
						// The save is queued ahead of the next task, so this mail's alert is moved
						// before the next mail is started.
						eventQueue.enqueueWithTarget(this, 900001, 292003, 0, 0, arg0, null, null);
						eventQueue.enqueueWithTarget(this, 900001, 291002, 0, 0, null, null, null);
					}
					break;

					/** SAVE E-MAIL */
					case 292003:
						MailAttachmentState mail2 = (MailAttachmentState)arg0;
						Log.logInfoArgs2("mailer", "save email {0}", mail2.mail.getString(1012, ""), mail2.mail.getString(2003, ""));
						// move the alert
						PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");
						// Moves the sent mail's alert to slot 4 of the push service.
						pushService.moveItemTo(mail2.mail.alert, 4);
					break;

					/** ATTACHMENT UPLOAD */
					case 302001:
						// Walks the entries from state.index. Contact or calendar entries,
						// excluded ones and entries with no stream are skipped by calling this
						// case again, while uploads stop here until 302002 arrives. For [contact,
						// excluded, record], the index goes 0→1→2 and then the upload starts.
						// Every branch ends in break, so control never runs into 302002.
						MailAttachmentState state = (MailAttachmentState)arg0;
						if(state.index < state.mail.entries.size()) {
							Object agg = state.mail.entries.elementAt(state.index);
							if(agg instanceof NamedEntry) {
								// contact or calendar, skip
								state.index = state.index + 1;
								this.handleEvent(900001, 302001, 0, 0, arg0, arg1, arg2);
								break;
							} else if(agg instanceof MailEntry) {
								// ignored attachment
								MailEntry attachment = (MailEntry)agg;
								Log.logInfoArgs2("mailer", "att {0}, ignoring {1}", Integer.toString(state.index), attachment.name);
								state.index = state.index + 1;
								this.handleEvent(900001, 302001, 0, 0, arg0, arg1, arg2);
								break;
							} else if(agg instanceof RecordEntry) {
								RecordEntry record = (RecordEntry)agg;
								Log.logInfoArgs2("mailer", "att {0}, uploading {1}", Integer.toString(state.index), record.name);
								// upload document
								ByteBuffer byteBuffer = ((PersistentStore)RuntimeUtils.getAttribute("fs.download")).loadValue(record);
								AppService appService = (AppService)RuntimeUtils.getAttribute("app.serv");
								// Code 1150 gives the upload URL; type 1 makes AttachmentUploader
								// send it as multipart.
								String stringBuffer = appService.buildUrl(1150);
								UploadRequest request = new UploadRequest();
								request.url = stringBuffer;
								request.type = 1;
								request.fileName = record.name;
								request.data = byteBuffer;
								request.mail = state;
								UploadHandlerBase uploadHandler = (UploadHandlerBase)RuntimeUtils.getAttribute("ext.handler.attachmentupload");
								// The upload handler reports back with event 302002 and this
								// UploadRequest as arg0.
								uploadHandler.startUpload(this, 900001, 302002, request);
								break;
							} else {
								Log.logInfoArgs2("mailer", "att {0}, uploading {1}", Integer.toString(state.index), agg.toString());
								// upload attachment
								ByteBuffer encodedData = SessionBuilder.formatter.openStream(agg);
								if(encodedData != null) {
									// load all other types
									AppService appService = (AppService)RuntimeUtils.getAttribute("app.serv");
									String stringBuffer = appService.buildUrl(1150);
									UploadRequest request = new UploadRequest();
									request.url = stringBuffer;
									request.type = 1;
									request.fileName = SessionBuilder.formatter.describe(agg);
									request.data = encodedData;
									request.mail = state;
									UploadHandlerBase uploadHandler = (UploadHandlerBase)RuntimeUtils.getAttribute("ext.handler.attachmentupload");
									uploadHandler.startUpload(this, 900001, 302002, request);
									break;
								} else {
									state.index = state.index + 1;
									this.handleEvent(900001, 302001, 0, 0, arg0, arg1, arg2);
									break;
								}
							}
						} else {
							EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
							eventQueue.enqueueWithTarget(this, 900001, 292001, 0, 0, arg0, null, null);
							break;
						}
					
					/** ATTACHMENT UPLOADED */
					case 302002:
						// attachment uploaded
						UploadRequest request = (UploadRequest)arg0;
						Log.logInfoArgs2("mailer", "att {0}, upload {1} finished", Integer.toString(request.mail.index), request.fileName);
						// next attachment
						request.mail.index = request.mail.index + 1;
						EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
						eventQueue.enqueueWithTarget(this, 900001, 302001, 0, 0, request.mail, null, null);
					break;
				}
				break;

			case 900002:
				switch (event_hi) {

					case 1:
						// For slot 5 this answers 2; anything else returns 0.
						if(value0 == 5)
							return 2;
					break;

					case 3:
						if(value0 == 5)
						{
							// process mail
							MessageStore messages = (MessageStore)arg0;
							// Every item from the store is queued. The mailer then stops
							// observing, so later deliveries are ignored until the next start
							// registers it again.
							for(int i=0; i < messages.items.size(); i++) {
								MessageItem mailItem = (MessageItem)messages.items.elementAt(i);
								this.queue.add(mailItem);
							}
							// get the push service
							PushService pushService = (PushService)RuntimeUtils.getAttribute("service.push");
							pushService.observers.removeListener(this);
							// total new tasks
							Log.logInfoArg("mailer", "{0} tasks created", Integer.toString(this.queue.size));
							// start if waiting
							if(this.queue.size > 0) {
								// process next task
								EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
								// With no tasks, nothing is posted and the run ends here.
								eventQueue.enqueueWithTarget(this, 900001, 291002, 0, 0, null, null, null);
							}
						}
					break;

				}
			break;

		}
		return 0;
	}
}
