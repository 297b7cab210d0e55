/*
 * Contract AppService uses to configure, attach and time registered components.
 */
package unnamed;

public interface Plugin {

    void applyConfig(Config config);

    void attach(AppService service);

    long getIntervalMillis();
}
