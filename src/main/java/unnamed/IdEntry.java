/*
 * Holds just a key and a name: bindTo takes the Identifier key and field 10000, while readFrom and
 * writeTo keep the key as two Uuid halves under Config keys 5 and 6 and the name under 100011.
 */
package unnamed;

public final class IdEntry extends ListItem
{
    public String name;

    public final void bindTo(int p_item_type, RecipientRecord p_entry)
    {
        key = (Identifier)p_entry.get(990099002);
        name = p_entry.getString(10000, "");
    }

    public final int compareTo(Object p_cell2)
    {
        IdEntry id2 = (IdEntry)p_cell2;
        // Negated, so sortSimple, which sorts descending, lists names in ascending order.
        return -name.compareTo(id2.name);
    }

    public final boolean matches(String p_query_string)
    {
        // A case-sensitive substring test on name; an empty query matches every entry.
        if (name.indexOf(p_query_string) == -1) {
            return false;
        } else return true;
    }

    public final void readFrom(Config p_params)
    {
        super.readFrom(p_params);
        long mostSigBits = p_params.getLong(5, 0L);
        long leastSigBits = p_params.getLong(6, 0L);
        key = new Uuid(mostSigBits, leastSigBits);
        name = p_params.getString(100011, "");
    }

    public final void writeTo(Config p_params)
    {
        super.writeTo(p_params);
        p_params.putLong(5, ((Uuid)key).mostSigBits);
        p_params.putLong(6, ((Uuid)key).leastSigBits);
        p_params.putString(100011, name);
    }
}
