/*
 * Holds one attachment upload: the URL, the mode, the file name, the data and its mail's upload
 * state.
 */
package unnamed;

public final class UploadRequest {

	public String url;
	public int type;
	public String fileName;
	public ByteBuffer data;
	public MailAttachmentState mail;
}
