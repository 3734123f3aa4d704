package app.analytics;

/**
 * Logging interface.
 */
@Deprecated
public interface Logger {

  /**
   * Logs a verbose message.
   *
   */
  @Deprecated
  void verbose(String message);

  /**
   * Logs a warning.
   *
   */
  @Deprecated
  void warn(String message);

  /**
   * Logs an error condition.
   *
   */
  @Deprecated
  void error(String message);

  /**
   * Gets the current log level of the logger.
   *
   */
  @Deprecated
  int getLogLevel();
}
