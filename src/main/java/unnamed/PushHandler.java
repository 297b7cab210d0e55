/*
 * Handles push replies named "pushmsg" and "csu", and sends alert update requests. startPush
 * builds a Request and stores it so its reply can be found by id, then sends a csu command
 * carrying an AlertUpdate. When the csu reply arrives, handleResponse looks the request up, closes
 * it and queues one event per returned item for the request's owner. A pushmsg reply is parsed
 * item by item into MailRecords, and each new item is acknowledged. Ad items become a Config
 * handed to the push service, and the collected records are finally passed on grouped by type. The
 * reader only moves forward, so the order of getAttribute, getText and next calls must follow the
 * element order inside each item.
 */
package unnamed;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

public final class PushHandler extends RequestHandler
{
    private PushService pushService;
    
    public PushHandler()
    {
        RuntimeUtils.setAttribute("handler.pm", this);
        // Looked up once here, so the push service must be registered before this handler is
        // constructed.
        this.pushService = (PushService)RuntimeUtils.getAttribute("service.push");
    }
    
    public final PushTask startPush(final EventHandler eventHandler, final int code, final int option, final AlertUpdate alertUpdate) {
        final Request request = new Request(this, 1);
        request.type = 2;
        request.priority = 1;
        request.timeoutSeconds = 30000;
        request.createStream();
        request.owner = eventHandler;
        // The value in retryCount returns as the event code, and values[0] as the action, when the
        // csu reply is queued to the owner with the AlertUpdate as payload.
        request.retryCount = 90005;
        request.values = new int[] { 1003 };
        request.payload = alertUpdate;
        // Stored before sending so that the reply, matched by request id, can find it.
        RequestHandler.storeRequest(request);
        this.handleRequest(request);
        return request.stream;
    }
    
    private void sendAck(final MailRecord mailRecord) {
        // The acknowledgement names the item by its type (key 1001) and id (key 1007), so both
        // must be set first.
        this.registry.send(XmlRequests.buildAck(this.registry.account.sessionId, mailRecord.getString(1001, ""), mailRecord.getString(1007, "")));
    }
    
    public final void handleRequest(final Request request) {
        switch (request.type) {
            case 2: {
                final AlertUpdate alertUpdate = (AlertUpdate)request.payload;
                // Only request type 2 is sent; other types are ignored.
                this.registry.send(XmlRequests.buildCsu(this.registry.account.sessionId, request.requestId, alertUpdate.alertId, alertUpdate.type, alertUpdate.text));
                break;
            }
        }
    }
    
    public final boolean handleResponse(final XmlReplyReader response) {
        // Returns true for every reply, including unknown names and csu replies with no stored
        // request.
        final String name = response.getName();
        Request request = null;
        System.currentTimeMillis();
            if ("pushmsg".equals(name)) {
                this.parseMessages(response);
                return true;
            }
 
            if ("csu".equals(name)) {
                final String requestId = response.getAttribute("id", "");
                request = RequestHandler.findRequest(requestId);
                if (request == null) {
                    return true;
                }
                RequestHandler.remove(requestId);
                request.close();
                response.next();
                // Each item child yields one queued event carrying the stored event code, the
                // action from values[0], the item's rc (-1 when absent), its text, the payload and
                // the request id.
                while ("item".equals(response.getName())) {
                    final int rc = response.getIntAttribute("rc", -1);
                    final String text = response.getText();
                    response.next();
                    final AppService appService = (AppService)RuntimeUtils.getAttribute("app.serv");
                    appService.queue.enqueueWithTarget(request.owner, request.retryCount, request.values[0], rc, 0, text, request.payload, request.requestId);
                }
            }
            if (request != null) {
                request.pause();
            }
            return true;
    }
    
    private boolean parseMessages(final XmlReplyReader xml) {
        try {
            System.currentTimeMillis();
            final StringBuffer sb = new StringBuffer();
            int folder = 0;
            boolean isPhoto = false;
            final String sid;
            // A session id in the reply is passed to the registry as event 900001, action 1000,
            // before any item is read.
            if ((sid = xml.getAttribute("sid", null)) != null) {
                this.registry.handleEvent(900001, 1000, 0, 0, sid, null, null);
            }
            final ModCountVector list = new ModCountVector();
            // The shared Calendar is reused for every item, so its zone is set again per item
            // below.
            final Calendar calendar = (Calendar)RuntimeUtils.getAttribute("handler.calendar");
            xml.next();
            while (xml.isElement("item")) {
                System.currentTimeMillis();
                final PushService pushService = this.pushService;
                final AlertStore store = pushService.store;
                final MailRecord mailRecord = new MailRecord();
                final String itemType;
                folder = MailRecord.folderIndex(itemType = xml.getAttribute("type", ""));
                // Items of type "ads" carry ad configuration instead of a message and take the
                // else branch.
                if (!itemType.equals("ads")) {
                    mailRecord.putString(1001, itemType);
                    mailRecord.set(1002, folder);
                    mailRecord.putString(1003, xml.getAttribute("st", ""));
                    mailRecord.putString(1004, xml.getAttribute("mr", ""));
                    mailRecord.putString(1005, xml.getAttribute("bs", ""));
                    mailRecord.putString(1006, xml.getAttribute("mf", ""));
                    final String priorityFlag;
                    int priority;
                    // Priority flag H maps to 2, L to 0, and anything else, including a missing
                    // flag, to 1.
                    if ((priorityFlag = xml.getAttribute("pf", "")).equals("H")) {
                        priority = 2;
                    } else if (priorityFlag.equals("L")) {
                        priority = 0;
                    } else {
                        priority = 1;
                    }
                    mailRecord.set(2001, priority);
                    xml.next();
                    final int rc;
                    // A positive rc marks a failure report; its status, failure type and address
                    // go under keys 4001 to 4004.
                    if ((rc = xml.getIntAttribute("rc", 0)) > 0) {
                        final String status = xml.getAttribute("st", "");
                        final String failAddress = xml.getAttribute("fa", "");
                        final int failType = xml.getIntAttribute("ft", 0);
                        mailRecord.set(4001, rc);
                        mailRecord.putString(4002, status);
                        mailRecord.set(4003, failType);
                        mailRecord.putString(4004, failAddress);
                    }
                    final String id = xml.getAttribute("id");
                    mailRecord.putString(1007, id);
                    if (this.pushService.isTagged(folder, id)) {
                        // already known: skip to the end of this item and only acknowledge it
                        int done = 0;
                        while (done == 0) {
                            final int event;
                            // Event 1 from next() aborts the whole message with an IOException;
                            // the scan stops at event 3 on an element named item.
                            if ((event = xml.next()) == 1) {
                                throw new IOException();
                            }
                            if ("item".equals(xml.getName()) && event == 3) {
                                done = 1;
                            }
                        }
                        Thread.yield();
                        this.sendAck(mailRecord);
                        // continue skips the next() at the bottom of the loop, so the reader is
                        // advanced here instead.
                        xml.next();
                        continue;
                    }
 
                    // A photo item carries a caption, size and file name in place of the mail
                    // fields.
                    if (isPhoto = "photo".equals(itemType)) {
                        mailRecord.putString(5001, xml.getAttribute("capt"));
                        mailRecord.putLong(5002, xml.getLongAttribute("size", 0L));
                        mailRecord.putString(5003, xml.getAttribute("fname"));
                    }
                    else {
                        mailRecord.putString(1008, xml.getAttribute("sender"));
                        sb.setLength(0);
                        String s;
                        // Up to three qc values are joined with commas: values a and c give
                        // ",a,c", and dropping the first character leaves "a,c". Key 2002 is only
                        // set when at least one value is present.
                        if (RuntimeUtils.hasValue(s = xml.getAttribute("qc1", ""))) {
                            sb.append(',').append(s);
                        }
                        if (RuntimeUtils.hasValue(s = xml.getAttribute("qc2", ""))) {
                            sb.append(',').append(s);
                        }
                        if (RuntimeUtils.hasValue(s = xml.getAttribute("qc3", ""))) {
                            sb.append(',').append(s);
                        }
                        if (sb.length() > 0) {
                            sb.deleteCharAt(0);
                            mailRecord.putString(2002, sb.toString());
                        }
                        // This text becomes key 1009, which MessageItem uses as the title.
                        mailRecord.putString(1009, xml.getText());
                        xml.next();
                        if ("mail".equals(itemType)) {
                            mailRecord.putString(2003, xml.getAttribute("to"));
                            mailRecord.putString(2004, xml.getAttribute("cc"));
                            final String link = xml.getText();
                            // Keeps the link up to its first '&' (the readers append "&func="); a
                            // link without '&' throws, which ends the whole message.
                            mailRecord.putString(2005, link.substring(0, link.indexOf('&')));
                            xml.next();
                            // The two following elements are stepped over and their text
                            // discarded.
                            xml.getText();
                            xml.next();
                            xml.getText();
                            xml.next();
                        }
                        final String date = xml.getAttribute("date");
                        final String zone = xml.getAttribute("zone", "");
                        final String timeOfDay = xml.getAttribute("time");
                        // The zone attribute is appended to GMT, so a zone of "+02:00" gives a
                        // two-hour raw offset.
                        final TimeZone timeZone = TimeZone.getTimeZone(new StringBuffer().append("GMT").append(zone).toString());
                        calendar.setTimeZone(timeZone);
                        long timestamp;
                        try {
                            // Year comes from the first four characters, month from positions 5
                            // and 6, and day from position 8 on; Calendar months start at 0, hence
                            // the minus one.
                            calendar.set(1, Integer.parseInt(date.substring(0, 4)));
                            calendar.set(2, Integer.parseInt(date.substring(5, 7)) - 1);
                            calendar.set(5, Integer.parseInt(date.substring(8)));
                            final long time = calendar.getTime().getTime();
                            // start of the day in the given zone plus the time of day
                            timestamp = time - (time + timeZone.getRawOffset()) % 86400000L + Integer.parseInt(timeOfDay.substring(0, 2)) * 3600 * 1000 + Integer.parseInt(timeOfDay.substring(3, 5)) * 60 * 1000 + Integer.parseInt(timeOfDay.substring(6, 8)) * 1000;
                        }
                        catch (Exception ex) {
                            timestamp = System.currentTimeMillis();
                        }
                        mailRecord.putLong(1010, timestamp);
                        // Key 1011 records when the item was received, separate from its own
                        // timestamp in 1010.
                        mailRecord.putLong(1011, System.currentTimeMillis());
                        if ("mail".equals(itemType)) {
                            mailRecord.putString(2006, xml.getAttribute("event"));
                        }
                        mailRecord.putString(1012, xml.getAttribute("subj"));
                        final String hu = xml.getAttribute("hu", "");
                        final String hs = xml.getAttribute("hs", "");
                        mailRecord.putString(1016, hu);
                        mailRecord.putString(1017, hs);
                        mailRecord.putString(1013, xml.getAttribute("msg"));
                        // usr and chat items carry an extra text element here (key 3001, which
                        // MessageItem reads as the icon) and another after the common element (key
                        // 3002). Mail items add size, att (key 2008, which MessageItem reads as
                        // the unread flag) and acc.
                        if (!"usr".equals(itemType) && !"chat".equals(itemType)) {
                            if ("mail".equals(itemType)) {
                                mailRecord.putLong(2007, xml.getLongAttribute("size", 0L));
                                mailRecord.putString(2008, xml.getAttribute("att"));
                                mailRecord.putString(2009, xml.getAttribute("acc"));
                            }
                        }
                        else {
                            mailRecord.putString(3001, xml.getText());
                            xml.next();
                        }
                    }
                    // Every message item then has a common text element stored under key 1014.
                    mailRecord.putString(1014, xml.getText());
                    xml.next();
                    if (!"usr".equals(itemType) && !"chat".equals(itemType)) {
                        if (isPhoto) {
                            mailRecord.set(5005, xml.getIntAttribute("dyn", 0));
                            mailRecord.putString(5004, xml.getText());
                            xml.next();
                        }
                    }
                    else {
                        mailRecord.putString(3002, xml.getText());
                        xml.next();
                    }
                    list.addElement(mailRecord);
                    // Each new item is acknowledged as soon as it is parsed, before the records
                    // are handed over.
                    this.sendAck(mailRecord);
                }
                else {
                    // The ad header's attributes go under keys 1 to 5, and the following element's
                    // id under key 10.
                    final Config config = new Config();
                    config.putString(1, xml.getAttribute("cc", ""));
                    config.putString(2, xml.getAttribute("rp", ""));
                    config.putString(3, xml.getAttribute("ts", ""));
                    config.putString(4, xml.getAttribute("fc", ""));
                    config.putString(5, xml.getAttribute("ed", ""));
                    xml.next();
                    config.putString(10, xml.getAttribute("id"));
                    int i;
                    int base;
                    String string;
                    // Ad children are numbered from 1 with base key i * 100, so the first ad uses
                    // 100 to 105, the layout AdLocatorHandler reads. The loop ends at the first
                    // element whose name does not start with "ad".
                    for (i = 1; (string = xml.getName()).startsWith("ad"); xml.next(), ++i) {
                        base = i * 100;
                        config.set(base, 1);
                        config.putString(base + 1, xml.getAttribute("at", ""));
                        config.putString(base + 2, xml.getAttribute("pt", ""));
                        config.putString(base + 3, xml.getAttribute("u", ""));
                        config.putString(base + 4, xml.getAttribute("fn", ""));
                        config.putString(base + 5, xml.getText());
                    }
                    // After the loop, i is one past the last ad, so two ads store a count of 2.
                    config.set(1000, i - 1);
                    // The first element after the ads is checked for an "oi" name, and its text is
                    // saved under key 6.
                    if (string.startsWith("oi")) {
                        config.putString(6, xml.getText());
                    }
                    this.pushService.sendAlert(config);
                }
                xml.next();
            }
            // The records are handed over by type, as one message may hold several: photos hand
            // over only their first record; the others are queued whole and their folder's
            // notification dismissed.
            while (list.size() > 0) {
                final MailRecord first = (MailRecord)list.elementAt(0);
                final String type = first.getString(1001, "");
                final ModCountVector batch = new ModCountVector();
                // i only advances when nothing was removed, because a removal shifts the next
                // record into slot i. Types mail, usr, mail give a first batch of two mail records
                // and leave usr.
                for (int i = 0; i < list.size(); ) {
                    if (((MailRecord)list.elementAt(i)).getString(1001, "").equals(type)) {
                        batch.addElement(list.elementAt(i));
                        list.removeElementAt(i);
                    }
                    else {
                        ++i;
                    }
                }
                // The folder comes from the first record of the batch.
                folder = first.getInt(1002, 0);
                if ("photo".equals(type)) {
                    this.pushService.enqueueNewItem(folder, first);
                }
                else {
                    this.pushService.enqueueList(folder, batch);
                    this.pushService.dismissNotification(folder);
                }
            }
            return true;
        }
        catch (Throwable thrown) {
            // Any failure, checked ones included, leaves through sneakyThrow, which never returns
            // normally.
            throw PushHandler.<RuntimeException>sneakyThrow(thrown);
        }
    }
    
    protected final String[] getCommandNames() {
        // Lists the reply names this handler answers, the same two that handleResponse tests.
        return new String[] { "pushmsg", "csu" };
    }
    
    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T)thrown;
    }
}
