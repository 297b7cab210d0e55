/*
 * Probes the platform once, during class initialization, for optional messaging and
 * file-connection support and records the results in static flags for other code to read.
 */
package unnamed;

public final class Features {
  public static boolean hasWirelessMessaging     = false;
  public static boolean hasFileConnection        = false;

  static {
    try {
      Class.forName("javax.wireless.messaging.MessageConnection");
      hasWirelessMessaging = true;
    }
    catch (Exception ignore) {
      hasWirelessMessaging = false;
    }

    try {
      String version = System.getProperty("microedition.io.file.FileConnection.version");

      // A missing property gives null, which parseFloat rejects with an exception, so the flag
      // stays false.
      hasFileConnection = ((Float.parseFloat(version) >= 1.0f)
                           ? true
                           : false);
    }
    catch (Exception e) {
      hasFileConnection = false;
    }

    try {
      String version = System.getProperty("microedition.pim.version");

      Float.parseFloat(version);
    }
    catch (Exception e) {
    }
  }

  /**
   * Calling this empty method forces class initialization, so the probes above run.
   */
  public static void initialize() {
  }
}
