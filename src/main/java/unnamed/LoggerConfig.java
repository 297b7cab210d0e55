package unnamed;

public final class LoggerConfig {

  /**
   * Log passes an event when level is at least its category, so 3 admits errors, warnings and
   * info.
   */
  public int level = 3;

  public LoggerConfig(String name, String domain, int initialLevel) {
  }
}
