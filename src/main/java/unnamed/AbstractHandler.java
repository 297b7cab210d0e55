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

	public void onPause(Request2 saveList) {
	}
	
	public void onClose(Request2 parseUnsaved) {
	}

	public void onOpen(Request2 startClient) {
	}

	public void onResume(Request2 loadList) {
	}
}
