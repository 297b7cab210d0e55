package unnamed;

/**
 * A default logging sink that ignores log events.
 */
final class NoOpLogSink implements EventHandler {

  /**
   * Always returns 0 and ignores every argument.
   */
  public final int handleEvent(int category, int action, int eventArg2, int eventArg3, Object source, Object payload, Object eventArg6) {
    return 0;
  }
}
