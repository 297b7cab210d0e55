package unnamed;

/**
 * A selectable entry, that is a mail address field.
 * String representation of this class is the address field
 * directly. This class also implements Sortable interface thus making it
 * possible that arrays of this object can be sorted.
 */
public final class ResultItem implements Sortable {

	/**
	 * Create a new selection item that contains plain text.
	 * @param value Text without additional interpretations
	 * @param kind Selection item kind.
	 */
	public static ResultItem ofText(String value, int kind) {
		// Literal items carry only text; address stays null, so toString returns the text.
		ResultItem result = new ResultItem();
		result.text = value;
		result.kind = kind;
		result.literal = true;
		return result;
	}
	
	/**
	 * Can be an email address, a phone number or something.
	 * @see #literal
	 */
	public MailAddress address;
	
	/**
	 * Kind of the selection.
	 */
	public int kind;

	/**
	 * Stored value selected.
	 */
	public boolean selected;

	/**
	 * Does this field represent a literal item or an actual address item.
	 */
	public boolean literal;

	/**
	 * A plain-text selection that needs no further parsing before display
	 * and being an actual address entry or such.
	 * @see #literal
	 */
	public String text;

	public ResultItem() {}

	public ResultItem(MailAddress field, int kind) {
		this.address = field;
		this.kind = kind;
	}
	
	/**
	 * Non-literal items must have an address, or this throws.
	 */
	public final String toString() {
		if (literal) {
			return text;
		} else {
			return address.render();
		}
	}

	/**
	 * The key is the kind followed by the rendered address, so items sort and compare by kind
	 * first. For example, kind 2 with address a@b gives "2a@b".
	 */
	private String key() {
		String key = String.valueOf(kind);
		if (address != null) {
			key += address.render();
		}
		return key;
	}
	
	public final boolean equals(Object other) {
		final ResultItem field = (ResultItem)other;
		return key().equals(field.key());
	}
	
	/**
	 * Negated, so sortSimple, which sorts descending, lists items in ascending key order.
	 */
	public final int compareTo(Object other) {
		final ResultItem field = (ResultItem)other;
		return -key().compareTo(field.key());
	}
}
