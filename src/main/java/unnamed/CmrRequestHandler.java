/*
 * Turns listener calls into "cmr" requests and routes their replies back to those listeners. Each
 * create method fills a Request with its type, owner, values code and args or payload, stores it
 * and asks for approval, then returns the request's stream. handleRequest later renders the
 * request by its type into one <cmr .../> element and sends it through registry. handleResponse
 * matches a "cmr" reply to its stored request by the id attribute, removes the request, decodes
 * the reply text into bytes and passes the result to the owner according to the request type. Body
 * replies take an extra step: they are posted on "service.queue" back to this handler, whose
 * handleEvent appends the decoded text to the mail before notifying the owner.
 */
package unnamed;

import java.io.IOException;

// Builds "cmr" requests (mail bodies, photos, attachments, lists) and dispatches their responses.
public final class CmrRequestHandler extends RequestHandler  {

    /**
     * Request type for mail bodies. createBodyRequest sets it and both switch statements test it;
     * the other request types appear as literals.
     */
    private static final int REQ_BODY = 12;

    /**
     * The one name listed here matches the element name that handleResponse checks before it does
     * anything.
     */
    protected final String[] getCommandNames() {
        return new String[] { "cmr" };
    }

    public CmrRequestHandler() {
        // Registers this instance under "handler.ch" as soon as it is built, so a second instance
        // replaces the first in RuntimeUtils.
        RuntimeUtils.setAttribute("handler.ch", this);
    }

    /**
     * Queues a "cid" lookup. args[0] becomes the type attribute and values[0] carries id back to
     * the owner; arg0 and extra are not used. Type 62 is sent through the shared 42/62 branch of
     * handleRequest, and its reply goes through parseBody.
     */
    public final PushTask createCidRequest(EventHandler listener, int arg0, int id, Object extra) {
        Request request;
        (request = new Request(this, 61)).type = 62;
        request.priority = 61;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        // retryCount is later passed as the event code in every handleEvent call made on the
        // owner.
        request.retryCount = 900001;
        request.values = new int[] { id };
        request.args = new Object[] { "cid", null };
        // storeRequest comes before requestApproval. handleResponse later finds this request with
        // RequestHandler.findRequest, using the reply's id attribute.
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * Works like createCidRequest, except that "sid" is sent as the type attribute.
     */
    public final PushTask createSidRequest(EventHandler listener, int arg0, int id, Object extra) {
        Request request;
        (request = new Request(this, 61)).type = 62;
        request.priority = 61;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        request.retryCount = 900001;
        request.values = new int[] { id };
        request.args = new Object[] { "sid", null };
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * key and value go into args. key becomes the type attribute, and value is handed to the owner
     * as the last handleEvent argument when the reply arrives; id is not sent.
     */
    public final PushTask createImageRequest(EventHandler listener, int arg0, int id, String key, Object value) {
        Request request;
        (request = new Request(this, 41)).type = 42;
        request.priority = 41;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        request.retryCount = 900001;
        request.values = new int[] { 20020 };
        request.args = new Object[] { key, value };
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * The mail itself is the payload. handleRequest reads its field 1007 as aid and its field 1015
     * as p, and handleEvent later appends to this same object.
     */
    public final PushTask createBodyRequest(EventHandler listener, int arg0, int id, MailRecord mail) {
        Request request;
        (request = new Request(this, 11)).type = REQ_BODY;
        request.priority = 11;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        request.retryCount = 900002;
        request.values = new int[] { 1002 };
        request.payload = mail;
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * path is sent as the aid attribute and photoId as res. The decoded reply goes to the owner
     * unchanged.
     */
    public final PushTask createPhotoRequest(EventHandler listener, int arg0, int id, String path, String photoId) {
        Request request;
        (request = new Request(this, 21)).type = 22;
        request.priority = 21;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        request.retryCount = 900001;
        request.values = new int[] { 900020 };
        request.args = new Object[] { photoId };
        request.payload = path;
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * values holds {91001, slideIndex, 0}. slideIndex is sent as p and the attachment's own index
     * as idx. The third value selects the "slide" kind only when it is 1, and this method sets it
     * to 0. When the reply arrives, the attachment's state field is updated from rc and np.
     */
    public final PushTask createSlideRequest(EventHandler listener, int arg0, int id, MailEntry attachment, int slideIndex, String caption, int extra) {
        Request request;
        (request = new Request(this, 31)).type = 32;
        request.priority = 31;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        request.retryCount = 90005;
        request.values = new int[] { 91001, slideIndex, 0 };
        request.args = new Object[] { caption };
        request.payload = attachment;
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * Sends type "alist" with idx "2", both as plain strings, through the inline branch of
     * handleRequest; arg0 and id are not used.
     */
    public final PushTask createListRequest(EventHandler listener, int arg0, int id) {
        Request request;
        (request = new Request(this, 51)).type = 52;
        request.priority = 51;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = listener;
        request.retryCount = 900001;
        request.values = new int[] { 102 };
        request.args = new Object[] { "alist", "2" };
        RequestHandler.storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * Sends a profile request for the current session with two values of 64; neither argument is
     * used.
     */
    public final void sendList(int arg0, int arg1) {
        registry.send(XmlRequests.buildProfile(registry.account.sessionId, 64, 64));
    }

    /**
     * Writes out the request according to its type; unknown types send nothing.
     */
    public final void handleRequest(Request request) {
        switch (request.type) {
            case REQ_BODY:
                MailRecord mail = (MailRecord) request.payload;
                // Example: a mail whose field 1015 is 3 gives <cmr sid=.. id=.. aid=(field 1007)
                // type="body" idx="0" p="3"/>. idx 0 is written because buildRequestXml skips only
                // -1.
                this.registry.send(buildRequestXml(this.registry.account.sessionId,
                        request.requestId, mail.getString(1007, ""), "body", 0, null, mail.getInt(1015, 0)));
                return;
            case 22:
                this.registry.send(buildRequestXml(this.registry.account.sessionId, request.requestId, (String) request.payload, "photo", 0,
                        (String) request.args[0], -1));
                return;
            case 32:
                MailEntry entry;
                // Images are requested as "img" and any other MIME type as "txt". A values[2] of 1
                // overrides both with "slide".
                String kind = (entry = (MailEntry) request.payload).mimeType
                                .startsWith("image") ? "img" : "txt";
                if (request.values[2] == 1) {
                    kind = "slide";
                }
                this.registry.send(buildRequestXml(
                        this.registry.account.sessionId, request.requestId, entry.owner.getString(1007, ""),
                        kind, entry.index, (String) request.args[0], request.values[1]));
                return;
            case 42:
            case 62:
                // For cid and sid requests args[0] holds "cid" or "sid"; for image requests it
                // holds the key. idx is omitted and p is always 2.
                this.registry.send(buildRequestXml(this.registry.account.sessionId, request.requestId, null, (String) request.args[0], -1, null, 2));
                return;
            case 52:
                Session session2 = this.registry;
                String sid = session2.account.sessionId;
                String id = request.requestId;
                String type = (String) request.args[0];
                String idx = (String) request.args[1];
                String type2 = type;
                String id2 = id;
                String sid2 = sid;

                // Built inline rather than through buildRequestXml, because idx is a string
                // attribute here and no aid is written.
                ByteBuffer buffer;
                (buffer = XmlRequests.acquire()).append("<cmr");
                XmlWriter.writeAttr(buffer, "sid", sid2);
                XmlWriter.writeAttr(buffer, "id", id2);
                XmlWriter.writeAttr(buffer, "type", type2);
                XmlWriter.writeAttr(buffer, "idx", idx);
                buffer.append("/>");
                session2.send(buffer);
                return;
            default:
                break;
        }
    }

    public final boolean handleResponse(XmlReplyReader response) {
        // Every path returns true, including replies with another name and ids that have no stored
        // request.
        if ("cmr".equals(response.getName())) {
            String id;
            Request request;
            if ((request = RequestHandler.findRequest(id = response
                    .getAttribute("id", ""))) == null) {
                return true;
            }
            // The request is removed by id and closed before any listener runs.
            RequestHandler.remove(id);
            request.close();
            Request found = request;
            XmlReplyReader response2 = response;
            CmrRequestHandler selfRef = this;

            // rc defaults to -1 and np to 0 when the attribute is absent.
            int rc = response2.getIntAttribute("rc", -1);
            String rm = response2.getAttribute("rm");
            response2.getAttribute("hid", "");
            int np = response2.getIntAttribute("np", 0);
            response2.getIntAttribute("lp", 0);

            byte[] body = null;
            String text;
            // An empty or undecodable text leaves body as null, so listeners and parseBody can
            // receive null.
            if ((text = response2.getText()).length() != 0) {
                try {
                    body = Codec.decode(text);
                } catch (IOException e) {
                }
            }

            // The branch is chosen by the stored request's type, not by anything in the reply.
            switch (found.type) {
                case 22:
                    found.pause();
                    found.owner.handleEvent(found.retryCount,
                            found.values[0], rc,
                            0, body, null, null);
                    return true;
                case REQ_BODY:
                    // body parts are appended asynchronously through the queue
                    switch (rc) {
                        case 0:
                        case 1:
                            ((EventQueue) RuntimeUtils.getAttribute("service.queue")).postWithTarget(selfRef, 90005, 11, np, rc, found, body, null);
                            if (found != null) {
                                found.pause();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                case 32:
                    MailEntry entry;
                    // rc 0 sets the attachment's state to 1, and rc 1 sets it to np + 100 (np 4
                    // gives 104). rc -1 notifies with no body; any other rc leaves the switch
                    // without notifying.
                    switch (rc) {
                        case 0:
                            entry = (MailEntry) found.payload;
                            entry.state = 1;
                            found.pause();
                            found.owner.handleEvent(found.retryCount, found.values[0], rc,
                                    np, body, rm, found.payload);
                            return true;
                        case 1:
                            entry = (MailEntry) found.payload;
                            entry.state = np + 100;
                            found.pause();
                            found.owner.handleEvent(found.retryCount, found.values[0], rc,
                                    np, body, rm, found.payload);
                            return true;
                        case -1:
                            found.pause();
                            found.owner.handleEvent(found.retryCount, found.values[0], rc,
                                    np, null, rm, found.payload);
                            return true;
                    }

                    break;
                case 52:
                    found.pause();
                    found.owner.handleEvent(found.retryCount, found.values[0], rc,
                            0, body, null, null);
                    return true;
                case 62:
                    parseBody(found, rc, body);
                    return true;
                case 42:
                    // Unlike the other branches, this one does not pause the request. args[1], the
                    // value given to createImageRequest, is passed as extra2.
                    found.owner.handleEvent(found.retryCount, found.values[0], rc,
                            0, body, rm,
                            found.args.length > 1 ? found.args[1] : null);
                    return true;
                default:
                    break;
            }
        }
        return true;
    }

    // Parses a tab-separated body; an unreadable body yields an empty list.
    private static void parseBody(Request request, int rc, byte[] body) {
        ModCountVector items;
            try {
                // A null body throws here too and lands in the catch, so it also yields an empty
                // list. Otherwise MessageFormat.parse splits the text on tab characters.
                String s = new String(body, 0, body.length);
                System.out.println(new StringBuffer().append("body = ").append(s).toString());
                items = MessageFormat.parse(s, '\t');
            } catch (Exception e) {
                items = new ModCountVector();
            }

            // The owner receives the parsed list as data, rc as arg0, and as subcode the id given
            // to createCidRequest or createSidRequest.
            request.owner.handleEvent(request.retryCount, request.values[0], rc, 0, items, null, null);
        }

    // Appends a received body part to the mail and notifies the requester.
    public final int handleEvent(int code, int subCode, int arg0, int arg1, Object data, Object extra1, Object extra2) {
        switch(code) {
            case 90005:
            switch (subCode) {
                case 11:
                    Request request = (Request)data;
                    MailRecord mail = (MailRecord) request.payload;
                    byte[] body  = (byte[])extra1;
                    // Field 1015 counts the parts already appended; handleRequest also sends it as
                    // the p attribute of the body request.
                    int count = mail.getInt(1015, 0);
                    // A part is taken only while field 1006 is nonzero and np is either 0 or
                    // exactly one past the count. Example: with count 2, np 3 is appended and the
                    // count becomes 3, while np 5 or a repeated np 2 is skipped.
                    if (mail.getInt(1006, 0) != 0 && (1 + count == arg0 || arg0 == 0)) {
                        String s;
                        String s2 = mail.getString(1013);
                        s = RuntimeUtils.decodeBytes(body, "UTF-8");
                        mail.setString(1013, new StringBuffer().append(s2).append(s).toString());
                        mail.set(1015, 1 + count);
                        // rc 1 stores "1" in field 1006 and rc 0 stores "0"; this is the field the
                        // guard above tests.
                        mail.setString(1006, arg1 == 1? "1" : "0");
                        ((PushService)RuntimeUtils.getAttribute("service.push")).deleteNewItem(mail);
                    }
                    // The owner is notified whether or not the part was appended, with the mail's
                    // alert as extra1 and rc fixed at 0.
                    request.owner.handleEvent(request.retryCount, request.values[0], 0, 0, null, mail.alert, null);
                    break;
                default:
                    break;
            }
            return 0;
            default:
            // Codes other than 90005 go to the base handler; unknown subcodes of 90005 return 0
            // here.
            return super.handleEvent(code, subCode, arg0, arg1, data, extra1, extra2);
        }
    }

    /**
     * Builds one <cmr/> element. idx and p are left out when they are -1, and res is left out when
     * null; sid, id, aid and type always go through XmlWriter.writeAttr.
     */
    private static ByteBuffer buildRequestXml(String sid, String id, String aid, String type, int idx, String res, int p) {
        ByteBuffer buffer;
        (buffer = XmlRequests.acquire()).append("<cmr");
        XmlWriter.writeAttr(buffer, "sid", sid);
        XmlWriter.writeAttr(buffer, "id", id);
        XmlWriter.writeAttr(buffer, "aid", aid);
        XmlWriter.writeAttr(buffer, "type", type);
        if (idx != -1) {
            XmlWriter.writeIntAttr(buffer, "idx", idx);
        }
        if (res != null) {
            buffer.append(" res=\"");
            buffer.append(res);
            buffer.append("\"");
        }
        if (p != -1) {
            XmlWriter.writeIntAttr(buffer, "p", p);
        }
        buffer.append("/>");
        return buffer;
    }
}
