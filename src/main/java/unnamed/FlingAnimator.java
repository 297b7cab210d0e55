/*
 * Runs a ScrollList fling one frame per call: the owner's velocity, scaled by a decaying factor,
 * is subtracted from its offset until the step rounds to zero or the offset reaches either end,
 * which cancels the task and clears the owner's flinging flag.
 */
package unnamed;

final class FlingAnimator implements Task
{
    /**
     * Factors are in thousandths, read at owner.decelIndex and advanced each frame; the trailing
     * zeros end a fling by the 31st frame at the latest.
     */
    private final int[] decelFactors = new int[] {
        1000, 1000, 1000, 1000, 1000,
        1000, 1000, 1000, 1000, 1000, 1000,
        1000, 1000, 1000, 1000, 1000,
        500, 500, 400, 400, 200, 200, 100, 100, 50, 50,
        20, 20, 10, 10, 0, 0, 0
    };
    private final ScrollList owner;

    FlingAnimator(final ScrollList owner)
    {
    		this.owner = owner;
    }

    public final long nextDelay()
    {
	int step;
	if (owner.flinging) {
	    // Integer math truncates toward zero: velocity 9 at factor 500 gives a step of 4, and
	    // velocity 3 at factor 200 already gives 0 and stops.
	    if (Math.abs(step = owner.velocity * decelFactors[owner.decelIndex++]/1000) <= 0) {
		MainCanvas.getInstance().cancel(this);
		owner.flinging = false;
	    } else {
		owner.offset -= step;
	    }
	    owner.offset = owner.model.clampOffset(owner.offset);
	    int totalHeight = owner.model.getTotalHeight();
	    if (0 >= owner.offset || owner.offset + owner.bounds.height >= totalHeight) {
		if (0 >= owner.offset) {
		    owner.offset = 0;
		} else if (owner.offset + owner.bounds.height >= totalHeight) {
		    owner.offset = totalHeight - owner.bounds.height;
		}
		MainCanvas.getInstance().cancel(this);
		owner.flinging = false;
	    }
	} else {
	    MainCanvas.getInstance().cancel(this);
	}
	owner.repaint();
	return 33;
    }

}
