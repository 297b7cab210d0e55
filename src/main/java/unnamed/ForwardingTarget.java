/*
 * Re-posts every event to the wrapped handler through GameMidlet.postEvent, so it runs later via
 * Display.callSerially; handleEvent returns 0 immediately.
 */
package unnamed;

final class ForwardingTarget implements EventHandler {
 
	private EventHandler target;

	/**
	 * Constructor for the ForwardingTarget object
	 */
	public ForwardingTarget(EventHandler target) {
		this.target = target;
	}

	public final int handleEvent(int code, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3) {
		GameMidlet.getInstance().postEvent(target, code, arg1, arg2, arg3, data1, data2, data3);
		return 0;
	}
}
