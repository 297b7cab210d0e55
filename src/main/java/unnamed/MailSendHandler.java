/*
 * Sends one prepared mail to the server as a single XML element and reports the "ack" reply to the
 * requester. sendMail stores a type 2 request that holds the MailAttachmentState. handleRequest
 * writes a qc, qr or qf element whose attributes cover the account, priority, the io flag,
 * uploaded attachment names, a contact or calendar entry and the kept original attachments. The
 * sender, recipients, subject and body follow as base64 child elements. handleResponse matches the
 * ack by id and calls the owner directly.
 */
package unnamed;

public final class MailSendHandler extends RequestHandler {

	protected final String[] getCommandNames() {
		return new String [] { "ack" };
	}

	public MailSendHandler() {
		// Registered as "handler.mailer", where Mailer looks it up to send.
		RuntimeUtils.setAttribute("handler.mailer", this);
	}

	public final PushTask sendMail(EventHandler owner, int requestCode, int code, MailAttachmentState mail) {
		Request request = new Request(this, 1);
		// Type 2 is needed because handleRequest builds XML only for that type.
		request.type = 2;
		request.priority = 1;
		request.timeoutSeconds = 30000;
		request.createStream();
		request.owner = owner;
		request.retryCount = 900001;
		// 292002 becomes the event_hi of the owner call when the ack arrives.
		request.values = new int[]{ 292002 };
		request.payload = mail;
		storeRequest(request);
		requestApproval(request);
		return request.stream;
	}

	protected final void handleRequest(Request request) {

		switch (request.type) {
			case 2: {

					MailAttachmentState attachment = (MailAttachmentState)request.payload;
					String sid = registry.account.sessionId;
					String id = request.requestId;
					String type = "qc";
					
					ByteBuffer xml = XmlRequests.acquire();

					
					// 2,3: quick reply
					// 4: quick forward
					MailRecord mail = attachment.mail;
					switch(mail.getInt(7000, 0)) {
						case 2:
						case 3:
							type = "qr";
						break;

						case 4:
							type = "qf";
						break;

						default:
							// quick compose
						break;
					}

					xml.append("<").append(type);
					XmlWriter.writeAttr(xml, "sid", sid);
					XmlWriter.writeAttr(xml, "id", id);

					XmlWriter.writeAttr(xml, "aid", mail.getString(1007, ""));
					// Key 2001 at 0 gives pf "L" and at 2 gives "H"; any other value writes no pf.
					switch(mail.getInt(2001, 0)) {
					case 0:
						XmlWriter.writeAttr(xml, "pf", "L");
					break;
					case 2:
						XmlWriter.writeAttr(xml, "pf", "H");
					break;
					}

					// Key 7002 defaults to 1 and also decides below whether key 7001 text is added
					// to the body.
					int bla = mail.getInt(7002, 1);
					XmlWriter.writeIntAttr(xml, "io", bla);

					// indexes of the referenced attachments, excluded ones are set to -1
					int[] itemsCount = new int[mail.getInt(5000001, 0)];
					for(int i=0;i < itemsCount.length; i++)
					{
						itemsCount[i] = i;
					}
					
					if(mail.entries != null && mail.entries.size() > 0)
					{
						// The a1, a2, ... numbering advances only for uploaded records and
						// described entries. Entries [record, contact, described] give a1 and a2.
						int index2 = 1;
						for(int i=0; i < mail.entries.size(); i++)
						{
							Object object = mail.entries.elementAt(i);
							if(object instanceof MailEntry) {
								MailEntry instruction = (MailEntry)object;
								itemsCount[instruction.index] = -1;
							} else if(object instanceof RecordEntry) {
								RecordEntry record = (RecordEntry)object;
								byte[] data = RuntimeUtils.toBytes(record.name, "UTF-8");
								XmlWriter.writeAttr(xml, "a" + index2, Codec.encode(data, 0, data.length));
								index2++;
							} else if(object instanceof NamedEntry) {
								// contact or card
								NamedEntry namedEntry = (NamedEntry)object;
								// Type 0 is sent as a ".vcf" contact; any other type is sent as an
								// ".ics" calendar entry.
								XmlWriter.writeBase64Attr(xml, "aaf", namedEntry.name + (namedEntry.type == 0 ? ".vcf" : ".ics"));
								XmlWriter.writeAttr(xml, "aat", namedEntry.type == 0 ? "contact" : "calendar");
								XmlWriter.writeAttr(xml, "aai", namedEntry.address);
							} else {
								String id2 = SessionBuilder.formatter.describe(object);
								if(id2 != null) {
									byte[] data = RuntimeUtils.toBytes(id2, "UTF-8");
									XmlWriter.writeAttr(xml, "a" + index2, Codec.encode(data, 0, data.length));
									index2++;
								}
							}
						}
					}
					// Worked out with no entries left too, when every original attachment is left out.
					String s = "";
					// With three originals and index 1 excluded, s becomes ",0,2" and ra is "0,2".
					// If all are excluded, s stays empty and no ra is written.
					for(int i=0; i < itemsCount.length; i++)
					{
						if(itemsCount[i] != -1)
							s = s + "," + Integer.toString(itemsCount[i]);
					}
					if(s.length() > 0)
						XmlWriter.writeAttr(xml, "ra", s.substring(1));
					xml.append(">");
					XmlWriter.writeBase64Element(xml, "from", mail.getString(2009, ""));
					StringBuffer to = new StringBuffer(); StringBuffer cc = new StringBuffer(); StringBuffer bcc = new StringBuffer();
					XmlWriter.writeBase64Element(xml, "to", mail.getString(2003, ""));
					XmlWriter.writeBase64Element(xml, "cc", mail.getString(2004, ""));
					XmlWriter.writeBase64Element(xml, "bcc", mail.getString(9001, ""));
					XmlWriter.writeBase64Element(xml, "subj", mail.getString(1012, ""));
					// The key 7001 text is appended after a newline only when key 1007, also sent
					// as aid, has no value and io is 1.
					if(!RuntimeUtils.hasValue(mail.getString(1007, "")) && bla == 1) {
						XmlWriter.writeBase64Element(xml, "msg", mail.getString(1013, "") + "\n" + mail.getString(7001, ""));
					}
					else
						XmlWriter.writeBase64Element(xml, "msg", mail.getString(1013, ""));

					xml.append("</").append(type).append(">");

					registry.send(xml);
				}
			break;
		}
	}

	protected final boolean handleResponse(XmlReplyReader response) {

		if ("ack".equals(response.getName())) {

			// get ID attribute
			String id = response.getAttribute("id");
			// find initial request
			Request request = findRequest(id);
			// request must exist
			if (request != null) {
				// remove from queue
				remove(id);
				// The owner's handleEvent runs right here rather than through the queue, with the
				// MailAttachmentState as arg0.
				request.close();
				// send result with destination
				request.owner.handleEvent(request.retryCount, request.values[0], 0, 0, request.payload, null, null);
				
				return true; // consume
			}
		}
		return true;
	}
}
