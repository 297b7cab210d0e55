package unnamed;

/**
 * An EntrySource with nothing in it: lookups return a new empty Contact or false, and every
 * buffer, write or flush call throws RuntimeException.
 */
public final class UnsupportedRecordSet implements EntrySource {
	public final ListItem getEntry(int index) {
		return new Contact();
	}

	public final boolean containsEntry(int index) {
		return false;
	}

	public final boolean isValid(int index) {
		return false;
	}

	public final RecipientState newBuffer() {
		throw new RuntimeException();
	}

	public final void updateEntry(ListItem item, RecipientState state) {
		throw new RuntimeException();
	}

	public final void saveEntry(ListItem item, RecipientState state) {
		throw new RuntimeException();
	}

	public final void loadEntry(ListItem item, RecipientState state) {
		throw new RuntimeException();
	}

	public final void flush() {
		throw new RuntimeException();
	}
}
