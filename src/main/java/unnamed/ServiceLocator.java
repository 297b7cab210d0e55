/*
 * Static factory holder: getService delegates to the subclass stored in instance, which must be
 * set first.
 */
package unnamed;

public abstract class ServiceLocator {
    public static ServiceLocator instance;
    
    public static XmlPullParser getService() {
        return instance.createService();
    }
    
    protected abstract XmlPullParser createService();
}
