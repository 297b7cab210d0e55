/*
 * Supplies a do-nothing RequestHandler: it claims no command names, ignores requests and all four
 * lifecycle callbacks, and reports every response as unhandled by returning false.
 */
package unnamed;

public class AbstractHandler extends RequestHandler {
	
	protected String[] getCommandNames() {
		return new String[] {};
	}

	protected void handleRequest(Request request) {
	}

	protected boolean handleResponse(XmlReplyReader response) {
		return false;
	}

	public void onPause(SyncJob saveList) {
	}
	
	public void onClose(SyncJob parseUnsaved) {
	}

	public void onOpen(SyncJob startClient) {
	}

	public void onResume(SyncJob loadList) {
	}
}
