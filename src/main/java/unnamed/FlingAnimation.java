/*
 * Runs one tick of a slowing fling scroll for a ScrollPane and works directly on that pane's
 * fields: it reads animating, animStep, the two fling velocities, bounds and model, and it writes
 * scrollPos and animating. Each call scales both velocities by the next table entry, moves
 * scrollPos against them and lets the model settle the position through scrollTo. It then clamps
 * the position to the content size. ScrollPane sets the velocities and zeroes animStep before it
 * posts this task to MainCanvas. The task cancels itself there once both axes are idle or at an
 * edge, and it repaints the pane on every call.
 */
package unnamed;

final class FlingAnimation implements Task {

    private Size lastContentSize;
    /**
     * Per-mille factors indexed by animStep: sixteen full-speed entries, then pairs that shrink to
     * zero. The first zero is at index 30, so a fling moves on at most 30 ticks.
     */
    private final int[] stepAmounts;
    private final ScrollPane scrollPane;

    FlingAnimation(final ScrollPane scrollPane) {
        this.lastContentSize = new Size();
        this.scrollPane = scrollPane;
        this.stepAmounts = new int[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 500, 500, 400, 400, 200, 200, 100, 100, 50, 50, 20, 20, 10, 10, 0, 0, 0};
    }

    public final long nextDelay() {
        if (this.scrollPane.animating) {
            int dx = this.scrollPane.flingVelocityX * this.stepAmounts[this.scrollPane.animStep] / 1000;
            // Both axes use the same entry, and only this line advances animStep. Example: a
            // velocity of 40 at index 16 moves 40*500/1000 = 20; at index 26 it gives 40*20/1000 =
            // 0.
            int dy = this.scrollPane.flingVelocityY * this.stepAmounts[this.scrollPane.animStep++] / 1000;
            if (Math.abs(dx) <= 0) {
                dx = 0;
            }
            if (Math.abs(dy) <= 0) {
                dy = 0;
            }
            // Both steps are zero, either because the table has run out or because the velocities
            // are too small. The task is cancelled, but this call still clamps and repaints.
            if (dx == 0 && dy == 0) {
                final MainCanvas canvas = MainCanvas.getInstance();
                canvas.cancel(this);
                this.scrollPane.animating = false;
            } else {
                final ScrollPane scrollPane = this.scrollPane;
                scrollPane.scrollPos.x -= dx;
                final ScrollPane scrollPane2 = this.scrollPane;
                scrollPane2.scrollPos.y -= dy;
            }
            this.scrollPane.scrollPos = this.scrollPane.model.scrollTo(this.scrollPane.scrollPos.x, this.scrollPane.scrollPos.y);
            this.lastContentSize = this.scrollPane.model.getContentSize();
            // An axis is at an edge when its offset is at or below zero, or when the view's far
            // side reaches the content's far side.
            boolean clampedX = 0 >= this.scrollPane.scrollPos.x || this.scrollPane.scrollPos.x + this.scrollPane.bounds.width >= this.lastContentSize.width;
            boolean clampedY = 0 >= this.scrollPane.scrollPos.y || this.scrollPane.scrollPos.y + this.scrollPane.bounds.height >= this.lastContentSize.height;
            if (clampedX) {
                if (0 >= this.scrollPane.scrollPos.x) {
                    this.scrollPane.scrollPos.x = 0;
                } else if (this.scrollPane.scrollPos.x + this.scrollPane.bounds.width >= this.lastContentSize.width) {
                    this.scrollPane.scrollPos.x = this.lastContentSize.width - this.scrollPane.bounds.width;
                }
            } else {
                // Away from an edge, an axis counts as finished only once its step rounds to zero.
                clampedX = dx == 0;
            }
            if (clampedY) {
                if (0 >= this.scrollPane.scrollPos.y) {
                    this.scrollPane.scrollPos.y = 0;
                } else if (this.scrollPane.scrollPos.y + this.scrollPane.bounds.height >= this.lastContentSize.height) {
                    this.scrollPane.scrollPos.y = this.lastContentSize.height - this.scrollPane.bounds.height;
                }
            } else {
                clampedY = dy == 0;
            }
            // Stop only when both axes are finished.
            if (clampedX && clampedY) {
                final MainCanvas canvas2 = MainCanvas.getInstance();
                canvas2.cancel(this);
                this.scrollPane.animating = false;
            }
        } else {
            final MainCanvas canvas2 = MainCanvas.getInstance();
            canvas2.cancel(this);
        }
        this.scrollPane.repaint();
        return 33L;
    }
}
