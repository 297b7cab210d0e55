/*
 * Turns the server's login reply into one of four outcomes. A session id of "0" stops the session
 * and posts 10002 with the status code and message to the app queue, while status code 4 stops it
 * and posts 10001. A nonzero rport saves the routing address, posts 1003 and closes the session,
 * returning false. Otherwise the reply's attributes and child tags are copied into a new Config
 * under numeric keys and posted as 1002 with the LoginInfo, followed by the alert settings request
 * and event 10003.
 */
package unnamed;

/**
 * <code>LoginHandler</code> is responsible for processing login and routing
 * responses.
 */
public final class LoginHandler extends CommandHandler {
    /**
     * Parallel to tagCodes: a child tag at index c stores its text under tagCodes[c] and its dyn
     * flag under tagCodes[c] + 1, so "help" goes to 1040 and 1041. The codes are at least ten
     * apart, so the +1 keys never collide.
     */
    private static final String[] tagNames = { "murl", "curl", "surl", "help",
            "tone", "setup", "write", "sent", "call", "cd", "econn", "null",
            "fu", "sc" };
    private static final int[] tagCodes = { 1010, 1020, 1030, 1040, 1050, 1060,
            1070, 1090, 1110, 1120, 1130, 1140, 1150, 1160 };
    private AppService session;

    /**
     * Sets registry without calling register(); getCommandNames is empty, so register would add no
     * command names anyway.
     */
    public LoginHandler(Session session) {
        registry = session;
    }

    /**
     * Sends a login request with the specified <code>login</code> and
     * <code>password</code>.
     */
    public final void login(String login, String password) {
        // Sends the platform, country code and push client version read from runtime properties;
        // the two flags are passed as false.
        registry.send(XmlRequests.buildLogin(login, password,
                RuntimeUtils.getProperty("microedition.platform", null),
                RuntimeUtils.getProperty("phone_ccode", ""),
                RuntimeUtils.getProperty("pushclient.version", null), false, false));
    }

    public final void setSession(AppService session) {
        this.session = session;
    }

    protected final String[] getCommandNames() {
        return new String[0];
    }

    /**
     * Handles the response to the login request.
     */
    public final boolean handleResponse(XmlReplyReader r) {
        r.next();
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.sessionId = r.getAttribute("sid", "0");
        final String message = r.getAttribute("msg");
        final int loginStatusCode = r.getIntAttribute("code", -1);
        // A missing sid defaults to "0", so it counts as a failed login.
        if ("0".equals(loginInfo.sessionId)) {
            // Login failed
            registry.stop();
            AppService app = (AppService) RuntimeUtils
                    .getAttribute("app.serv");
            app.getQueue().postEvent(900001, 10002,
                    loginStatusCode, 0, message, null, null);
            return true;
        }
        if (loginStatusCode == 4) {
            registry.stop();
            AppService app = (AppService) RuntimeUtils
                    .getAttribute("app.serv");
            app.getQueue().postEvent(900001, 10001,
                    0, 0, null, null, null);
            return true;
        }
        int loginPort = r.getIntAttribute("rport", 0);
        if (loginPort != 0) {
            // Redirected: store the routing address and reconnect
            final String routingIp = r.getAttribute("rip", "");
            registry.setCredentials(null, -1, null, -1, routingIp, loginPort);
            Config config = this.session.getConfig();
            // Keys 1700 and 1701 hold the routing IP and port, and requestSave persists them.
            config.setString(1700, routingIp);
            config.set(1701, loginPort);
            session.requestSave();
            registry.postEvent(900001, 1003, 0, 0, null, null, null);
            registry.close();
            // Returns false only on a redirect; every other outcome returns true.
            return false;
        }
        String encodedUsername = r.getAttribute("b64");
        loginInfo.username = encodedUsername;
        // The username comes from b64, else from uname, else from the empty string. When b64 is
        // absent, the second lookup replaces a null uname with "".
        if (encodedUsername == null) {
            loginInfo.username = r.getAttribute("uname");
        }
        if (encodedUsername == null) {
            loginInfo.username = r.getAttribute("uname", "");
        }
        // Login response attributes are stored under numeric config keys
        Config config = new Config();
        config.setString(104, loginInfo.username);
        config.setString(1200, r.getAttribute("clu", ""));
        config.setString(1201, r.getAttribute("llu", ""));
        config.setString(1203, r.getAttribute("nlu", ""));
        config.setString(1204, r.getAttribute("tlu", ""));
        config.set(1205, Integer.MAX_VALUE);
        config.setString(1403, r.getAttribute("iv", ""));
        config.setString(100, r.getAttribute("ip", ""));
        config.setString(101, r.getAttribute("acc", ""));
        config.set(102, r.getIntAttribute("eqty", 0));
        config.setString(103, r.getAttribute("accs", ""));
        config.setString(200, r.getAttribute("esv"));
        String screen_name = r.getAttribute("agm");
        config.setString(400, r.getAttribute("ilu", ""));
        config.setString(401, r.getAttribute("im"));
        config.set(500, r.getIntAttribute("mea", 5));
        config.set(501, r.getIntAttribute("mua", 5));
        config.set(502, r.getIntAttribute("maa", 5));
        config.setString(1300, r.getAttribute("pc", ""));
        config.setString(1302, r.getAttribute("plu", ""));
        config.setString(1400, r.getAttribute("pa", ""));
        config.setString(1401, r.getAttribute("da", ""));
        config.setString(1402, r.getAttribute("ca", ""));
        config.setString(1500, r.getAttribute("tz", ""));
        // Moves on to the first child tag; the loop stops at the first event that is not a start
        // tag.
        r.next();

        // Child tags (2 = start tag)
        while (r.getEventType() == 2) {
            final String tagName = r.getName();
            if ("fu".equals(tagName)) {
                // sl is shifted left by 10, i.e. multiplied by 1024, so the default 2048 becomes
                // 2097152.
                config.set(600, (r.getIntAttribute("sl", 2048) << 10));
            }
            // Both dyn and the text are read for every child; tags not found in tagNames are
            // skipped.
            final int dynamicTag = r.getIntAttribute("dyn", 0);
            final String value = r.getText();
            for (int c = 0; c < tagNames.length; c++) {
                if (tagNames[c].equals(tagName)) {
                    config.setString(tagCodes[c], value);
                    config.setString(tagCodes[c] + 1, String
                        .valueOf(dynamicTag));
                    break;
                }
            }
            r.next();
        }
        // A different account than the last one to sign in: the previous account's mail, lists
        // and sync ids go before the frames that follow this one start the new account's syncs.
        // A reconnect has no sign-in form and keeps them.
        Config form = (Config) RuntimeUtils.getAttribute("datamap.ui.login");
        // Compared with the login on the form; an empty stored login means there is no previous
        // account to clear.
        String last = HttpRequest.readRecord(1, null).getString(LoginScreen.loginKey, "");
        if (form != null && !last.equals("") && !last.equals(form.getString(LoginScreen.loginKey, ""))) {
            ((PushService) RuntimeUtils.getAttribute("service.push")).clearAll();
            ((DataService) RuntimeUtils.getAttribute("service.data")).clearAll();
            ((PimService) RuntimeUtils.getAttribute("locator.pim")).resetState();
            AccountPointHandler.reset();
        }
        registry.postEvent(900001, 1002, 0, 0, config, loginInfo, null);
        AppService app = (AppService) RuntimeUtils
                .getAttribute("app.serv");
        SettingsStore router = app.router;
        Config alertSettings = SettingsStore.loadSetting(2);
        // Alert settings use defaults of off with a value of 10 when nothing is saved. The
        // sessionId comes from registry.account, which the 1002 post above has just set.
        registry.send(XmlRequests
            .buildAlertSettings(registry.account.sessionId, alertSettings.getBoolean(
                1000, false), alertSettings.getInt(
                1001, 10), alertSettings.getBoolean(
                2000, false), alertSettings.getInt(
                2001, 10), alertSettings.getBoolean(
                3000, false), alertSettings.getInt(
                3001, 10)));
        // The agm attribute rides along as the second object of event 10003.
        app.getQueue().postEvent(900001, 10003, 0, 0, message,
                               screen_name, null);

        return true;
    }

}
