/*
 * Entry for a stored record, ordered by name without regard to case. readFrom and writeTo use
 * fixed config keys: 2 for the id, 3 for the name, 4 and 5 for the two ids, 6 for the cached
 * label, 7 for the version and 8 for the size. Entries made with the boolean constructor are
 * placeholders and carry only the id and name. The cached label is rebuilt from the size when the
 * stored version differs from the current recordVersion.
 */
package unnamed;

public final class RecordEntry implements Sortable, Identifier {
	public String name;
	private boolean placeholder;
	public int primaryId;
	public int secondaryId;
	private String cachedKey;
	public long size;
	public long recordId = -1L;

	public RecordEntry(String name, String primaryStr, String secondaryStr) {
		this.name = name;
		// Integer.valueOf throws NumberFormatException for strings that are not numbers, so the
		// entry is not created.
		this.primaryId = Integer.valueOf(primaryStr).intValue();
		this.secondaryId = Integer.valueOf(secondaryStr).intValue();
	}

	public RecordEntry() {
	}

	public RecordEntry(String name) {
		this.name = name;
	}

	public RecordEntry(boolean readPhone) {
		// The argument is ignored; any call to this constructor makes a placeholder.
		this.placeholder = true;
	}

	public final int compareTo(Object src) {
		RecordEntry o = (RecordEntry)src;

		// A null name on either side throws NullPointerException.
		return this.name
				.toLowerCase()
				.compareTo(o.name.toLowerCase());
	}

	public final String toString() {
		return this.name;
	}

	public final void readFrom(Config msg) {
		this.recordId = msg.getInt(2, 0);

		this.name = msg.getString(3, "");
		if (!this.placeholder) {
			this.primaryId = msg.getInt(4, 0);
			this.secondaryId = msg.getInt(5, 0);
			this.size = msg.getInt(8, 0);
			if (msg.getInt(7, 0) != DateLabelVersion.recordVersion)
				this.cachedKey = DateFormatter.format(2, this.size);
			else
				this.cachedKey = msg.getString(6, "");
		}
	}

	public final void writeTo(Config output) {
		output.put(2, this.recordId);
		output.put(3, this.name);
		if (!this.placeholder) {
			output.set(4, this.primaryId);
			output.set(5, this.secondaryId);
			output.put(6, this.cachedKey);
			output.put(8, this.size);
			output.set(7, DateLabelVersion.recordVersion);
		}
	}
}
