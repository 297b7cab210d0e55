/*
 * Glides a ScrollList's offset toward a target set by animateTo, one step per call, then cancels
 * itself and, when asked, passes the stored press and release points to the model's notifyRelease.
 */
package unnamed;

final class SnapAnimator implements Task
{
    private int[] steps;
    private int target;
    private int direction;
    private int distance;
    private int count;
    private boolean settleFlag;
    public Point pressPoint;
    public Point releasePoint;
    private final ScrollList owner;

    SnapAnimator(final ScrollList owner)
    {
    		this.owner = owner;
	this.steps = new int[] { 35, 30, 20, 10, 5 };
    }

    public final Task animateTo(final int offset, final boolean postSettle)
    {
	settleFlag = postSettle;
	count = 0;
	distance = Math.abs(owner.offset - offset);
	int targetOffset;
	if (owner.offset > offset) {
	    direction = -1;
	    // The target overshoots the requested offset by 4 px, kept at least 0 when moving back and
	    // at most total height minus view height minus 1 when moving forward.
	    targetOffset = Math.max(0, offset - 4);
	} else {
	    direction = 1;
	    targetOffset = Math.min(owner.model.getTotalHeight() - owner.bounds.height - 1, offset + 4);
	}
	target = targetOffset;
	return this;
    }

    public final long nextDelay()
    {
	int r1, prevOffset = owner.offset;
	if (count + 1 > steps.length) { count--; }
	// Steps are falling percentages of the original distance, repeating the last 5% and never
	// under 1 px; e.g. distance 200 moves 70, 60, 40, 20, 10, 10 and so on.
	r1 = direction*Math.max(distance*steps[count++]/100, 1);
	owner.offset += r1;

	boolean found = false;
	if (direction == -1) {
	    if (target >= owner.offset) {
		owner.offset = target;
		MainCanvas.getInstance().cancel((Task)this);
		found = true;
	    }
	} else if (target <= owner.offset) {
	    owner.offset = target;
	    MainCanvas.getInstance().cancel((Task)this);
	    found = true;
	}
	owner.offset = owner.model.clampOffset(owner.offset);

	if (prevOffset != owner.offset) {
	    owner.repaint();
	}

	if (found && settleFlag == true) {
	    owner.model.notifyRelease(pressPoint, releasePoint);
	    owner.repaint();
	}

	return 33;
    }

}
