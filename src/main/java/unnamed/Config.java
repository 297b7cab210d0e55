/*
 * Stores values under int keys and reads them back as a string, long, int, byte, char or boolean,
 * whatever type was stored, falling back to the given default. readFrom and writeTo share one
 * layout: an entry count, then for each entry its key, the entry's kind byte, a type tag and the
 * value. A nested Config writes and reads itself inside that layout. set stores ints as text,
 * which the getters parse back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An int-keyed record of typed values. Reads convert between the stored type and the asked one,
 * and the whole record reads and writes itself through data streams.
 */
public class Config extends IntHashMap implements RecordReader {
    /**
     * Type tags written before each value; 0 from typeOf means the value is not written at all.
     */
    private static final byte INT = 1, LONG = 2, STRING = 3, BOOLEAN = 4, BYTES = 5, CONFIG = 6, BYTE = 7;

    public final String getString(int key) {
        return getString(key, null);
    }

    public final String getString(int key, String def) {
        Object v = get(key);
        if (v == null) {
            return def;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? "1" : "0";
        }
        return v.toString();
    }

    public final long getLong(int key, long def) {
        Object v = get(key);
        if (v instanceof Integer) {
            return ((Integer) v).intValue();
        } else if (v instanceof Long) {
            return ((Long) v).longValue();
        } else if (v instanceof Byte) {
            return ((Byte) v).byteValue();
        } else if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        } else if (v instanceof String) {
            // Text is parsed after trimming, so a value stored with set(key, 42) reads back as 42;
            // text that is not a number gives def.
            try {
                return Long.parseLong(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public final int getInt(int key, int def) {
        // A value wider than int is cut to its low 32 bits.
        return (int) getLong(key, def);
    }

    public final byte getByte(int key, byte def) {
        return (byte) getLong(key, def);
    }

    public final char getChar(int key, char def) {
        String s = getString(key, null);
        return (s == null || s.length() == 0) ? def : s.charAt(0);
    }

    public final boolean getBoolean(int key, boolean def) {
        Object v = get(key);
        if (v instanceof String) {
            // Text counts as true when it is "true" or parses to a non-zero number. Any other
            // text, such as "yes", gives false rather than def.
            return "true".equals(v) || getLong(key, 0) != 0;
        }
        return v == null ? def : getLong(key, 0) != 0;
    }

    public final void set(int key, int value) {
        // Stored as decimal text, not as an Integer, so writeTo saves it with the string tag.
        put(key, String.valueOf(value));
    }

    public final void setLong(int key, long value) {
        put(key, new Long(value));
    }

    public final void putLong(int key, long value) {
        put(key, new Long(value));
    }

    public final void put(int key, long value) {
        put(key, new Long(value));
    }

    public final void put(int key, byte value) {
        put(key, new Byte(value));
    }

    public final void setString(int key, String value) {
        put(key, value);
    }

    public final void putString(int key, String value) {
        put(key, value);
    }

    public final void setBoolean(int key, boolean value) {
        put(key, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * The name kept under key Integer.MAX_VALUE, which lists show (an account's name).
     */
    public String toString() {
        return getString(Integer.MAX_VALUE);
    }

    /**
     * Replaces the contents with a record written by writeTo.
     */
    public void readFrom(DataInputStream in) throws IOException {
        // Entries already present are dropped, so the record holds exactly what the stream held.
        clear();
        for (int n = in.readInt(); n > 0; --n) {
            int key = in.readInt();
            byte kind = in.readByte();
            Object value;
            // The string tag and any unknown tag both read a UTF string.
            switch (in.readByte()) {
                case INT: value = new Integer(in.readInt()); break;
                case LONG: value = new Long(in.readLong()); break;
                case BOOLEAN: value = in.readBoolean() ? Boolean.TRUE : Boolean.FALSE; break;
                case BYTE: value = new Byte(in.readByte()); break;
                case BYTES: {
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    value = data;
                    break;
                }
                case CONFIG: {
                    Config c = new Config();
                    c.readFrom(in);
                    value = c;
                    break;
                }
                default: value = in.readUTF(); break;
            }
            // putInternal is given the kind byte read here; writeTo writes each entry's kind back
            // out.
            putInternal(kind, key, value);
        }
    }

    /**
     * Writes every entry whose value is a number, text, flag, byte array or nested Config.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        // The count comes first in the stream, so a first pass counts only the entries that will
        // actually be written.
        int n = 0;
        for (HashEntryIterator it = entryIterator(); it.hasNext(); ) {
            if (typeOf(it.next().value) != 0) {
                ++n;
            }
        }
        out.writeInt(n);
        for (HashEntryIterator it = entryIterator(); it.hasNext(); ) {
            IntHashEntry e = it.next();
            byte type = typeOf(e.value);
            if (type == 0) {
                continue;
            }
            out.writeInt(e.key);
            out.writeByte(e.kind);
            out.writeByte(type);
            switch (type) {
                case INT: out.writeInt(((Integer) e.value).intValue()); break;
                case LONG: out.writeLong(((Long) e.value).longValue()); break;
                case BOOLEAN: out.writeBoolean(((Boolean) e.value).booleanValue()); break;
                case BYTE: out.writeByte(((Byte) e.value).byteValue()); break;
                case BYTES: out.writeInt(((byte[]) e.value).length); out.write((byte[]) e.value); break;
                // A nested Config writes its own count and entries here, and readFrom reads them
                // back by recursion.
                case CONFIG: ((Config) e.value).writeTo(out); break;
                default: out.writeUTF((String) e.value); break;
            }
        }
    }

    private static byte typeOf(Object v) {
        // Anything else, such as another object or null, gives 0 and is left out by writeTo.
        return v instanceof Integer ? INT : v instanceof Long ? LONG : v instanceof String ? STRING
                : v instanceof Boolean ? BOOLEAN : v instanceof byte[] ? BYTES : v instanceof Config ? CONFIG
                : v instanceof Byte ? BYTE : 0;
    }
}
