/*
 * Carries out the attachment uploads that UploadHandlerBase.startUpload queues. Event 1000 arrives
 * with a jz callback and an UploadRequest. For type 1 it builds a multipart body with the encoded
 * name and data, then starts an HTTP request on the "context.http" worker with the jz as the
 * transfer's attachment. When the worker reports 7799001 or 7799002, that jz is added to the
 * service queue, which carries the stored completion back to the owner.
 */
package unnamed;

public final class AttachmentUploader extends UploadHandlerBase {

	public final int handleEvent(int event_lo, int event_hi, int value0, int value1, Object arg0, Object arg1, Object arg2) {
		switch (event_lo) {
			case 900001:

				switch (event_hi) {

					case 1000: {
						jz attachment = (jz)arg0;
						UploadRequest request = (UploadRequest)arg1;

						
						// send to application server
						if (request.type == 1) {

							// encode file data to send
							byte[] name64encoded = RuntimeUtils.toBytes(request.fileName, "UTF-8");
							// Only the first count bytes of the buffer are encoded, so spare
							// capacity is not sent. The name goes out twice: plain as "id" and as
							// the encoded UTF-8 bytes in "id64".
							String data64encoded = Codec.encode(request.data.buffer, 0, request.data.count);
							String id64encoded = Codec.encode(name64encoded, 0, name64encoded.length);

							ByteBuffer multipart = new ByteBuffer();

							MultipartPart.writeBoundary(multipart);
							MultipartPart.writeFormField(multipart, "id", request.fileName);
							MultipartPart.writeFormField(multipart, "id64", id64encoded);
							MultipartPart.writeFormField(multipart, "type", "at");
							MultipartPart.writeFormField(multipart, "a", data64encoded);
							MultipartPart.writeBoundaryEnd(multipart);

							// start the upload
							HttpWorker downloadWorker = (HttpWorker)RuntimeUtils.getAttribute("context.http");
							downloadWorker.startRequest(this, 7799001, 7799002, 0, 7799003, request.url, 0, attachment, multipart);
						}
					}
					break;

					// Both codes are handled alike, so the owner is called back whichever one the
					// worker reports.
					case 7799001:
					case 7799002: {
						// hand the owner's event back to the queue
						HttpTransfer transfer = (HttpTransfer)arg0;
						jz attachment = (jz)transfer.attachment;
						
						EventQueue eventQueue = (EventQueue)RuntimeUtils.getAttribute("service.queue");
						eventQueue.addEvent(attachment);
						
					}
					break;
				}
			break;
		}

		return 0;
	}
}
