/*
 * Recipient stores a name, an address and an isNamed flag. getAddress returns the name when the
 * recipient is named or the name is non-empty, and the address otherwise, and compareTo sorts by
 * that value. equals compares names for two named recipients and addresses for two unnamed ones,
 * and returns false when exactly one is named.
 */
package unnamed;

public final class Recipient implements Sortable {
  public String name;
  public String address;
  public boolean isNamed;
  public int tag;
  public String alias;
  public String comment;
  public int countryCode;
  public String countryName;
  public String localNumber;

  public Recipient() {
  }

  public Recipient(String name, String address, boolean named) {
    this.name = name;
    this.address = address;
    isNamed = named;
  }

  public final int compareTo(Object o) {
    Recipient other = (Recipient)o;
    return getAddress().compareTo(other.getAddress());
  }

  public final String getAddress() {
    if (isNamed) {
      return name;
    }
    if (RuntimeUtils.isNotEmpty(name)) {
      return name;
    }
    return address;
  }

  /**
   * The argument is cast without a type check, and a null field on either side makes the result
   * false.
   */
  public final boolean equals(Object other) {
    Recipient r = (Recipient)other;
    boolean result;
    if (r.isNamed && isNamed) {
      result = r.name != null && name != null && r.name.equals(name);
    } else if (r.isNamed ^ isNamed) {
      result = false;
    } else {
      result = r.address != null && address != null && r.address.equals(address);
    }
    return result;
  }
}
