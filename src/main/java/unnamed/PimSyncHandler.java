/*
 * Synchronises contact, calendar, task and note items, plus groups, between the local data service
 * and a server over an XML protocol, in both directions. A download starts in onOpen, which parks
 * a request; its handleRequest branch sends a profile carrying the stored sync id, and
 * handleResponse applies the siu reply, saves the new sync id and calls onOpen again while the
 * reply's mr count is positive. An upload starts in onClose, whose request sends at most ten
 * pending changes in a ciu element; each ciu reply removes the confirmed changes and calls onClose
 * again while the server keeps accepting some. Syncs are queued as SyncJob objects on the
 * scheduler registered as sync.manager.low, either from an ssu summary reply or from a config
 * event, and the index in a job's handle selects the entry in each parallel static table. The data
 * service's item locks for a type are released when the scheduler accepts a job (enqueue returns
 * 1) and set again as the sync ends.
 */
package unnamed;

public final class PimSyncHandler extends AbstractHandler {

    /**
     * Holds the last applied server sync id per data type id through getString and putString, plus
     * the enabled flag and state map that the config event reads. setSession registers it as a
     * plugin.
     */
    private PimService store = new PimService();

    /**
     * Action names indexed by a change's state: 1 Add, 2 Update, 3 Delete, and index 0 writes an
     * empty act attribute. Uploads write these strings, while downloads match "Add", "Update" and
     * "Del".
     */
    private static String[] actionNames = {
            "", "Add", "Update", "Delete"};
    /**
     * Wire names of the five sync types. typeNames, typeIds and typeRequestIds are parallel arrays
     * indexed by a SyncJob's handle, so index 4 is the group type.
     */
    private static String[] typeNames = {
            "contact", "calendar", "task", "note", "group"};
    /**
     * Data service type id for each index. Indexes 0 to 3 map to themselves and index 4 maps to 7,
     * the id that also unlocks types 0 and 8 when a sync is queued.
     */
    private static int[] typeIds = {
            0, 1, 2, 3, 7};
    /**
     * Scheduler priority given to a mode 1 job of each type index, both in requestTypeSync and in
     * the config event.
     */
    private static int[] typeRequestIds = {
            100,101,102,103,104};
    /**
     * Tag codes parallel to tagValues: the code at index i travels on the wire for the byte stored
     * at index i. Index 0 pairs an empty code with value 0, which is where an unknown tag falls
     * back to on upload.
     */
    private static String[] tagCodes = {
            "", "P", "C", "W", "O",
            "E", "G", "L", "H",
            "M", "Y"};
    /**
     * Stored tag bytes. The table has no 10 or 11, so index 10 holds 12, and a stored tag of 12 is
     * sent as tagCodes[10], "Y".
     */
    private static byte[] tagValues = {
            0, 1, 2, 3, 4,
            5, 6, 7, 8,
            9, 12};

    /**
     * Registers one shared ItemFactory with the data service for type ids 0, 1, 2, 3, 7 and 8,
     * then publishes this handler under handler.sync.pim.
     */
    public PimSyncHandler() {
        ItemFactory itemFactory = new ItemFactory();
        DataService dataService;
        (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).send(0, itemFactory);
        dataService.send(1, itemFactory);
        dataService.send(2, itemFactory);
        dataService.send(3, itemFactory);
        dataService.send(7, itemFactory);
        dataService.send(8, itemFactory);
        RuntimeUtils.setAttribute("handler.sync.pim", this);
    }

    /**
     * These are the three element names that handleResponse branches on.
     */
    protected final String[] getCommandNames() {
        return new String[] {"siu", "ciu", "ssu"};
    }

    /**
     * Hooks the handler into a session by registering the sync-id store as a plugin and this
     * handler as a listener.
     */
    public final void setSession(AppService service) {
        service.registerPlugin(store);
        service.addListener(this);
    }

    /**
     * Pausing sets the hard lock on the job's type, the same lock a finished download sets.
     * onResume uses the soft lock instead.
     */
    public final void onPause(SyncJob request) {
        ((DataService) RuntimeUtils.getAttribute("service.data")).lockItems(typeIds[request.handle]);
    }

    /**
     * Resuming sets the soft lock, the same one a finished upload batch sets in
     * handleDownloadResponse.
     */
    public final void onResume(SyncJob request) {
        ((DataService) RuntimeUtils.getAttribute("service.data")).lockItemsSoft(typeIds[request.handle]);
    }

    /**
     * Starts one download page. The type's stored sync id is captured into args now. handleRequest
     * later turns the parked request (type 102) into the profile message. The request is stored
     * before approval is asked, because handleResponse finds it by the reply's id.
     */
    public final void onOpen(SyncJob syncRequest) {
        String s = store.getString(typeIds[syncRequest.handle]);
        Request request;
        (request = new Request(this, 101)).type = 102;
        request.priority = 101;
        request.timeoutSeconds = 30000;
        request.deferrable = true;
        request.owner = this;
        request.retryCount = 90005;
        request.args = new Object[]{s};
        request.payload = syncRequest;
        RequestHandler.storeRequest(request);
        requestApproval(request);
    }

    /**
     * Queues a mode 2 job for the type index. Only when enqueue returns 1 is the type's soft lock
     * released, and dispatch runs whether or not the job was accepted.
     */
    public final void runLowPrioritySync(int typeIndex) {
        SyncJob request;
        (request = new SyncJob(this)).mode = 2;
        request.handle = typeIndex;
        Scheduler scheduler;
        if ((scheduler = (Scheduler) RuntimeUtils.getAttribute("sync.manager.low")).enqueue(request) == 1) {
            ((DataService) RuntimeUtils.getAttribute("service.data")).unlockItemsSoft(typeIds[request.handle]);
        }
        scheduler.dispatch();
    }

    /**
     * Starts one upload batch the same way onOpen starts a download, but with request type 104, so
     * handleRequest builds a ciu message from the type's pending changes. handleDownloadResponse
     * calls this again for each following batch.
     */
    public final void onClose(SyncJob syncRequest) {
        String s = store.getString(typeIds[syncRequest.handle]);
        Request request;
        (request = new Request(this, 103)).type = 104;
        request.priority = 103;
        request.timeoutSeconds = 30000;
        request.deferrable = true;
        request.owner = this;
        request.retryCount = 90005;
        request.args = new Object[]{s};
        request.payload = syncRequest;
        RequestHandler.storeRequest(request);
        requestApproval(request);
    }

    /**
     * Turns an approved request into its outgoing message. Type 102 sends a profile naming the
     * type and the sync id captured by onOpen, and type 104 delegates to handleUploadRequest. Any
     * other type sends nothing.
     */
    public final void handleRequest(Request request) {
        ByteBuffer buffer;
        switch (request.type) {
            case 102:
                SyncJob syncRequest = (SyncJob) request.payload;
                buffer = new ByteBuffer();
                // handleResponse looks the request up by the reply's id attribute, so the request
                // id written here is what ties the siu reply back to this job.
                buffer.append("<profile sid=\"").append(super.registry.account.sessionId).append("\" id=\"").append(request.requestId).append("\">");
                buffer.append("<item type=\"").append(typeNames[syncRequest.handle]).append("\" syncid=\"").append((String)request.args[0]).append("\"/>");
                buffer.append("</profile>");
                super.registry.send(buffer);
                break;
            case 104:
                syncRequest = (SyncJob) request.payload;
                this.handleUploadRequest(syncRequest, request.requestId, request.args);
                break;
        }
    }

    /**
     * Writes the ciu upload for one type. Each change in the type's bucket becomes an item with
     * act, id and tag attributes, and changes other than deletions also carry the type's fields as
     * child elements. Changes stay in the bucket here; handleDownloadResponse removes them only
     * once the server confirms them.
     */
    private void handleUploadRequest(SyncJob syncRequest, String requestId, Object[] args) {
        int typeIndex = syncRequest.handle;
        DataService dataService;
        RecipientStore bucket = (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).getBucket(typeIds[typeIndex]);
        ByteBuffer buffer;
        (buffer = new ByteBuffer()).append("<ciu sid=\"").append(this.registry.account.sessionId).append("\" id=\"").append(requestId).append("\" type=\"").append(typeNames[typeIndex])
                .append("\">");
        // at most 10 changes per upload; the rest follow once the server confirms
        int min = Math.min(bucket.entries.size(), 10);
        // The batch is the first entries in the bucket map's iteration order, up to the limit
        // counted in min.
        HashEntryIterator iterator = bucket.entries.entryIterator();
        while (iterator.hasNext() && min > 0) {
            RecipientState change;
            // The first tag of a change holds its tag value, as stored from tagValues on download,
            // and the code at that value's index is sent. A missing or unparsable value falls back
            // to 0, which writes an empty tag.
            int tagValue = RuntimeUtils.parseInt((change = (RecipientState) iterator.next().value).tags[0], 0);
            // If no tagValues entry matches, tagIndex stays 0. The values are distinct, so at most
            // one index can match.
            int tagIndex = 0;
            for (int i = 0; i < tagValues.length; i++) {
                if (tagValues[i] == tagValue)
                    tagIndex = i;
            }
            // The id attribute is change.content as text, and act comes from change.state; for
            // example, state 2 writes act="Update".
            buffer.append("<item act=\"").append(actionNames[change.state]).append("\" id=\"").append(String.valueOf(change.content)).append("\" tag=\"")
                    .append(tagCodes[tagIndex]).append("\">");
            // Deletions (state 3) carry no child elements, just as the siu download reads no
            // fields for a Del item.
            if (change.state != 3) {
                // A fresh record is passed to putItem together with the change's timestamp
                // narrowed to int, and the values written below are read from that record.
                RecipientRecord record = new RecipientRecord();
                dataService.putItem(typeIds[typeIndex], (int) change.timestamp, record);
                // Switches on the type index, not the type id. Index 4 (groups) reaches the
                // default, so group changes go out with attributes only.
                switch (typeIndex) {
                    case 0:
                        // Text fields are Base64-encoded with an empty default, matching
                        // readDecodedText on download. Each element name pairs with the same
                        // record key that the siu download stores it under.
                        XmlWriter.writeBase64Element(buffer, "nm", record.getString(10000, ""));
                        XmlWriter.writeBase64Element(buffer, "lm", record.getString(10001, ""));
                        XmlWriter.writeBase64Element(buffer, "cm", record.getString(10002, ""));
                        XmlWriter.writeBase64Element(buffer, "ea", record.getString(10003, ""));
                        XmlWriter.writeBase64Element(buffer, "jt", record.getString(10004, ""));
                        XmlWriter.writeBase64Element(buffer, "mn", record.getString(10005, ""));
                        XmlWriter.writeBase64Element(buffer, "hn", record.getString(10006, ""));
                        XmlWriter.writeBase64Element(buffer, "on", record.getString(10007, ""));
                        XmlWriter.writeBase64Element(buffer, "os", record.getString(10008, ""));
                        XmlWriter.writeBase64Element(buffer, "fn", record.getString(10009, ""));
                        XmlWriter.writeBase64Element(buffer, "oa", record.getString(10010, ""));
                        XmlWriter.writeBase64Element(buffer, "ci", record.getString(10011, ""));
                        XmlWriter.writeBase64Element(buffer, "sp", record.getString(10012, ""));
                        XmlWriter.writeBase64Element(buffer, "zp", record.getString(10013, ""));
                        XmlWriter.writeBase64Element(buffer, "cr", record.getString(10014, ""));
                        XmlWriter.writeBase64Element(buffer, "wa", record.getString(10015, ""));
                        XmlWriter.writeBase64Element(buffer, "ia", record.getString(10016, ""));
                        XmlWriter.writeBase64Element(buffer, "nt", record.getString(10017, ""));
                        // Dates are stored in milliseconds and sent in seconds: a stored 12000
                        // becomes "12". The download reverses this by appending "000" to the text.
                        XmlWriter.writeElement(buffer, "db", String.valueOf(record.getLong(10018, 0L) / 1000L));
                        XmlWriter.writeElement(buffer, "an", String.valueOf(record.getLong(10019, 0L) / 1000L));
                        XmlWriter.writeElement(buffer, "md", String.valueOf(record.getLong(10021, 0L) / 1000L));
                        XmlWriter.writeBase64Element(buffer, "oi", record.getString(10020, ""));
                        break;
                    case 1:
                        XmlWriter.writeBase64Element(buffer, "sj", record.getString(20000, ""));
                        XmlWriter.writeBase64Element(buffer, "lo", record.getString(20001, ""));
                        XmlWriter.writeElement(buffer, "sd", String.valueOf(record.getLong(20002, 0L) / 1000L));
                        XmlWriter.writeElement(buffer, "ed", String.valueOf(record.getLong(20003, 0L) / 1000L));
                        XmlWriter.writeBase64Element(buffer, "nt", record.getString(20004, ""));
                        // er and rm are written as plain text, not Base64, as the download reads
                        // them with readText.
                        XmlWriter.writeElement(buffer, "er", record.getString(20005, ""));
                        XmlWriter.writeElement(buffer, "rm", record.getString(20006, ""));
                        XmlWriter.writeBase64Element(buffer, "at", record.getString(20007, ""));
                        XmlWriter.writeBase64Element(buffer, "oi", record.getString(20008, ""));
                        break;
                    case 2:
                        XmlWriter.writeBase64Element(buffer, "sj", record.getString(30000, ""));
                        XmlWriter.writeElement(buffer, "sd", String.valueOf(record.getLong(30001, 0L) / 1000L));
                        XmlWriter.writeElement(buffer, "ed", String.valueOf(record.getLong(30002, 0L) / 1000L));
                        XmlWriter.writeElement(buffer, "pr", record.getString(30003, ""));
                        XmlWriter.writeElement(buffer, "st", record.getString(30004, ""));
                        XmlWriter.writeElement(buffer, "cp", record.getString(30005, ""));
                        XmlWriter.writeBase64Element(buffer, "nt", record.getString(30006, ""));
                        XmlWriter.writeBase64Element(buffer, "oi", record.getString(30007, ""));
                        break;
                    case 3:
                        XmlWriter.writeBase64Element(buffer, "sj", record.getString(40000, ""));
                        XmlWriter.writeBase64Element(buffer, "bd", record.getString(40001, ""));
                        XmlWriter.writeElement(buffer, "cd", String.valueOf(record.getLong(40002, 0L) / 1000L));
                        XmlWriter.writeElement(buffer, "md", String.valueOf(record.getLong(40003, 0L) / 1000L));
                        XmlWriter.writeBase64Element(buffer, "oi", record.getString(40004, ""));
                        break;
                    default:
                        break;
                }
            }
            buffer.append("</item>");
            // Counts down the batch limit once per item written, so the loop stops after ten even
            // if more entries remain.
            min--;
        }
        buffer.append("</ciu>");
        // Sent even when the bucket is empty, in which case the ciu element holds no items.
        this.registry.send(buffer);
    }

    /**
     * Dispatches a reply by element name. siu applies a download page, ciu hands off to
     * handleDownloadResponse for upload confirmations, and ssu queues syncs for each listed type.
     * Every path returns true.
     */
    public final boolean handleResponse(XmlReplyReader reader) {
        String name = reader.getName();
        Request request;
        SyncJob syncRequest;
        ByteBuffer buffer;
        if ("siu".equals(name)) {
            String requestId;
            // A reply whose id matches no stored request is logged and skipped, with no
            // acknowledgement sent.
            if ((request = RequestHandler.findRequest(requestId = reader.getAttribute("id", ""))) == null) {
                if (Log.isInfoEnabled("handler")) {
                    Log.logInfoMessage("handler", "nul rid, skipping xml");
                }
                return true;
            } else {
                // The request is removed and closed before parsing, so a second reply with the
                // same id is skipped.
                RequestHandler.remove(requestId);
                request.close();
                syncRequest = (SyncJob) request.payload;
                String type = reader.getAttribute("type", "");
                String syncId = reader.getAttribute("syncid", "");
                int typeIndex;
                boolean typeRecognized;
                // For the four recognised types the type index equals the type id. group uses 7,
                // the type id rather than index 4, and reaches the group branch because
                // typeRecognized is false.
                if ("contact".equals(type)) {
                    typeIndex = 0;
                    typeRecognized = true;
                } else if ("calendar".equals(type)) {
                    typeIndex = 1;
                    typeRecognized = true;
                } else if ("task".equals(type)) {
                    typeIndex = 2;
                    typeRecognized = true;
                } else if ("note".equals(type)) {
                    typeIndex = 3;
                    typeRecognized = true;
                } else if ("group".equals(type)) {
                    // groups are handled separately below
                    typeIndex = 7;
                    typeRecognized = false;
                } else if ("rss".equals(type)) {
                    // An rss reply ends here, after its request was removed and closed, with no
                    // acknowledgement and without finishing the job.
                    return true;
                } else {
                    // Other types fall through to the acknowledgement without applying anything or
                    // finishing the job.
                    typeRecognized = false;
                    typeIndex = 0;
                }
                if (typeRecognized) {
                    // Any positive mr makes the code below call onOpen again with the same job
                    // after this page is stored.
                    int pending = reader.getIntAttribute("mr", 0);
                    ModCountVector items;
                    items = new ModCountVector();
                    // Add, update and delete tallies, used only for the log line.
                    int[] counters = new int[3];
                    // Steps from the siu element to its first child. The loop runs while the
                    // current element is an item, so a reply with no items adds nothing but still
                    // saves the sync id.
                    reader.next();
                    while (reader.isElement("item")) {
                        RecipientRecord record = new RecipientRecord();
                        String act = reader.getAttribute("act", "");
                        String itemId = reader.getAttribute("id", "");
                        String tag = reader.getAttribute("tag", "");
                        // An unrecognised act leaves the index at 0, and its fields are still
                        // read, because only index 3 skips them.
                        int actionIndex = 0;
                        if ("Add".equals(act)) {
                            counters[0]++;
                            actionIndex = 1;
                        } else if ("Update".equals(act)) {
                            counters[1]++;
                            actionIndex = 2;
                        } else if ("Del".equals(act)) {
                            counters[2]++;
                            actionIndex = 3;
                        }

                        // Moves into the item's children before the field reads, which consume the
                        // elements in a fixed order.
                        reader.next();
                        // The item id is parsed as a Uuid and kept twice: as the object under
                        // 990099002 and as text under key 1.
                        Uuid uuid = Uuid.fromString(itemId);
                        record.set(990099001, actionIndex);
                        record.put(990099002, uuid);
                        record.put(1, uuid.toString());
                        record.put(2, syncId);
                        // Maps the tag code back to its stored byte. A code that is not in
                        // tagCodes leaves key 3 unset, while an empty tag matches index 0 and
                        // stores 0.
                        for (int i = 0; i < tagCodes.length; i++) {
                            if (tagCodes[i].equals(tag)) {
                                record.put(3, tagValues[i]);
                                break;
                            }
                        }
                        record.put(4, (byte) 1);
                        if (actionIndex != 3) {
                            switch(typeIndex) {
                                case 0:
                                    // Each read takes the named element in sequence, so this order
                                    // has to match the element order in the reply. Only lm is
                                    // optional, and it is read only when it is the current
                                    // element.
                                    record.put(10000, reader.readDecodedText("nm"));
                                    if ("lm".equals(reader.getName())) {
                                        record.put(10001, reader.readDecodedText("lm"));
                                    }
                                    record.put(10002, reader.readDecodedText("cm"));
                                    record.put(10003, reader.readDecodedText("ea"));
                                    record.put(10004, reader.readDecodedText("jt"));
                                    record.put(10005, reader.readDecodedText("mn"));
                                    record.put(10006, reader.readDecodedText("hn"));
                                    record.put(10007, reader.readDecodedText("on"));
                                    record.put(10008, reader.readDecodedText("os"));
                                    record.put(10009, reader.readDecodedText("fn"));
                                    record.put(10010, reader.readDecodedText("oa"));
                                    record.put(10011, reader.readDecodedText("ci"));
                                    record.put(10012, reader.readDecodedText("sp"));
                                    record.put(10013, reader.readDecodedText("zp"));
                                    record.put(10014, reader.readDecodedText("cr"));
                                    record.put(10015, reader.readDecodedText("wa"));
                                    record.put(10016, reader.readDecodedText("ia"));
                                    record.put(10017, reader.readDecodedText("nt"));
                                    // Seconds become milliseconds by appending three zeros to the
                                    // text, so "12" is stored as "12000".
                                    record.put(10018, new StringBuffer().append(reader.readText("db")).append("000").toString());
                                    record.put(10019, new StringBuffer().append(reader.readText("an")).append("000").toString());
                                    record.put(10020, reader.readDecodedText("oi"));
                                    record.put(10021, new StringBuffer().append(reader.readText("md")).append("000").toString());
                                    break;
                                case 1:
                                    record.put(20000, reader.readDecodedText("sj"));
                                    record.put(20001, reader.readDecodedText("lo"));
                                    record.put(20002, new StringBuffer().append(reader.readText("sd")).append("000").toString());
                                    record.put(20003, new StringBuffer().append(reader.readText("ed")).append("000").toString());
                                    record.put(20004, reader.readDecodedText("nt"));
                                    record.put(20005, reader.readText("er"));
                                    record.put(20006, reader.readText("rm"));
                                    record.put(20007, reader.readDecodedText("at"));
                                    record.put(20008, reader.readDecodedText("oi"));
                                    // Calendar records also get 20009 set to 0, a key the upload
                                    // side does not read.
                                    record.set(20009, 0);
                                    break;
                                case 2:
                                    record.put(30000, reader.readDecodedText("sj"));
                                    record.put(30001, new StringBuffer().append(reader.readText("sd")).append("000").toString());
                                    record.put(30002, new StringBuffer().append(reader.readText("ed")).append("000").toString());
                                    record.put(30003, reader.readText("pr"));
                                    record.put(30004, reader.readText("st"));
                                    record.put(30005, reader.readText("cp"));
                                    record.put(30006, reader.readDecodedText("nt"));
                                    record.put(30007, reader.readDecodedText("oi"));
                                    break;
                                case 3:
                                    record.put(40000, reader.readDecodedText("sj"));
                                    record.put(40001, reader.readDecodedText("bd"));
                                    String created = reader.readText("cd");
                                    String modified = reader.readText("md");
                                    // A note with no modified time takes its created time: cd "12"
                                    // with an empty md stores "12000" under both keys.
                                    if ("".equals(modified))
                                        modified = created;
                                    record.put(40002, new StringBuffer().append(created).append("000").toString());
                                    record.put(40003, new StringBuffer().append(modified).append("000").toString());
                                    record.put(40004, reader.readDecodedText("oi"));
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Deletions are added too, carrying only the id, sync id, tag and action
                        // keys.
                        items.addElement(record);
                        // Steps past the item so that the loop condition sees the next sibling.
                        reader.next();
                    }
                    if (Log.isInfoEnabled("handler")) {
                        Log.logInfoArgs3("handler", "siu finsihed add={0}, update={1}, delete={2}", String.valueOf(counters[0]), String.valueOf(counters[1]), String.valueOf(counters[2]));
                    }
                    // The items are applied under the job's own type id, not under the typeIndex
                    // taken from the reply.
                    DataService dataService;
                    (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).addItems(typeIds[syncRequest.handle], items);
                    // The new sync id is saved before deciding on another page, so the next onOpen
                    // sends it.
                    this.store.putString(typeIds[syncRequest.handle], syncId);
                    // A positive mr starts the next page with the same job. Otherwise the type is
                    // hard-locked and the job finished.
                    if (pending > 0) {
                        this.onOpen(syncRequest);
                    } else {
                        dataService.lockItems(typeIds[syncRequest.handle]);
                        syncRequest.finish();
                    }
                } else {
                    // Group replies read a name child and three fields per item, and are stored
                    // under type 7.
                    if (typeIndex == 7) {
                        ModCountVector items = new ModCountVector();
                        int pending = reader.getIntAttribute("mr", 0);
                        reader.next();
                        while (reader.isElement("item")) {
                            String act = reader.getAttribute("act", "");
                            String itemId = reader.getAttribute("id", "");
                            // The group name comes from the item's nm child and is read before the
                            // reader steps into the item.
                            String groupName = reader.readChildText("nm");
                            int actionIndex = 0;
                            if ("Add".equals(act)) {
                                actionIndex = 1;
                            } else if ("Update".equals(act)) {
                                actionIndex = 2;
                            } else if ("Del".equals(act)) {
                                actionIndex = 3;
                            }
                            reader.next();
                            RecipientRecord record = new RecipientRecord();
                            IntHashMap map = record;
                            record.set(990099001, actionIndex);
                            // Group ids are kept as interned strings, not parsed into a Uuid as
                            // the other types are.
                            map.put(990099002, itemId.intern());
                            map.put(100014, groupName);
                            if (actionIndex != 3) {
                                map.put(100011, reader.readDecodedText("ni"));
                                map.put(100012, reader.readDecodedText("ea"));
                                map.put(100013, reader.readDecodedText("mn"));
                                // md is read only to step past it, and its value is dropped.
                                reader.readText("md");
                            }
                            items.addElement(map);
                            reader.next();
                        }
                        ((DataService) RuntimeUtils.getAttribute("service.data")).addItems(7, items);
                        // The group sync id is stored under type id 7, the same key that
                        // typeIds[4] gives the config event.
                        this.store.putString(7, syncId);
                        // When no page remains, an event (900001, 1011) is queued to this handler
                        // before the job finishes. handleEvent answers it by rebuilding type 0 and
                        // type 8 items from the groups.
                        if (pending > 0) {
                            this.onOpen(syncRequest);
                        } else {
                            ((EventQueue) RuntimeUtils.getAttribute("service.queue")).enqueueWithTarget(this, 900001, 1011, 0, 0, null, null, null);
                            syncRequest.finish();
                        }
                    }
                }
                (buffer = new ByteBuffer()).append(new StringBuffer().append("<siu id=\"").append(request.requestId).append("\"/>").toString());
                // Every siu reply that reached a stored request, apart from rss, is acknowledged
                // with its request id.
                this.registry.send(buffer);
                return true;
            }
        } else if ("ciu".equals(name)) {
            String requestId2;
            // A ciu reply with no stored request is skipped without logging.
            if ((request = RequestHandler.findRequest(requestId2 = reader.getAttribute("id", ""))) == null) {
                return true;
            } else {
                RequestHandler.remove(requestId2);
                request.close();
                // handleDownloadResponse reads the per-item result codes and decides whether
                // another batch follows.
                return this.handleDownloadResponse(reader, request);
            }
        } else if ("ssu".equals(name)) {
            // After queueing, control falls through to the shared return true.
            this.handleSyncSummary(reader);
        }
        return true;
    }

    /**
     * Queues a mode 1 job for a type index with that type's priority. When enqueue returns 1, the
     * type's items are unlocked. For groups (type id 7), contacts and type 8 are unlocked as well,
     * because the group rebuild in handleEvent writes both of them.
     */
    private void requestTypeSync(Scheduler scheduler, int typeIndex) {
        SyncJob request;
        (request = new SyncJob(this)).mode = 1;
        request.handle = typeIndex;
        request.priority = typeRequestIds[typeIndex];
        if (scheduler.enqueue(request) == 1) {
            DataService dataService;
            (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).unlockItems(typeIds[request.handle]);
            if (typeIds[request.handle] == 7) {
                dataService.unlockItems(0);
                dataService.unlockItems(8);
            }
        }
    }

    /**
     * Handles the ciu confirmation for an upload batch. It collects the Uuid of every item whose
     * rc is 0, removes those changes from the type's bucket, and then either sends the next batch
     * or ends the job.
     */
    private boolean handleDownloadResponse(XmlReplyReader reader, Request request) {
        SyncJob syncRequest;
        syncRequest = (SyncJob) request.payload;
        // The syncid attribute is read and discarded, so upload replies never change the stored
        // sync id.
        reader.getAttribute("syncid", "");
        reader.next();
        ModCountVector confirmedIds = new ModCountVector();
        boolean notStopped = true;
        // Scans forward until the reader is on an element named ciu, which is taken as the end of
        // the reply. Only item elements with event type 2 are read.
        while (notStopped) {
            if ("ciu".equals(reader.getName()))
                notStopped = false;
            else {
                // Item names are compared in lower case, so Item or ITEM also count.
                if ("item".equals(reader.getName().toLowerCase()) && reader.getEventType() == 2) {
                    reader.getAttribute("type", "");
                    int rc = reader.getIntAttribute("rc", 0);
                    String text = reader.getText();
                    // The item's text is the change id, parsed into a Uuid to go into the list
                    // passed to removeItems.
                    Uuid uuid = Uuid.fromString(text);
                    // items with a non-zero result code stay pending
                    if (rc == 0)
                        confirmedIds.addElement(uuid);
                }
                reader.next();
            }
        }
        DataService dataService;
        (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).removeItems(typeIds[syncRequest.handle], confirmedIds);
        RecipientStore bucket;
        // Any remaining changes are uploaded through onClose while the server accepts some of each
        // batch. An empty bucket, or a batch it rejected whole, clears the type's flag, locks the
        // type softly and finishes the sync request; rejected items wait for the next sync.
        if ((bucket = dataService.getBucket(typeIds[syncRequest.handle])).entries.size() > 0 && confirmedIds.size() > 0)
            this.onClose(syncRequest);
        else {
            ((PimService) RuntimeUtils.getAttribute("locator.pim")).putBoolean(typeIds[syncRequest.handle], false);
            // A soft lock here, unlike the hard lock that a finished download sets.
            dataService.lockItemsSoft(typeIds[syncRequest.handle]);
            syncRequest.finish();
        }
        return true;
    }

    /**
     * Reads an ssu summary and queues one sync per listed type, then dispatches the scheduler once
     * after all are queued. Types with other names, rss included, are ignored, and a type listed
     * twice is offered to the scheduler twice.
     */
    private void handleSyncSummary(XmlReplyReader reader) {
        boolean notStopped = true;
        Scheduler scheduler = (Scheduler) RuntimeUtils.getAttribute("sync.manager.low");
        reader.next();
        while (notStopped) {
            if ("ssu".equals(reader.getName())) {
                notStopped = false;
            } else {
                if ("item".equals(reader.getName()) && reader.getEventType() == 2) {
                    String type = reader.getAttribute("type", "");
                    if ("contact".equals(type)) {
                        this.requestTypeSync(scheduler, 0);
                    } else if ("calendar".equals(type)) {
                        this.requestTypeSync(scheduler, 1);
                    } else if ("task".equals(type)) {
                        this.requestTypeSync(scheduler, 2);
                    } else if ("note".equals(type)) {
                        this.requestTypeSync(scheduler, 3);
                    } else if ("group".equals(type)) {
                        // Groups use index 4, whose type id is 7.
                        this.requestTypeSync(scheduler, 4);
                    }
                }
                reader.next();
            }
        }
        scheduler.dispatch();
    }

    /**
     * Handles two events of its own, the group rebuild and the config check, and hands every other
     * event type to the base handler. Both of its own branches return 0.
     */
    public final int handleEvent(int eventType, int eventCode, int intParam1, int intParam2, Object objParam1, Object objParam2, Object objParam3) {
        switch (eventType) {
            case 900001:
                switch (eventCode) {
                    // Rebuilds type 0 and type 8 items from the group list (type 7) and the type 8
                    // list. Names found in both lists, and group names found only in type 7,
                    // become updates (action 2). Type 8 entries with no group become deletions
                    // (action 3).
                    case 1011:
                        DataService dataService;
                        dataService = (DataService) RuntimeUtils.getAttribute("service.data");
                        try {
                            IntHashMap groupNames;
                            // Group names are keyed by the hash of each group's notes text. The
                            // first name seen for a hash is kept, so repeated names collapse into
                            // one.
                            groupNames = new IntHashMap();
                            RecipientList idList = dataService.table.getList(8, null);
                            // Copied into an array so that matched entries can be nulled out,
                            // leaving only the unmatched ones for the deletion pass.
                            IdEntry[] idEntries = new IdEntry[idList.items.size()];
                            idList.items.copyInto(idEntries);
                            RecipientList groupList = dataService.table.getList(7, null);

                            ContactEntry group;
                            for (int i = 0; i < groupList.items.size(); i++) {
                                group = (ContactEntry) groupList.items.elementAt(i);
                                if (groupNames.get(group.notes.hashCode()) == null) {
                                    groupNames.put(group.notes.hashCode(), group.notes);
                                }
                            }
                            ModCountVector groupItems = new ModCountVector();
                            ModCountVector contactItems = new ModCountVector();
                            HashEntryIterator iterator = groupNames.entryIterator();
                            IntHashEntry entry;
                            while (iterator.hasNext()) {
                                entry = iterator.next();
                                String groupName = (String) entry.value;
                                for (int i = 0; i < idEntries.length; i++) {
                                    IdEntry idEntry;
                                    if ((idEntry = idEntries[i]) != null && idEntry.name.equals(groupName)) {
                                        // Nulling the entry keeps it out of the deletion pass
                                        // below.
                                        idEntries[i] = null;
                                        IntHashMap item = buildPendingItem(groupName, 2);
                                        groupItems.addElement(item);
                                        // The built item goes to the type 8 list, and what putAll
                                        // returns for a new record goes to the contact list. The
                                        // later passes do the same.
                                        contactItems.addElement(item.putAll(new RecipientRecord()));
                                        // Removing the matched name keeps it out of the second
                                        // pass, which turns only the names still left into items.
                                        iterator.remove();
                                    }
                                }
                            }
                            IntHashMap item;
                            // Each remaining name is removed once it has become an update item,
                            // which leaves groupNames empty.
                            for (HashEntryIterator remaining = groupNames.entryIterator(); remaining.hasNext(); remaining.remove()) {
                                String groupName = (String) (entry = remaining.next()).value;
                                item = buildPendingItem(groupName, 2);
                                groupItems.addElement(item);
                                contactItems.addElement(item.putAll(new RecipientRecord()));
                            }
                            for (int i = 0; i < idEntries.length; i++) {
                                IdEntry idEntry;
                                if ((idEntry = idEntries[i]) != null) {
                                    item = buildPendingItem(idEntry.name, 3);
                                    groupItems.addElement(item);
                                    contactItems.addElement(item.putAll(new RecipientRecord()));
                                }
                            }
                            dataService.addItems(0, contactItems);
                            dataService.addItems(8, groupItems);
                        } catch (LoadException e) {
                            // A load failure is only printed. The locks below are still set, so
                            // types 0, 7 and 8 end up locked either way.
                            e.printStackTrace();
                        }
                        dataService.lockItems(0);
                        dataService.lockItems(7);
                        dataService.lockItems(8);
                        return 0;
                    default:
                        return 0;
                }
            case 900002:
                switch (eventCode) {
                    case 10006:
                        // Config event 10006 compares each configured server sync id with the
                        // stored one, queues a mode 1 job for every type that is behind, and then
                        // dispatches once.
                        Config config = (Config) RuntimeUtils.getAttribute("service.info");
                        // Only type 0 and type 4 (group) get a server sync id from the config, as
                        // text whatever type it was stored as. A null slot is skipped.
                        String[] syncIds = new String[]{config.getString(1200), null, null, null, config.getString(1205)};
                        Scheduler scheduler = (Scheduler) RuntimeUtils.getAttribute("sync.manager.low");
                        for (int i = 0; i < syncIds.length; i++) {
                            String serverSyncId = syncIds[i];
                            if (serverSyncId != null) {
                                // Worked through: local "99" against server "100" queues a job
                                // (two digits against three), while local "120" against server
                                // "115" does not.
                                String localSyncId = this.store.state.getString(typeIds[i], "0");
                                // The ids are compared as decimal numbers (shorter is smaller), and
                                // a type with no stored id counts as "0". A sync is queued only
                                // when the store is enabled and the local id is below the server's.
                                if (this.store.enabled && (localSyncId.length() < serverSyncId.length()
                                        || (localSyncId.length() == serverSyncId.length() && localSyncId.compareTo(serverSyncId) < 0))) {
                                    // Queues the job the same way requestTypeSync does, including
                                    // unlocking types 0 and 8 when the group index is accepted.
                                    SyncJob request;
                                    (request = new SyncJob(this)).mode = 1;
                                    request.handle = i;
                                    request.priority = typeRequestIds[i];
                                    if (scheduler.enqueue(request) == 1) {
                                        DataService dataService;
                                        (dataService = (DataService) RuntimeUtils.getAttribute("service.data")).unlockItems(typeIds[request.handle]);
                                        if (typeIds[request.handle] == 7) {
                                            dataService.unlockItems(0);
                                            dataService.unlockItems(8);
                                        }
                                    }
                                }
                            }
                        }
                        scheduler.dispatch();
                        return 0;
                    default:
                        return 0;
                }
            default:
                // Other event types go to the base handler.
                return super.handleEvent(eventType, eventCode, intParam1, intParam2, objParam1, objParam2, objParam3);
        }
    }


    /**
     * Builds a record for one group name. Its id is the Uuid that Uuid.fromName returns for the
     * name, kept as the object under 990099002 and as text under key 1. The second argument goes
     * under 990099001, where the siu download stores the action index, and callers pass 2 or 3.
     */
    private static RecipientRecord buildPendingItem(String name, int typeIndex) {
        Uuid uuid = Uuid.fromName(name);
        RecipientRecord record = new RecipientRecord();

        record.set(3, 1);
        record.put(10000, name);
        record.set(5, 7);
        record.set(990099001, typeIndex);
        record.put(990099002, uuid);
        record.put(1, uuid.toString());
        return record;
    }
}
