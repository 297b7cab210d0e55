/*
 * Runnable that delivers one event to its handler, setting the canvas processing flag around the
 * call and then flushing pending paint.
 */
package unnamed;

public final class DispatchTask extends jz implements Runnable {

	/**
	 * Constructor for the DispatchTask object
	 */
	public DispatchTask(EventHandler handler, int event, int a, int b, int c, Object data1, Object data2, Object data3) {
		super(handler, event, a, b, c, data1, data2, data3);
	}

	public final void run() {
		MainCanvas.getInstance().processing = true;
		target.handleEvent(code, arg1, arg2, arg3, data, data2, data3);
		MainCanvas.getInstance().processing = false;
		MainCanvas.getInstance().flushPaint();
	}
}
