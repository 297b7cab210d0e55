/*
 * Holds a contact row with name, label, details and notes, keyed by a StringState; bindTo reads
 * record fields 100011 to 100014, and readFrom and writeTo store the same fields in a Config plus
 * the key text under 100010.
 */
package unnamed;

public final class ContactEntry extends ListItem
{
    public String name;
    public String label;
    public String details;
    public String notes;

    public final void bindTo(int p_item_type, RecipientRecord p_entry)
    {
        key = new StringState(p_entry.getString(990099002, ""));
        name = p_entry.getString(100011, "");
        label = p_entry.getString(100012, "");
        details = p_entry.getString(100013, "");
        notes = p_entry.getString(100014, "");
    }

    public final int compareTo(Object p_cell2)
    {
        ContactEntry id2 = (ContactEntry)p_cell2;
        // Negated, so sortSimple, which sorts descending, lists names in ascending order. A null
        // name would throw.
        return -name.compareTo(id2.name);
    }

    public final boolean matches(String p_query_string)
    {
        // Searches name, label and details as stored, without lowercasing them, and leaves notes
        // out; a hit in any one of them returns true.
        if (name.indexOf(p_query_string) == -1 &&
            label.indexOf(p_query_string) == -1 &&
            details.indexOf(p_query_string) == -1) {
            return false;
        } else return true;
    }

    public final void readFrom(Config p_params)
    {
        super.readFrom(p_params);
        // Reads the key from 100010, while bindTo reads it from the record's key field, so both
        // paths end with a StringState key that writeTo can cast.
        key = new StringState(p_params.getString(100010, ""));
        name = p_params.getString(100011, "");
        label = p_params.getString(100012, "");
        details = p_params.getString(100013, "");
        notes = p_params.getString(100014, "");
    }

    public final void writeTo(Config p_params)
    {
        super.writeTo(p_params);
        // Assumes the key is a StringState, as set in bindTo and readFrom, or the cast throws.
        p_params.putString(100010, ((StringState)key).text);
        p_params.putString(100011, name);
        p_params.putString(100012, label);
        p_params.putString(100013, details);
        p_params.putString(100014, notes);
    }
}
