package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A JSR-75 file or directory: rootPath is the directory holding it, path its full path under "file:///".
 */
public final class FileEntry implements Sortable {
    public String rootPath;
    public String path;
    public boolean isDirectory;
    public boolean inUserStorage;

    public static FileEntry create(String root, String name) {
        FileEntry entry = new FileEntry();
        int slash = name.indexOf('/');
        entry.rootPath = root;
        // A name with a slash before its last character is taken as a full path, and any other
        // name is appended to root. With root "e:/docs/", "a.txt" gives "e:/docs/a.txt" and
        // "e:/x/a.txt" is kept as it is, while "sub/" has its only slash last and so becomes
        // "e:/docs/sub/".
        entry.path = slash != -1 && slash < name.length() - 1 ? name : root + name;
        // An empty path, or one ending in a slash, marks a directory.
        entry.isDirectory = entry.path.length() == 0 || entry.path.endsWith("/");
        return entry;
    }

    /**
     * Creates nothing: write creates the file once the user has confirmed the download.
     */
    public final void open(int mode) throws IOException {
    }

    public final String getFile() {
        // A trailing slash is dropped first so that a directory yields its own name;
        // "e:/docs/sub/" gives "sub".
        String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public final int size() {
        try {
            FileConnection connection = connect(Connector.READ);
            try {
                return (int) connection.fileSize();
            } finally {
                connection.close();
            }
        } catch (IOException e) {
            // If the file cannot be opened or queried, the size is reported as 0 and no exception
            // is thrown.
            return 0;
        }
    }

    public final ByteBuffer getStream() throws IOException {
        FileConnection connection = connect(Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                ByteBuffer buffer = new ByteBuffer();
                buffer.fill(in);
                return buffer;
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }

    public final void write(ByteBuffer data) throws IOException {
        FileConnection connection = connect(Connector.READ_WRITE);
        try {
            if (!connection.exists()) {
                connection.create();
            }
            // Truncating to zero before writing means an existing longer file keeps no old bytes
            // past the new data.
            connection.truncate(0);
            OutputStream out = connection.openOutputStream();
            try {
                out.write(data.buffer, 0, data.count);
            } finally {
                out.close();
            }
        } finally {
            connection.close();
        }
    }

    private FileConnection connect(int access) throws IOException {
        return (FileConnection) Connector.open("file:///" + path, access);
    }

    /**
     * Negated, as the app's other list items are, so sortSimple, which sorts descending, lists
     * "[Current folder]" first and then the names from A to Z.
     */
    public final int compareTo(Object other) {
        return -toString().toLowerCase().compareTo(other.toString().toLowerCase());
    }

    public final boolean equals(Object other) {
        return other instanceof FileEntry && path.equals(((FileEntry) other).path);
    }

    public final int hashCode() {
        return path.hashCode();
    }

    public final String toString() {
        if (inUserStorage) {
            return "[Current folder]";
        }
        return isDirectory ? getFile() + "/" : getFile();
    }
}
