/*
 * Binds a list entry from a RecipientRecord, keeping a status code, a one-line text, a time and a
 * level string, and saves or restores them in a Config under keys 1 to 6. bindTo picks the record
 * fields by item type, trims the text to its first line and passes it through setText. readFrom
 * and writeTo use the same keys, so a saved entry reads back the same. ItemRenderer draws these
 * fields, and PimService calls matches with a query it has already lowercased.
 */
package unnamed;

public class BaseItem extends ListItem
{
    /**
     * Item type given to ItemFactory.getEntry; ItemRenderer draws extra lines only when it is 2.
     */
    public int kind;
    public int statusCode;
    public String text;
    public long time;
    public String level;

    public void bindTo(int p_item_type, RecipientRecord info)
    {
        statusCode = info.getInt(3, 0);
        key = (Uuid)info.get(990099002); // uid

        String message;

        // Types 2 and 3 read different record fields; any other type leaves text, time and level
        // as they were.
        switch (p_item_type) {
            case 2:
                message = info.getString(30000, "");

                int index = 0;
                int length = message.length();

                while (index < length && message.charAt(index) <= ' ') ++index;

                // Skips leading characters up to space, then cuts at the first newline and drops
                // control characters before it. For "  Title\r\nBody" index is 2, the newline is
                // at 8, lastNonWs backs up to 7, and the text becomes "Title". With no newline,
                // end stays -1 and message is kept whole.
                int end = message.indexOf('\n', index);
                int lastNonWs = end;

                while (index < lastNonWs && message.charAt(lastNonWs - 1) < 0x20) --lastNonWs;
                if (lastNonWs > index) end = lastNonWs;

                if (end != -1) message = message.substring(index, end);

                setText(message);
                time = info.getLong(30001, 0L); // date
                message = info.getString(30004, "");

                // Maps the one-letter code to a digit string that ItemRenderer parses as an index
                // into UiStrings.taskStatuses; an unknown or empty code gives "0".
                if ("N".equals(message)) {
                    level = "1";
                } else if ("I".equals(message)) {
                    level = "2";
                } else if ("W".equals(message)) {
                    level = "3";
                } else if ("D".equals(message)) {
                    level = "4";
                } else if ("C".equals(message)) {
                    level = "5";
                } else {
                    level = "0";
                }

                break;

            case 3:
                message = info.getString(40001, "");

                index = 0;
                length = message.length();

                while (index < length && message.charAt(index) <= ' ') ++index;

                end = message.indexOf('\n', index);
                lastNonWs = end;

                while (index < lastNonWs && message.charAt(lastNonWs - 1) < 0x20) --lastNonWs;
                if (lastNonWs > index) end = lastNonWs;

                if (end != -1) message = message.substring(index, end);

                setText(message);
                time = info.getLong(40003, 0L); // date
                break;

            default:

                break;
        }
    }

    final void setText(String text)
    {
        // Cuts at the first \n, \r or U+2029 paragraph separator, so "a\rb" becomes "a"; text
        // without any of them keeps its full length.
        char[] chars = text.toCharArray();
        int length = chars.length;

        for (int i = 0; i < chars.length; ++i) {
            if (
                chars[i] == '\n' ||
                chars[i] == '\r' ||
                chars[i] == '\u2029')
            {
                length = i;
                break;
            }
        }

        this.text = text.substring(0, length);
    }

    public String getText()
    {
        return text;
    }

    public void readFrom(Config p_params)
    {
        super.readFrom(p_params);
        statusCode = p_params.getInt(1, 0);
        text = p_params.getString(2, "").trim();
        time = p_params.getLong(3, 0L);
        level = p_params.getString(4, "");

        // The key is stored as the two halves of a Uuid under keys 5 and 6; writeTo needs key to
        // be a Uuid or its cast throws.
        long mostSigBits = p_params.getLong(5, 0L);
        long leastSigBits = p_params.getLong(6, 0L);
        key = new Uuid(mostSigBits, leastSigBits);
    }

    public void writeTo(Config p_params)
    {
        super.writeTo(p_params);
        p_params.set(1, statusCode);
        p_params.putString(2, text);
        p_params.putLong(3, time);
        p_params.putString(4, level);
        p_params.putLong(5, ((Uuid)key).mostSigBits);
        p_params.putLong(6, ((Uuid)key).leastSigBits);
    }

    /**
     * Matches the text against the lowercased search; subclasses override this.
     */
    public boolean matches(String p_query_string)
    {
        return text != null && text.toLowerCase().indexOf(p_query_string) != -1;
    }
}
