package unnamed;

/**
 * Tag node: an opening tag (type 1) with its attributes keyed by name hash, or a closing tag.
 */
public final class TagElement extends Metrics {
    public String name;
    public int type;
    public Config attributes;

    public TagElement() {
        // Size 3 marks a tag; text nodes use 1 and 2, and handlers use 4.
        size = 3;
    }

    public static TagElement create() {
        TagElement tag = new TagElement();
        tag.type = 1;
        return tag;
    }

    public final Config attributes() {
        // Created on first use, so tags without attributes allocate nothing.
        if (attributes == null) {
            attributes = new Config();
        }
        return attributes;
    }
}
