/*
 * Turns a stored MailRecord into composition state and writes that state back out. handleRequest
 * fills entries, items and keyed attributes according to the request type, then calls
 * buildHeaders, which joins the non-literal address entries of each kind into attributes 200, 201
 * and 202 and recomputes flags. toRecord and writeParams then copy attributes, mode, ownerId and
 * items into a MessageItem or MailRecord. The attachment key layout written by writeParams is the
 * one readItems reads, and handleRequest type 5 reads back the keys writeParams writes. The
 * methods need an instance built by the three-argument constructor, since the no-argument one
 * leaves entries, items and attributes null.
 */
package unnamed;

public class SessionBuilder {

	/**
	 * Shared by every instance; it handles any attachment object that is not a MailEntry,
	 * RecordEntry or NamedEntry, both when writing and when resolving kind 3 descriptions.
	 */
	public static FileItemAdapter formatter = new FileItemAdapter();
	
	public SessionBuilder() {
	}

	/**
	 * Address entries, each with a kind. The first three entries are
	 * plain text entries of kinds 1, 2 and 3.
	 */
	public ModCountVector entries;
	
	/** Attachments to be included */
	public ModCountVector items;
	
	/**
	 * Set only by handleRequest types 2 to 5 and written to record key 7001.
	 */
	public String ownerId;

	/** Keyed message data such as addresses, subject and priority. */
	public Config attributes;
		
	/** Composition mode, stored with the record. */
	public int mode;
	
	/** Bit 1 is set when entries of kind 2 exist, bit 2 when entries of kind 3 exist. */
	public int flags;
	
	/**
	 * The three literal entries come first and are skipped both by the duplicate check in
	 * addAddresses and by appendEntries, so they never reach the joined headers.
	 */
	public SessionBuilder(String from, String reply, String forward) {
		entries = new ModCountVector();
		entries.addElement(
			ResultItem.ofText(from, 1));
		entries.addElement(
			ResultItem.ofText(reply, 2));
		entries.addElement(
			ResultItem.ofText(forward, 3));
		items = new ModCountVector();
		attributes = new Config();
		attributes.set(400, 1);
		attributes.set(401, 1);
	}

	/**
	 * Returns true when any parsed address text was malformed; type 2 ignores that result, and any
	 * type other than 2 to 5 just stores an empty subject and priority 0.
	 */
	public final boolean handleRequest(MailRecord message, int type, String fromAddress, String ownerId) { 
		boolean success = false;
		String subject = "";
		int priority = 0;
		new StringBuffer();
		String body = message.getString(2009, "");
		attributes.put(50, message.get(1007));
		attributes.put(100, body);
		// Type 4 appends the record's parsed attachments to the existing items and stores their
		// count under key 700.
		if (type == 4) {
			MailEntry[] files = MailEntry.parseEntries(message);
			for (int i = 0; i < files.length; i++) {
				items.addElement(files[i]);
			}
			attributes.set(700, files.length);
		}
		switch (type) {

		case 2:
			priority = 1;
			mode = 2;
			// Key 1009 and key 1008 are merged into a single address text; strict is false, so the
			// body passed as skip has no effect.
			addAddresses(
				1,
				formatAddress(
						message.getString(1009, ""),
						message.getString(1008, "")), 
				body,
				false);
			subject = MessageFormat.withPrefix(
					fromAddress, 
					message.getString(1012, ""));
			this.ownerId = ownerId;
			attributes.set(600, 
					message.getInt(1006, 0));
			break;
		case 3:
			priority = 1;
			mode = 3;
			success = success | addAddresses(
				1,
				formatAddress(
						message.getString(1009, ""), 
						message.getString(1008, "")), 
				body,
				false);
			success = success | addAddresses(
				1,
				message.getString(2003, ""),
				body,
				false);
			// Only this call is strict, so a kind 2 address exactly equal to the body text is left
			// out.
			success = success | addAddresses(
				2,
				message.getString(2004, ""),
				body,
				true);
			subject = MessageFormat.withPrefix(fromAddress, message.getString(1012, ""));
			this.ownerId = ownerId;
			attributes.set(600, 
					message.getInt(1006, 0));
			break;
		case 4:
			priority = 1;
			mode = 4;
			subject = MessageFormat.withPrefix(fromAddress, message.getString(1012, ""));
			this.ownerId = ownerId;
			attributes.set(600, 
					message.getInt(1006, 0));
			break;
		case 5:
			subject = message.getString(1012, "");
			attributes.put(500, message.getString(1013, ""));
			attributes.set(700, message.getInt(5000001, 0));
			attributes.set(400, message.getInt(2001, 1));
			this.ownerId = message.getString(7001, "");
			priority = message.getInt(7002, 0);
			success = success | addAddresses(
					1, 
					message.getString(2003, ""), 
					"", false);
			success = success | addAddresses(
					2, 
					message.getString(2004, ""), 
					"", false);
			success = success | addAddresses(
					3, 
					message.getString(9001, ""),
					"", false);
			// Case 5 takes mode and the whole attachment list from the record, replacing the
			// constructor's empty items.
			mode = message.getInt(7000, 0);
			items = readItems(message);
		// Case 5 falls through into this empty default, so nothing further runs before the common
		// steps.
		default:
		}
		attributes.put(301, subject);
		attributes.set(401, priority);
		// Runs last so the joined headers include every address added above.
		buildHeaders();
		return success;
	}
	
	/**
	 * Read all attachments from record.
	 * @param message Record to read from
	 * @return Collection of recorded items
	 */
	public static ModCountVector readItems(MailRecord message) {
		ModCountVector result = new ModCountVector();
		// Item i uses type key 6000100 + i and description key 6000200 + i; for example, item 2
		// uses 6000102 and 6000202.
		int itemCount = message.getInt(5000000, 0);
		for (int i = 0; i < itemCount; i++) {
			int type = message.getInt(
					i + 6000000 + 100,
					0);
			String description = message.getString(
					i + 6000000 + 200,
					"");
			// Unknown types are skipped, so the result can hold fewer than itemCount items.
			switch (type) {
			case 2:
				String parts[] = MessageFormat.split(description, '\t', 3);
				result.addElement(new RecordEntry(
						parts[0],
						parts[1],
						parts[2]));
				break;
			case 4:
				String[] namedParts = MessageFormat.split(description, '\t', 3);
				// A non-numeric first field gives type 0.
				NamedEntry item = new NamedEntry(
						RuntimeUtils.parseInt(namedParts[0], 0),
						namedParts[1],
						namedParts[2]);
				result.addElement(item);
				break;
			case 1:
				String fileParts[] = MessageFormat.split(description, '\t', 4);
				result.addElement(new MailEntry(
						fileParts[0],
						fileParts[1],
						fileParts[2],
						fileParts[3]));
				break;
			case 3:
				result.addElement(formatter.resolve(description));
				break;
			}
		}
		return result;
	}
	
	/**
	 * Parse an address field text for addresses, and add
	 * its addresses to the list of entries. Addresses already
	 * present are not added again.
	 * @param kind Kind for the new entries.
	 * @param add Text to parse for addresses to be included.
	 * @param skip Address to leave out when strict is set.
	 * @param strict When set, addresses equal to skip are not added.
	 * @return true if the text could not be parsed cleanly.
	 */
	public final boolean addAddresses(int kind, String add, String skip, boolean strict) {
		boolean bad = false;
		MailAddress parts[];
		// With apply set, a malformed list throws; the parsed addresses it carries are still used,
		// or an empty array if it carries none.
		try {
			parts = MailAddress.parseList(add, true, false);
		} catch(ItemArrayException e) {
			bad = true;
			parts = e.items;
			if (parts == null) {
				parts = new MailAddress[0];
			}
		}
		// The comparison is on exact address strings and includes entries added earlier in this
		// loop, so "a@x, a@x" adds only one entry.
		OuterLoop:
		for (int i = 0; i < parts.length; i++) {
			if (strict && parts[i].address.equals(skip)) {
				continue OuterLoop;
			}
			boolean exists = false;
			InnerLoop:
			for (int j = 0; j < entries.size(); j++) {
				ResultItem item = (ResultItem)entries.elementAt(j);
				if (item.literal) // plain text entry, no address
					continue InnerLoop;
				if (item.address.address.equals(parts[i].address)) {
					exists = true;
					break InnerLoop;
				}
			}
			if (!exists) {
				entries.addElement(new ResultItem(parts[i], kind));
			}
		}
		return bad;
	}

	public final void buildHeaders() {
		// Non-literal entries must have kind 1, 2 or 3, because buffers is indexed by kind and
		// slot 0 is null.
		StringBuffer to = new StringBuffer(),
			cc = new StringBuffer(),
			bcc = new StringBuffer();
		StringBuffer[] buffers = {
			null,
			to,
			cc,
			bcc
		};
		appendEntries(buffers);
		String value = "";
		if (to.length() != 0) {
			value = to.toString();
			// Every entry is prefixed with ", ", so the first two characters are dropped; entries
			// a and b give ", a, b", which becomes "a, b".
			value = value.substring(", ".length());
		}
		attributes.put(200, value);
		value = "";
		if (cc.length() != 0) {
			value = cc.toString();
			value = value.substring(", ".length());
		}
		attributes.put(201, value);
		value = "";
		if (bcc.length() != 0) {
			value = bcc.toString();
			value = value.substring(", ".length());
		}
		attributes.put(202, value);
	}
	
	private void appendEntries(StringBuffer[] destinations) {
		// Rebuilt from zero on each call, so a bit clears once no entries of its kind remain.
		int myFlags = 0;
		for (int i = 0; i < entries.size(); i++) {
			ResultItem item = (ResultItem)entries.elementAt(i);
			if (item.literal) {
				continue;
			}
			destinations[item.kind].append(", ").append(
				item.toString());
			if (item.kind == 2) {
				myFlags = myFlags | 1;
			}
			if (item.kind == 3) {
				myFlags = myFlags | 2;
			}
		}
		this.flags = myFlags;
	}
	
	/**
	 * Fill a message item from the composed data, creating one if needed.
	 */
	public final MessageItem toRecord(MessageItem result, int folder) {
		if (result == null) {
			result = new MessageItem();
		}
		result.account = attributes.getString(100, "");
		result.serverId = attributes.getString(50, "");
		result.title = attributes.getString(200, "");
		result.fromAddress = attributes.getString(100, "");
		// Key 400 is narrowed to a byte, with 1 as the default when it is absent.
		result.priority = (byte)attributes.getInt(400, 1);
		result.timestamp = System.currentTimeMillis();
		result.subject = attributes.getString(301, "");
		result.state = 1;
		result.type = folder;
		return result;
	}
	
	/**
	 * Write the composed data into a record, creating one if needed.
	 */
	public final MailRecord writeParams(MailRecord to, String accountId, int folderId) {
		if (to == null) {
			to = new MailRecord();
		}
		to.put(1007, attributes.getString(50, ""));
		to.set(7000, mode);
		to.put(1001, accountId);
		to.set(1002, folderId);
		to.put(2009, attributes.getString(100, ""));
		to.put(2001, attributes.getByte(400, (byte)1));
		to.put(1012, attributes.getString(301, ""));
		to.put(2003, attributes.getString(200, ""));
		to.put(2004, attributes.getString(201, ""));
		to.put(9001, attributes.getString(202, ""));
		to.put(1013, attributes.getString(500, ""));
		to.set(7002, attributes.getInt(401, 0));
		to.put(7001, ownerId);
		to.put(1011, 
			System.currentTimeMillis());
		to.put(1010,
			System.currentTimeMillis());
		to.set(1006, 
				attributes.getInt(600, 0));
		to.set(5000001, attributes.getInt(700, 0));
		to.set(5000000, items.size());
		String description = "";
		// Only a single attachment supplies a description; with none or several, key 5000002 gets
		// an empty string.
		if (items.size() == 1) {
			Object fileName = items.elementAt(0);
			if (fileName instanceof MailEntry) {
				description = ((MailEntry)fileName).name;
			} else if (fileName instanceof RecordEntry) {
				description = ((RecordEntry)fileName).name;
			} else if (fileName instanceof NamedEntry) {
				description = ((NamedEntry)fileName).name;
			} else {
				description = formatter.fileOf(fileName);
			}
		}
		to.put(5000002,
				description);
		int fileSize = 0;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.elementAt(i);
			if (item instanceof NamedEntry) {
				to.set(i + 6000000 + 100,
					4);
				NamedEntry entry = (NamedEntry)item;
				to.put(i + 6000000 + 200,
					entry.type+
					"\t"+
					entry.name+
					"\t"+
					entry.address);
			} else if (item instanceof MailEntry) {
				to.set(i + 6000000 + 100,
					1);
				MailEntry entry = (MailEntry)item;
				// MailEntry size is shifted left by 10 bits, so a size of 3 adds 3072 to the total
				// stored under key 5000003.
				fileSize += entry.size << 10;
				to.put(i + 6000000 + 200,
					entry.name+
					"\t"+
					entry.mimeType+
					"\t"+
					entry.size+
					"\t"+
					entry.index);
			} else if (item instanceof RecordEntry) {
				to.set(i + 6000000 + 100,
					2);
				RecordEntry entry = (RecordEntry)item;
				fileSize += entry.secondaryId;
				to.put(i + 6000000 + 200,
					entry.name +
					"\t" +
					entry.primaryId +
					"\t" +
					entry.secondaryId);
			} else {
				// Any other object is written as type 3, so readItems passes its description back
				// through formatter.resolve.
				to.set(i + 6000000 + 100,
					3);
				String fileName = formatter.describe(item);
				fileSize += formatter.sizeOf(item);
				to.put(i + 6000000 + 200,
					fileName);
			}
		}
		to.set(5000003,
				fileSize);
		return to;
	}
	
	/**
	 * An empty address means the name is used as the address. A name containing a comma is quoted,
	 * so ("a@x", "Doe, J") gives "\"Doe, J\" <a@x>" and ("", "b@y") gives "b@y".
	 */
	public static String formatAddress(String address, String name) {
		StringBuffer result = new StringBuffer();
		if ("".equals(address)) {
			address = name;
			name = "";
		}
		if (!"".equals(name)) {
			if (name.indexOf(",") != -1) {
				result.append('"');
			}
			result.append(name);
			if (name.indexOf(",") != -1) {
				result.append('"');
			}
			result.append(" <").append(address).append(">");
		} else {
			result.append(address);
		}
		return result.toString();
	}
}
