package unnamed;

/**
 * Registers as the attachment upload handler. startUpload queues the work, and subclasses do it in
 * handleEvent.
 */
public abstract class UploadHandlerBase implements EventHandler {

	public UploadHandlerBase() {
		RuntimeUtils.setAttribute("ext.handler.attachmentupload", this);
	}

	public final void startUpload(EventHandler owner, int response, int action, UploadRequest request) {
		EventQueue queue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
		// The owner's completion event is packed as arg0 and always targets 302002 with the
		// request. The response and action arguments are not used.
		queue.enqueueWithTarget(this, 900001, 1000, 0, 0, new jz(owner, 900001, 302002, 0, 0, request, null, null), request, null);
	}

	public int handleEvent(int event_lo, int event_hi, int value0, int value1, Object arg0, Object arg1, Object arg2) {
		return 0;
	}
}
