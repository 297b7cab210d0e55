/*
 * Tree node holding a label, numeric code, group and index, plus optional children. The filtering
 * constructor keeps every child in original and reuses children as a buffer that create refills
 * with the visible ones; size reports how many are in use. readFrom and writeTo exchange four
 * bytes. Only when children exists do they also exchange a count byte and then each child in turn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tree node
 */
public final class TreeNode
    implements RecordReader {

	public TreeNode() {
        visible = true;
        index = -1;
    }

	public TreeNode(String item, int code) { 
        this(item, code, 0, -1); 
    }

	public TreeNode(String item, int code, int flag) 
    { 
        this(item, code, flag, -1); 
    }

	public TreeNode(String item, int code, int flag, int index) {
		visible =  true;
        this.index = -1;
		label  = item;
		this.code = code;
		group  = flag;
        this.index = index;
	}

	/**
	 * length equals the array length, so size counts every child here.
	 */
	public TreeNode(String item, TreeNode[] children) {
        visible = true;
        index = -1;
		label  = item;
		this.children = children;
        length = this.children.length;
	}

	public TreeNode(String item, TreeNode[] children, boolean visible) {
        this.visible = true;
        index = -1;
		label  = item;
		this.children = children;
        // original has the same length as children, so create can never overflow the buffer.
        this.original = new TreeNode[children.length];
        System.arraycopy(children, 0, original, 0, children.length);
		length = original.length;
        filtered = true;
	}

	public TreeNode expand() { expanded = true; return this; }

    /**
     * Compacts visible originals to the front: four originals with the second hidden give length 3
     * and children o0, o2, o3. Later slots keep stale entries that size hides. Unfiltered nodes
     * are left unchanged.
     */
    public void create() {
        if( filtered ){
            length = 0;
            for( int i = 0; i < original.length; i++ ){
                if( original[i].visible ){
                    children[length++] = original[i];
                }
            }
        }
    }

	/**
	 * Returns 0 when there is no children array, whatever length holds.
	 */
	public int size() { return (children != null ) ? length : 0; }

    /**
     * Reads the object's fields from the input stream.
     * @param in the input stream
     * @exception IOException if an I/O error occurs
     */
    public void readFrom(DataInputStream in) throws IOException
    {
        code = in.readByte();
        group = in.readByte();
        index = in.readByte();
        expanded = in.readByte() != 0;
        // A child list is read only if this node already has a children array, so reader and
        // writer need the same shape. Existing children are reused by position and extra ones are
        // created. A negative count throws NegativeArraySizeException.
        if( children != null ){
            byte count = in.readByte();
            TreeNode[] previous = children;
            children = new TreeNode[count];
            for( int i = 0; i < count; i++ ){
                children[i] = ( i < previous.length && previous[i] != null ) ? previous[i] : new TreeNode();
                children[i].readFrom(in);
            }
        }
    }

    /**
     * Writes the object's fields to the output stream.
     * @param out the output stream
     * @exception IOException if an I/O error occurs
     */
    public void writeTo(DataOutputStream out) throws IOException
    {
        out.writeByte(code);
        out.writeByte(group);
        out.writeByte(index);
        out.writeByte(expanded ? 1 : 0);
        if( children != null ){
            // Writes all children.length slots, not just size().
            out.writeByte(children.length);
            for( int i = 0; i < children.length; i++ ){
                children[i].writeTo(out);
            }
        }
    }

    private boolean filtered;
    private int length;
	public String label;
	public int code;
	public int group;
    public int index;
	public boolean expanded;
	public boolean visible;
	public TreeNode[] children;
    public TreeNode[] original;

}
