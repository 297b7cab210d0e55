package unnamed;

public final class Message {
 
	public int code;
	public int[] ints;
	public Object[] objects;

	/**
	 * Builds a message holding code, a1 as its int and a2 as its object.
	 */
	public Message(int code, int a1, Object a2) {
		this(code, new int[]{a1}, new Object[]{a2});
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
