package ad.controller;

import java.util.HashMap;

/**
 * 디버깅 로거이다.
 */
public final class DebugLogger {

  /**
   * 로그 메시지를 전송한다.
   * @param message 로그 메시지.
   */
  public void logMessage(final String message) {
    // The message goes through CrashReporter as the "wa" entry of a report.
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("wa", message);
    CrashReporter.send(map);
  }

  /**
   * Report error
   */
  public void logError(Throwable e) {
    // Same reporting path as failures caught by AdCallback.
    CrashReporter.reportError(e);
  }
}
