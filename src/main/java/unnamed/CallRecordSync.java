package unnamed;

/**
 * Sends the "cbr" smart-call and rate-check requests (reply to the owner: result code, message,
 * call-me number) and keeps the last good call-me number in "user" record 3, read by CallForm.
 */
public final class CallRecordSync extends RequestHandler {

    private String[] pending = { "", "" };

    public CallRecordSync() {
        RuntimeUtils.setAttribute("handler.callsms", this);
    }

    protected final String[] getCommandNames() {
        return new String[] { "cbr" };
    }

    public final PushTask requestRecord(EventHandler owner, int event, int code, Recipient callback, Recipient destination, String callerId) {
        return sendRequest(owner, event, code, "call", callback, destination, callerId);
    }

    public final PushTask requestRecordDefault(EventHandler owner, int event, int code, Recipient callback, Recipient destination) {
        return sendRequest(owner, event, code, "rate", callback, destination, null);
    }

    public final void storeEntry(String address, int countryCode) {
        pending = new String[] { address, String.valueOf(countryCode) };
        Config record = Request4.readRecord(3, null);
        record.put(100, address);
        record.set(101, countryCode);
        Request4.writeRecord(3, record);
    }

    public final String[] loadPendingRecords() {
        return pending;
    }

    private PushTask sendRequest(EventHandler owner, int event, int code, String type, Recipient callback, Recipient destination, String callerId) {
        Request request = new Request(this, 1);
        request.type = 1;
        request.priority = 11;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = owner;
        request.retryCount = event;
        request.values = new int[] { code };
        request.args = new Object[] { type, callback.address, destination.address, destination.name, callerId };
        storeRequest(request);
        requestApproval(request);
        return request.stream;
    }

    protected final void handleRequest(Request request) {
        ByteBuffer buffer = XmlRequests.acquire();
        buffer.append("<cbr");
        XmlWriter.writeAttr(buffer, "sid", registry.account.sessionId);
        XmlWriter.writeAttr(buffer, "id", request.requestId);
        XmlWriter.writeAttr(buffer, "type", (String) request.args[0]);
        XmlWriter.writeAttr(buffer, "cb", (String) request.args[1]);
        XmlWriter.writeAttr(buffer, "dn", (String) request.args[2]);
        XmlWriter.writeAttr(buffer, "dnm", (String) request.args[3]);
        XmlWriter.writeAttr(buffer, "cid", (String) request.args[4]);
        buffer.append("/>");
        registry.send(buffer);
    }

    protected final boolean handleResponse(Request3 response) {
        if (!"cbr".equals(response.getName())) {
            return false;
        }
        Request request = findRequest(response.getAttribute("id", ""));
        if (request == null) {
            return true;
        }
        remove(request.requestId);
        request.close();
        request.pause();
        request.owner.handleEvent(request.retryCount, request.values[0], response.getIntAttribute("rc", -1), 0, null,
                response.getAttribute("rm", ""), request.args[1]);
        return true;
    }
}
