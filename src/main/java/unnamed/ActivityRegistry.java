/*
 * Maps integer ids to BaseScreen class names and creates one instance per id by reflection on
 * first request, caching it until release clears the slot. The GameMidlet constructor builds it
 * and publishes it under "context.act".
 */
package unnamed;

public final class ActivityRegistry {
    private IntHashMap names = new IntHashMap();
    private IntHashMap instances = new IntHashMap();

    public final void registerName(int id, String className) {
        names.put(id, className);
    }

    public final BaseScreen getActivity(int id) {
        BaseScreen activity = (BaseScreen) instances.get(id);
        if (activity == null) {
            String className = (String) names.get(id);
            try {
                // An unregistered id, missing class or failed construction is printed and rethrown
                // as GameException, so nothing is cached for that id.
                activity = (BaseScreen) Class.forName(className).newInstance();
                activity.id = id;
                instances.put(id, activity);
            } catch (Exception ex) {
                ex.printStackTrace();
                new StringBuffer().append("No activity for name = ").append(className).toString();
                throw new GameException();
            }
        }
        activity.markTime(10);
        return activity;
    }

    public final void release(int id) {
        instances.put(id, null);
    }
}
