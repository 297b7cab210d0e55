/*
 * Sends a buffer's bytes to a URL as one multipart form field named "data", holding the
 * Codec-encoded bytes, through the HttpWorker stored under "context.http", then reacts to that
 * worker's callbacks under command 900001. Completion id 7799001 hands the response buffer to
 * parseResult together with the request's info handler. Failure id 7799002 reports an error
 * through sendErrorResponse, first notifying the handler with 998877123 when the failure is a
 * SecurityException, and resends the request once when the failure carries no exception at all.
 */
package unnamed;

import java.util.Date;

public final class HttpRequestHandler extends XmlRequestHandler {
	protected final void process(String url, RequestHandler info, ByteBuffer buffer) {
		ByteBuffer body = new ByteBuffer();
		// The opening boundary, the field and the closing boundary are written in this order to
		// form the body that is handed to both the HttpRequest and the worker.
		MultipartPart.writeBoundary(body);
		MultipartPart.writeFormField(body, "data", Codec.encode(buffer.buffer, 0, buffer.count));
		MultipartPart.writeBoundaryEnd(body);
		
		HttpRequest request = new HttpRequest(url, info, body);
		System.out.println(new Date() + " sending request to server via HTTP");
		HttpWorker http = (HttpWorker) RuntimeUtils.getAttribute("context.http");
		http.startRequest(this, 7799001, 7799002, 0, 7799003, url, 0, request, body);
	}
	
	public final int handleEvent(int commandId, int uniqueId, int p1, int p2, Object paramObject, Object sender, Object extra) {
		switch (commandId) {
			case 900001:
				switch (uniqueId) {
					case 7799001: {
						System.out.println(new Date() + " request complete");
						HttpTransfer job = (HttpTransfer) paramObject;
						HttpRequest request = (HttpRequest) job.attachment;
						parseResult(request.info, job.buffer);
						return 0;
					}
					case 7799002: {
						if (extra != null) {
							if (extra instanceof SecurityException) {
								HttpTransfer job = (HttpTransfer) paramObject;
								HttpRequest request = (HttpRequest) job.attachment;
								request.info.handleEvent(900001, 998877123, 0, 0, null, null, null);
								sendErrorResponse(request.info);
							} else {
								HttpTransfer job = (HttpTransfer) paramObject;
								HttpRequest request = (HttpRequest) job.attachment;
								sendErrorResponse(request.info);
							}
						} else {
							HttpTransfer job = (HttpTransfer) paramObject;
							HttpRequest request = (HttpRequest) job.attachment;
							// flags counts failed attempts on this request object: the first
							// failure raises it to 1 and resends with the same URL and stored
							// options, and the second raises it to 2 and reports the error.
							HttpRequest info = request; info.flags++;
							// retry the failed request once
							if (info.flags < 2) {
								HttpWorker http = (HttpWorker) RuntimeUtils.getAttribute("context.http");
								http.startRequest(this, 7799001, 7799002, 0, 7799003, info.url, 0, info, info.options);
							} else {
								sendErrorResponse(info.info);
							}
						}
						return 0;
					}
					default:
						return super.handleEvent(commandId, uniqueId, p1, p2, paramObject, sender, extra);
				}
				
			default:
				break;
		}
		return 0;
	}
}
