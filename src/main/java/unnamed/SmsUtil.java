/*
 * Turns free-typed phone numbers into Recipient records with an international "+" address and,
 * where it can, a country code and name from a shared CountryTable. The table is
 * reference-counted: acquire creates it on the first user and release drops it after the last.
 * parseRecipient uses the table for every non-empty number, so it must be called between acquire
 * and release. buildDetail formats a history Contact as marked-up text for a detail view.
 */
package unnamed;

public final class SmsUtil {
	private static CountryTable countries;
	private static int refCount = 0;

	public static Recipient parseRecipient(String
			number, int defaultCode) {
		StringBuffer digits = new StringBuffer();
		String source = number;
		char chars[] = source.toCharArray();
		// Keeps only the ASCII digits and '+', dropping spaces, dashes and brackets.
		for (int i = 0; i < chars.length; i++) {
			switch (chars[i]) {
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 43:
				digits.append(chars[i]);
				break;
			}
		}

		String cleaned = digits.toString();
		Recipient recipient = new Recipient();
		recipient.address = cleaned;
		if (RuntimeUtils.hasValue(cleaned)) {
			if (!cleaned.startsWith("+")) {
				// Without a leading '+', the leading zeros are dropped and the default code is
				// prepended: "0812345" with 65 becomes "+65812345".
				int start = 0;
				int length = cleaned.length();
				while (start < length && cleaned.charAt(start) == '0') {
					start++;
				}
				recipient.localNumber = cleaned.substring(start);
				recipient.address = "+".concat(defaultCode + recipient.localNumber);
				recipient.countryCode = defaultCode;
				recipient.countryName = countries.nameOf(defaultCode);
			} else {
				if (cleaned.length() <= 1) {
					recipient.address = "+";
				} else {
					// try country code prefixes of one to three digits
					int prefixLength = 1;
					int code;
					String country;
					// Tries prefixes of one, two and then three digits after the '+' until the
					// table knows one. For "+6591234567", "6" is tried, then "65"; if 65 is known,
					// the local number is "91234567". If none of the three is known, or the prefix
					// would use up every digit, only the cleaned address is returned.
					do {
						if (prefixLength >= 4 || prefixLength >= cleaned.length()) {
							return recipient;
						}
						String prefix = cleaned.substring(1, 1 + prefixLength++);
						code = RuntimeUtils.parseInt(prefix, defaultCode);
					} while ((country = countries.nameOf(code)) == null);
					recipient.localNumber = cleaned.substring(prefixLength);
					recipient.countryCode = code;
					recipient.countryName = country;
				}
			}
		}
		return recipient;
	}

	public static void acquire() {
		// Only the first acquire builds the table; every later call just counts.
		if (refCount == 0) {
			countries = new CountryTable();
		}
		refCount++;
	}

	public static void release() {
		refCount--;
		if (refCount == 0) {
			countries = null;
		}
	}

	public static CharSource buildDetail(Contact contact) {
		// From shows givenName, and To shows the number alone, or "number (name)" when familyName
		// is set.
		String from = contact.familyName;
		String to = contact.middleName;
		if (from.equals("")) {
			from = to;
		} else {
			from = MessageFormat.format("{0} ({1})", to, contact.familyName);
		}
		CharSource detail = new CharSource();
		detail.append("<b>").append("From: ")
				.append("</b>");
		detail.append(contact.givenName).append("\n");
		detail.append("<b>").append("To: ").append("</b>");
		detail.append(from).append("\n");
		detail.append("<b>").append("Time: ").append("</b>");
		detail.append(contact.secondaryId).append(String.valueOf(' ')).append(
				contact.primaryId).append("\n");
		String status = "";
		// Type 2 looks the category up by its secondary key and other types by the primary key; an
		// unknown or empty status uses the last message in the table.
		int index = contact.type == 2 ? KeyIndexTable
				.indexOfSecondaryKey(contact.category)
				: KeyIndexTable.indexOfPrimaryKey(contact.category);
		if (index != -1) {
			status = UiStrings.resultMessages[index];
		}
		if (status.equals("")) {
			status = UiStrings.resultMessages[UiStrings.resultMessages.length - 1];
		}
		detail.append("<b>").append("Status: ").append("</b>");
		detail.append(status).append("\n");
		detail.append("<b>").append("Remark: ").append("</b>");
		if (!"".equals(contact.emails)) {
			detail.append(contact.emails).append("\n");
		} else {
			detail.append("No remark from service").append("\n");
		}
		if (RuntimeUtils.isNotEmpty(contact.note)) {
			detail.append(contact.note).append("\n");
		}
		return detail;
	}
}
