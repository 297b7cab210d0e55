/*
 * Wraps one attachment source for the picker list, deriving a display name, an icon index and
 * whether the row carries a check box. The constructor dispatches on the source's runtime type and
 * uses typeFromName for file-like sources. The resulting icon index selects a 16-pixel cell in the
 * renderer's icon strip.
 */
package unnamed;

public final class AttachmentItem {

    public Object source;

    public String name;

    public int type;

    /**
     * Meaningful only when checkable is true. The screen toggles it, and the controller reads it
     * when Ok collects the picks.
     */
    public boolean checked;

    public boolean checkable;

    /**
     * Only MailEntry sources become checkable. Any source that is not a MailEntry, FileEntry or
     * NamedEntry is cast to RecordEntry, so any other type throws ClassCastException.
     */
    public AttachmentItem(Object object) {

        source = object;

        if (object instanceof MailEntry) {

            checkable = true;

            MailEntry entry = (MailEntry) object;

            name = entry.name;

            type = MailEntry.mimeToType(entry.mimeType);

            String sizeText = entry.sizeText;
        }
        else if (object instanceof FileEntry) {

            FileEntry entry = (FileEntry) object;

            name = entry.getFile();

            type = typeFromName(name);

            MessageFormat.formatSize(entry.size());
        }
        else if (object instanceof NamedEntry) {

            NamedEntry entry = (NamedEntry) object;

            // Type 0 becomes a .vcf name with icon 9; any other type becomes an .ics name with
            // icon 10. These are the same indices typeFromName gives those extensions.
            name = entry.name + (entry.type == 0 ? ".vcf" : ".ics");

            type = entry.type == 0 ? 9 : 10;
        }
        else {

            RecordEntry record = (RecordEntry) object;

            name = record.name;

            type = typeFromName(name);

            MessageFormat.formatSize(record.secondaryId);
        }
    }

    // maps a file extension to its icon index
    private static int typeFromName(String name) {

        int type;

        int offset = name.lastIndexOf('.');

        if (offset == -1) {

            type = 8;
        }
        else if ((name = name.substring(offset)).length() == 1) {

            type = 8;
        }
        else if (name.indexOf("docx") != -1 || name.indexOf("doc") != -1) {

            type = 4;
        }
        else if (name.indexOf("xlsx") != -1 || name.indexOf("xls") != -1) {

            type = 3;
        }
        else if (name.indexOf("pptx") != -1 || name.indexOf("ppt") != -1) {

            type = 5;
        }
        else if (name.indexOf("pdf") != -1) {

            type = 0;
        }
        else if (name.indexOf("html") != -1 || name.indexOf("htm") != -1) {

            type = 1;
        }
        else if (name.indexOf("rt") != -1) {

            type = 6;
        }
        else if (name.indexOf("txt") != -1) {

            type = 7;
        }
        else if (name.indexOf("jpg") != -1 || name.indexOf("jpeg") != -1 || name.indexOf("png") != -1 || name.indexOf("gif") != -1) {

            type = 2;
        }
        else if (name.indexOf("vcf") != -1) {

            type = 9;
        }
        else if (name.indexOf("ics") != -1) {

            type = 10;
        }
        else if (name.indexOf("exe") != -1) {

            type = 11;
        }
        else if (name.indexOf("gz") != -1 || name.indexOf("zip") != -1) {

            type = 12;
        }
        else if (name.indexOf("eml") != -1) {

            type = 13;
        }
        else {

            type = 8;
        }

        return type;
    }
}
