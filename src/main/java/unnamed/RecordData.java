/*
 * Record serialized field by field, in one fixed order shared by readFrom and writeTo: byte fields
 * and modified UTF-8 strings, then a flag byte. Only when the flag is set do extra and a TreeNode
 * child follow. owner and depth never go through the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordData
    implements RecordReader {

    public RecordData(int kind, EventHandler owner,
        int level, String title,
        int priority, String name,
        int flags, String label,
        int rank,  TreeNode child, int extra) {
        this.level = 7;
        this.kind = kind;
        this.owner = owner;
        this.level = level;
        this.title = title;
        this.priority = priority;
        this.name = name;
        this.flags = flags;
        this.label = label;
        this.rank = rank;
        this.child = child;
        this.extra = extra;
        this.depth = 1;
    }

    /**
     * Reads the object's fields from the input stream.
     * @param in the input stream
     * @exception IOException if an I/O error occurs
     */
    public void readFrom(DataInputStream in) throws IOException
    {
        // Integer fields travel as single bytes: writeByte keeps the low 8 bits and readByte
        // sign-extends, so 200 reads back as -56.
        kind = in.readByte();
        level = in.readByte();
        title = in.readUTF();
        priority = in.readByte();
        name = in.readUTF();
        flags = in.readByte();
        label = in.readUTF();
        rank = in.readByte();
        // Any nonzero flag means a child follows. Without one, the existing child and extra are
        // left untouched.
        boolean hasChild = in.readByte() != 0;
        if( hasChild ){
            extra = in.readByte();
            // A fresh TreeNode has no children array, so its readFrom reads only its four byte
            // fields.
            child = new TreeNode();
            child.readFrom(in);
        }
    }

    /**
     * Writes the object's fields to the output stream.
     * @param out the output stream
     * @exception IOException if an I/O error occurs
     */
    public void writeTo(DataOutputStream out) throws IOException
    {
        out.writeByte(kind);
        out.writeByte(level);
        // title, name and label must be non-null, since writeUTF cannot encode null.
        out.writeUTF(title);
        out.writeByte(priority);
        out.writeUTF(name);
        out.writeByte(flags);
        out.writeUTF(label);
        out.writeByte(rank);
        out.writeByte(child != null ? 1 : 0);
        if( child != null ){
            out.writeByte(extra);
            child.writeTo(out);
        }
    }

    private int kind;
    public EventHandler owner;
    public int level;
	public String title;
	public int priority;
	public String name;
    public int flags;
	public String label;
	public int rank;
    public TreeNode child;
    public int extra;
    public int depth;

}
