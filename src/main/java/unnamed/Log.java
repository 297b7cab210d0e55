package unnamed;

/**
 * Static logging facility that forwards log events to registered sinks.
 */
public final class Log {

  /**
   * Loggers not found in loggerMap fall back to this root logger at level 3, so info, warning and
   * error are all enabled.
   */
  private static LoggerConfig rootLogger = new LoggerConfig("root", "root logger", 3);

  private static IntHashMap loggerMap = new IntHashMap();

  /**
   * The dispatcher for log events.
   */
  private static AdCache dispatcher = new AdCache();

  /**
   * Registers a default sink that ignores log events.
   */
  static {
    // The dispatcher always has at least this listener.
    NoOpLogSink sink = new NoOpLogSink();
    Log.dispatcher.addListener(sink);
  }

  public static void addSink(EventHandler sink) {
    Log.dispatcher.addListener(sink);
  }

  /**
   * Logs an error message.
   * 
   * <p>Errors represent a request that could not be fulfilled or processed
   * by the client.</p>
   * 
   * @param logger the name of the logging category.
   * @param throwable the system <code>throwable</code> to log.
   * @param message the error message.
   * @param args the is the array of arguments to the log event.
   */
  public static void logError(String logger,
                              Throwable throwable,
                              String message,
                              Object[] args) {
    Log.log(logger, 1, throwable, message, args);
  }

  /**
   * Logs an warning message.
   * 
   * <p>Warnings represent a situation that could cause a non-fatal error.</p>
   * 
   * @param logger the name of the logging category.
   * @param message the warning message.
   * @param args the is the array of arguments to the log event.
   */
  public static void logWarn(String logger,
                             String message,
                             Object[] args) {
    Log.log(logger, 2, null, message, args);
  }

  /**
   * Logs an informative message.
   * 
   * @param logger the name of the logging category.
   * @param message the informative message.
   * @param args the is the array of arguments to the log event.
   */
  public static void logInfo(String logger,
                             String message,
                             Object[] args) {
    Log.log(logger, 3, null, message, args);
  }  

  public static void logInfoMessage(String logger,
                                    String message) {
    Log.log(logger, 3, null, message, null);
  }
  
  public static void logInfoArg(String logger,
                                String message,
                                Object arg0) {
    Log.log(logger, 3, null, message, new Object[] { arg0 });
  }
  
  public static void logInfoArgs2(String logger,
                                         String message,
                                         Object arg0,
                                         Object arg1) {
    Log.log(logger, 3, null, message, new Object[] { arg0, arg1 });
  }

  public static void logInfoArgs3(String logger,
                                         String message,
                                         Object arg0,
                                         Object arg1,
                                         Object arg2) {
    Log.log(logger, 3, null, message, new Object[] { arg0, arg1, arg2 });
  }

  /**
   * Answers if <code>error</code> logging is enabled.
   * 
   * @param logger the name of the logging category.
   * 
   * @return <code>true</code> if enabled; <code>false</code> if not.
   */
  public static boolean isErrorEnabled(String logger) {
    return Log.isEnabled(logger, 1);
  }
  
  /**
   * Answers if <code>info</code> logging is enabled.
   * 
   * @param logger the name of the logging category.
   * 
   * @return <code>true</code> if enabled; <code>false</code> if not.
   */
  public static boolean isInfoEnabled(String logger) {
    return Log.isEnabled(logger, 3);
  }

  /**
   * Lower category numbers are more severe: 1 is error, 2 is warning, 3 is info.
   */
  private static void log(String loggerName,
                          int category,
                          Throwable throwable,
                          String message,
                          Object[] args) {
    // Loggers are looked up by name hash only, so two names with the same hash share one config.
    LoggerConfig logger = (LoggerConfig)Log.loggerMap.get(loggerName.hashCode());
    if (null == logger) {
      logger = rootLogger;
    }

    // Messages are formatted only when the level allows them, so suppressed calls skip the format
    // cost.
    if (logger.level >= category) {
      String _message = MessageFormat.format(message, args);

      Log.dispatcher.handleEvent(90010,
                                  0,
                                  0,
                                  0,
                                  loggerName,
                                  _message,
                                  throwable);      
    }
  }

  private static boolean isEnabled(String loggerName, int category) {
    if (null == Log.dispatcher) {
      return false;
    }

    LoggerConfig logger = (LoggerConfig)Log.loggerMap.get(loggerName.hashCode());
    if (null == logger) {
      logger = rootLogger;
    }
    
    if (logger.level >= category) {
      return true;
    }
    return false;
  }
}
