package unnamed;

/**
 * The display store AppHolder keeps for the screens that ask for it.
 */
public final class DisplayList {
}
