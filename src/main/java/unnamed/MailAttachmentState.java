/*
 * Pairs an outgoing mail with the index of its next entry to upload.
 */
package unnamed;

public final class MailAttachmentState {

	public MailRecord mail;
	public int index;
}
