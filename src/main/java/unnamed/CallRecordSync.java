package unnamed;

/**
 * Smart Call, rate check and SMS requests ("cbr", answered with rc and rm, like "ctr") and the
 * call and SMS history the server keeps ("cbq", one child per entry, stored in data group 5 as
 * Contact rows, like the point history in group 4). Also keeps the last good call-me number in
 * "user" record 3, read by CallForm.
 */
public final class CallRecordSync extends AbstractHandler {

    /**
     * Never null: the field is replaced only by storeEntry, and always with a new two-element
     * array.
     */
    private String[] pending = { "", "" };

    public CallRecordSync() {
        RuntimeUtils.setAttribute("handler.callsms", this);
        ((DataService) RuntimeUtils.getAttribute("service.data")).send(5, new UnsupportedRecordSet());
    }

    protected final String[] getCommandNames() {
        return new String[] { "cbr", "cbq" };
    }

    public final void setSession(AppService session) {
        // Registering as a listener is what delivers the 10006 event that starts the history
        // fetch.
        session.addListener(this);
    }

    /**
     * The history is fetched when the session starts (10006), as the point history is, and after
     * each call or SMS the server takes; the history screen shows the stored list.
     */
    public final int handleEvent(int type, int code, int arg2, int arg3, Object obj1, Object obj2, Object obj3) {
        if (type == 900002 && code == 10006) {
            requestHistory();
            return 0;
        }
        return super.handleEvent(type, code, arg2, arg3, obj1, obj2, obj3);
    }

    public final PushTask requestRecord(EventHandler owner, int event, int code, Recipient callback, Recipient destination, String callerId) {
        return sendRequest(owner, event, code, "call", callback.address, destination, callerId, null);
    }

    public final PushTask requestRecordDefault(EventHandler owner, int event, int code, Recipient callback, Recipient destination) {
        return sendRequest(owner, event, code, "rate", callback.address, destination, null, null);
    }

    public final PushTask requestSms(EventHandler owner, int event, int code, Recipient destination, String text) {
        return sendRequest(owner, event, code, "sms", null, destination, null, text);
    }

    public final void storeEntry(String address, int countryCode) {
        // The in-memory pair is updated first. Record 3 keeps the address under 100 and the
        // country code under 101.
        pending = new String[] { address, String.valueOf(countryCode) };
        Config record = HttpRequest.readRecord(3, null);
        record.put(100, address);
        record.set(101, countryCode);
        HttpRequest.writeRecord(3, record);
    }

    public final String[] loadPendingRecords() {
        return pending;
    }

    /**
     * event travels in retryCount and code in values[0], and both come back to owner with the
     * answer. The order of args must match the indices read in handleRequest.
     */
    private PushTask sendRequest(EventHandler owner, int event, int code, String type, String callback, Recipient destination, String callerId, String text) {
        Request request = new Request(this, 20);
        request.type = 120;
        request.priority = 20;
        request.timeoutSeconds = 30000;
        // Only call, rate and SMS requests get a stream, which is returned to the caller; history
        // requests have none.
        request.createStream();
        request.owner = owner;
        request.retryCount = event;
        request.values = new int[] { code };
        request.args = new Object[] { type, callback, destination.address, destination.name, callerId, text };
        // The request is stored before approval so the answer can find it by id.
        storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    /**
     * Asks for the whole history; entries come back keyed by the server's id, so a second answer
     * updates rows rather than adding them again.
     */
    public final void requestHistory() {
        Request request = new Request(this, 10);
        request.type = 100;
        request.priority = 10;
        request.timeoutSeconds = 30000;
        storeRequest(request);
        requestApproval(request);
    }

    protected final void handleRequest(Request request) {
        ByteBuffer buffer = XmlRequests.acquire();
        // Type 100 is the history query; every other request is sent as cbr.
        if (request.type == 100) {
            buffer.append("<cbq");
            XmlWriter.writeAttr(buffer, "sid", registry.account.sessionId);
            XmlWriter.writeAttr(buffer, "id", request.requestId);
            buffer.append("/>");
            registry.send(buffer);
            return;
        }
        buffer.append("<cbr");
        XmlWriter.writeAttr(buffer, "sid", registry.account.sessionId);
        XmlWriter.writeAttr(buffer, "id", request.requestId);
        XmlWriter.writeAttr(buffer, "type", (String) request.args[0]);
        XmlWriter.writeAttr(buffer, "cb", (String) request.args[1]);
        XmlWriter.writeAttr(buffer, "o", (String) request.args[2]);
        XmlWriter.writeAttr(buffer, "n", (String) request.args[3]);
        XmlWriter.writeAttr(buffer, "cid", (String) request.args[4]);
        // Only the SMS text is written base64; the other attributes are written as plain text.
        XmlWriter.writeBase64Attr(buffer, "msg", (String) request.args[5]);
        buffer.append("/>");
        registry.send(buffer);
    }

    protected final boolean handleResponse(XmlReplyReader reader) {
        String name = reader.getName();
        Request request = findRequest(reader.getAttribute("id", ""));
        // Answers whose id is unknown or already handled are consumed with no effect.
        if (request == null) {
            return true;
        }
        // Removed and closed first, so a repeated answer with the same id finds nothing.
        remove(request.requestId);
        request.close();
        if ("cbq".equals(name)) {
            storeHistory(reader);
            return true;
        }
        request.pause();
        int rc = reader.getIntAttribute("rc", -1);
        // A call or SMS the server took is now in its history.
        if (rc == 1 && !"rate".equals(request.args[0])) {
            requestHistory();
        }
        // owner receives (event, code, rc, 0, null, rm, callback address), with rc -1 when the
        // attribute is missing.
        request.owner.handleEvent(request.retryCount, request.values[0], rc, 0, null, reader.getAttribute("rm", ""), request.args[1]);
        return true;
    }

    /**
     * One child per entry: hid (key), t (time, ms), type (2 call, 1 SMS), from, o (number), n
     * (name), rc (status), rm (remark), msg (SMS text).
     */
    private static void storeHistory(XmlReplyReader reader) {
        ModCountVector records = new ModCountVector();
        reader.next();
        // Stops at the closing cbq or at the end of input, where the name is null.
        while (reader.getName() != null && !"cbq".equals(reader.getName())) {
            RecipientRecord record = new RecipientRecord();
            record.set(990099001, 2);
            record.put(990099002, new StringState(reader.getAttribute("hid", "")));
            // A missing time falls back to now, and a missing type to 2 (call).
            record.setLong(202, reader.getLongAttribute("t", System.currentTimeMillis()));
            record.set(206, reader.getIntAttribute("type", 2));
            record.setString(105, reader.getAttribute("from", ""));
            record.setString(106, reader.getAttribute("o", ""));
            record.setString(107, reader.getAttribute("n", ""));
            record.set(102, reader.getIntAttribute("rc", 0));
            record.setString(103, reader.getAttribute("rm", ""));
            record.setString(208, reader.getAttribute("msg", ""));
            records.addElement(record);
            reader.next();
            reader.next();
        }
        ((DataService) RuntimeUtils.getAttribute("service.data")).addItems(5, records);
    }
}
