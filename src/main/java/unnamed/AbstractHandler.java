package unnamed;

/**
 * A no-op base handler with no commands. It ignores requests and lifecycle events and reports
 * every response as not handled.
 */
public class AbstractHandler extends RequestHandler {
	
	protected String[] getCommandNames() {
		return new String[] {};
	}

	protected void handleRequest(Request request) {
	}

	protected boolean handleResponse(Request3 response) {
		return false;
	}

	public void onPause(HandlerContext saveList) {
	}
	
	public void onClose(HandlerContext parseUnsaved) {
	}

	public void onOpen(HandlerContext startClient) {
	}

	public void onResume(HandlerContext loadList) {
	}
}
