/*
 * Shows a GridModel through a scrollable viewport. It forwards events to the model, draws scroll
 * bars over its drawing, and turns pointer events and other events into scroll moves. scrollPos
 * and bounds are shared with FlingAnimation, which also reads and writes animating, animStep and
 * the fling velocities. Event 600010 resets the drag state; 600011 scrolls by the pointer
 * displacement and records position samples; 600012 either lets the model choose a target when
 * nothing moved, or works out a velocity from the samples and posts the fling. animationCapable
 * decides between posting animations on MainCanvas and setting positions at once.
 */
package unnamed;

public final class ScrollPane extends Component {

    /**
     * Also cast to Component in getPreferredSize, so the model must be a Component as well.
     */
    protected GridModel model;

    /**
     * Set when a fling starts and cleared by drag and other events; FlingAnimation clears it when
     * the fling ends.
     */
    protected boolean animating;
    /**
     * Set once 600011 gets past the movement threshold; on 600012 it picks the fling path over the
     * model's target.
     */
    private boolean dragMoved;
    /**
     * Top-left of the viewport in content coordinates, often replaced by the Point that
     * model.scrollTo returns.
     */
    protected Point scrollPos;
    protected int flingVelocityX;
    protected int flingVelocityY;
    /**
     * scrollPos as it was at 600010; each 600011 target is this plus the pointer displacement.
     */
    private Point dragStart;
    /**
     * Sliding windows of up to 100 recent distinct pointer coordinates per axis, with matching
     * timestamps in xTimes and yTimes.
     */
    private int[] xHistory = new int[100];
    private int[] yHistory = new int[100];
    private long[] xTimes = new long[100];
    private long[] yTimes = new long[100];
    private int xHistoryCount = 0;
    private int yHistoryCount = 0;
    protected int animStep = 0;
    /**
     * Set by event 60001; event 60003 measures whole seconds since then to choose a key timer
     * value.
     */
    private long animStartTime = 0L;
    private boolean animationCapable;
    /**
     * Set only when a fling is posted and cleared only by event 60001; while it is set, several
     * events cancel the fling task.
     */
    private boolean animationRunning;
    private Size lastContentSize;
    private FlingAnimation flingAnimation = new FlingAnimation(this);
    private ScrollAnimation scrollAnimation = new ScrollAnimation(this);

    public ScrollPane(final GridModel model) {
        this.focusable = true;

        this.scrollPos = new Point();
        this.dragStart = new Point();
        this.lastContentSize = new Size();

        this.model = model;
        this.model.setContainer(this);

        // Animation stays off unless the runtime property is exactly "true".
        this.animationCapable = "true".equals(RuntimeUtils.getProperty("animation.capable", "false"));
    }


    public final void activate() {
        super.activate();
    }

    public final void deactivate() {
        super.deactivate();
    }

    public final int handleEvent(final int event, final int arg0, final int arg1, final int arg2, final Object x, final Object y, final Object z) {
        switch (event) {
            case 30002: {
                this.bounds.width = arg0;
                this.bounds.height = arg1;
                // The model chooses a position for the new size, and scrollTo settles it into
                // scrollPos.
                final Point p = this.model.resizeView(arg0, arg1);
                this.scrollPos = this.model.scrollTo(p.x, p.y);
                break;
            }
            case 30003: {
                // The model draws first, so the bars appear on top. The 5 px subtracted from each
                // bar's length leaves the corner free when both bars show.
                this.model.handleEvent(30003, 0, 0, 0, x, null, null);

                this.lastContentSize = this.model.getContentSize();
                final GraphicsWrapper gw = (GraphicsWrapper) x;
                // A bar is drawn only when the content exceeds the view by at least 2 px, which
                // also keeps the bar's divisor of content minus view size at 2 or more.
                if (this.lastContentSize.width - 1 > this.bounds.width) {
                    this.drawHorizontalBar(gw, 0, this.bounds.height - 5, this.bounds.width - 5, 5);
                }
                if (this.lastContentSize.height - 1 > this.bounds.height) {
                    AppHolder.getInstance().getStore();
                    this.drawVerticalBar(gw, this.bounds.width - 5, 0, 5, this.bounds.height - 5);
                }
                break;
            }
            case 701002: {
                this.added = (arg0 == 1);
                this.model.handleEvent(event, arg0, arg1, arg2, x, y, z);
                break;
            }
            case 600010: {
                final Point start = (Point) x;
                // Clears the sample history so the next release estimates velocity only from this
                // drag.
                this.xHistoryCount = 0;
                this.yHistoryCount = 0;
                this.animating = false;
                this.dragMoved = false;
                this.dragStart.x = this.scrollPos.x;
                this.dragStart.y = this.scrollPos.y;
                final Point p = this.model.dragPosition(start, this.scrollPos, 1);
                // A newer drag overrides any animated move still pending.
                MainCanvas.getInstance().cancel(this.scrollAnimation);
                break;
            }
            case 600011: {
                MainCanvas.getInstance().cancel(this.scrollAnimation);
                final Point start2 = (Point) x;
                final Point end = (Point) y;
                // Small movements are ignored: vertical under half the font height and horizontal
                // under a full font height, with both needed. dragMoved then stays false and the
                // release is handled as having no movement. Example: font height 16 ignores moves
                // under 8 px vertically and 16 px horizontally.
                if (Math.abs(end.y - start2.y) < FontCache.fontHeight / 2 && Math.abs(end.x - start2.x) < FontCache.fontHeight) {
                    break;
                }
                this.dragMoved = true;
                this.animating = false;
                final int oldx = this.scrollPos.x;
                final int oldy = this.scrollPos.y;
                final Point delta = new Point();
                delta.x = this.dragStart.x + (end.x - start2.x);
                delta.y = this.dragStart.y + (end.y - start2.y);
                // If the model refuses dragging, dragMoved goes back to false and nothing scrolls.
                if (!this.model.canDrag()) {
                    this.dragMoved = false;
                    return 0;
                }
                final int vx = delta.x;
                final int vy = delta.y;
                this.lastContentSize = this.model.getContentSize();
                // Each axis is clamped into [0, content - view]. Example: content height 500, view
                // 200, target 350 gives 300.
                boolean clampedX = delta.x <= 0 || delta.x + this.bounds.width >= this.lastContentSize.width;
                boolean clampedY = delta.y <= 0 || delta.y + this.bounds.height >= this.lastContentSize.height;
                if (clampedX) {
                    if (delta.x <= 0) {
                        delta.x = 0;
                    } else if (delta.x + this.bounds.width >= this.lastContentSize.width) {
                        delta.x = this.lastContentSize.width - this.bounds.width;
                    }
                }
                if (clampedY) {
                    if (delta.y <= 0) {
                        delta.y = 0;
                    } else if (delta.y + this.bounds.height >= this.lastContentSize.height) {
                        delta.y = this.lastContentSize.height - this.bounds.height;
                    }
                }
                if (clampedX && clampedY) {
                    this.animating = false;
                }
                this.scrollPos = this.model.scrollTo(delta.x, delta.y);
                // A sample is added only when the coordinate differs from the last one. Once the
                // window is full, the oldest entry is shifted out, so the count drops back to 99.
                if (this.xHistoryCount <= 0 || start2.x != this.xHistory[this.xHistoryCount - 1]) {
                    this.xHistory[this.xHistoryCount] = start2.x;
                    this.xTimes[this.xHistoryCount++] = System.currentTimeMillis();
                    if (this.xHistoryCount >= this.xHistory.length) {
                        System.arraycopy(this.xHistory, 1, this.xHistory, 0, this.xHistory.length - 1);
                        System.arraycopy(this.xTimes, 1, this.xTimes, 0, this.xTimes.length - 1);
                        --this.xHistoryCount;
                    }
                }
                if (this.yHistoryCount <= 0 || start2.y != this.yHistory[this.yHistoryCount - 1]) {
                    this.yHistory[this.yHistoryCount] = start2.y;
                    this.yTimes[this.yHistoryCount++] = System.currentTimeMillis();
                    if (this.yHistoryCount >= this.yHistory.length) {
                        System.arraycopy(this.yHistory, 1, this.yHistory, 0, this.yHistory.length - 1);
                        System.arraycopy(this.yTimes, 1, this.yTimes, 0, this.yTimes.length - 1);
                        --this.yHistoryCount;
                    }
                }
                // A running fling is cancelled as soon as dragging resumes.
                if (this.animationRunning) {
                    final MainCanvas mc = MainCanvas.getInstance();
                    mc.cancel(this.flingAnimation);
                }
                // Repaints only when the position really changed.
                if (oldx == delta.x && oldy == delta.y) {
                    break;
                }
                this.repaint();
                break;
            }
            case 600012: {
                MainCanvas.getInstance().cancel(this.scrollAnimation);
                final Point start2 = (Point) x;
                final Point end = (Point) y;
                // There was no real drag movement. The model's target for mode 2 is clamped with
                // lastContentSize as last fetched, since it is not refreshed here. The target is
                // then animated or applied at once.
                if (!this.dragMoved) {
                    final Point delta2 = this.model.dragPosition(start2, this.scrollPos, 2);
                    if (delta2.x <= 0) {
                        delta2.x = 0;
                    } else if (delta2.x + this.bounds.width >= this.lastContentSize.width) {
                        delta2.x = this.lastContentSize.width - this.bounds.width;
                    }
                    if (delta2.y <= 0) {
                        delta2.y = 0;
                    } else if (delta2.y + this.bounds.height >= this.lastContentSize.height) {
                        delta2.y = this.lastContentSize.height - this.bounds.height;
                    }
                    if (this.animationCapable) {
                        if (this.scrollPos.x != delta2.x || this.scrollPos.y != delta2.y) {
                            this.scrollAnimation.startListener = start2;
                            this.scrollAnimation.endListener = end;
                            MainCanvas.getInstance().post(this.scrollAnimation.moveTo(delta2.x, delta2.y, true));
                        }
                    } else {
                        this.scrollPos.x = delta2.x;
                        this.scrollPos.y = delta2.y;
                        this.model.scrollTo(delta2.x, delta2.y);
                    }
                } else if (this.animationCapable) {
                    int oxi = 0;
                    int oyi = 0;
                    // Each loop walks back from the newest sample while older values keep getting
                    // strictly smaller. oxi or oyi ends at the start of that run, and stays 0 (the
                    // oldest sample) if the run breaks at once. Example: x samples 10,30,20,25,40
                    // stop at index 2, value 20.
                    int minx = this.xHistory[Math.max(0, this.xHistoryCount - 1)];
                    int miny = this.yHistory[Math.max(0, this.yHistoryCount - 1)];
                    int retcount = 0;
                    for (int i = this.xHistoryCount - 2; i >= 0 && retcount < 100; --i) {
                        if (this.xHistory[i] >= minx) {
                            break;
                        }
                        ++retcount;
                        minx = this.xHistory[i];
                        oxi = i;
                    }
                    retcount = 0;
                    for (int i = this.yHistoryCount - 2; i >= 0 && retcount < 100; --i) {
                        if (this.yHistory[i] >= miny) {
                            break;
                        }
                        ++retcount;
                        miny = this.yHistory[i];
                        oyi = i;
                    }
                    final int dx = start2.x - this.xHistory[oxi];
                    final int dy = start2.y - this.yHistory[oyi];
                    // Uses the shorter of the two elapsed times, at least 1, so the division never
                    // divides by zero.
                    final long dt = Math.min(System.currentTimeMillis() - this.xTimes[oxi], System.currentTimeMillis() - this.yTimes[oyi]);
                    // Displacement times 30 over elapsed time. Example: 120 px in 200 gives
                    // 120*30/200 = 18, the first tick's step.
                    this.flingVelocityX = (int) (dx * 30 / Math.max(dt, 1L));
                    this.flingVelocityY = (int) (dy * 30 / Math.max(dt, 1L));
                    this.lastContentSize = this.model.getContentSize();
                    // A fling starts only if at least one axis lies strictly inside its range;
                    // otherwise both axes are snapped to their edges.
                    if ((0 < this.scrollPos.x && this.scrollPos.x + this.bounds.width < this.lastContentSize.width) || (0 < this.scrollPos.y && this.scrollPos.y + this.bounds.height < this.lastContentSize.height)) {
                        this.animStep = 0;
                        this.animating = true;
                        this.animationRunning = true;
                        MainCanvas.getInstance().post(this.flingAnimation);
                    } else {
                        if (0 >= this.scrollPos.x) {
                            this.scrollPos.x = 0;
                        } else if (this.scrollPos.x + this.bounds.width >= this.lastContentSize.width) {
                            this.scrollPos.x = this.lastContentSize.width - this.bounds.width;
                        }
                        if (0 >= this.scrollPos.y) {
                            this.scrollPos.y = 0;
                        } else if (this.scrollPos.y + this.bounds.height >= this.lastContentSize.height) {
                            this.scrollPos.y = this.lastContentSize.height - this.bounds.height;
                        }
                    }
                }
                // Every release path ends by calling endDrag on the model.
                this.model.endDrag();
                break;
            }
            case 600013: {
                break;
            }
            // Scrolls to (arg0, arg1) without clamping, animated only when the target differs.
            case 3001232: {
                if (this.animationCapable) {
                    if (arg0 != this.scrollPos.x || arg1 != this.scrollPos.y) {
                        MainCanvas.getInstance().post(this.scrollAnimation.moveTo(arg0, arg1, false));
                    }
                } else {
                    this.scrollPos.x = arg0;
                    this.scrollPos.y = arg1;
                    this.model.scrollTo(arg0, arg1);
                }
                break;
            }
            case 60001: {
                this.xHistoryCount = 0;
                this.yHistoryCount = 0;
                this.animating = false;
                // The model turns arg1 into a target. When the move is animated, the clamp below
                // applies to the current scrollPos, not to the target.
                final Point p2 = this.model.adjustPosition(this.scrollPos, arg1);
                if (this.animationCapable) {
                    if (p2.x != this.scrollPos.x || p2.y != this.scrollPos.y) {
                        MainCanvas.getInstance().post(this.scrollAnimation.moveTo(p2.x, p2.y, false));
                    }
                } else {
                    this.scrollPos.x = p2.x;
                    this.scrollPos.y = p2.y;
                }
                this.lastContentSize = this.model.getContentSize();
                if (0 >= this.scrollPos.x) {
                    this.scrollPos.x = 0;
                } else if (this.scrollPos.x + this.bounds.width >= this.lastContentSize.width) {
                    this.scrollPos.x = this.lastContentSize.width - this.bounds.width;
                }
                if (0 >= this.scrollPos.y) {
                    this.scrollPos.y = 0;
                } else if (this.scrollPos.y + this.bounds.height >= this.lastContentSize.height) {
                    this.scrollPos.y = this.lastContentSize.height - this.bounds.height;
                }
                if (!this.animationCapable) {
                    this.model.scrollTo(this.scrollPos.x, this.scrollPos.y);
                }
                // Records the time that 60003 measures against.
                this.animStartTime = System.currentTimeMillis();
                if (this.animationCapable) {
                    if (this.animationRunning) {
                        MainCanvas.getInstance().cancel(this.flingAnimation);
                    }
                    this.animationRunning = false;
                    break;
                }
                break;
            }
            case 60003: {
                this.xHistoryCount = 0;
                this.yHistoryCount = 0;
                this.animating = false;
                final Point p2 = this.model.adjustPosition(this.scrollPos, arg1);
                if (this.animationCapable) {
                    if (p2.x != this.scrollPos.x || p2.y != this.scrollPos.y) {
                        MainCanvas.getInstance().post(this.scrollAnimation.moveTo(p2.x, p2.y, false));
                    }
                } else {
                    this.scrollPos.x = p2.x;
                    this.scrollPos.y = p2.y;
                }
                this.lastContentSize = this.model.getContentSize();
                if (0 >= this.scrollPos.x) {
                    this.scrollPos.x = 0;
                } else if (this.scrollPos.x + this.bounds.width >= this.lastContentSize.width) {
                    this.scrollPos.x = this.lastContentSize.width - this.bounds.width;
                }
                if (0 >= this.scrollPos.y) {
                    this.scrollPos.y = 0;
                } else if (this.scrollPos.y + this.bounds.height >= this.lastContentSize.height) {
                    this.scrollPos.y = this.lastContentSize.height - this.bounds.height;
                }
                if (!this.animationCapable) {
                    this.model.scrollTo(this.scrollPos.x, this.scrollPos.y);
                }
                // Whole seconds since the last 60001 set the timer to max(1, 6/ks). 0 or 1 second
                // gives 6, 2 gives 3, 3 gives 2, and 4 or more gives 1.
                final int ks = (int) ((System.currentTimeMillis() - this.animStartTime) / 1000L);
                final MainCanvas canvase = MainCanvas.getInstance();
                canvase.setKeyTimer(Math.max(1, 6 / Math.max(ks, 1)));
                if (this.animationCapable && this.animationRunning) {
                    MainCanvas.getInstance().cancel(this.flingAnimation);
                }
                this.repaint();
                break;
            }
            case 60002: {
                if (this.animationCapable && this.animationRunning) {
                    MainCanvas.getInstance().cancel(this.flingAnimation);
                }
                break;
            }
            default: {
                return super.handleEvent(event, arg0, arg1, arg2, x, y, z);
            }
        }
        return 0;
    }

    /**
     * An explicitly set preferredSize comes first; otherwise the model's own preferred size is
     * used.
     */
    public final Size getPreferredSize(final Size data) {
        if (this.preferredSize != null) {
            return this.preferredSize;
        }
        return ((Component) this.model).getPreferredSize(data);
    }

    private void drawHorizontalBar(final GraphicsWrapper gw, int sx, final int sy, final int w, final int h) {
        this.lastContentSize = this.model.getContentSize();
        // The thumb length is proportional to the view/content ratio, with a minimum of 30. Its
        // offset is proportional to scrollPos. Example: view 200, w 195, content 800 give length
        // max(30, 200*194/800) = 48, and scrollPos.x 300 gives 300*146/600 = 73.
        final int sw = Math.max(30, this.bounds.width * (w - 1) / this.lastContentSize.width);
        final int offx = sx + this.scrollPos.x * (w - 1 - sw) / (this.lastContentSize.width - this.bounds.width);
        final int sbar = 5;
        gw.setColor(5210047);
        // The thumb is filled, then outlined with lines that stop short of the corners, which
        // leaves the corners cut.
        gw.fillRect(offx + 1, sy, sw - 1, sbar);
        gw.setColor(3825293);
        gw.drawLine(offx + 1, sy, offx + sw - 1, sy);
        gw.drawLine(offx + 1, sy + sbar - 1, offx + sw - 1, sy + sbar - 1);
        gw.drawLine(offx, sy + 1, offx, sy + sbar - 2);
        gw.drawLine(offx + sw, sy + 1, offx + sw, sy + sbar - 2);
    }

    private void drawVerticalBar(final GraphicsWrapper gw, final int sx, int sy, final int w, final int h) {
        this.lastContentSize = this.model.getContentSize();
        final int sh = Math.max(30, this.bounds.height * (h - 1) / this.lastContentSize.height);
        // Same proportional thumb placement as the horizontal bar, applied to the height.
        sy = sy + this.scrollPos.y * (h - 1 - sh) / (this.lastContentSize.height - this.bounds.height);
        final int sbar = 5;
        gw.setColor(5210047);
        gw.fillRect(sx, sy + 1, sbar, sh - 1);
        gw.setColor(3825293);
        gw.drawLine(sx, sy + 1, sx, sy + sh - 1);
        gw.drawLine(sx + sbar - 1, sy + 1, sx + sbar - 1, sy + sh - 1);
        gw.drawLine(sx + 1, sy, sx + sbar - 2, sy);
        gw.drawLine(sx + 1, sy + sh, sx + sbar - 2, sy + sh);
    }

    public final RecordData getRoot() {
        return this.model.getRoot();
    }

    public final void propagateRepaint(final Component comp, final int x, final int y, final int width, final int height) {
        super.propagateRepaint(comp, x, y, width, height);
    }
}
