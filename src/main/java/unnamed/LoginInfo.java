package unnamed;

/**
 * <code>LoginInfo</code> holds basic information about the current login.
 */
public final class LoginInfo {
    /**
     * Session id.
     */
    public String sessionId;
    /**
     * User name attached to the current account.
     */
    public String username;
}
