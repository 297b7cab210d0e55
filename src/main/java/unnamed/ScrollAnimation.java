package unnamed;

/**
 * Eases a ScrollPane toward a target position with shrinking steps, like SnapAnimator on both
 * axes; startListener and endListener keep the tap that started it.
 */
final class ScrollAnimation implements Task {
    /**
     * Percentages of the starting distance moved per tick; after the fifth tick 5% repeats. For a
     * 200 px gap: 70, 60, 40, 20, then 10 per tick.
     */
    private final int[] steps = new int[] { 35, 30, 20, 10, 5 };
    private final ScrollPane owner;
    private Point target = new Point();
    private Point distance = new Point();
    private int count;
    public Point startListener;
    public Point endListener;

    ScrollAnimation(ScrollPane owner) {
        this.owner = owner;
    }

    public final Task moveTo(int x, int y, boolean settle) {
        count = 0;
        target.x = x;
        target.y = y;
        // The distance is fixed here, so every step is a share of the original gap, not of what
        // remains.
        distance.x = Math.abs(owner.scrollPos.x - x);
        distance.y = Math.abs(owner.scrollPos.y - y);
        return this;
    }

    public final long nextDelay() {
        int step = steps[Math.min(count++, steps.length - 1)];
        int x = approach(owner.scrollPos.x, target.x, distance.x * step / 100);
        int y = approach(owner.scrollPos.y, target.y, distance.y * step / 100);
        owner.scrollPos = owner.model.scrollTo(x, y);
        // Done at the target, or when the model kept another position.
        if ((x == target.x && y == target.y) || owner.scrollPos.x != x || owner.scrollPos.y != y) {
            MainCanvas.getInstance().cancel(this);
        }
        owner.repaint();
        // Reschedules every 33 ms, about 30 frames a second.
        return 33;
    }

    /**
     * At least one pixel per tick, never past the target.
     */
    private static int approach(int from, int to, int delta) {
        delta = Math.max(delta, 1);
        return (from < to) ? Math.min(from + delta, to) : Math.max(from - delta, to);
    }
}
