package unnamed;

public final class Message {
 
	public int code;
	public int[] ints;
	public Object[] objects;

	/**
	 * code and a2 are ignored: the code is always 0 and the object slot holds null.
	 */
	public Message(int code, int a1, Object a2) {
		this(0, new int[]{a1}, new Object[]{null});
	}

	public Message(int code, Object obj) {
		// ints stays null for object-only messages.
		this(code, null, new Object[]{obj});
	}

	public Message(int code, Object obj1, Object obj2) {
		this(code, null, new Object[]{obj1, obj2});
	}

	private Message(int code, int[] ints, Object[] objects) {
		this.code = code;
		this.ints = ints;
		this.objects = objects;
	}
}
