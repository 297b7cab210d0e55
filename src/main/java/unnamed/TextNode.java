package unnamed;

/**
 * Text node: one character (size 1) or a run of document text from start to end (size 2).
 */
public final class TextNode extends Metrics {
    public char ch;
    public int start;
    public int end;

    public TextNode() {
        // A run by default; of() switches to size 1 for a single character.
        size = 2;
    }

    public static TextNode of(char c) {
        TextNode node = new TextNode();
        node.size = 1;
        node.ch = c;
        return node;
    }
}
