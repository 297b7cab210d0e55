/*
 * Drives sign-in between the connecting screen, the service dispatcher and the stored login
 * record. Event 100 shows the ConnectingScreen and registers as a dispatcher listener; service
 * results then arrive as event 900002, where errors pop an Error dialog, success either asks for
 * the terms or completes the login, and progress updates repaint the connecting view. Dialog
 * buttons and the connecting screen report back through event 900000, and spinner ticks (900001)
 * reset the session once loggedIn is set. Both completion and cancel remove the listener again.
 */
package unnamed;

public class LoginHandler2 extends BaseScreen {
    /**
     * Set only by completeLogin and cleared when event 100 starts a new attempt; spinner ticks
     * reset the session only while it is true.
     */
    private boolean loggedIn;
    /**
     * The terms dialog on screen, kept so repeated 10003 results do not push a second copy;
     * actions 101 and 104 clear it.
     */
    private ListPanel activeDialog;
    
    public final int handleEvent(int msgType, int p1, int p2, int p3, Object context, Object data, Object extra) {
        String value;

        switch(msgType) {
            case 100:
                loggedIn = false;
                ConnectingScreen connScreen = (ConnectingScreen)getScreen(5, true);
                if (connScreen.state == 1) {
                    // Links the connecting screen back to this handler so its Cancel and spinner
                    // events reach here; done only when its state is 1.
                    connScreen.setNext(this);
                }
                MainCanvas mainCanvas = MainCanvas.getInstance();
                mainCanvas.showWidget(connScreen.getView());
                ServiceDispatcher dispatcher = (ServiceDispatcher)RuntimeUtils.getAttribute("service.dispatcher");
                // From here the dispatcher can deliver events to this handler until one of the
                // exit paths below removes it.
                dispatcher.dispatcher.addListener(this);
                return 0;
                
            case 105:
                // Back from the renewal form (8002) returns to the sign-in form, as Cancel does.
                if (p1 == 8002) {
                    sendEvent(590065);
                }
                return 0;
                
            case 0xDBBA0: // Event group 900000
                switch(p1) {
                    case 101:
                        activeDialog = null;
                        completeLogin();
                        resetSession();
                        return 0;
                    case 590065:
                    // 590065 is Cancel on the connecting screen and 102 Reject on the terms
                    // dialog; both unregister, disconnect the app service, send command 9000 to
                    // the midlet and call clearContext(5, 5).
                    case 102:
                        ServiceDispatcher dispatcher1 = (ServiceDispatcher)RuntimeUtils.getAttribute("service.dispatcher");
                        dispatcher1.dispatcher.removeListener(this);
                        AppService serv = (AppService)RuntimeUtils.getAttribute("app.serv");
                        serv.disconnect();
                        GameMidlet.getInstance().command(9000, new Message(10202, null));
                        GameMidlet.clearContext(5, 5);
                        return 0;
                    case 104:
                        activeDialog = null;
                        return 0;
                }
                break;
                
            case 0xDBBA1: // Event group 900001
                if (p1 == 101) {
                    if (loggedIn) {
                        resetSession();
                    }
                    return 0;
                }
                break;
                
            case 0xDBBA2: // Event group 900002
                switch(p1) {
                    case 10001:
                    case 10002:
                        cancelTimeout(590065);
                        int action = 1;
                        int actionId = 0;
                        // Error code p2 5 gives Ok action 103, which BuildCheckHandler answers
                        // with the build.prop check; other codes get Ok with action 0. The message
                        // text arrives in context.
                        if (p2 == 5) {
                            action = 3;
                            actionId = 103;
                        }
                        BuildCheckHandler buildChecker = new BuildCheckHandler(this);
                        ListPanel dialog = new ListPanel("Error");
                        dialog.setText((String)context);
                        RecordData recData = new RecordData(2, buildChecker, action, "Ok", actionId, "", 0, "Cancel", 0, null, 1);
                        dialog.attachRoot(recData);
                        MainCanvas.getInstance().pushWidget(dialog);
                        return 0;
                        
                    case 10003:
                        // Record 1 holds the login Config last saved by completeLogin, while
                        // datamap.ui.login holds the values now being used; keys are String
                        // hashCodes on both sides.
                        Config config = HttpRequest.readRecord(1, null);
                        String ppId = config.getString("login".hashCode(), "");
                        Config loginConfig = (Config)RuntimeUtils.getAttribute("datamap.ui.login");
                        value = loginConfig.getString("login".hashCode(), "");
                        // A different account signs in: reset the avatar and ask for the terms again
                        if (!value.equals(ppId)) {
                            // An empty stored login means no earlier account, so the avatar and
                            // AdPage are left alone, though the terms are still reset below.
                            if (!config.getString("login".hashCode(), "").equals("")) {
                                Skin skin = Skin.getSkin("user");
                                skin.putImage(404, ImageTools.createImage("/avatar2.png"));
                                AdPage.reset();
                            }
                            config.set("toc.ok".hashCode(), 0);
                        }
                        // Terms not accepted: show them once, with Accept as 101, the empty middle
                        // button as 104 and Reject as 102; the text arrives in data.
                        if (config.getInt("toc.ok".hashCode(), 0) == 0) {
                            if (activeDialog == null) {
                                activeDialog = new ListPanel("Info");
                                activeDialog.setText((String)data);
                                activeDialog.attachRoot(new RecordData(2, this, 3, "Accept", 101, "", 104, "Reject", 102, null, 1));
                                MainCanvas.getInstance().pushWidget(activeDialog);
                            }
                            return 0;
                        }
                        completeLogin();
                        return 0;
                        
                    case 10005:
                        // With p2 25 a dialog appears only when p3 is zero or less; a positive p3
                        // is ignored. Any other p2 repaints the connecting view, passing whether
                        // p2 is 26.
                        if (p2 == 25) {
                            if (p3 <= 0) {
                                cancelTimeout(590065);
                                ListPanel dialog2 = new ListPanel("Info");
                                dialog2.setText("The application cannot connect to server, might be caused by network issue. Please try again later");
                                RecordData recData2 = new RecordData(2, this, 1, "Ok", 0, "", 0, "", 0, null, 1);
                                dialog2.attachRoot(recData2);
                                MainCanvas.getInstance().pushWidget(dialog2);
                            }
                            return 0;
                        }
                        
                        ConnectingScreen connScreen2 = (ConnectingScreen)getScreen(5, true);
                        connScreen2.repaintView(p2 == 26);
                        return 0;
                        
                    case 10015:
                        System.out.println(new StringBuffer().append("o1 = ").append(context).toString());
                        return 0;
                }
                break;
        }
        return 0;
    }

    /**
     * Clears the temporary login map, sends command 1 to the midlet, calls clearContext(5, 5) and
     * starts the notification service; static, so it uses no handler state.
     */
    private static void resetSession() {
        RuntimeUtils.setAttribute("temp.login.map", null);
        GameMidlet.getInstance().command(1, null);
        GameMidlet.clearContext(5, 5);
        NotificationService svc = (NotificationService)RuntimeUtils.getAttribute("ui.service.notification");
        svc.start();
    }

    /**
     * Marks the terms accepted and saves the login Config as record 1, which the 10003 check reads
     * on the next sign-in; loggedIn is set before resetSession so later spinner ticks also reset.
     */
    private void completeLogin() {
        Config config = (Config)RuntimeUtils.getAttribute("datamap.ui.login");
        config.set("toc.ok".hashCode(), 1);
        int autoLoginKey = "autologin".hashCode();
        int savePasswordKey = "savepassword".hashCode();
        int defAutoLogin = -1;
        
        // -1 means the flag was never set; e.g. a form without an autologin key saves 0, while an
        // explicit 1 is kept.
        if (defAutoLogin == config.getInt(autoLoginKey, -1)) {
            config.set(autoLoginKey, 0);
        }
        if (defAutoLogin == config.getInt(savePasswordKey, -1)) {
            config.set(savePasswordKey, 0);
        }
        
        int recordId = 1;
        HttpRequest.writeRecord(recordId, config);
        RuntimeUtils.setAttribute("datamap.ui.login", null);
        
        ServiceDispatcher dispatcher = (ServiceDispatcher)RuntimeUtils.getAttribute("service.dispatcher");
        dispatcher.dispatcher.removeListener(this);
        
        AppService service = (AppService)RuntimeUtils.getAttribute("app.serv");
        service.queue.postEvent(1004, 0, 0, 0, null, null, null);
        loggedIn = true;
        
        resetSession();
    }
}
