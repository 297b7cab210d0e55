package unnamed;

public final class RecipientEntry implements Sortable {
  public Recipient recipient;
  public boolean isHeader;
  String label;
  public boolean selected;

  public RecipientEntry(Recipient r) {
    recipient = r;
  }

  public RecipientEntry() {
  }

  /**
   * The label is built once and cached; clear it to null to have it rebuilt after the recipient
   * changes.
   */
  public final String getLabel() {
    if (label == null) {
      if (!RuntimeUtils.isNotEmpty(recipient.name)) {
        label = recipient.address;
      } else {
        label = MessageFormat.format("{0} ({1})", recipient.address, recipient.name);
      }
    }
    return label;
  }

  /**
   * The prefix "0" for headers and "1" for others, with compareTo negated and sortSimple sorting
   * descending, lists entries in ascending key order, so headers come before the others.
   */
  private String getSortKey() {
    String s = String.valueOf(isHeader ? 0 : 1);
    if (recipient != null) {
      s = new StringBuffer().append(s).append(recipient.getAddress()).toString();
    }
    return s;
  }

  public final int compareTo(Object other) {
    RecipientEntry r = (RecipientEntry) other;
    return -getSortKey().compareTo(r.getSortKey());
  }

  /**
   * Headers have no recipient, so a header never equals any entry, not even itself.
   */
  public final boolean equals(Object other) {
    RecipientEntry entry = (RecipientEntry) other;
    return entry.recipient != null && recipient != null && entry.recipient.equals(recipient);
  }
}
