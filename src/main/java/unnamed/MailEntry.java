/*
 * Describes one mail attachment and decodes a record's attachment list into such entries.
 * parseEntries reads a tab-separated list from field 0x7d8 of a MailRecord, with each entry
 * holding name, MIME type, size, path and flags separated by '|'. mimeToType maps a MIME type to a
 * numeric category.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class MailEntry {
    public MailRecord owner;
    public String name;
    public String mimeType;
    public int size;
    public String sizeText;
    public String path;
    public int index;
    public int state;
    public int flags;

    public MailEntry() {
    }

    /**
     * All three numeric arguments must be decimal strings, or Integer.valueOf throws
     * NumberFormatException. Here size is formatted as given, whereas parseEntries scales it.
     */
    public MailEntry(String name, String mimeType, String size, String index) {
        this.name = name;
        this.mimeType = mimeType;
        this.size = Integer.valueOf(size);
        this.sizeText = MessageFormat.formatSize(this.size);
        this.index = Integer.valueOf(index);
    }

    /**
     * Any image/ subtype gives 2, and anything unrecognised gives 8. A null mimeType passes every
     * equals check and then throws at startsWith.
     */
    public static int mimeToType(String mimeType) {
        if ("application/msword".equals(mimeType) || "application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(mimeType)) {
            return 4;
        }
        if ("application/vnd.ms-excel".equals(mimeType) || "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet".equals(mimeType)) {
            return 3;
        }
        if ("application/vnd.ms-powerpoint".equals(mimeType) || "application/vnd.openxmlformats-officedocument.presentationml.presentation".equals(mimeType)) {
            return 5;
        }
        if ("application/pdf".equals(mimeType)) {
            return 0;
        }
        if ("text/html".equals(mimeType)) {
            return 1;
        }
        if ("text/rtf".equals(mimeType)) {
            return 6;
        }
        if ("text/plain".equals(mimeType)) {
            return 7;
        }
        if (mimeType.startsWith("image/")) {
            return 2;
        }
        if ("text/x-vcard".equals(mimeType)) {
            return 9;
        }
        if ("text/calendar".equals(mimeType)) {
            return 10;
        }
        if ("application/octet-stream".equals(mimeType)) {
            return 11;
        }
        if ("application/x-zip-compressed".equals(mimeType)) {
            return 12;
        }
        if ("message/rfc822".equals(mimeType)) {
            return 13;
        }
        return 8;
    }

    /**
     * For example, "N1|text/plain|3|P1|1\tN2|image/png|10|P2|0" gives two entries with index 0 and
     * 1, sizes 3 and 10, and size texts formatted from 3072 and 10240.
     */
    public static MailEntry[] parseEntries(MailRecord mailRecord) {
        String attachmentsString = mailRecord.getString(0x7d8, "");
        // An empty field or the single value "0" means no attachments. A null field falls through,
        // and the NullPointerException from length() is caught below, which also gives an empty
        // array.
        if (attachmentsString != null && "".equals(attachmentsString)) {
            return new MailEntry[0];
        }

        try {
            int stringLength = attachmentsString.length();
            int stringParseOffset = 0;
            int entryCount = 0;
            Vector entries = new Vector();

            if (attachmentsString.equals("0")) {
                return new MailEntry[0];
            }

            while (stringParseOffset < stringLength) {
                int entryParsePos;

                // The entry ends at the next tab, or at the end of the string for the last entry.
                if ((entryParsePos = attachmentsString.indexOf("\t", stringParseOffset)) == -1) {
                    entryParsePos = stringLength;
                }

                MailEntry mailEntry = new MailEntry();
                mailEntry.owner = mailRecord;
                mailEntry.index = entryCount;

                int fieldParsePos = attachmentsString.indexOf("|", stringParseOffset);
                String attachmentName = attachmentsString.substring(stringParseOffset, fieldParsePos);
                try {
                    // The name is stored encoded. If decoding it as UTF-8 raises IOException, a
                    // second decodeBytes call is used instead.
                    mailEntry.name = RuntimeUtils.decodeBytes(Codec.decode(attachmentName), "UTF-8");
                } catch (IOException io) {
                    mailEntry.name = RuntimeUtils.decodeBytes(Codec.decode(attachmentName), "");
                }

                stringParseOffset = fieldParsePos + 1;

                fieldParsePos = attachmentsString.indexOf("|", stringParseOffset);
                mailEntry.mimeType = attachmentsString.substring(stringParseOffset, fieldParsePos);

                stringParseOffset = fieldParsePos + 1;

                fieldParsePos = attachmentsString.indexOf("|", stringParseOffset);
                mailEntry.size = Integer.parseInt(attachmentsString.substring(stringParseOffset, fieldParsePos));
                // The parsed size is kept as is, and only the display text is scaled by << 10,
                // that is times 1024: 3 becomes 3072.
                mailEntry.sizeText = MessageFormat.formatSize(mailEntry.size << 10);

                stringParseOffset = fieldParsePos + 1;

                fieldParsePos = attachmentsString.indexOf("|", stringParseOffset);
                mailEntry.path = attachmentsString.substring(stringParseOffset, fieldParsePos);

                stringParseOffset = fieldParsePos + 1;

                // Flags run from the last '|' to the end of the entry, so the final field needs no
                // trailing separator.
                String flagsString = attachmentsString.substring(stringParseOffset, entryParsePos);
                mailEntry.flags = RuntimeUtils.parseInt(flagsString, 0);


                stringParseOffset = entryParsePos + 1;

                entries.addElement(mailEntry);
                entryCount++;
            }

            MailEntry[] entriesArray = new MailEntry[entries.size()];
            entries.copyInto(entriesArray);
            return entriesArray;
        } catch (Exception e) {
            return new MailEntry[0];
        }
    }
}
