package unnamed;

/**
 * Orders recent contacts by their shown text, ignoring case: a MailAddress by its rendered form, a
 * PeerRecord by its host.
 */
public final class ItemComparator implements Comparer {

    public ItemComparator(Object owner) {
    }

    public final int compare(Object a, Object b) {
        return keyOf(a).compareTo(keyOf(b));
    }

    private static String keyOf(Object item) {
        // Anything that is not a MailAddress is cast to PeerRecord. Null text sorts as "".
        String text = item instanceof MailAddress ? ((MailAddress) item).render() : ((PeerRecord) item).host;
        return text == null ? "" : text.toLowerCase();
    }
}
