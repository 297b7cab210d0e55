/*
 * Extends BaseItem for an address-book entry: bindTo joins first and last name into text, reads
 * the e-mail and five name fields, then picks resolved as the first non-empty of text, email and
 * displayName. getText returns resolved, and its lowercase copy, sortKey, orders entries in
 * compareTo. readFrom rebuilds both after restoring the saved fields, so the three must stay in
 * step.
 */
package unnamed;

public final class EmailAccount extends BaseItem
{
    /**
     * Record fields scanned in this order for displayName; the first non-blank one wins.
     */
    private static int[] nameFieldIds =
            { 10005, 10006, 10007, 10008, 10009 };

    public String email;
    public boolean hasEmail;
    public boolean hasName;
    public String displayName = "";
    public int displayNameId;
    private String sortKey;
    public int mode;
    private String resolved;

    public EmailAccount()
    {
    }

    public final void bindTo(int p_item_type, RecipientRecord info)
    {
        statusCode = info.getInt(3, 0);

        key = (Identifier)info.get(990099002);
        // A record without a stored key gets one from Uuid.fromTime, so the entry always has a
        // key.
        if (key == null) key = Uuid.fromTime();

        mode = info.getInt(5, 0);

        // 1. Name
        setText(MessageFormat.format("{0} {1}", info.getString(10000, ""), info.getString(10001, "")).trim());

        // 2. E-mail
        email = info.getString(10003, "");

        // 3. Misc
        StringBuffer sb = new StringBuffer();
        // displayName is reset to null so the loop can spot the first non-blank field. Each value
        // gets a leading comma, so a first field "Bob" and four blank ones give ",Bob,,,," in
        // level.
        displayName = null;

        for (int i = 0; i < nameFieldIds.length; ++i) {
            String name = info.getString(nameFieldIds[i], "");

            if (!"".equals(name.trim()) && displayName == null) {
                displayName = name;
                displayNameId = nameFieldIds[i];
            }

            sb.append(",").append(name);
        }

        level = sb.toString();
        hasEmail = RuntimeUtils.hasValue(email);
        // hasName only checks that a field is present, even if blank, while displayName needs
        // non-blank text.
        hasName = info.containsKey(10006) || info.containsKey(10005) || info.containsKey(10007) || info.containsKey(10008) || info.containsKey(10009);

        resolved = RuntimeUtils.isNotEmpty(text) ? text :
                RuntimeUtils.isNotEmpty(email) ? email :
                        displayName;

        // When text and email are empty and all five name fields are blank, resolved is null, so
        // both fall back to empty strings.
        if (resolved != null) {
            sortKey = resolved.toLowerCase();
        } else {
            resolved = "";
            sortKey = "";
        }
    }

    public final String getText()
    {
        return resolved;
    }

    public final int compareTo(Object p_other)
    {
        EmailAccount eme2 = (EmailAccount)p_other;
        // The arguments are reversed compared with this object's key, so sortSimple, which sorts
        // descending, lists the keys in ascending order.
        return eme2.sortKey.compareTo(sortKey);
    }

    public final boolean matches(String p_query_string)
    {
        if (text != null && text.toLowerCase().indexOf(p_query_string) != -1) return true;
        if (hasEmail && email != null && email.toLowerCase().indexOf(p_query_string) != -1) return true;
        if (hasName && displayName != null && displayName.toLowerCase().indexOf(p_query_string) != -1) return true;
        // Here level holds the comma-joined name fields, so every name field is searchable.
        if (level != null && level.toLowerCase().indexOf(p_query_string) != -1) return true;
        return false;
    }

    public final void readFrom(Config p_params)
    {
        super.readFrom(p_params);

        email = p_params.getString(100, "");
        displayName = p_params.getString(104, "");
        displayNameId = p_params.getInt(105, 0);
        mode = p_params.getInt(200, 0);
        hasEmail = p_params.getInt(101, 0) == 1;
        hasName = p_params.getInt(102, 0) == 1;

        resolved = RuntimeUtils.isNotEmpty(text) ? text :
                RuntimeUtils.isNotEmpty(email) ? email :
                        displayName;

        sortKey = resolved.toLowerCase();
    }

    public final void writeTo(Config p_params)
    {
        super.writeTo(p_params);

        p_params.putString(100, email);
        p_params.putString(104, displayName);
        p_params.set(105, displayNameId);
        p_params.set(200, mode);
        p_params.set(101, hasEmail ? 1 : 0);
        p_params.set(102, hasName ? 1 : 0);
    }
}
