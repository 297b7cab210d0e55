/*
 * MIDlet owning the game canvas, a stack of BaseScreen activities and one background Worker
 * thread. The constructor registers the default skin, builds the canvas, registries and worker,
 * publishes them as runtime attributes, then calls the overridable init hook. navigate pushes the
 * current screen, command replaces it and back pops one, each sending codes to the screens
 * involved and then flushing canvas paint.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements PlayerListener, EventHandler {
	private Player p;
	public static final Object lock = new Object();

	public final int handleEvent(int event, int a, int b, int c, Object id, Object req, Object obj3) {
		return 0;
	}

	private static GameMidlet instance;

	public static GameMidlet getInstance() {
		return instance;
	}

	private MainCanvas canvas;
	private BaseScreen currentActivity;
	public ActivityRegistry activities;
	public SceneManager scenes;
	private Worker worker;
	private ActivityStack activityStack;

	public GameMidlet() {
		// The default skin is registered first because Skin.getSkin falls back to "default" for
		// unknown names.
		Skin skin = new Skin("default");
		skin.putImage(3000, ImageTools.createImage("/sc.png"));
		Skin.putSkin("default", skin);
		listeners = new IntHashMap();
		instance = this;
    FontCache.initFonts(64, 8);
		Thread.currentThread();
		canvas = new MainCanvas();
		Display.getDisplay(this).setCurrent(canvas);
		activityStack = new ActivityStack();
		activities = new ActivityRegistry();
		scenes = new SceneManager();
		worker = new Worker("worker");
		RuntimeUtils.startThread(worker.name, worker, 3600000, null);
		RuntimeUtils.setAttribute("context.worker", worker);
		RuntimeUtils.setAttribute("context.ui", scenes);
		RuntimeUtils.setAttribute("context.act", activities);
		init();
	}

	private IntHashMap listeners;

	public final void addListener(int command, Listener listener) {
		// The listener is stored under its command id, replacing any earlier listener for that
		// id.
		listeners.put(command, listener);
	}

	protected void init() {
	}

	/**
	 * A listener registered for id can claim the call by returning true. Otherwise the activity is
	 * fetched, the current one is pushed, the new one gets code 100 with arg and the old one gets
	 * 104.
	 */
	public final void navigate(int id, Object arg) {
		Listener listener;
		//проверка слушателей на возврат
		if ((listeners.size() > 0) && ((listener = (Listener) listeners.get(id)) != null)) {
			if (listener.handle(arg)) {
				return;
			}
		}

		BaseScreen next = null;
		try {
			// A failed lookup is only printed; next stays null and the current activity remains.
			next = activities.getActivity(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (next != null) {
			// currentActivity must already be non-null here, since it is pushed and then sent 104;
			// startApp sets it first.
			activityStack.push(currentActivity);
			next.handleEvent(100, 0, 0, 0, arg, null, null);
			currentActivity.handleEvent(104, 0, 0, 0, null, null, null);
			currentActivity = next;
		}
		canvas.flushPaint();
	}

	/**
	 * The popped activity becomes current: the one being left gets 101, the restored one gets 105
	 * with the left id as a and arg as data. This needs an earlier navigate push.
	 */
	public final void back(Object arg) {
		BaseScreen next = (BaseScreen) activityStack.pop();
		int previousId = currentActivity.id;
		currentActivity.handleEvent(101, 0, 0, 0, null, null, null);
		currentActivity = next;
		currentActivity.handleEvent(105, previousId, 0, 0, arg, null, null);
		canvas.flushPaint();
	}

	/**
	 * Like navigate but replaces the current activity without pushing it, sending 101 rather than
	 * 104. Id -255 instead passes arg as a string to platformRequest and ignores failures.
	 */
	public final void command(int id, Object arg) {
		switch (id) {
			case -255:
				try {
					System.out.println("platformRequest=" + arg);
					platformRequest((String) arg);
				} catch (Exception e) {
				}
				return;
		}
		Listener listener;
		//проверка слушателей на возврат
		if ((listeners.size() > 0) && ((listener = (Listener) listeners.get(id)) != null)) {
			if (listener.handle(arg)) {
				return;
			}
		}

		BaseScreen next = null;
		try {
			next = activities.getActivity(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (next != null) {
			next.handleEvent(100, 0, 0, 0, arg, null, null);
			currentActivity.handleEvent(101, 0, 0, 0, arg, null, null);
			currentActivity = next;
		}
		canvas.flushPaint();
	}

	/**
	 * Deactivates the canvas before showing another Displayable; resumeCanvas reverses this.
	 */
	public final void setScreen(ScreenRequest request) {
		canvas.deactivate();
		Display.getDisplay(this).setCurrent(request.getScreen());
	}

	public final void resumeCanvas() {
		canvas.activate();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.refreshAll();
	}

	/**
	 * Activity id 0 is created only on the first start; later starts just resend code 100 to the
	 * current activity.
	 */
	protected void startApp() {
		if (currentActivity == null) {
			try {
				currentActivity = activities.getActivity(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (currentActivity != null) {
			currentActivity.handleEvent(100, 0, 0, 0, null, null, null);
		}
		canvas.flushPaint();
	}

	protected void pauseApp() {
		if (currentActivity != null) {
			currentActivity.handleEvent(102, 0, 0, 0, null, null, null);
		}
		canvas.flushPaint();
	}

	protected void destroyApp(boolean unconditional) {
		if (currentActivity != null) {
			currentActivity.handleEvent(10, unconditional ? 1 : 0, 0, 0, null, null, null);
		}
	}

	/**
	 * Wrapping in DispatchTask makes the handler run serially with painting through
	 * Display.callSerially.
	 */
	public final void postEvent(EventHandler target, int code, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3) {
		Display.getDisplay(this).callSerially(new DispatchTask(target, code, arg1, arg2, arg3, data1, data2, data3));
	}

	public final void callSerially(Runnable task) {
		Display.getDisplay(this).callSerially(task);
	}

	/**
	 * Passing -1 skips that release; the registries come from attributes set by the constructor.
	 */
	public static void clearContext(int activityId, int sceneId) {
		if (sceneId != -1) {
			SceneManager ui = (SceneManager) RuntimeUtils.getAttribute("context.ui");
			ui.releaseScene(sceneId);
		}
		if (activityId != -1) {
			ActivityRegistry act = (ActivityRegistry) RuntimeUtils.getAttribute("context.act");
			act.release(activityId);
		}
	}

	public static EventHandler wrap(EventHandler handler) {
		return new ForwardingTarget(handler);
	}

	public final void vibrate2() {
		Display.getDisplay(this).vibrate(1000);
	}

	/**
	 * Starts a new MMAPI player unless one is already STARTED; volume goes to VolumeControl, with
	 * 0 also muting. A missing resource returns quietly, and any failure closes and drops the
	 * player.
	 */
	public final void playSound(String name, String format, int volume) {
		try {
			if (p != null) {
				if (p.getState() == Player.STARTED) {
					return;
				}
				if (p.getState() == Player.STARTED) {
					p.stop();
					p.close();
					p = null;
				}
			}
			InputStream is;
			if ((is = getClass().getResourceAsStream(name)) == null) {
				return;
			}
			p = Manager.createPlayer(is, format);
			p.addPlayerListener(this);
			p.realize();
			VolumeControl vc = (VolumeControl) ((Controllable) p).getControl("javax.microedition.media.control.VolumeControl");
			vc.setLevel(volume);
			vc.setMute(volume == 0);
			p.start();
		} catch (Exception e) {
			if (p != null) {
				p.close();
			}
			p = null;
		}
	}

	/**
	 * Closing the player at END_OF_MEDIA lets the next playSound create a new one.
	 */
	public void playerUpdate(Player p1, String event, Object obj) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			p.close();
			p = null;
		}
	}

	/**
	 * Returns the id of the current activity.
	 */
	public final int currentId() {
		return currentActivity.id;
	}
}
