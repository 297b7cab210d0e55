/*
 * A full-screen game canvas that routes key and pointer input to a root menu panel, a stack of
 * overlay widgets and one main widget, and paints them into its off-screen buffer. Input callbacks
 * and widget changes run under GameMidlet.lock, set processing while they dispatch, and queue
 * components in pendingPaint. flushPaint then draws that queue, the stacked widgets and finally
 * the root view, and requests a repaint. The timer loop (handleEvent message 1000000 with argument
 * 1) runs the TimerEntry tasks, such as key repeat and pointer hold, under timerLock, which is the
 * same object as GameMidlet.lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements EventHandler {

    /**
     * Last pointer position. handlePointer overwrites it on each pointer event, and the
     * pointer-hold message reuses it.
     */
    private Point pointerState;
    /**
     * Position of the last press (600010), passed along with the current position on every pointer
     * event.
     */
    private Point pressedPoint;
    private static MainCanvas instance;
    /**
     * 0 after a press and 1 once the pointer is dragged; it is sent as arg1 of every pointer
     * event.
     */
    private int pointerMode;
    /**
     * Components waiting for flushPaint. scheduleInternal never adds the same handler twice, and
     * flushPaint empties the queue after drawing.
     */
    private ModCountVector pendingPaint;
    /**
     * TimerEntry list scanned by the timer loop; every change to it happens under timerLock.
     */
    private ModCountVector timers;
    /**
     * Union of areas to redraw. When it is null, flushPaint keeps the buffer's own clip instead of
     * narrowing it.
     */
    private Rect dirtyRect;
    /**
     * Panel drawn last in flushPaint. It gets the first chance at key and pointer events whenever
     * the receiving widget has a root record.
     */
    private MenuPanel rootView;
    /**
     * Area that pushWidget marks dirty before the first overlay. A width or height of -1 means
     * from the origin to the content edge; any other value means the full content width or height.
     */
    private Rect viewport;
    /**
     * Full canvas size, refreshed by sizeChanged.
     */
    public Size screenSize;
    /**
     * Screen size minus fontHeight in height; widgets are laid out to it. For example, a 240×320
     * screen with a 16-pixel font gives 240×302.
     */
    public Size contentSize;
    /**
     * False between deactivate and activate. While it is false, key repeat and pointer hold are
     * not started.
     */
    private boolean running;
    /**
     * True from the first keyRepeated call until release or deactivate, so the repeat task is
     * scheduled once per hold.
     */
    private boolean keyHeld;
    /**
     * True from a press until release, drag, deactivate or the hold task firing. PointerHoldTask
     * reads it and clears it.
     */
    public boolean pointerHeld;
    /**
     * Set by pushWidget; only the first push marks the viewport dirty.
     */
    private boolean hasOverlay;
    /**
     * Current main window, or null before the first showWidget or after showWidget(null).
     */
    private Component mainWidget;
    private boolean looping;
    /**
     * Monitor for timers and for the wait in the timer loop. It is GameMidlet.lock itself, so
     * timer passes and painting exclude each other.
     */
    private Object timerLock;
    /**
     * Guards the merge of areas into dirtyRect in markDirty.
     */
    private static Object clipLock = new Object();
    /**
     * Overlay widgets above the main window; the top one receives input and its root record is
     * drawn.
     */
    private ActivityStack widgetStack;
    /**
     * Set when the root view answers a key event with bit 2. The next handleKey call is then
     * skipped once.
     */
    private boolean eventConsumed;
    /**
     * Key repeat interval in 33 ms steps; keyPressed resets it to 10.
     */
    private int keyTimer;
    /**
     * Key code that KeyRepeatTask keeps re-sending.
     */
    int lastKey;
    /**
     * True while an event, a resize or a timer pass is running. While it is set, scheduleInternal
     * only queues and leaves painting to the flushPaint at the end.
     */
    public boolean processing;
    /**
     * Plain font height plus 2 pixels, subtracted from the screen height to get contentSize.
     */
    private int fontHeight;
    private KeyRepeatTask keyRepeatTask;
    private PointerHoldTask pointerHoldTask;

    /**
     * Returns the most recently created canvas.
     *
     * @return MainCanvas instance
     */
    public static MainCanvas getInstance() {
        return instance;
    }

    public MainCanvas() {
        // Passing false keeps key events flowing to keyPressed and the other key callbacks.
        super(false);
        new Object();
        running = true;
        looping = true;
        timerLock = GameMidlet.lock;
        new RelayoutTask(this);
        keyRepeatTask = new KeyRepeatTask(this);
        pointerHoldTask = new PointerHoldTask(this);

        setFullScreenMode(true);
        // Animation is advertised as possible only when the device reports pointer or
        // pointer-motion events.
        RuntimeUtils.setProperty("animation.capable", String.valueOf(hasPointerMotionEvents() || hasPointerEvents()));
        rootView = new MenuPanel();
        pendingPaint = new ModCountVector();
        timers = new ModCountVector();
        // Only the most recently constructed canvas is kept for getInstance.
        instance = MainCanvas.this;
        pointerState = new Point();
        pressedPoint = new Point();
        screenSize = new Size();
        contentSize = new Size();
        screenSize.width = MainCanvas.this.getWidth();
        screenSize.height = MainCanvas.this.getHeight();
        // With a 16-pixel font, fontHeight is 18, so a 320-pixel screen leaves 302 pixels of
        // content height.
        this.fontHeight = FontCache.fontHeight + 2;
        contentSize.width = screenSize.width;
        contentSize.height = screenSize.height - this.fontHeight;
        // Lays the root view out to the full screen, with 30002 carrying the width and height, and
        // then marks it for repaint.
        rootView.handleEvent(30002, screenSize.width, screenSize.height, 0, null, null, null);
        rootView.invalidate();
        // Uses the renderer stored under "awt.res" and falls back to NullRenderer, so commit
        // always has an object to run on.
        RenderBackend renderBackend = (RenderBackend) RuntimeUtils.getAttribute("awt.res");
        if (renderBackend == null) {
            renderBackend = NullRenderer.getInstance();
        }
        renderBackend.commit();
        // Starts a low-priority thread named "animation" with this canvas as its handler.
        RuntimeUtils.startLowPriorityThread("animation", this, 1, null);
        viewport = new Rect();
        widgetStack = new ActivityStack();
    }

    /**
     * Re-runs the whole resize path at the current size, then invalidates the root view.
     */
    public final void invalidate() {
        this.sizeChanged(screenSize.width, screenSize.height);
        rootView.invalidate();
    }

    /**
     * Handles the pointer-hold message (900001 with 1003) and, for message
     * 1000000 with argument 1, runs the timer loop of the animation thread.
     */
    public final int handleEvent(int message, int arg1, int arg2, int arg3, Object data1, Object data2, Object data3) {
        switch (message) {
            case 1000000:
                // Any other arg1 returns at once without entering the loop.
                if (arg1 != 1) {
                    return 0;
                }
                // run due tasks, repaint stacked widgets, then wait until the next task is due
                for (MainCanvas canvas = MainCanvas.this; canvas.looping;) {
                    // Long.MAX_VALUE means no task is scheduled in this pass.
                    long minDelay = Long.MAX_VALUE;
                    boolean fired = false;
                    TimerEntry entry;
                    synchronized (canvas.timerLock) {
                        canvas.processing = true;
                        // A due entry runs its task and is rescheduled nextDelay ms ahead; for
                        // example, a task returning 330 at time 1000 runs again at 1330. An entry
                        // that is not yet due only contributes its remaining wait.
                        for (int index = 0; index < canvas.timers.size(); index++) {
                            if ((entry = (TimerEntry) canvas.timers.elementAt(index)).nextRun <= System.currentTimeMillis()) {
                                fired = true;
                                // nextDelay runs while timerLock, which is GameMidlet.lock, is
                                // held, the same lock the input callbacks take.
                                long delay = entry.task.nextDelay();
                                entry.nextRun = System.currentTimeMillis() + delay;
                                minDelay = Math.min(minDelay, delay);
                            } else {
                                minDelay = Math.min(minDelay, entry.nextRun - System.currentTimeMillis());
                            }
                        }

                        // Stacked widgets are repainted only on passes where some task fired.
                        if (fired && canvas.widgetStack.size() != 0) {
                            for (int index = 0; index < canvas.widgetStack.size(); index++) {
                                ((Component) canvas.widgetStack.elementAt(index)).repaint();
                            }

                        }
                        canvas.processing = false;
                    }
                    if (fired) {
                        // The paint takes GameMidlet.lock like every other caller of flushPaint.
                        synchronized (GameMidlet.lock) {
                            canvas.flushPaint();
                        }
                    }
                    // The wait never drops below 33 ms, which caps the loop near 30 passes a
                    // second. Otherwise it lasts until the soonest task is due, and it is 0 when
                    // the list is empty.
                    if ((minDelay = Math.max(minDelay, 33L)) == Long.MAX_VALUE) {
                        // For example, when PointerHoldTask, which returns Long.MAX_VALUE, is the
                        // only entry and removes itself, minDelay stays at Long.MAX_VALUE, the
                        // list is empty, and the wait becomes 0.
                        minDelay = canvas.timers.size() > 0 ? 33L : 0;
                    }
                    // post, postDelayed and cancel call RuntimeUtils.notifyWaiters on this same
                    // lock after they change the timer list.
                    RuntimeUtils.waitFor(canvas.timerLock, minDelay);
                }

                return 0;
            case 900001:
                // Pointer hold: PointerHoldTask posts this message, and the last pointer position
                // is re-sent as event 600013.
                if (arg1 == 1003) {
                    handlePointer(pointerState.x, pointerState.y, 600013);
                }
                break;
        }
        return 0;
    }

    /**
     * Stops any pending key repeat or pointer hold. It also clears eventConsumed, so no key is
     * skipped after reactivation.
     */
    public final void deactivate() {
        running = false;
        eventConsumed = false;
        if (keyHeld) {
            cancel(keyRepeatTask);
        }
        if (pointerHeld) {
            cancel(pointerHoldTask);
        }
        keyHeld = false;
        pointerHeld = false;
    }

    public final void activate() {
        running = true;
        eventConsumed = false;
    }

    public static void warmUp() {
    }

    protected final void sizeChanged(int w, int h) {
        try {
            System.gc();
            synchronized (GameMidlet.lock) {
                // processing stays true while every widget is laid out, so their schedule calls
                // only queue; the single flushPaint at the end paints them all.
                processing = true;
                super.sizeChanged(w, h);
                screenSize.width = w;
                screenSize.height = h;
                this.fontHeight = FontCache.fontHeight + 2;
                contentSize.width = screenSize.width;
                contentSize.height = screenSize.height - this.fontHeight;
                RenderBackend renderBackend = (RenderBackend) RuntimeUtils.getAttribute("awt.res");
                if (renderBackend == null) {
                    renderBackend = NullRenderer.getInstance();
                }
                renderBackend.commit();
                if (mainWidget != null) {
                    // The main widget and stacked widgets are laid out to the content size, while
                    // the root view gets the full screen below.
                    mainWidget.handleEvent(30002, contentSize.width, contentSize.height, 0, null, null, null);
                    schedule(mainWidget);
                }
                for (int i = 0; i < widgetStack.size(); i++) {
                    Component c;
                    (c = (Component) widgetStack.elementAt(i)).handleEvent(30002, contentSize.width, contentSize.height, 0, null, null, null);
                    schedule(c);
                }

                rootView.handleEvent(30002, screenSize.width, screenSize.height, 0, null, null, null);
                MenuPanel menuPanel;
                // A menu that is open during the resize is closed, and both selection indices are
                // reset to 0.
                if ((menuPanel = rootView).selecting) {
                    menuPanel.selecting = false;
                    menuPanel.openSubmenu = null;
                    menuPanel.selectedIndex[0] = 0;
                    menuPanel.selectedIndex[1] = 0;
                }
                markRootDirty();
                // A null dirty rect makes flushPaint draw through the buffer's whole clip rather
                // than a partial region.
                dirtyRect = null;
                processing = false;
                flushPaint();
                return;
            }
        } catch (Exception e) {
            // Exceptions are printed and the rest of the resize is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Sets the component as the current main window, hiding the previous one.
     *
     * @param component instance to show
     */
    public final void showWidget(Component component) {
        synchronized (GameMidlet.lock) {
            // A full-screen dirty rect makes the old window's area redraw.
            dirtyRect = new Rect(0, 0, screenSize.width, screenSize.height);
            if (this.mainWidget != null) {
                // The outgoing window gets 701002 with arg1 0, then 701001. The incoming one gets
                // 701000, a layout at content size, and 701002 with arg1 1, and is then queued for
                // paint.
                this.mainWidget.handleEvent(701002, 0, 0, 0, null, null, null);
                this.mainWidget.handleEvent(701001, 0, 0, 0, null, null, null);
            }
            this.mainWidget = component;
            if (this.mainWidget != null) {
                this.mainWidget.handleEvent(701000, 0, 0, 0, null, null, null);
                this.mainWidget.handleEvent(30002, contentSize.width, contentSize.height, 0, null, null, null);
                this.mainWidget.handleEvent(701002, 1, 0, 0, null, null, null);
                schedule(this.mainWidget);
            }
        }
    }

    /**
     * Paints all components queued in the <i>pendingPaint</i> vector together
     * with the stacked widgets, then the root view, and flushes the graphics.
     */
    public final void flushPaint() {
        try {
            synchronized (GameMidlet.lock) {
                // Nothing is drawn when the queue is empty; the buffer is still shown.
                if (pendingPaint.size() > 0) {
                    // Wraps the buffer's Graphics and saves its original clip in rect, so each
                    // component's clipping can be undone.
                    GraphicsWrapper graphicsWrapper = new GraphicsWrapper();
                    graphicsWrapper.graphics = MainCanvas.this.getGraphics();
                    graphicsWrapper.setFont(FontCache.plainFont);
                    Rect rect = new Rect();
                    graphicsWrapper.getClipArea(rect);
                    // With a dirty rect, the first pass draws only inside that region.
                    if (dirtyRect != null) {
                        graphicsWrapper.setClipArea(dirtyRect);
                    }
                    Component c;
                    // Stacked widgets that overlap the clip are appended to the queue, after the
                    // components already scheduled.
                    for (int i = 0; i < widgetStack.size(); i++) {
                        c = (Component) widgetStack.elementAt(i);
                        if (graphicsWrapper.clipIntersects(c.bounds)) {
                            pendingPaint.addElement(c);
                        }
                    }

                    Object item;
                    // First pass: SoftKeyBar items are kept for the second pass, MenuPanel items
                    // are dropped because the root view is drawn at the end, and every other
                    // Component is drawn if it meets the clip and then removed.
                    for (VectorCursor cursor = pendingPaint.newCursor(); cursor.hasNext();) {
                        if (!((item = cursor.next()) instanceof SoftKeyBar)) {
                            if (item instanceof MenuPanel) {
                                cursor.remove();
                                continue;
                            }
                            if (item instanceof Component) {
                                c = (Component) item;
                                boolean visible;
                                if (visible = graphicsWrapper.rectIntersectsClip(c.bounds.x, c.bounds.y, c.bounds.width, c.bounds.height)) {
                                    // Each component draws in its own coordinates. The origin
                                    // moves to its top-left, drawing is clipped to its bounds, and
                                    // event 30003 carries the graphics. A widget at (0,20) drawing
                                    // at its point (5,5) lands at (5,25), and the translation is
                                    // then undone.
                                    graphicsWrapper.translate(c.bounds.x, c.bounds.y);
                                    graphicsWrapper.clipRect(0, 0, c.bounds.width, c.bounds.height);
                                    c.handleEvent(30003, 0, 0, 0,
                                            graphicsWrapper, null, null);
                                    graphicsWrapper.translate(-c.bounds.x, -c.bounds.y);
                                }
                                // The clip is reset after every component because clipRect only
                                // ever narrows it.
                                if (dirtyRect != null) {
                                    graphicsWrapper.setClipArea(dirtyRect);
                                } else {
                                    graphicsWrapper.setClipArea(rect);
                                }
                                cursor.remove();
                            }
                        }
                    }

                    // Second pass: the SoftKeyBar items kept back are drawn, with the clip reset
                    // to the whole canvas and narrowed by the dirty rect.
                    graphicsWrapper.setClip(0, 0, MainCanvas.this.getWidth(), MainCanvas.this.getHeight());
                    if (dirtyRect != null) {
                        graphicsWrapper.graphics.clipRect(dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height);
                    }
                    boolean overlay = hasOverlay;
                    for (VectorCursor cursor = pendingPaint.newCursor(); cursor.hasNext();) {
                        Component component = (Component) cursor.next();
                        boolean visible;
                        if (visible = graphicsWrapper.rectIntersectsClip(component.bounds.x, component.bounds.y, component.bounds.width, component.bounds.height)) {
                            graphicsWrapper.translate(component.bounds.x, component.bounds.y);
                            graphicsWrapper.clipRect(0, 0, component.bounds.width, component.bounds.height);
                            component.handleEvent(30003, 0, 0, 0,
                                    graphicsWrapper, null, null);
                            graphicsWrapper.translate(-component.bounds.x, -component.bounds.y);
                        }
                        // Here the clip goes back to the saved original, not to the dirty rect.
                        graphicsWrapper.setClipArea(rect);
                        cursor.remove();
                    }

                    SoftKeyBar softKeyBar;
                    RecordData root;
                    // The root view is drawn last, over the widgets: once plainly, and again with
                    // the top widget's root record if it has one. With no stacked widget, the main
                    // window's root record is used instead.
                    if (widgetStack.size() > 0) {
                        softKeyBar = (SoftKeyBar) widgetStack.peek();
                        root = softKeyBar.getRoot();
                        rootView.handleEvent(30003, 0, 0, 0, graphicsWrapper, null, null);
                        if (root != null) {
                            rootView.handleEvent(30003, 0, 0, 0, graphicsWrapper, root, null);
                        }
                    } else if (mainWidget != null) {
                        root = mainWidget.getRoot();
                        // repaintNeeded widens the clip to the full screen once, so the whole root
                        // view redraws, and is then cleared.
                        if (rootView.repaintNeeded) {
                            graphicsWrapper.setClip(0, 0, screenSize.width, screenSize.height);
                            rootView.repaintNeeded = false;
                        }
                        rootView.handleEvent(30003, 0, 0, 0, graphicsWrapper, null, null);
                        if (root != null) {
                            rootView.handleEvent(30003, 0, 0, 0, graphicsWrapper, root, null);
                        }
                    }

                    graphicsWrapper.setClipArea(rect);
                    dirtyRect = null;
                    // The queue is emptied even of items the passes did not remove.
                    pendingPaint.clear();
                    graphicsWrapper.setClip(0, 0, screenSize.width, screenSize.height);
                }
                // repaint, not flushGraphics: flushGraphics waits for the UI thread to paint, and
                // that thread may be waiting for GameMidlet.lock, held here.
                MainCanvas.this.repaint();
                return;
            }
        } catch (Exception exception) {
            // On failure, the buffer is cleared to white and the exception's class and message are
            // drawn at the top-left corner.
            exception.printStackTrace();
            GraphicsWrapper graphicsWrapper1 = new GraphicsWrapper();
            graphicsWrapper1.graphics = MainCanvas.this.getGraphics();
            graphicsWrapper1.setFont(FontCache.plainFont);
            graphicsWrapper1.setColor(0xffffff);
            graphicsWrapper1.setClip(0, 0, screenSize.width, screenSize.height);
            graphicsWrapper1.fillRect(0, 0, screenSize.width, screenSize.height);
            graphicsWrapper1.setColor(0);
            graphicsWrapper1.drawStringAt(exception.getClass() + " " + exception.getMessage(), 0, 0);
        }
    }

    /**
     * This method is called by the system.
     *
     */
    public final void paint(Graphics graphics) {
        // Not under GameMidlet.lock, which flushPaint holds while it draws into the buffer; the
        // UI thread paints the buffer later.
        super.paint(graphics);
    }

    /**
     * Adds the given area to the dirty rectangle that is repainted on the next
     * render request. If a component is given, the area is only added when the
     * component is the main window, the root view or a stacked widget.
     *
     * @param component owner of the area, or null
     */
    public final void markDirty(Component component, int x, int y, int width, int height) {
        synchronized (GameMidlet.lock) {
            // A null component always adds its area.
            if (component != null) {
                boolean found = false;
                if (mainWidget == component || rootView == component) {
                    found = true;
                } else
                    for (int j = 0; j < widgetStack.size(); j++) {
                        Component c;
                        if ((c = (Component) widgetStack.elementAt(j)) == component) {
                            found = true;
                            break;
                        }
                    }
                if (!found) {
                    return;
                }
            }
            // Each size grows by 1, so a 10×10 area at (0,0) is recorded as 11×11.
            width++;
            height++;
            synchronized (clipLock) {
                if (dirtyRect == null) {
                    dirtyRect = new Rect(x, y, width, height);
                } else if (dirtyRect.x != x || dirtyRect.y != y || dirtyRect.width != width || dirtyRect.height != height) {
                    // The merge takes the bounding box. A dirty (0,0,11,11) plus a new (20,5,6,6)
                    // gives left 0, top 0, right 26 and bottom 11, so the result is (0,0,26,11).
                    Rect rect = new Rect(dirtyRect);
                    int x2 = Math.min(rect.x, x);
                    int y2 = Math.min(rect.y, y);
                    int width2 = Math.max(x + width, rect.x + rect.width);
                    int height2 = Math.max(y + height, rect.y + rect.height);
                    rect.x = x2;
                    rect.y = y2;
                    rect.width = width2 - x2;
                    rect.height = height2 - y2;
                    dirtyRect = rect;
                }
            }
            return;
        }
    }

    /**
     * Only sets the flag. When no widget is stacked, flushPaint sees it while drawing over the
     * main window and widens the clip.
     */
    public final void markRootDirty() {
        synchronized (GameMidlet.lock) {
            rootView.repaintNeeded = true;
        }
    }

    /**
     * Queues a repaint of the given handler and paints immediately unless an
     * event is being processed.
     *
     * @param eventHandler handler to repaint
     */
    public final void schedule(EventHandler eventHandler) {
        synchronized (GameMidlet.lock) {
            scheduleInternal(eventHandler);
            return;
        }
    }

    private void scheduleInternal(EventHandler eventHandler) {
        synchronized (GameMidlet.lock) {
            // The membership check applies only once a main window exists; before showWidget, any
            // handler is queued.
            if (mainWidget != null) {
                boolean found = false;
                if (mainWidget == eventHandler || rootView == eventHandler) {
                    found = true;
                } else
                    for (int i = 0; i < widgetStack.size(); i++) {
                        Component c;
                        if ((c = (Component) widgetStack.elementAt(i)) == eventHandler) {
                            found = true;
                            break;
                        }
                    }
                if (!found) {
                    return;
                }
            }
            synchronized (GameMidlet.lock) {
                // A handler that is already queued is not added again, and no paint happens in
                // that case.
                for (int i = 0; i < pendingPaint.size(); i++) {
                    EventHandler handler;
                    if ((handler = (EventHandler) pendingPaint.elementAt(i)) == eventHandler) {
                        return;
                    }
                }
                pendingPaint.addElement(eventHandler);
            }
            // While processing is true, painting waits for the flushPaint that the event or resize
            // code calls at its end.
            if (!processing) {
                flushPaint();
            }
            return;
        }
    }

    /**
     * Removes the specified widget from the widget stack and repaints the
     * main window.
     *
     * @param c widget to remove
     */
    public final void removeWidget(Component c) {
        Object lock;
        synchronized (lock = GameMidlet.lock) {
            if (c == null) {
                return;
            }
            widgetStack.removeItem(c);
            // The widget gets 701002 with arg1 0, the counterpart of the arg1 1 that pushWidget
            // sends.
            c.handleEvent(701002, 0, 0, 0, null, null, null);
            dirtyRect = null;
            markRootDirty();
            // Removed from the paint queue so it is not drawn after removal.
            pendingPaint.removeElement(c);
            if (mainWidget != null) {
                // The main window is reactivated and repainted. If no other widget is still
                // stacked, the root flag set above makes the root view redraw at full screen.
                mainWidget.activate();
                mainWidget.repaint();
            }
            dirtyRect = null;
            return;
        }
    }

    /**
     * Pushes the widget onto the widget stack, above the main window.
     *
     * @param c widget to show
     */
    public final void pushWidget(Component c) {
        synchronized (GameMidlet.lock) {
            // Only the first push marks the viewport area dirty.
            if (!hasOverlay) {
                markDirty(null, viewport.x, viewport.y, viewport.width == -1 ? contentSize.width - viewport.x : contentSize.width, viewport.height == -1 ? contentSize.height - viewport.y : contentSize.height);
            }
            hasOverlay = true;
            // Pushing a widget that is already stacked does not move it to the top, but it is
            // still laid out and queued.
            if (!widgetStack.contains(c)) {
                widgetStack.push(c);
            }
            c.handleEvent(701002, 1, 0, 0, null, null, null);
            c.handleEvent(30002, instance.contentSize.width, instance.contentSize.height, 0, null, null, null);
            // The main window and the widget are both queued, and each schedule may paint right
            // away when processing is false.
            schedule(mainWidget);
            schedule(c);
            // Afterwards, the dirty rect covers the full screen for the next paint.
            dirtyRect = new Rect(0, 0, screenSize.width, screenSize.height);
            return;
        }
    }

    public final void refreshAll() {
        synchronized (GameMidlet.lock) {
            if (mainWidget != null) {
                // Queues the main window and every stacked widget, flags the root view, and paints
                // with no dirty-rect limit.
                scheduleInternal(mainWidget);
            }
            for (int i = 0; i < widgetStack.size(); i++) {
                scheduleInternal((Component) widgetStack.elementAt(i));
            }
            markRootDirty();
            dirtyRect = null;
            flushPaint();
        }
    }


    /**
     * Schedules the task to first run after the given delay. Has no effect on
     * a task that is already scheduled.
     *
     * @param task Task to invoke
     * @param delay Wait time in milliseconds
     */
    private void postDelayed(Task task, int delay) {
        if (task == null) {
            return;
        }
        synchronized (timerLock) {
            boolean isNew = true;
            for (int j = 0; j < timers.size(); j++) {
                if (((TimerEntry) timers.elementAt(j)).task == task) {
                    isNew = false;
                }
            }

            if (isNew) {
                TimerEntry entry;
                (entry = new TimerEntry(this, task)).nextRun = System.currentTimeMillis() + delay;
                timers.addElement(entry);
            }
            RuntimeUtils.notifyWaiters(timerLock);
        }
    }

    /**
     * A new TimerEntry has nextRun 0, so the task runs on the next pass of the timer loop. A task
     * that is already listed is left unchanged, and null is ignored.
     */
    public final void post(Task task) {
        if (task == null) {
            return;
        }
        synchronized (timerLock) {
            boolean isNew = true;
            TimerEntry entry;
            for (int i = 0; i < timers.size(); i++) {
                if ((entry = (TimerEntry) timers.elementAt(i)).task == task) {
                    isNew = false;
                }
            }

            if (isNew) {
                entry = new TimerEntry(this, task);
                timers.addElement(entry);
            }
            RuntimeUtils.notifyWaiters(timerLock);
            return;
        }
    }

    /**
     * Unschedules the specified task.
     *
     * @param task to unschedule
     */
    public final void cancel(Task task) {
        if (task == null) {
            return;
        }
        synchronized (timerLock) {
            // Only the first entry for the task is removed; post and postDelayed never add a
            // second one.
            for (int i = 0; i < timers.size(); i++) {
                TimerEntry entry;
                if ((entry = (TimerEntry) timers.elementAt(i)).task == task) {
                    timers.removeElementAt(i);
                    Task removedTask = entry.task;
                    break;
                }
            }

            RuntimeUtils.notifyWaiters(timerLock);
            return;
        }
    }

    /**
     * Handles the key pressed event and resets the key repeat interval.
     *
     * @param k key code
     */
    protected final void keyPressed(int k) {
        synchronized (GameMidlet.lock) {
            // keyTimer 10 gives KeyRepeatTask a 330 ms repeat interval.
            keyTimer = 10;
            lastKey = k;
            handleKey(lastKey, 60001);
        }
    }

    /**
     * Starts the key repeat task after 400 ms unless it is already running.
     *
     * @param k key code of the key that was repeated
     */
    protected final void keyRepeated(int k) {
        // Runs outside GameMidlet.lock; postDelayed takes timerLock, which is the same object.
        if (running && !keyHeld) {
            keyHeld = true;
            postDelayed(keyRepeatTask, 400);
        }
    }

    /**
     * Handles the key released event and stops the key repeat task.
     *
     * @param k key code that was released
     */
    protected final void keyReleased(int k) {
        synchronized (GameMidlet.lock) {
            if (keyHeld) {
                cancel(keyRepeatTask);
            }
            keyHeld = false;
        }
        // The release is dispatched after the lock is let go; handleKey takes it again.
        handleKey(k, 60002);
    }

    public final void setKeyTimer(int value) {
        keyTimer = value;
    }

    /**
     * Dispatches a key event to the root view and then to the top stacked
     * widget or the main window, and repaints afterwards.
     *
     * @param key key code
     * @param eventMode key event
     */
    protected final void handleKey(int key, int eventMode) {
        synchronized (GameMidlet.lock) {
            processing = true;
            // A key event that follows one the root view consumed is dropped once and the flag
            // cleared. For example, a press answered with 3 (bits 1 and 2) swallows the next key
            // event, such as its release.
            if (eventConsumed) {
                eventConsumed = false;
                return;
            }
            int game;
            try {
                // getGameAction throws for a key code that is not valid; 0 is used then.
                game = getGameAction(key);
            } catch (Exception e) {
                game = 0;
            }
            if (widgetStack.size() > 0) {
                Component topWidget;
                RecordData softKeyBar;
                int event;
                // Bit 1 of the root view's result means handled. A result of 1 or 3 keeps the key;
                // 0 or 2 passes it on, with the key code in arg1 and the game action in arg2.
                if ((softKeyBar = (topWidget = (Component) widgetStack.peek()).getRoot()) == null || ((event = rootView.handleEvent(eventMode, 0, key, game,
                        null, softKeyBar, null)) & 1) != 1) {

                    topWidget.handleEvent(eventMode, key, game,
                            0, null, null, null);
                } else if ((event & 2) == 2) {
                    eventConsumed = true;
                }
            } else if (mainWidget != null) {
                try {
                    RecordData softKeyBar = mainWidget.getRoot();
                    int event = 0;
                    boolean unhandled = softKeyBar == null || ((event = rootView.handleEvent(eventMode, 0, key, game,
                            null, softKeyBar, null)) & 1) != 1;
                    if (unhandled) {
                        mainWidget.handleEvent(eventMode, key, game,
                                0, null, null, null);
                    } else if ((event & 2) == 2) {
                        eventConsumed = true;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    if (Log.isErrorEnabled("ui4me")) {
                        Log.logError("ui4me", exception, "key() msg={1}, key={2}, game={3}, c={0}", new Object[]{
                                    mainWidget, String.valueOf(eventMode), String.valueOf(key), String.valueOf(game)
                                });
                    }
                }
            }
            processing = false;
        }
        // flushPaint runs after the lock is let go and processing is cleared, painting what the
        // handlers queued.
        flushPaint();
    }

    /**
     * Handles the pointer pressed event and starts the pointer hold task.
     *
     * @param x - the x-coordinate of the pointer
     * @param y - the y-coordinate of the pointer
     */
    protected final void pointerPressed(int x, int y) {
        synchronized (GameMidlet.lock) {
            // A press resets pointerMode to 0; a drag sets it to 1.
            pointerMode = 0;
            handlePointer(x, y, 600010);
            if (running) {
                pointerHeld = true;
                // The pointer hold fires 700 ms later unless a release or a drag cancels it first.
                postDelayed(pointerHoldTask, 700);
            }
            processing = false;
        }
    }

    /**
     * Handles the pointer released event.
     *
     * @param x - the x-coordinate of the pointer
     * @param y - the y-coordinate of the pointer
     */
    protected final void pointerReleased(int x, int y) {
        synchronized (GameMidlet.lock) {
            handlePointer(x, y, 600012);
            if (pointerHeld) {
                cancel(pointerHoldTask);
            }
            pointerHeld = false;
        }
    }

    /**
     * Handles the pointer dragged event.
     *
     * @param x - the x-coordinate of the pointer
     * @param y - the y-coordinate of the pointer
     */
    protected final void pointerDragged(int x, int y) {
        synchronized (GameMidlet.lock) {
            pointerMode = 1;
            handlePointer(x, y, 600011);
            if (pointerHeld) {
                cancel(pointerHoldTask);
            }
            pointerHeld = false;
        }
    }

    /**
     * Dispatches a pointer event to the root view and then to the top stacked
     * widget or the main window, in coordinates relative to that widget, and
     * repaints afterwards.
     *
     * @param x mouse pointer x coordinate
     * @param y mouse pointer y coordinate
     * @param eventMode UI pointer event
     */
    private void handlePointer(int x, int y, int eventMode) {
        synchronized (GameMidlet.lock) {
            processing = true;
            pointerState.x = x;
            pointerState.y = y;
            // Only a press updates pressedPoint, so drags and releases still report where the
            // press began.
            if (eventMode == 600010) {
                pressedPoint.x = x;
                pressedPoint.y = y;
            }
            if (widgetStack.size() > 0) {
                Component topWidget;
                RecordData softKeyBar;
                // Unlike keys, the root view must return exactly 1 to take the event; any other
                // value, even 3, passes it on. The root view gets screen coordinates.
                if ((softKeyBar = (topWidget = (Component) widgetStack.peek()).getRoot()) == null || rootView.handleEvent(eventMode, pointerMode, 0, 0,
                        pointerState, softKeyBar, pressedPoint) != 1) {
                    // The widget gets both points in its own coordinates; a press at (30,50) on a
                    // widget at (0,20) arrives as (30,30).
                    topWidget.handleEvent(eventMode, pointerMode, 0, 0,
                            pointerState.relativeTo(topWidget.bounds.x, topWidget.bounds.y),
                            pressedPoint.relativeTo(topWidget.bounds.x, topWidget.bounds.y), null);
                }
            } else if (mainWidget != null) {
                try {
                    RecordData softKeyBar;
                    if ((softKeyBar = mainWidget.getRoot()) == null || rootView.handleEvent(eventMode, pointerMode, 0, 0,
                            pointerState, softKeyBar, pressedPoint) != 1) {
                        mainWidget.handleEvent(eventMode, pointerMode, 0, 0,
                                pointerState.relativeTo(mainWidget.bounds.x, mainWidget.bounds.y),
                                pressedPoint.relativeTo(mainWidget.bounds.x, mainWidget.bounds.y), null);
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    if (Log.isErrorEnabled("ui4me")) {
                        Log.logError("ui4me", exception, "pointer() msg={1}, x={2}, y={3}, c={0}", new Object[]{
                                    mainWidget, String.valueOf(eventMode), String.valueOf(pointerState.x), String.valueOf(pointerState.y)
                                });
                    }
                }
            }
            processing = false;
        }
        flushPaint();
    }

    /**
     * Static accessor that KeyRepeatTask uses to read the repeat interval.
     */
    static int getKeyTimer(MainCanvas canvas) {
        return canvas.keyTimer;
    }
}
