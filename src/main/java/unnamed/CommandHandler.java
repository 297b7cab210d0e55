package unnamed;

/**
 * Handles commands of a {@link Session}. Each handler registers the command
 * names it processes.
 */
public abstract class CommandHandler {
    public Session registry;

    /**
     * Retrieves names of commands processed with this command handler.
     */
    protected abstract String[] getCommandNames();

    /**
     * Registers this command handler and its commands in the provided
     * <code>session</code>.
     */
    protected final void register(Session session) {
        // Each name is put into the session's handler map. A duplicate name replaces the earlier
        // handler.
        registry = session;
        String[] commandNamesToRegister = getCommandNames();
        for (int i = 0; i < commandNamesToRegister.length; i++) {
            registry.handlers.put(commandNamesToRegister[i], this);
        }
    }

    /**
     * The default does nothing. Subclasses that need the service override it.
     */
    public void setSession(AppService session) {
    }

    /**
     * Handles the response for the command.
     */
    protected abstract boolean handleResponse(XmlReplyReader r);
}
