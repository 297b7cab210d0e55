package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A contact-entry tuple for search or selection screen. Contains following fields:
 * <ol>
 * 	<li><i>host</i>, typically a phone number or an email address of the destination.</li> 
 * 	<li><i>name</i>, typically the name of the contact for display purposes.</li>
 *  <li><i>named</i>, if display name was available, or not (in case address is shown).</li>
 * </ol>
 * Class implements equality as following: If both entries are named,
 * only the name fields are compared. If neither is named, the host
 * strings are compared. Otherwise the entries are not equal.
 */
public final class PeerRecord implements RecordReader {
	
	/**
	 * Empty entry.
	 */
	public PeerRecord() {
	}

	/**
	 * Filled entry.
	 * @param name Display name of contact
	 * @param host Host string of the contact (e.g. email address.)
	 */
	public PeerRecord(String name, String host) {
		this.name = name;
		this.host = host;
	}

	/**
	 * Person for display purposes.
	 */
	public String name;
	
	/**
	 * A valid address (email or phone number) to contact the
	 * display name in question.
	 */
	public String host;

	/**
	 * Does the entry have a display name or address is shown
	 * as the display name.
	 */
	public boolean named;

	/**
	 * Two named entries are equal only when both names are non-null and match. Two unnamed entries
	 * compare by host, which throws if this entry's host is null on the other side. No hashCode
	 * override goes with this.
	 */
	public final boolean equals(Object other) {
		if (other instanceof PeerRecord) {
			final PeerRecord contact = (PeerRecord) other;
			if (contact.named && this.named) {
				if (contact.name != null &&  this.name != null &&
						contact.name.equals(this.name)) {
					return true;
				}
				return false;
			} else if (contact.named ^ this.named) {
				return false;
			}
			return contact.host.equals(this.host);
		} else {
			return false;
		}
	}
	
	/**
	 * Empty strings read back as null, so a null field and an empty one survive a write and read
	 * the same way.
	 */
	public final void readFrom(DataInputStream in)
		throws IOException {
		String value;
		host = null;
		name = null;
		value = in.readUTF();
		if (RuntimeUtils.isNotEmpty(value)) {
			host = value;
		}
		value = in.readUTF();
		if (RuntimeUtils.isNotEmpty(value)) {
			name = value;
		}
		named = in.readBoolean();
	}

	/**
	 * Field order must stay host, name, named to match readFrom.
	 */
	public final void writeTo(DataOutputStream out)
		throws IOException {
		out.writeUTF(host == null ? "" : host);
		out.writeUTF(name == null ? "" : name);
		out.writeBoolean(named);
	}
}
