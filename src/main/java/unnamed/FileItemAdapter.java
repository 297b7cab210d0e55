/*
 * Converts file entries to and from a tab-joined text form and keeps a cache of entries keyed by
 * the hash of their path. describe writes rootPath, a tab, then path. resolve splits that text
 * back into two parts and returns the entry that store cached for that path hash; if there is
 * none, it creates a new entry, which it does not cache. The other methods forward to a FileEntry
 * and return null or 0 for any other object.
 */
package unnamed;

import java.io.IOException;

public class FileItemAdapter
{
    public IntHashMap entries;
    
    public FileItemAdapter() {
        entries = new IntHashMap();
    }
    
    public String describe(final Object o) {
        if (o instanceof FileEntry) {
            final FileEntry fileEntry = (FileEntry)o;
            return new StringBuffer().append(fileEntry.rootPath).append("\t").append(fileEntry.path).toString();
        }
        return null;
    }
    
    public Object resolve(final String s) {
        final String[] split = MessageFormat.split(s, '\t', 2);
        final FileEntry value;
        if ((value = (FileEntry)entries.get(split[1].hashCode())) != null) {
            return value;
        }
        return FileEntry.create(split[0], split[1]);
    }
    
    public String fileOf(final Object o) {
        if (o instanceof FileEntry) {
            return ((FileEntry)o).getFile();
        }
        return null;
    }
    
    public int sizeOf(final Object o) {
        if (o instanceof FileEntry) {
            return ((FileEntry)o).size();
        }
        return 0;
    }
    
    public ByteBuffer openStream(final Object o) {
        try {
            if (!(o instanceof FileEntry)) {
                return null;
            }
            return ((FileEntry)o).getStream();
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    public void store(final Object o) {
        if (o instanceof FileEntry) {
            final FileEntry fileEntry = (FileEntry)o;
            entries.put(fileEntry.path.hashCode(), fileEntry);
        }
    }
}
