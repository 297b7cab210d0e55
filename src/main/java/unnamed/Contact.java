/*
 * Contact holds one contact's name parts, email and phone strings, note, type, category, flags and
 * creation time. It fills these fields either from a RecipientRecord in bindTo or from a Config in
 * readFrom, and writeTo stores them under the same Config keys that readFrom reads. The two id
 * strings are date labels formatted from the creation time. writeTo also saves
 * DateLabelVersion.recordVersion so that a later readFrom can tell whether the stored labels are
 * still current.
 */
package unnamed;

public final class Contact extends ListItem {
  private long created;
  public String primaryId;
  public String secondaryId;
  public int category;
  public int type;
  private String title;
  public String givenName;
  public String familyName;
  public String middleName;
  public String emails;
  private String phones;
  public String note = "";
  public int flags;

  public final void bindTo(int pos, RecipientRecord rec) {
    // The cast throws ClassCastException if field 990099002 holds anything other than a
    // StringState.
    key = (StringState)rec.get(990099002);
    created = rec.getLong(202, 0L);
    // Labels are built only on the first bind, so a later bind with a different timestamp keeps
    // the earlier labels.
    if (primaryId == null) {
      primaryId = DateFormatter.format(1, created);
      secondaryId = DateFormatter.format(0, created);
    }
    title = rec.getString(108, "");
    givenName = rec.getString(105, "");
    familyName = rec.getString(107, "");
    middleName = rec.getString(106, "");
    type = rec.getInt(206, 0);
    category = rec.getInt(102, 0);
    emails = rec.getString(103, "");
    // Only one leading comma is removed; for example ",a@x,b@y" becomes "a@x,b@y".
    if (emails.startsWith(",")) {
      emails = emails.substring(1);
    }
    phones = rec.getString(204, "");
    note = rec.getString(208, "");
    flags = rec.getInt(209, 0);
  }

  public final boolean matches(String s) {
    return false;
  }

  /**
   * Orders by creation time, oldest first, and equal timestamps compare as 0. The argument must be
   * a Contact or the cast fails.
   */
  public final int compareTo(Object value) {
    Contact other = (Contact)value;
    if (created < other.created) {
      return -1;
    }
    if (created == other.created) {
      return 0;
    }
    return 1;
  }

  public final void readFrom(Config src) {
    // Base-class fields are loaded before this class's own keys are read.
    super.readFrom(src);
    String value = src.getString(998905, "");
    key = new StringState(value);
    created = src.getLong(200, 0L);
    type = src.getInt(105, 0);
    category = src.getInt(100, 0);
    title = src.getString(101, "");
    givenName = src.getString(106, "");
    familyName = src.getString(102, "");
    middleName = src.getString(107, "");
    emails = src.getString(103, "");
    phones = src.getString(104, "");
    note = src.getString(307, "");
    flags = src.getInt(407, 0);
    // Stored ids are only used when they were written with the current record version
    if (src.getInt(201, Integer.MIN_VALUE) == DateLabelVersion.recordVersion) {
      // intern makes equal labels share one String instance.
      primaryId = src.getString(202, "");
      secondaryId = src.getString(203, "").intern();
    } else {
      // If the stored version is missing or differs, the saved labels are dropped and rebuilt from
      // created.
      primaryId = DateFormatter.format(1, created);
      secondaryId = DateFormatter.format(0, created).intern();
    }
  }

  public final void writeTo(Config dest) {
    super.writeTo(dest);
    // key must already be set by bindTo or readFrom, since toString is called on it.
    dest.setString(998905, key.toString());
    dest.setLong(200, created);
    dest.set(105, type);
    dest.set(100, category);
    dest.setString(101, title);
    dest.setString(106, givenName);
    dest.setString(102, familyName);
    dest.setString(107, middleName);
    dest.setString(103, emails);
    dest.setString(104, phones);
    dest.setString(307, note);
    dest.set(407, flags);
    dest.set(201, DateLabelVersion.recordVersion);
    dest.setString(202, primaryId);
    dest.setString(203, secondaryId);
  }
}
