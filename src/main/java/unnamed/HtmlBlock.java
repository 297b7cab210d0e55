package unnamed;

/**
 * Multi-line text field row (type 8): the value wraps to at most maxLines lines.
 */
public final class HtmlBlock extends FormControl {
    public HtmlBlock(int maxLines) {
        super(8);
        // Set after super, replacing the default of 1.
        this.maxLines = maxLines;
    }
}
