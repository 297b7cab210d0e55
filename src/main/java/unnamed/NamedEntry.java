package unnamed;

/**
 * A contact-entry tuple for contact item. 
 */
public final class NamedEntry {
	
	/**
	 * Create a null entry.
	 */
	public NamedEntry() {
	}

	/**
	 * Create an entry with public fields.
	 */
	public NamedEntry(int type, String name, String address) {
		this.type = type;
		this.name = name;
		this.address = address;
	}

	/**
	 * Kind of address in this entry.
	 */
	public int type;
	
	/**
	 * Display name of the contact.
	 */
	public String name;
	
	/**
	 * Address of the contact.
	 */
	public String address;
}
