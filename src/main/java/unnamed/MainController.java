/*
 * Controls the home screen (screen 3). On its first show it binds the menu model, registers as the
 * next handler, and loads plugins and ads. It also requests sender and caller id lists and
 * restores cached copies of them from records 4 and 5. Menu commands arrive as event 900000:
 * minimize (with an optional info dialog), logout (with confirmation), opening entries by type,
 * and opening links or ad URLs. List responses on 900001 are saved back to the records, and 900002
 * triggers a repaint or a plugin or ad reload.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainController extends BaseScreen {
	
	private ItemList model;
	/**
	 * The rotator's banner is inserted into the home view by loadAds, and its current URL is
	 * opened by command 10.
	 */
	private AdRotator urlProvider = new AdRotator();
	
	/**
	 * Parallel arrays describing the fixed menu entries; index i of each array belongs to the same
	 * entry, so all four must keep equal length (four here).
	 */
	private static int[]
		itemIds =		{0, 5, 7, 9},
		itemTypes =		{1, 3, 3, 1},
		itemCodes =		{0, 1101, 1111, 2},
		itemLevels =	{1, 100, 150, 200};
	
	public MainController() {
		model = new ItemList();
		// The model starts with the four fixed entries and is replaced each time loadPlugins runs.
		model.items = buildMenuItems();
	}

	public final int handleEvent(int code, int msg, int param, int tag, Object handler, Object keyResponder, Object extra) {
		switch(code) {
			case 100: {
				ServiceDispatcher dispatcher = (ServiceDispatcher) RuntimeUtils.getAttribute("service.dispatcher");
				// The listener is added on every 100 event and removed only on logout
				// confirmation.
				dispatcher.dispatcher.addListener(this);
				
				HomeScreen screen = (HomeScreen) BaseScreen.getScreen(3, true);
				// Binding and loading run only when the screen's state is 1; in other states the
				// screen is shown as it is.
				if (screen.state == 1) {
					screen.setDataSource(this.model);
					screen.setNext(this);
					this.loadPlugins();
					this.loadAds();
					
					((CmrRequestHandler) RuntimeUtils.getAttribute("handler.ch")).sendList(64, 64);
					
					CmrRequestHandler sh = (CmrRequestHandler) RuntimeUtils.getAttribute("handler.ch");
					// The replies come back as event 900001 with messages 123123 (sender) and
					// 123124 (caller), and are handled below.
					sh.createSidRequest(GameMidlet.wrap(this), 900001, 123123, null);
					sh.createCidRequest(GameMidlet.wrap(this), 900001, 123124, null);
					
					Config config = new Config();
					HttpRequest.readRecord(4, config);
					
					// A cached record holds its count under key -1 and its strings under keys 0 to
					// count-1; a count of 2 reads keys 0 and 1. A count of 0 leaves the attribute
					// unset.
					int count = config.getInt(-1, 0);
					if (count > 0) {
						ModCountVector array = new ModCountVector(count);
						for (int i = 0; i < count; i++) {
							array.addElement(config.getString(i, ""));
						}
						
						RuntimeUtils.setAttribute("sender.id", array);
					}
					
					// The config is cleared before reuse, so record 5 cannot pick up keys left
					// from record 4.
					config.clear();
					HttpRequest.readRecord(5, config);
					
					count = config.getInt(-1, 0);
					if (count > 0) {
						ModCountVector builder = new ModCountVector(count);
						for (int i = 0; i < count; i++) {
							builder.addElement(config.getString(i, ""));
						}
					
						RuntimeUtils.setAttribute("caller.id", builder);
					}
				}
				
				MainCanvas.getInstance().showWidget(screen.getView());
				if ((screen.state != 1) && (handler != null)) {
				  jz event = (jz)handler;
					// For an arg1 of 11, an arg2 of 1 or 2 picks that rank and any other value
					// picks 0. The first model entry with that rank is selected, and the break
					// stops at it.
					switch (event.arg1) {
						case 11: {
							int size = 0;
							switch (event.arg2) {
								case 1:
									size = 1;
									break;
								case 2:
									size = 2;
							}
							
					
							for (int i = 0; i < this.model.items.size(); i++) {
								SortableEntry entry = (SortableEntry) this.model.items.elementAt(i);
								if (entry.rank == size) {
									screen.selectItem(i);
									break;
								}
							}
						}
					}
				}
				break;
			}
			case 105: {
				BaseScreen.showScreen(3, true);
				break;
			}
			case 900000: {
				GameMidlet midlet;
				switch(msg) {
					case 3:
						GameMidlet.getInstance().command(param, null);
						break;
					case 4:
						try {
							AppService linkService = (AppService) RuntimeUtils.getAttribute("app.serv");
							String url = linkService.buildUrl(param);
							((MIDlet) GameMidlet.getInstance()).platformRequest(url);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case 5:
						Config config = (Config) RuntimeUtils.getAttribute("service.configuration.main");
						// While key 20001 is 0 an info dialog is shown, and its Ok and Remove
						// buttons carry codes 20 and 21 handled below; otherwise the app minimizes
						// at once.
						if (config.getInt(20001, 0) == 0) {
							ListPanel dialog = new ListPanel("Info");
							dialog.setText("This Minimize option only works if your phone supports it. If the application stays after this dialog is closed, your phone does not support the minimization of applications.\nYou can remove the minimize menu in settings if it’s not working on your phone. \nThis dialog can be disabled by clicking on the \"Remove\" button on the bottom right of your phone.");
							dialog.addItem(this, 3, "Ok", 20, "", -1, "Remove", 21);
							
							MainCanvas.getInstance().pushWidget(dialog);
						} else {
							MainController.minimizeApp();
						}
						break;
					case 20:
						MainController.minimizeApp();
						break;
					case 21:
						config = (Config) RuntimeUtils.getAttribute("service.configuration.main");
						// Setting 20001 to 1 stops the dialog from showing again. It is saved in
						// setting slot 2, and the app still minimizes if the save fails.
						config.set(20001, 1);
						
						SettingsStore store = (SettingsStore) RuntimeUtils.getAttribute("service.configuration");
						try {
							store.saveSetting(2, config);
						} catch (LoadException ignored) {
						}
						
						MainController.minimizeApp();
						break;
					case 6:
						ListPanel logoutDialog = new ListPanel("Logout");
						((SoftKeyBar) logoutDialog).target = keyResponder;
						logoutDialog.setText("Continue to logout?");
						// The Ok button carries 561153, which triggers the logout sequence below;
						// Cancel carries -1.
						logoutDialog.attachRoot(new RecordData(2, this, 3, "Ok", 561153, "", -1, "Cancel", -1, null, 1));
						
						MainCanvas.getInstance().pushWidget(logoutDialog);
						break;
					// Logout confirmation: sends the logout, disconnects, stops dispatcher
					// notifications to this controller, then runs command 9000 and clears context.
					case 561153:
						AppService service = (AppService) RuntimeUtils.getAttribute("app.serv");
						// Tells the server the session ends before the socket closes.
						LoginInfo account = service.session.account;
						if (account != null) {
							service.session.send(XmlRequests.buildLogout(account.sessionId));
						}
						service.disconnect();
						
						ServiceDispatcher dispatcher = (ServiceDispatcher) RuntimeUtils.getAttribute("service.dispatcher");
						dispatcher.dispatcher.removeListener(this);
						
						GameMidlet.getInstance().command(9000, null);
						GameMidlet.clearContext(1, 3);
						break;
					case 7:
					  SortableEntry item = (SortableEntry)handler;
						// The entry's count chooses the action: 1 runs command 2 with the rank
						// inside a jz, 3 runs the rank as a command, and 93 navigates to the rank.
						// Other values do nothing.
						switch (item.count) {
							case 1:
								midlet = GameMidlet.getInstance();
								midlet.command(2, new jz(0, 1, item.rank, 0, null, null, null));
								break;
							case 3:
								GameMidlet.getInstance().command(item.rank, null);
								break;
							case 93:
								GameMidlet.getInstance().navigate(item.rank, null);
								break;
						  default:
								break;
						}
						break;
					case 93:
						midlet = GameMidlet.getInstance();
						midlet.navigate(param, null);
						break;
					case 10:
						try {
							MIDlet midlet_ = GameMidlet.getInstance();
							midlet_.platformRequest(this.urlProvider.currentUrl());
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
				break;
			}
			case 900001: {
				ModCountVector vector;
				switch(msg) {
					case 123124:
						// The caller list is stored as an attribute and written to record 5 in the
						// same layout (count under -1) that startup reads, so it is restored on
						// the next launch.
						vector = (ModCountVector) handler;
						RuntimeUtils.setAttribute("caller.id", vector);
						
						Config config2 = new Config();
						config2.set(-1, vector.size());
						for (int i = 0; i < vector.size(); i++) {
							config2.put(i, vector.elementAt(i));
						}
						HttpRequest.writeRecord(5, config2);
						break;
					case 123123:
						vector = (ModCountVector) handler;
						// Same as the caller list, but for the sender ids and record 4.
						RuntimeUtils.setAttribute("sender.id", vector);
						
						config2 = new Config();
						config2.set(-1, vector.size());
						for (int i = 0; i < vector.size(); i++) {
							config2.put(i, vector.elementAt(i));
						}
						HttpRequest.writeRecord(4, config2);
				}
				break;
			}
			case 900002: {
				HomeScreen form;
				switch(msg) {
					case 10005:
						form = (HomeScreen) BaseScreen.getScreen(3, true);
						form.repaintScreen();
						break;
					case 3001:
						this.loadPlugins();
						break;
					case 50101:
						this.loadAds();
				}
				break;
			}
		}
		return 0;
	}
	/**
	 * Reads the pushed ad list and, when it holds ads, shows them in a banner at the top of the
	 * home screen, rotating.
	 */
	private void loadAds() {
		// The ads locator fills the list. The banner is inserted at index 0 of the home view only
		// while it has no parent, so repeated loads do not add it twice, and nothing happens when
		// the list is empty.
		AdLocatorList ads = new AdLocatorList();
		((EventHandler) RuntimeUtils.getAttribute("ads.locator")).handleEvent(900001, 50102, 0, 0, ads, null, null);
		if (ads.count > 0) {
			if (this.urlProvider.banner.parent == null) {
				((Container) ((HomeScreen) BaseScreen.getScreen(3, true)).getView()).insertChild(this.urlProvider.banner, "", 0);
			}
			this.urlProvider.handleEvent(900001, 100, 0, 0, ads, null, null);
		}
	}

	/**
	 * The app is paused and then put in the background by clearing the current displayable, except
	 * on the one platform string named in the check, where only notifyPaused runs.
	 */
	private static void minimizeApp() {
		MIDlet app = GameMidlet.getInstance();
		app.notifyPaused();
		if (!("SonyEricssonW800i/R1L".equals(System.getProperty("microedition.platform")))) {
			Display.getDisplay(app).setCurrent(null);
		}
	}
	
	private static ModCountVector buildMenuItems() {
		// One entry is built per index of the parallel arrays, in array order; the capacity of 10
		// is only an initial size.
		ModCountVector vector = new ModCountVector(10);
		for (int i = 0; i < itemIds.length; i++) {
			SortableEntry entry = new SortableEntry(itemIds[i], itemTypes[i], itemLevels[i], itemCodes[i]);
			vector.addElement(entry);
		}
		return vector;
	}
	
	private void loadPlugins() {
		// A new set of entries is built and sorted each time, then replaces the model's list;
		// notifySelection and a repaint follow so the grid shows the change.
		ModCountVector items = MainController.buildMenuItems();
		RuntimeUtils.getAttribute("service.info.plugins");
		items.sortSimple();
		
		ModCountVector update = items;
		ItemList list = this.model;
		list.items = update;
		list.notifySelection();
		HomeScreen screen = (HomeScreen) BaseScreen.getScreen(3, true);
		screen.repaintScreen();
	}
}
