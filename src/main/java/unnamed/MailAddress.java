package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class MailAddress implements RecordReader {

	public MailAddress() {
	}

	public MailAddress(String mailbox) {
		this.address = mailbox;
	}

	public MailAddress(String phrase, String address) {
		this.name = phrase;
		this.address = address;
	}

	public String name;
	
	public String address;
	
	private String rendered;
	
	/**
	 * The rendered form is cached on first use, so name or address changes after that are not
	 * reflected.
	 */
	public final String render() {
		if (rendered == null) {
			if (RuntimeUtils.hasValue(name)) {
				if (RuntimeUtils.hasValue(address)) {
					rendered = new StringBuffer("\"").
						append(name).
						append("\"").
						append(" <").
						append(address).
						append('>').toString();
				} else {
					rendered = name;
				}
			} else {
				rendered = address;
			}
		}
		return rendered;
	}
	
	/**
	 * Compare this mailbox to another. String values are checked exactly.
	 * Comparison is not-null safe.
	 * @see #address
	 * @return true if mailbox addresses are equal.
	 * Always false if other object is not a Mailbox.
	 */
	public final boolean equals(final Object other) {
		// Compares only the address field and throws if the other object's address is null.
		if (other instanceof MailAddress) {
			MailAddress address = (MailAddress)other;
			return address.address.equals(this.address);
		}
		return false;
	}
	
	public final String toString() {
		return render();
	}
	
	/**
	 * If string is enclosed between quotation marks, remove them and
	 * remove backslashes from quoted pairs.
	 */
	private static String unquote(String value) {
		if (value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length()-1);
			if (value.indexOf('\\') >= 0) {
				StringBuffer result = new StringBuffer(value.length());
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					// A trailing lone backslash is kept as it is.
					if (c == '\\' && i < value.length()-1) {
						i++;
						c = value.charAt(i);
					}
					result.append(c);
				}
				value = result.toString();
			}
		}
		return value;
	}

	/**
	 * Splits a header value into addresses. Commas inside a group, which runs from ':' to ';', do
	 * not split, and a whole group becomes one entry. Unstructured text without apply is split on
	 * spaces. With apply set, any invalid addr-spec leads to an exception that carries the full
	 * result array. Some errors throw ItemArrayException with no items, and others throw
	 * IllegalArgumentException.
	 */
	public static MailAddress[] parseList(
			String value,
			boolean apply,
			boolean nullName)
		throws ItemArrayException {
		boolean badAddr = false;
		int rangeStart = -1;
		int rangeEnd = -1;
		int len = value.length();
		boolean inGroup = false;
		boolean inRouteAddr = false;
		// set once quotes, comments, groups, route-addrs or domain literals are seen
		boolean structured = false;
		// Vector to store identified addresses.
		Vector addresses = new Vector();
		int end = -1;
		int start = -1;

		// Mighty state machine to parse the address header.
		for (int next = 0; next < len; next++) {
			switch (value.charAt(next)) {

			case 0x09:
			case 0x0a:
			case 0x0d:
			case ' ':
				// skip whitespace
				break;

			case '"': {
				structured = true;
				if (start == -1) {
					start = next;
				}
				// skip everything until the closing quote
				next++;
				QuoteLoop:
				for (; next < len; next++) {
					switch (value.charAt(next)) {
					case '"':
						break QuoteLoop;
					case '\\':
						// Quoted char
						next++;
						break;
					default:
						break;
					}
				}
				if (next >= len) {
					StringBuffer message = new StringBuffer();
					message.append("Missing '\"' ").append(value).
						append(" ").append(next);
					throw new ItemArrayException();
				}
				break;
			}

			case '(': {
				structured = true;
				if (start >= 0 && end == -1) {
					end = next;
				}
				int cStart = next;		// comment start
				next++;
				int nesting = 1;
				while (next < len && nesting > 0) {
					switch (value.charAt(next)) {
					case '(':
						nesting++;
						break;
					case ')':
						nesting--;
						break;
					case '\\':
						next++;			// skip the quoted char
						break;
					default:
						// anything else we ignore
						break;
					}
					next++;
				}
				if (nesting > 0) {
					throw new IllegalArgumentException(
						"Missing ')'" + value + " " + next);
				}
				// The loop stops one past the closing ')', so step back before the outer loop
				// advances again.
				next--;			// backup one char
				if (rangeStart == -1) {
					rangeStart = cStart + 1;
				}
				if (rangeEnd == -1) {
					rangeEnd = next;
				}
				break;
			}

			case ')':
				throw new IllegalArgumentException(
					"Missing ')'" + value + " " + next);

			case ',': {
				if (start == -1) {
					// empty entry, between comma and whitespace/comment
					inRouteAddr = false;
					structured = false;
					end = -1;
					start = -1;
					break;
				}
				if (inGroup) {
					// ignore commas in groups
					inRouteAddr = false;
					break;
				}
				// if we have not seen a route-addr, then mark
				// the end of this address now (i.e., here)
				if (end == -1) {
					end = next;
				}

				// Pick up the string from start to end
				String s = value.substring(start, end).trim();
				String name = null;
				if (structured && rangeStart >= 0) {
					name = value.
						substring(rangeStart, rangeEnd).trim();
					name = unquote(name);
					if (name.trim().length() == 0) {
						name = null;
					}
				}
				if (structured || apply) {
					if (!isValidAddrSpec(s, true)) {
						badAddr = true;
					}
					MailAddress field = new MailAddress();
					field.address = unquote(s);
					if (name != null) {
						field.name = unquote(name.trim());
					}
					// Add it to the vector
					addresses.addElement(field);
				} else {
					// text fragment
					addWords(addresses, s);
				}
				inRouteAddr = false;
				structured = false;
				end = start = -1;
				rangeEnd = rangeStart = -1;
				break;
			}

			case ':':
				structured = true;
				// mailbox list in a group
				if (inGroup) {
					// nested group
					StringBuffer message = new StringBuffer();
					message.append("Nested group ").append(value).
						append(" ").append(next);
					throw new ItemArrayException();
				}
				if (start == -1) {
					start = next;
				}
				inGroup = true;
				break;

			case ';': {
				if (start == -1) {
					inRouteAddr = false;
					structured = false;
					end = -1;
					start = -1;
					break;
				}
				if (inGroup) {
					// end of group
					inGroup = false;
					MailAddress field = new MailAddress();
					field.address =
						unquote(value.substring(start, next+1).
						trim());

					// Add it to the vector
					addresses.addElement(field);

					inRouteAddr = false;
					structured = false;
					end = start = -1;
					rangeEnd = rangeStart = -1;
					break;
				} else {
					StringBuffer description = new StringBuffer();
					description.
						append("Illegal semicolon, not in group ").
						append(value).
						append(" ").
						append(next);
					throw new ItemArrayException();
				}
			}

			case '<': {
				structured = true;
				if (inRouteAddr) {
					throw new IllegalArgumentException(
						"Extra route-addr '" + value + " " + next);
				}
				boolean closed = false;
				int startName = next;
				boolean quotedString = false;

				// skip everything while we find the closing ">"
				next++;
				while (next < len) {
					switch (value.charAt(next)) {
					case '"':
						quotedString = !quotedString;
						break;
					case '>':
						if (quotedString)
							break;
						closed = true;
						break;
					case '\\':
						// Quoted char
						next++;
						break;
					default:
						break;
					}
					if (closed)
						break;
					next++;
				}
				if (quotedString) {
					StringBuffer message = new StringBuffer();
					message.append("Missing '\"' ").append(value).
						append(" ").append(next);
					throw new IllegalArgumentException(
						message.
						toString());
				}
				if (next >= len) {
					StringBuffer message = new StringBuffer();
					message.append("Missing > ").append(value).
						append(" ").append(next);
					throw new IllegalArgumentException(
						message.
						toString());
				}

				// if this is not in a group, then we've found
				// the addr
				if (!inGroup) {
					// The text before '<', if any, becomes the name range, and the address then
					// starts just after '<'.
					rangeStart = start;
					if (start >= 0)
						rangeEnd = startName;
					start = startName+1;
				}
				inRouteAddr = true;
				// end marks the '>' position, so the substring excludes it.
				end = next;
				break;
			}

			case '>': {
				StringBuffer message = new StringBuffer();
				message.append("Missing '<' ").append(value).
					append(" ").append(next);
				throw new ItemArrayException();
			}

			case '[': {
				structured = true;
				boolean closed = false;
				next++;
				while (next < len) {
					switch (value.charAt(next)) {
					case '\\':
						next++;			// skip the quoted char
						break;
					case ']':
						closed = true;
						break;
					default:
						break;
					}
					if (closed) {
						break;
					}
					next++;
				}
				if (next >= len) {
					// ill formatted domain-literal
					StringBuffer message = new StringBuffer();
					message.append("Missing ']' ").append(value).
						append(" ").append(next);
					throw new ItemArrayException();
				}
				break;
			}

			default:
				if (start == -1)
					start = next;
				break;
			}
		}

		// We are done, if there is an address still being
		// parsed, make sure it gets included.
		if (start >= 0) {
			// if we have not seen a route-addr, then the end of
			// this address is the end of the string
			if (end == -1) {
				end = len;
			}
			// Pick up the string from start to end
			String s = value.substring(start, end).trim();
			String name = null;
			if (structured && rangeStart >= 0) {
				name = value.substring(rangeStart, rangeEnd).trim();
				name = unquote(name);
				if (name.trim().length() == 0) {
					name = null;
				}
			}
			if (structured || apply) {
				// we have seen some part of an address specification
				if (!isValidAddrSpec(s, true)) {
					badAddr = true;
				}
				MailAddress field = new MailAddress();
				field.address = unquote(s);
				if (name != null) {
					field.name = unquote(name.trim());
				}
				// Add it to the vector
				addresses.addElement(field);
			} else {
				// A plain address
				addWords(addresses, s);
			}
		}

		MailAddress[] result = new MailAddress[addresses.size()];
		
		addresses.copyInto(result);
		
		if (badAddr && apply) {
			throw new ItemArrayException(result);
		}
		return result;
	}
	
	/**
	 * Check the syntax of an addr-spec.
	 *
	 * @param address an addr-spec string
	 * @return true if address is valid
	 */
	public static boolean isValidAddrSpec(String address, boolean checkDomain) {
		// The 0xffff start value stands for no character yet and can never equal '@' or '\\'.
		char c = 0xffff, lastChar;
		boolean inQuote;

		int len = address.length();
		if (len == 0) {
			return false;
		}
		
		// Skip quoted strings in local part and look for '@'
		inQuote = false;
		lastChar = 0xffff;
		int i;
		for (i = 0; i < len; i++) {
			c = address.charAt(i);
			// The escaped character and the backslash both skip the checks.
			if (c == '\\' || lastChar == '\\') {
				lastChar = c;
				continue;
			}
			lastChar = c;
			if (c == '"') {
				if (inQuote) {
					// A closing quote must be the last character or be followed directly by '@'.
					if ((i + 1) < len &&
					    (address.charAt(i + 1) != '@')) {
						return false;
					} else {
						inQuote = false;
					}
				} else {
					if (i != 0) {
						return false;
					} else {
						inQuote = true;
					}
				}
				continue;
			}
			if (inQuote) {
				continue;
			}
			if (c == '@') {
				// Missing local part
				if (i == 0) {
					return false;
				}
				break;
			}
			if (c <= ' ' || c >= 127) {
				return false;
			}

			if ("()<>,;:\\\"[]@".indexOf(c) >= 0) {
				return false;
			}
		}
		if (inQuote) {
			return false;
		}
		
		// Missing domain
		if (c != '@') {
			return false;
		}
		if (i + 1 >= len) {
			return false;
		}

		// Check domain
		if (address.charAt(i + 1) == '.') {
			// Domain can't start with dot
			return false;
		}
			
		// Look for illegal chars in domain
		lastChar = 0xffff;
		for (i++; i < len; i++) {
			c = address.charAt(i);
			// A domain literal is accepted as soon as '[' appears, without checking the rest.
			if (c == '[') { // Domain literal is valid
				return true;
			}
			if (c <= ' ' || c >= 127) {
				return false;
			}
			if ("()<>,;:\\\"[]@".indexOf(c) >= 0) {
				return false;
			}
			if (c == '.' && lastChar == '.') {
				// two dots not allowed
				return false;
			}
			lastChar = c;
		}
		if (lastChar == '.') {
				return false;
		}
		return true;
	}
	
	/**
	 * Splits on single spaces only, so two spaces in a row produce an empty address.
	 */
	private static void addWords(Vector addresses, String s) {
		int start = 0;
		int end;

		// split on spaces
		int len = s.length();
		while (start < len) {
			end = s.indexOf(' ', start);
			if (end == -1)
			    break;
			MailAddress field = new MailAddress();
			field.address = unquote(s.substring(start, end));
			addresses.addElement(field);
			start = end + 1;
		}
		MailAddress field = new MailAddress();
		field.address = unquote(s.substring(start, len));
		addresses.addElement(field);
	}

	/**
	 * Empty strings are read back as null.
	 */
	public final void readFrom(DataInputStream in) throws IOException {
		address = null;
		name = null;
		String value;
		value = in.readUTF();
		if (RuntimeUtils.isNotEmpty(value)) {
			address = value;
		}
		value = in.readUTF();
		if (RuntimeUtils.isNotEmpty(value)) {
			name = value;
		}
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(address == null ? "" : address);
		out.writeUTF(name == null ? "" : name);
	}
}
