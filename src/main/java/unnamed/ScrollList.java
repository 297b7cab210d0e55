/*
 * Scrolls a ScrollModel's content vertically by a pixel offset and draws a scroll bar on the
 * right. Presses and event 60003 ask the model for a new offset, which is either set at once or
 * reached by SnapAnimator, depending on the animation.capable property. A drag moves the offset
 * with the pointer and records y positions; on release a tap goes to the model, while a drag
 * computes a velocity and starts FlingAnimator. Both animators read and write this list's offset,
 * velocity, flinging and decelIndex directly.
 */
package unnamed;

public final class ScrollList extends Component
{
    protected ScrollModel model;

    /**
     * Set at drag release as pixels moved per 30 ms; FlingAnimator subtracts a shrinking share of
     * it from offset each frame.
     */
    protected int velocity;

    protected boolean flinging;
    private boolean dragged;
    /**
     * Scroll position in pixels from the top of the content; the end checks pin it between 0 and
     * totalHeight minus the visible height.
     */
    protected int offset;
    private int dragStartOffset;
    /**
     * Y positions and times recorded during a drag, used to measure the release velocity; at most
     * 99 entries remain after an append.
     */
    private int[] historyY = new int[100];
    private long[] historyTime = new long[100];
    private int historyCount = 0;
    protected int decelIndex = 0;
    private long gestureStart = 0;
    private boolean animated;
    private boolean animating;
    private int totalHeight;
    private FlingAnimator flingTask = new FlingAnimator(this);
    private SnapAnimator snapTask = new SnapAnimator(this);

    public ScrollList(ScrollModel model)
    {
	focusable = true;

	this.model = model;
	// inform model that the list is the attached component
	model.attach(this);
	this.animated = "true".equals(RuntimeUtils.getProperty("animation.capable", "false"));
    }

    public final void onPointer(final Point point)
    {
    	super.onPointer(point);

	model.activate();
	model.dragOffset(600010, point, point, offset);
    }

    public final void activate()
    {
    	super.activate();

	model.activate();
    }

    public final void deactivate()
    {
    	super.deactivate();

	model.deactivate();
    }

    public final int handleEvent(final int eventType, final int rarg0, final int rarg1, final int rarg2, final Object oarg0, final Object oarg1, final Object oarg2)
    {
    	GraphicsWrapper graphics;

	switch (eventType) {
	case 30002:  // invalidate
	    bounds.width = rarg0; bounds.height = rarg1;
	    offset = model.computeOffset(rarg0, rarg1);
	    model.clampOffset(offset);
	    break;
	case 30003:  // paint
	    model.handleEvent(30003, 0, 0, 0, oarg0, null, null);

	    /* draw scroll bar */
	    totalHeight = model.getTotalHeight();
	    graphics = (GraphicsWrapper)oarg0;
	    // The bar is drawn only when the content is at least two pixels taller than the view,
	    // which also keeps the divisor totalHeight minus bounds.height positive below.
	    if (totalHeight - 1 > bounds.height) {
	    	AppHolder.getInstance().getStore();
		int barX = bounds.width - 5;
		int barY = 0;
		{
		    int x = barX, y = barY;
		    int width = 5;

		    totalHeight = model.getTotalHeight();
		    // Thumb length is proportional to the visible share, at least 30 px; e.g. height 200
		    // and total 800 give 200*199/800 = 49.
		    int height = Math.max(30, bounds.height * (bounds.height - 1) / totalHeight);

		    // Maps offsets 0 to total minus height onto the free track; continuing the example,
		    // offset 300 gives 150*300/600 = 75.
		    int yOffset = offset * (bounds.height - 1 - height)/(totalHeight - bounds.height);

		    graphics.setColor(0x4f7fbf);
		    graphics.fillRect(x, y+yOffset+1, width, height-1);

		    graphics.setColor(0x3a5e8d);
		    /* left border */
		    graphics.drawLine(x, y+yOffset+1, x, y+yOffset+height-1);
		    /* right border */
		    graphics.drawLine(x+width-1, y+yOffset+1, x+width-1, y+yOffset+height-1);
		    /* top border */
		    graphics.drawLine(x+1, y+yOffset, x+width-2, y+yOffset);
		    /* bottom border */
		    graphics.drawLine(x+1, y+yOffset+height, x+width-2, y+yOffset+height);
		}
	    }
	    break;
	case 60002:  // pointer-released
	    if (animated && animating) {
		MainCanvas.getInstance().cancel((Task)flingTask);
	    }
	    break;
	case 60001:  // pointer-pressed
	    historyCount = 0;
	    flinging = false;
	    int result = model.indexAt(offset, 60001, rarg1);

	    if (animated) {
		if (result != offset) {
		    snapTask.animateTo(result, false);
		    MainCanvas.getInstance().post(snapTask);
		}
	    } else {
		// Without animation a forward move lands one pixel short, e.g. result 120 from offset 100
		// becomes 119.
		if (result > offset) { result--; }
		offset = result;
		model.clampOffset(offset);
	    }

	    totalHeight = model.getTotalHeight();
	    if (offset <= 0) {
		offset = 0;
	    } else if (offset + bounds.height >= totalHeight) {
		offset = totalHeight - bounds.height;
	    }

	    gestureStart = System.currentTimeMillis();
	    if (animated) {
		if (animating) {
		    MainCanvas.getInstance().cancel((Task)flingTask);
		}
		animating = false;
	    }
	    break;
	case 60003:
	    historyCount = 0;
	    flinging = false;
	    result = model.indexAt(offset, 60003, rarg1);

	    if (animated) {
		if (result != offset) {
		    snapTask.animateTo(result, false);
		    MainCanvas.getInstance().post(snapTask);
		}
	    } else {
		offset = result;
		model.clampOffset(result);
	    }

	    totalHeight = model.getTotalHeight();
	    if (offset <= 0) {
		offset = 0;
	    } else if (offset + bounds.height >= totalHeight) {
		offset = totalHeight - bounds.height;
	    }

	    // the longer the gesture took, the smaller the step
	    int seconds = (int)((System.currentTimeMillis() - gestureStart) / 1000);
	    MainCanvas.getInstance().setKeyTimer(Math.max(1, 6 / Math.max(seconds, 1)));
	    if (animated && animating) {
		MainCanvas.getInstance().cancel((Task)flingTask);
	    }
	    this.repaint();
	    break;
	case 600010:
	    Point pdown = (Point)oarg0;
	    Point pup = (Point)oarg1;

	    historyCount = 0;
	    flinging = false;
	    dragged = false;
	    // Moves are measured from the offset held when the drag started, so they are absolute, not
	    // cumulative.
	    dragStartOffset = offset;
	    model.dragOffset(600010, pdown, pup, offset);
	    MainCanvas.getInstance().cancel(snapTask);
	    break;
	case 600011:
	    MainCanvas.getInstance().cancel(snapTask);
	    pdown = (Point)oarg0;
	    pup = (Point)oarg1;
	    // Movement counts only past half a font height vertically or a full font height
	    // horizontally, measured from the press point; smaller wobble leaves the offset alone.
	    if (Math.abs(pup.y - pdown.y) >= FontCache.fontHeight/2 || Math.abs(pup.x - pdown.x) >= FontCache.fontHeight) {
		dragged = true;
		flinging = false;
		int oldOffset = offset;
		offset = dragStartOffset + (pup.y - pdown.y);
		totalHeight = model.getTotalHeight();
		if (offset <= 0 || offset + bounds.height >= totalHeight) {
		    if (offset <= 0) {
			offset = 0;
		    } else if (offset + bounds.height >= totalHeight) {
			offset = totalHeight - bounds.height;
		    }
		    if (animating) {
			MainCanvas.getInstance().cancel((Task)flingTask);
		    }
		    flinging = false;
		}

		offset = model.clampOffset(offset);

		int y = pdown.y;
		if (historyCount <= 0 || y != historyY[historyCount - 1]) {
		    historyY[historyCount] = y;
		    historyTime[historyCount++] = System.currentTimeMillis();
		    // When all 100 slots fill, the oldest entry is shifted out and the count drops back to
		    // 99.
		    if (historyCount >= historyY.length) {
			System.arraycopy(historyY, 1, historyY, 0, historyY.length - 1);
			System.arraycopy(historyTime, 1, historyTime, 0, historyTime.length - 1);
			historyCount--;
		    }
		}

		if (animating) {
		    MainCanvas.getInstance().cancel((Task)flingTask);
		}
		if (oldOffset != offset) {
		    this.repaint();
		}
	    }
	    break;
	case 600013:
	    break;
	case 600012: // drag stop
	    MainCanvas.getInstance().cancel(snapTask);
	    pdown = (Point)oarg0;
	    pup = (Point)oarg1;
	    // A release without a real drag is a tap: the model gives the offset to show, and
	    // notifyRelease runs at once or, when animated and the offset changes, after SnapAnimator
	    // arrives.
	    if (!dragged) {
		int offset1 = model.dragOffset(600012, pdown, pup, offset);

		if (animated) {
		    if (offset != offset1) {
			snapTask.pressPoint = pdown;
			snapTask.releasePoint = pup;
			snapTask.animateTo(offset1, true);
			MainCanvas.getInstance().post(snapTask);
		    } else {
			model.notifyRelease(pdown, pup);
		    }
		} else {
		    offset = offset1;
		    model.clampOffset(offset1);
		    model.notifyRelease(pdown, pup);
		}
	    } else {
		if (animated) {
		    int index = 0, maxIterations = historyY.length;
		    int prevY = historyY[Math.max(0, historyCount-1)];
		    int count = 0;

		    // walk back while the recorded positions keep decreasing
		    for (int i = historyCount - 2; i >= 0 && count < maxIterations && historyY[i] < prevY; i--) {
			count++;
			prevY = historyY[i];
			index = i;
		    }

		    // E.g. pdown.y 100, start y 40 and 200 ms elapsed give 60*30/200 = 9; the max keeps
		    // the divisor at least 1 ms.
		    velocity = (int)((pdown.y - historyY[index])*30/Math.max(System.currentTimeMillis() - historyTime[index], 1));

		    totalHeight = model.getTotalHeight();
		    if (offset > 0 && offset + bounds.height < totalHeight) {
			decelIndex = 0;
			flinging = true;
			animating = true;
			MainCanvas.getInstance().post((Task)flingTask);
		    } else if (offset <= 0) {
			offset = 0;
		    } else if (offset + bounds.height >= totalHeight) {
			offset = totalHeight - bounds.height;
		    }
		}
	    }
	    break;
	case 3001232:
	    if (animated) {
		if (rarg0 != offset) {
		    snapTask.animateTo(rarg0, false);
		    MainCanvas.getInstance().post(snapTask);
		}
	    } else {
		int index = rarg0;
		if (rarg0 > offset) { index--; }
		offset = index;
		model.clampOffset(index);
	    }
	    break;
	case 701002:  // activation
	    added = rarg0 == 1 ? true : false;
	    model.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
	    break;
	default:
	    return super.handleEvent(eventType, rarg0, rarg1, rarg2, oarg0, oarg1, oarg2);
	}
	return 0;
    }

    public final Size getPreferredSize(final Size sz)
    {
	if (preferredSize != null) {
	    return preferredSize;
	}
	// Without an explicit preferred size the model's own is used, so the model must be a Component
	// or this cast throws ClassCastException.
	return ((Component)model).getPreferredSize(sz);
    }

    public final RecordData getRoot()
    {
	return model.getRoot();
    }

    public final void setOffset(final int yOffset)
    {
	offset = yOffset;
	model.clampOffset(yOffset);
    }

    public final void propagateRepaint(final Component focused, final int x, final int y, final int width, final int height)
    {
    	super.propagateRepaint(focused, x, y, width, height);
    }

    public final void updateScroll()
    {
	totalHeight = model.getTotalHeight();
	if (offset <= 0) {
	    offset = 0;
	} else if (offset + bounds.height >= totalHeight) {
	    offset = totalHeight - bounds.height;
	}
	AppHolder.getInstance().getStore();
	super.repaint(bounds.width - 5, 0, 5, bounds.height);
    }

}
