/*
 * Runs the client's event loop. The constructor loads stored settings, creates a session and binds
 * itself as the handler of the shared queue. handleEvent's 1000000 case then takes events one by
 * one and passes each to accept. accept dispatches targeted events and handles control codes such
 * as connection, settings merge and request approval. It returns true only for the idle tick,
 * which makes the loop wait for the computed backoff. Channel requests are queued as code 2001 and
 * are either approved at once or parked in incoming until code 1002 drains them. Status notices
 * reach listeners added through addListener as code 900002.
 */
package unnamed;

import java.util.Calendar;

public final class AppService implements EventHandler, EventFilter {
    public Config config;
    public EventQueue queue;
    public Session session;
    /**
     * Requests parked by accept's 2001 case while the session is not ready; the 1002 case drains
     * them.
     */
    public LinkedQueue incoming;
    public ModCountVector channels;
    /**
     * Plugins whose getIntervalMillis values set the idle wait, and which receive settings from
     * the 10004 case with arg2 2.
     */
    public ModCountVector plugins;
    private boolean running;
    public SettingsStore router;
    /**
     * Smallest plugin interval found by the last idle tick, or the current time when none was
     * read; input to backoff.
     */
    private long minInterval;
    /**
     * Milliseconds the run loop waits after an idle tick; never below 1000 once computed.
     */
    private long backoff;
    /**
     * Set by event 1004 and cleared by disconnect; gates the extra notices of the 10003 case and
     * the first-connect notice 10006.
     */
    private boolean connected;
    /**
     * Set by any non-idle event, so the next idle tick rescans the plugins.
     */
    private boolean idle;
    /**
     * Fan-out target for the 900002 status notices.
     */
    private AdCache notifier;

    public AppService() throws LoadException {
        connected = false;
        notifier = new AdCache();
        backoff = 0;
        router = new SettingsStore(this);
        RuntimeUtils.setAttribute("handler.calendar", Calendar.getInstance());
        // The queue must already be stored under this attribute; if it is missing, the next line
        // throws NullPointerException. Setting its handler routes queue events back into
        // handleEvent.
        queue = (EventQueue) RuntimeUtils.getAttribute("service.queue");
        queue.handler = this;
        incoming = new LinkedQueue();
        channels = new ModCountVector();
        plugins = new ModCountVector();
        config = new Config();
        // The store class comes from a runtime property. Record 1 is read into config only when
        // the store is nonempty, and any failure is printed and leaves config as constructed.
        RecordStorage store = (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
        try {
            store.open("pushclient");
            if (store.size() > 0) {
                store.read(1L, config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
        // Created only after config is loaded, so the service it receives is fully initialised.
        session = new Session(this);
    }

    /**
     * Signs in to the server of cli_conf record 1, or to the redirect address kept in 1700/1701.
     */
    public final void login(String user, String password) {
        // Server values come from keys 10, 11, 20 and 21 of setting 1; the redirect pair defaults
        // to empty and -1 when absent.
        Config conf = SettingsStore.loadSetting(1);
        session.setCredentials(conf.getString(10, ""), conf.getInt(11, 0), conf.getString(20, ""), conf.getInt(21, 0), config.getString(1700, ""), config.getInt(1701, -1));
        session.login(user, password);
    }

    public final Config getConfig() {
        return config;
    }

    public final void addListener(EventHandler listener) {
        notifier.addListener(listener);
    }

    public final void disconnect() {
        session.stop();
        connected = false;
    }

    public final EventQueue getQueue() {
        return queue;
    }

    public final void registerPlugin(Plugin plugin) {
        Config config = (Config) RuntimeUtils.getAttribute("service.configuration.main");
        plugins.addElement(plugin);
        // The main configuration is applied before attach, so the plugin is configured when it
        // first sees the service.
        plugin.applyConfig(config);
        plugin.attach(this);
    }

    public final void registerChannel(CommandHandler channel) {
        channels.addElement(channel);
        session.addChannel(channel);
        channel.setSession(this);
    }

    public final void enqueueRequest(CommandHandler channel, Request request) {
        // Handled later on the queue thread by accept's 2001 case, which reads the channel from
        // data and the request from data2.
        queue.addEvent(new jz(2001, 0, 0, 0, channel, request, null));
    }

    public final int handleEvent(int type, int arg1, int arg2, int arg3, Object obj1, Object obj2, Object obj3) {
        switch (type) {
            // Session notices: each sub-code in arg1 becomes listener notices or follow-up queue
            // events.
            case 900001:
                switch (arg1) {
                    // Posts 1002 so that parked requests get approved.
                    case 2002:
                        queue.postEvent(1002, 0, 0, 0, null, null, null);
                        break;

                    // Reports 10007 to listeners, then posts 1001 for the stream-broken handling
                    // in accept.
                    case 2003:
                        notifier.handleEvent(900002, 10007, arg2, arg3, obj1, obj2, obj3);
                        queue.postEvent(1001, 0, 0, 0, null, null, null);
                        break;

                    // Forwards the code itself, then 10007.
                    case 10001:
                    case 10002:
                        notifier.handleEvent(900002, arg1, arg2, arg3, obj1, obj2, obj3);
                        notifier.handleEvent(900002, 10007, arg2, arg3, obj1, obj2, obj3);
                        break;

                    case 10003:
                        notifier.handleEvent(900002, arg1, arg2, arg3, obj1, obj2, obj3);
                        // Extra notices are sent only after event 1004 has marked the service
                        // connected.
                        if (connected) {
                            notifier.handleEvent(900002, 10008, arg2, arg3, obj1, obj2, obj3);
                            notifier.handleEvent(900002, 10006, arg2, arg3, obj1, obj2, obj3);
                        }
                        break;

                    // Settings replies, chosen by arg2; obj1 must be a Config.
                    case 10004:
                        switch (arg2) {
                            case 1:
                                Config conf = (Config) obj1;
                                // Type 1 replaces the server addresses and clears the stored
                                // redirect, so the next login uses these addresses; the change is
                                // persisted at once.
                                session.setCredentials(conf.getString(10, ""), conf.getInt(11, 0), conf.getString(20, ""), conf.getInt(21, 0), "", -1);
                                config.remove(1700);
                                config.set(1701, -1);
                                saveConfig();
                                break;

                            case 2:
                                Config settings;
                                // Alert settings are sent only when key 30000 is 1, and each limit
                                // defaults to 10.
                                if ((settings = (Config) obj1).getInt(30000, 0) == 1) {
                                    session.send(XmlRequests.buildAlertSettings(session.account.sessionId, settings.getBoolean(1000, false), settings.getInt(1001, 10), settings.getBoolean(2000, false), settings.getInt(2001, 10), settings.getBoolean(3000, false), settings.getInt(3001, 10)));
                                }
                                // Heartbeat defaults to 60 when key 200 is absent; every plugin
                                // then gets the same settings.
                                session.setHeartbeat(settings.getInt(200, 60));
                                for (int i = 0; i < plugins.size(); i++) {
                                    ((Plugin) plugins.elementAt(i)).applyConfig(settings);
                                }

                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 900002:
                // Status notices from anywhere reach the listeners unchanged.
                notifier.handleEvent(type, arg1, arg2, arg3, obj1, obj2, obj3);

                break;

            case 1000000:
                // Main loop on the thread that delivers code 1000000. It waits backoff
                // milliseconds after each idle tick, because only that tick makes accept return
                // true.
                for (running = true; running; ) {
                    jz event = queue.take();
                    if (accept(event)) {
                        queue.waitForEvent(backoff);
                    }
                    queue.finish(event);
                }

                break;

            default:
                break;
        }
        // Returns 0 for every code.
        return 0;
    }

    public final void requestSave() {
        // The save runs on the queue thread through accept's 1005 case.
        queue.postEvent(1005, 0, 0, 0, null, null, null);
    }

    public final void requestFlush() {
        // Code 1002 drains the parked requests.
        queue.postEvent(1002, 0, 0, 0, null, null, null);
    }

    public final boolean accept(jz event) {
        boolean flag = false;
        try {
            // Idle tick: computes how long the queue may wait before the next plugin is due.
            if (event.code == 1879048191) {
                // Reset on each tick; the maximum value means no plugin interval was read.
                minInterval = 0x7fffffffffffffffL;
                // Plugins are rescanned only when the previous event was non-idle or the previous
                // tick fell back.
                if (idle) {
                    idle = false;
                    backoff = System.currentTimeMillis();
                    for (int i = 0; i < plugins.size(); i++) {
                        minInterval = Math.min(((Plugin) plugins.elementAt(i)).getIntervalMillis(), minInterval);
                    }

                }
                // With no plugins, or no rescan this tick, minInterval falls back to now. The
                // difference below is then about 0, so the wait is 1000 ms. With a plugin interval
                // m, the wait is max(now minus m, 1000).
                if (minInterval == 0x7fffffffffffffffL) {
                    idle = true;
                    minInterval = System.currentTimeMillis();
                }
                backoff = Math.max(System.currentTimeMillis() - minInterval, 1000L);
                flag = true;
            } else {
                idle = true;
                // Events addressed to a target bypass the switch.
                if (event.target != null) {
                    queue.dispatch(event);
                } else {
                    switch (event.code) {
                        case 1000:
                            break;

                        case 1004:
                            // Listeners get 10006 only on the change from disconnected to
                            // connected.
                            if (!connected) {
                                notifier.handleEvent(900002, 10006, 0, 0, null, null, null);
                            }
                            connected = true;
                            break;

                        case 1005:
                            saveConfig();
                            break;

                        case 1003:
                            // data must be a Config; its entries overwrite the same keys in
                            // config.
                            Config config2 = (Config) event.data;

                            HashEntryIterator iter = config2.entryIterator();
                            while (iter.hasNext()) {
                                IntHashEntry entry = iter.next();
                                config.put(entry.key, entry.value);
                            }

                            String portalUrl;
                            // If the portal address key 1140 is missing, it is built from key
                            // 1050, and 1141 is set to 1 so that buildUrl adds the session id.
                            if ((portalUrl = config.getString(1140, null)) == null) {
                                String rootUrl = config.getString(1050, "");
                                portalUrl = new StringBuffer().append(rootUrl).append("/cos/o.x?c=/pushMail/registration&func=personal_info").toString();
                                config.setString(1140, portalUrl);
                                config.set(1141, 1);
                            }
                            // Publishes the merged settings before publishInfo derives lists from
                            // them; the settings are then persisted.
                            RuntimeUtils.setAttribute("service.info", config);

                            publishInfo();

                            saveConfig();
                            break;

                        case 1001:
                            // Reached through the 2003 session notice; tells listeners with 10009.
                            notifier.handleEvent(900002, 10009, 0, 0, null, null, null);
                            if (Log.isInfoEnabled("svc.ringemail")) {
                                Log.logInfo("svc.ringemail", "stream is broken, notifying packet handlers", null);
                            }
                            for (int handlerIndex = 0; handlerIndex < channels.size(); handlerIndex++) {
                                Object channel = channels.elementAt(handlerIndex);
                                if (channel instanceof RequestHandler) {
                                    RequestHandler.isDisabled();
                                }
                            }

                            break;

                        // Closing the stream makes isInteractive false, so RequestHandler.retryAll
                        // drops the request.
                        case 2002:
                            ((PushTask) event.data).open = false;
                            break;

                        case 2001:
                            RequestHandler handler = (RequestHandler) event.data;
                            Request request = (Request) event.data2;

                            // checkStatus gets 10 for a high-priority request and 5 otherwise; a
                            // result of 1 means approve now.
                            if (session.checkStatus(request.highPriority ? 10 : 5) == 1) {
                                Log.logInfoMessage("svc.ringemail", "stream is ready for request process");
                                handler.onApproved(request);
                            } else {
                                Log.logInfoMessage("svc.ringemail", "stream will notify when ready to process request");
                                // Interactive requests are told they started waiting, then parked
                                // until a 1002 event arrives.
                                if (request.isInteractive()) {
                                    request.stream.notifyStarted();
                                }
                                incoming.add(new jz(null, 0, event.arg1, 0, 0, handler, request, null));
                            }
                            break;

                        case 1002:
                            jz event2;
                            // Approves each parked request through its own handler; the loop ends
                            // when get returns null.
                            while ((event2 = (jz) incoming.get()) != null) {
                                ((RequestHandler) event2.data).onApproved((Request) event2.data2);
                            }
                            break;

                        default:
                            // Unhandled codes, including 900001 and 900002, go to handleEvent, and
                            // its return value is stored as the event result.
                            event.result = handleEvent(event.code, event.arg1, event.arg2, event.arg3, event.data, event.data2, event.data3);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // Every failure, including a ClassCastException from a mistyped event payload, is
            // rethrown as the same ProcessingException with code 0.
            throw new ProcessingException((byte) 0);
        }
        return flag;
    }

    private void saveConfig() {
        RecordStorage store = null;
        try {
            store = (RecordStorage) RuntimeUtils.newInstanceByName(RuntimeUtils.getProperty("recordstore.common", ""));
            store.open("pushclient");
            // Opens a fresh store on each call and passes config to record 1 through readInto;
            // errors are printed and the store is always closed.
            store.readInto(1L, config);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            RuntimeUtils.closeQuietly(store);
        }
    }

    public void publishInfo() {
        // Key 103 is parsed as a comma-separated list into the accounts attribute.
        ModCountVector accountSummary = MessageFormat.parse(config.getString(103, ""), ',');
        RuntimeUtils.setAttribute("service.info.accounts", accountSummary);
        String names;
        // Key 1300 is split on commas for the plugin-name attribute.
        String[] nameList = MessageFormat.split((names = config.getString(1300, "")), ',', 9);
        RuntimeUtils.setAttribute("service.info.plugins", nameList);

        // Sends the config to listeners as notice 3001 through the 900002 case.
        handleEvent(900002, 3001, 0, 0, config, null, null);
    }

    public final String buildUrl(int index) {
        // The address sits at index and its flag at index+1; flag 1 means the session id is
        // appended.
        String url = config.getString(index, null);
        int paramsFlag = config.getInt(index + 1, 0);
        if (url == null) {
            // A missing address gets the fixed default for any index but 1140. For 1140 it is
            // built from key 1030, with the flag forced on.
            if (index != 1140) {
                return "http://www.mobilemail.example/";
            }
            String rootUrl = config.getString(1030, "");
            url = new StringBuffer().append(rootUrl).append("/cos/o.x?c=/pushMail/registration&func=personal_info").toString();
            paramsFlag = 1;
        }
        if (paramsFlag == 1) {
            return appendSessionId(url);
        } else {
            StringBuffer buf;
            (buf = new StringBuffer()).append(url.startsWith("http") ? "" : "http://").append(url);
            return buf.toString();
        }
    }

    public final String appendSessionId(String originalUrl) {
        StringBuffer result;
        (result = new StringBuffer()).append(originalUrl.startsWith("http") ? "" : "http://").append(originalUrl);
        // The id is added only when the session state is 1 and an account exists. A URL without a
        // query first gains a question mark, giving ?&asid= followed by the id.
        if (session.getState() == 1 && session.account != null) {
            if (-1 == originalUrl.indexOf("?")) {
                result.append("?");
            }
            result.append("&asid=").append(session.account.sessionId);
        }
        return result.toString();
    }

    public final void closeStream(PushTask stream) {
        // Posted so that the 2002 case closes the stream on the queue thread.
        queue.postEvent(2002, 0, 0, 0, stream, null, null);
    }
}
