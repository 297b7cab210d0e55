/*
 * Keeps the account's point balance and point history in step with the server over three XML
 * commands, ctq, ctr and stu. Balance fetches come back as image-request replies (event
 * 900001/20020) that set pointBalance, expiryDate and lastUpdateTime, which PointsMenuScreen reads
 * directly. For history, onOpen queues a type-100 request that carries the last saved sync id and
 * the SyncJob, and handleRequest sends it as ctq. storeSyncEntries then turns the reply into
 * records for data slot 4, saves the new sync id in config store 10 and finishes the job.
 * submitTransaction takes the same queue-then-send path with ctr, and a successful ctr reply
 * reports back to the caller and may start another sync through requestSync.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class AccountPointHandler extends AbstractHandler
{
    protected final String[] getCommandNames()
    {
        return (new String[] {
            "ctr", "ctq", "stu"
        });
    }

    public AccountPointHandler()
    {
        // Registers itself under the name PointsMenuScreen looks up, and installs
        // PointHistoryStore in data slot 4, the slot that storeSyncEntries fills and
        // DataSyncScreen reads.
        RuntimeUtils.setAttribute("handler.account_point", this);
        ((DataService)RuntimeUtils.getAttribute("service.data")).send(4, new PointHistoryStore());
    }

    protected final void handleRequest(Request request)
    {
        switch(request.type)
        {
        // Type 100 comes from onOpen: args[0] is the saved sync id ("0" when none was saved), and
        // this query is sent with type A.
        case 100:
        {
            Object payload = request.payload;
            Session session = this.registry;
            String sid = this.registry.account.sessionId;
            String requestId = request.requestId;
            String syncId = (String)request.args[0];
            ByteBuffer buffer;
            (buffer = XmlRequests.acquire()).append("<ctq sid=\"").append(sid).append("\" id=\"").append(requestId).append("\" syncid=\"").append(syncId).append("\" ").append(" type=\"").append("A").append("\"").append("/>");
            session.send(buffer);
            return;
        }

        // Type 120 comes from submitTransaction, whose args are type, other party, points and
        // message in that order; each call makes a fresh time-based aid.
        case 120:
        {
            Session session = this.registry;
            String sid = this.registry.account.sessionId;
            String requestId = request.requestId;
            String actionId = Uuid.fromTime().toString();
            String type = (String)request.args[0];
            String otherParty = (String)request.args[1];
            String points = (String)request.args[2];
            String message = (String)request.args[3];
            ByteBuffer buffer;
            (buffer = XmlRequests.acquire()).append("<ctr");
            XmlWriter.writeAttr(buffer, "sid", sid);
            XmlWriter.writeAttr(buffer, "id", requestId);
            XmlWriter.writeAttr(buffer, "aid", actionId);
            XmlWriter.writeAttr(buffer, "type", type);
            XmlWriter.writeAttr(buffer, "o", otherParty);
            XmlWriter.writeAttr(buffer, "p", points);
            XmlWriter.writeBase64Attr(buffer, "msg", message);
            buffer.append("/>");
            session.send(buffer);
            break;
        }
        }
    }

    protected final boolean handleResponse(XmlReplyReader reader)
    {
        String name = reader.getName();
        if("ctq".equals(name))
        {
            String requestId;
            Request request;
            // A reply whose id matches no pending request is consumed with no effect; a matching
            // request is removed from the pending table and closed before the reply content is
            // read.
            if((request = RequestHandler.findRequest(requestId = reader.getAttribute("id", ""))) == null)
                return true;
            RequestHandler.remove(requestId);
            request.close();
            return storeSyncEntries(reader, request);
        }
        if("ctr".equals(name))
        {
            String requestId;
            Request request;
            if((request = RequestHandler.findRequest(requestId = reader.getAttribute("id", ""))) == null)
                return true;
            RequestHandler.remove(requestId);
            request.close();
            int resultCode = reader.getIntAttribute("rc", -1);
            int points = reader.getIntAttribute("p", 0);
            String nb = reader.getAttribute("nb", "");
            String ne = reader.getAttribute("ne", "");
            String remark;
            if((remark = reader.getAttribute("rm")) == null)
                remark = reader.getAttribute("rm", "");
            // args[0] is the transaction type; a successful result (rc 0) for any type but V
            // schedules a history sync so the new entry is fetched.
            if(!request.args[0].equals("V") && resultCode == 0)
                requestSync();
            // retryCount carries 900001 and values[0] carries the caller's event code, both set in
            // submitTransaction, so the target sees the ctr outcome as that type and code followed
            // by rc, points, remark, nb and ne.
            request.owner.handleEvent(request.retryCount, request.values[0], resultCode, points, remark, nb, ne);
            return true;
        }
        // A stu push is acknowledged by echoing its id back in an empty stu element over the
        // registry session.
        if("stu".equals(name))
        {
            reader.getAttribute("syncid", "");
            String id = reader.getAttribute("id", "");
            reader.next();
            ByteBuffer buffer;
            (buffer = new ByteBuffer()).append("<stu id=\"").append(id).append("\"/>");
            registry.send(buffer);
        }
        return true;
    }

    /**
     * Reads the child elements of a ctq reply into RecipientRecords until the reader reports no
     * name or reaches another ctq element. It stores them all in data slot 4 in one call, then
     * saves the reply's syncid and finishes the SyncJob that onOpen put in the request payload.
     */
    private static boolean storeSyncEntries(XmlReplyReader reader, Request request)
    {
        SyncJob syncTask = (SyncJob)request.payload;
        String syncId = reader.getAttribute("syncid", "");
        reader.next();
        boolean more = true;
        ModCountVector records = new ModCountVector();
        TimeZone timezone = TimeZone.getDefault();
        Calendar calendar = (Calendar)RuntimeUtils.getAttribute("handler.calendar");
        do
        {
            if(!more)
                break;
            if(null != reader.getName() && !"ctq".equals(reader.getName()))
            {
                RecipientRecord record = new RecipientRecord();
                String detail = reader.getAttribute("b", "");
                String aid;
                Uuid uuid = Uuid.fromName(aid = reader.getAttribute("aid", ""));
                // Fields 11, 13, 14, 15 and 17 are the ones PointHistoryEntry.bindTo reads back as
                // type code, detail, title, points and timestamp; the Uuid under 990099002 becomes
                // the entry key.
                record.set(990099001, 2);
                record.put(990099002, uuid);
                record.setString(10, aid);
                record.setString(11, reader.getAttribute("type", ""));
                record.setString(12, reader.getAttribute("a", ""));
                record.setString(13, detail);
                record.setString(14, reader.getAttribute("bn", ""));
                record.setString(15, reader.getAttribute("p", ""));
                record.setString(16, reader.getAttribute("msg"));
                String dateTime = reader.getAttribute("dt", "");
                long time;
                try
                {
                    // dt is laid out as yyyy-MM-dd HH:mm:ss
                    calendar.set(1, Integer.parseInt(dateTime.substring(0, 4)));
                    calendar.set(2, Integer.parseInt(dateTime.substring(5, 7)) - 1);
                    calendar.set(5, Integer.parseInt(dateTime.substring(8, 10)));
                    long dayTime;
                    long dayStart;
                    long withHours;
                    long withMinutes;
                    // Floors the calendar instant to local midnight by subtracting (instant + raw
                    // offset) modulo 0x5265c00, one day in milliseconds, then adds the hours,
                    // minutes and seconds from the string; for 12:30:05 that adds 45,005,000 ms.
                    time = (withMinutes = (withHours = (dayStart = (dayTime = calendar.getTime().getTime()) - (dayTime + (long)timezone.getRawOffset()) % 0x5265c00L) + (long)Integer.parseInt(dateTime.substring(11, 13)) * 3600L * 1000L) + (long)Integer.parseInt(dateTime.substring(14, 16)) * 60L * 1000L) + (long)Integer.parseInt(dateTime.substring(17, 19)) * 1000L;
                }
                catch(Exception exception)
                {
                    // A dt that is too short or not numeric lands here, and the entry is stamped
                    // with the current time instead of being dropped.
                    exception.printStackTrace();
                    time = System.currentTimeMillis();
                }
                record.setLong(17, time);
                reader.next();
                reader.next();
                records.addElement(record);
            } else
            {
                more = false;
            }
        } while(true);
        ((DataService)RuntimeUtils.getAttribute("service.data")).addItems(4, records);
        // Records are stored only after the whole list has been read, and the syncid is saved
        // after them, so the next onOpen sends this syncid.
        Config config;
        TeaCipher.load(10, config = new Config());
        config.setString(100, syncId);
        TeaCipher.save(10, config);
        syncTask.finish();
        return true;
    }

    public final int handleEvent(int eventType, int eventCode, int intArg1, int intArg2, Object objArg1, Object objArg2, 
            Object objArg3)
    {
        switch(eventType)
        {
        case 900001: 
            switch(eventCode)
            {
            case 20020: 
            {
                byte payload[] = (byte[])objArg1;
                if(intArg1 == 0)
                {
                    // Set on any successful reply, even one whose text is empty or whose points do
                    // not parse; PointsMenuScreen treats the balance as stale 60 seconds after
                    // this.
                    lastUpdateTime = System.currentTimeMillis();
                    String text;
                    // reply reads "<points>|<expiry>"
                    if((text = RuntimeUtils.decodeBytes(payload, "UTF-8")) != null && text.length() > 0)
                    {
                        // 124 is the '|' separator; for a reply of 150|X the balance becomes 150
                        // and the expiry X, while a points part that does not parse gives -1 and
                        // leaves both fields unchanged.
                        int separatorIndex = text.indexOf(124);
                        int parsedPoints = RuntimeUtils.parseInt(text.substring(0, separatorIndex), -1);
                        String expiry = text.substring(separatorIndex + 1);
                        if(parsedPoints != -1)
                        {
                            pointBalance = parsedPoints;
                            expiryDate = expiry;
                        }
                    }
                }
                jz event;
                // When fetchPoints attached a callback, its target receives the stored balance and
                // expiry, which after a failed fetch are still the previous values.
                if(objArg3 != null && (event = (jz)objArg3).target != null)
                    event.target.handleEvent(event.code, event.arg1, pointBalance, 0, expiryDate, null, null);
                listener.handleEvent(900001, 437461234, 0, 0, null, null, null);
                return 0;
            }

            default:
                return 0;
            }

        case 900002: 
            switch(eventCode)
            {
            case 10006: 
                // Unless phone_ccode is wl, event 900002/10006 starts a balance fetch with no
                // callback plus a history sync.
                if(!"wl".equals(RuntimeUtils.getProperty("phone_ccode", "")))
                {
                    ((CmrRequestHandler)RuntimeUtils.getAttribute("handler.ch")).createImageRequest(this, 900001, 20020, "point", null);
                    requestSync();
                }
                return 0;

            default:
                return 0;
            }

        default:
            return super.handleEvent(eventType, eventCode, intArg1, intArg2, objArg1, objArg2, objArg3);
        }
    }

    public final void setSession(AppService pushService)
    {
        pushService.addListener(this);
    }

    public static void reset()
    {
        // Overwrites config store 10 with an empty Config, dropping the saved sync id so the next
        // onOpen sends "0".
        TeaCipher.save(10, new Config());
    }

    private void requestSync()
    {
        Scheduler scheduler = (Scheduler)RuntimeUtils.getAttribute("sync.manager.high");
        SyncJob request2;
        (request2 = new SyncJob(this)).mode = 1;
        request2.handle = 100;
        request2.type = 1;
        request2.priority = 1;
        scheduler.enqueue(request2);
        scheduler.dispatch();
    }

    public final void fetchPoints(EventHandler target, int eventType, int eventCode)
    {
        ((CmrRequestHandler)RuntimeUtils.getAttribute("handler.ch")).createImageRequest(this, 900001, 20020, "point", new jz(target, eventType, eventCode, 0, 0, null, null, null));
    }

    /**
     * The eventCode is kept in values[0] and the four strings in args for handleRequest case 120;
     * storeRequest registers the request under its id so that handleResponse can find it when the
     * ctr reply arrives.
     */
    public final void submitTransaction(EventHandler target, int eventType, int eventCode, String type, String otherParty, String points, String message)
    {
        Request request;
        (request = new Request(this, 20)).type = 120;
        request.priority = 20;
        request.timeoutSeconds = 30000;
        Request pending = request;
        boolean deferrable = request.deferrable;
        request.owner = target;
        request.retryCount = 900001;
        request.values = new int[] {
            eventCode
        };
        request.args = new Object[] {
            type, otherParty, points, message
        };
        RequestHandler.storeRequest(request);
        requestApproval(request);
    }

    public final void onOpen(SyncJob request2)
    {
        Config config;
        TeaCipher.load(10, config = new Config());
        String currentSyncId = config.getString(100, "0");
        Request request;
        (request = new Request(this, 10)).type = 100;
        request.priority = 10;
        request.timeoutSeconds = 30000;
        Request pending = request;
        boolean deferrable = request.deferrable;
        request.owner = this;
        request.retryCount = 90005;
        request.args = new Object[] {
            currentSyncId
        };
        request.payload = request2;
        RequestHandler.storeRequest(request);
        requestApproval(request);
    }

    public final void setListener(EventHandler eventHandler)
    {
        listener = eventHandler;
    }

    /**
     * Balance and expiry change only in handleEvent on a successful, parsable fetch;
     * lastUpdateTime starts at 0, so the first menu visit counts as stale.
     */
    public int pointBalance;
    public String expiryDate;
    public long lastUpdateTime;
    private EventHandler listener;
}
