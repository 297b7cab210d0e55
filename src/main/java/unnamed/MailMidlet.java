/*
 * Sets up the app in init. It fills the activity and scene registries with package-qualified class
 * names, builds and registers the "user" skin, and sets the record-store class and platform
 * properties. It then creates the shared services, storing many as RuntimeUtils attributes under
 * fixed keys. The AppService is created before the plugins and channels registered on it, and is
 * started last on the "service" thread. startApp issues command 9000 only the first time it runs.
 */
package unnamed;

/**
 * The app's MIDlet: registers each activity and scene id with its class and creates the services
 * the screens read by attribute. After the splash it opens the sign-in activity, 9000.
 */
public final class MailMidlet extends GameMidlet {
    /**
     * ACTIVITY_IDS and ACTIVITIES are parallel arrays of 38 entries each, and the id at position i
     * is bound to the name at i. For example, 9000 maps to LoginScreen, 8001 to RegistrationScreen
     * and 9001 to ServiceConfigHandler. Both arrays must stay the same length and order.
     */
    private static final int[] ACTIVITY_IDS = { 0, 1, 2, 3, 5, 7, 10, 11, 20, 100, 200, 201, 300, 400, 1101, 1102, 1103, 1111, 1112,
            1113, 1200, 1201, 1500, 1510, 5000, 5001, 5002, 5003, 6000, 6010, 6011, 7000, 8000, 8001, 8002, 9000, 9001, 90000 };
    private static final String[] ACTIVITIES = { "MainEventHandler", "MainController", "MailController", "MessageController",
            "LoginHandler2", "SendMessageHandler", "RecipientController", "AttachmentController", "PreviewController",
            "SettingsController", "SecondaryController", "DownloadPreviewController",
            "AccountListController", "AccountEditor", "ContactSearchScreen",
            "ContactDetailController", "EditContactScreen", "TasksScreen", "TaskEditController", "EditTaskScreen",
            "ContactSearchController",
            "ContactsScreen2", "RecipientPickerScreen", "ContactActionController", "PointsMenuScreen", "DataSyncScreen",
            "PointTopUpScreen", "PointTransferScreen", "SmsForm", "CallForm", "CallEventHandler", "RecipientPickerScreen3", "StartupTask",
            "RegistrationScreen", "RenewalScreen", "LoginScreen", "ServiceConfigHandler", "SubmitHandler" };
    /**
     * SCENE_IDS and SCENES pair up the same way, 29 entries each. Scene 1 is SplashApp.
     */
    private static final int[] SCENE_IDS = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 20, 100, 101, 200, 300, 1101, 1102, 1121, 1122, 1500,
            1501, 1601, 1602, 5001, 6002, 7000, 7001, 8000, 90000 };
    private static final String[] SCENES = { "SplashApp", "MessageListScreen", "HomeScreen", "MailForm", "ConnectingScreen",
            "ServerSettingsForm", "ComposeScreen", "RecipientSelectScreen", "RecipientEditScreen", "AttachmentsScreen",
            "PreviewScreen", "SettingsListScreen", "SettingsEditorHandler", "FileBrowserForm", "AccountListScreen",
            "ContactsScreen", "ContactDetailScreen", "ContactsScreen3", "TaskScreen", "RecipientPickerScreen2",
            "RecentContactsScreen", "ContactListScreen", "MainScreen", "PointHistoryScreen", "CallHistoryForm",
            "RecipientEditorScreen", "RecipientListScreen", "AboutScreen", "ConnectScreen" };

    protected void init() {
        for (int i = 0; i < ACTIVITY_IDS.length; ++i) {
            // The prefix makes each short name package-qualified, so 9000 is registered as
            // "unnamed.LoginScreen".
            activities.registerName(ACTIVITY_IDS[i], "unnamed." + ACTIVITIES[i]);
        }
        for (int i = 0; i < SCENE_IDS.length; ++i) {
            scenes.registerName(SCENE_IDS[i], "unnamed." + SCENES[i]);
        }
        // The "user" skin the screens draw from: header (400, 401), service tabs (403) and file type
        // icons (406), blank placeholders; 404 is put by sign-in.
        Skin user = new Skin("user");
        // Each image is loaded from a resource named after its id, so 400 comes from /skin400.png.
        int[] images = { 400, 401, 403, 406 };
        for (int i = 0; i < images.length; ++i) {
            user.putImage(images[i], ImageTools.createImage("/skin" + images[i] + ".png"));
        }
        // The skin is registered only after all four images are in it.
        Skin.putSkin("user", user);
        RuntimeUtils.setProperty("recordstore.common", "unnamed.RmsStore");
        RuntimeUtils.setProperty("recordstore.compressed", "unnamed.CompressedRmsStore");
        // The device's platform property and the MIDlet-Version application property are copied
        // into RuntimeUtils properties.
        RuntimeUtils.setProperty("microedition.platform", System.getProperty("microedition.platform"));
        RuntimeUtils.setProperty("pushclient.version", getAppProperty("MIDlet-Version"));
        RuntimeUtils.setAttribute("build.prop", BuildCheckHandler.load("/build.prop"));
        RuntimeUtils.setAttribute("service.queue", new EventQueue());
        new TimeKeeper();
        AppService app = new AppService();
        // LoginScreen reads "app.serv" to start a login, and "service.configuration" holds the
        // service's router.
        RuntimeUtils.setAttribute("app.serv", app);
        RuntimeUtils.setAttribute("service.configuration", app.router);
        RuntimeUtils.setAttribute("service.configuration.main", SettingsStore.loadSetting(2));
        // Two Scheduler plugins are registered, one for each of the two names.
        app.registerPlugin(new Scheduler("sync.manager.low"));
        app.registerPlugin(new Scheduler("sync.manager.high"));
        app.addListener(new ServiceDispatcher());
        RuntimeUtils.setAttribute("fs.download", new PersistentStore("fs.download"));
        new DataService();
        RuntimeUtils.setAttribute("locator.recipient", new RecentContactStore());
        new PushService();
        NotificationRelay relay = new NotificationRelay();
        // The relay's listener is the NotificationService passed through wrap, and the relay is
        // registered as a plugin like the schedulers.
        relay.listener = wrap(new NotificationService());
        app.registerPlugin(relay);
        // Seven channels are registered here, all before the service thread starts.
        app.registerChannel(new PushHandler());
        app.registerChannel(new CmrRequestHandler());
        app.registerChannel(new ComposeHandler());
        app.registerChannel(new PimSyncHandler());
        app.registerChannel(new AccountPointHandler());
        app.registerChannel(new MailSendHandler());
        app.registerChannel(new CallRecordSync());
        new Mailer();
        new AttachmentUploader();
        new HttpWorker();
        RuntimeUtils.setAttribute("bc.ads", new AdController());
        new AdLocatorHandler();
        RuntimeUtils.setAttribute("service.traffic", new TrafficStats());
        // SaveDialog reads this attribute as the renderer for its root list.
        RuntimeUtils.setAttribute("default.renderer.list", new SelectionRenderer());
        // This is started last, so every plugin, channel and attribute above is already in place
        // when the service thread runs.
        RuntimeUtils.startThread("service", app, 0, null);
    }

    private boolean started;

    protected void startApp() {
        super.startApp();
        // MIDP can call startApp again after a pause, so this flag keeps later calls from opening
        // sign-in a second time.
        if (!started) {
            started = true;
            command(9000, null);
        }
    }
}
