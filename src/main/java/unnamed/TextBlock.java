package unnamed;

/**
 * Read-only wrapped text row (type 14) of at most maxLines lines.
 */
public final class TextBlock extends FormControl {
    public TextBlock(int maxLines) {
        super(14);
        this.maxLines = maxLines;
    }
}
