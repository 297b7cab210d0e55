package unnamed;

public interface Plugin {

    void applyConfig(Config config);

    void attach(PushService2 service);

    /**
     * Shortest value across plugins sets the service's wait between ticks.
     */
    long getIntervalMillis();
}
