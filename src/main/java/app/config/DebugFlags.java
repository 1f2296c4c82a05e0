package app.config;

/**
 * Switches for diagnostic output; all off in a release build but the log of errors and crashes to
 * logcat. The server may switch them through the log configuration code.
 */
public abstract class DebugFlags {
	public static boolean logcatErrors = true;
	public static boolean traceLogging = false;
	public static boolean sendToServer = false;
	public static boolean logLoginExceptions = false;
	public static boolean logSecurityExceptions = false;
	public static boolean debugLog = false;
	public static boolean debugTimeoutLog = false;
	public static boolean debugMode = false;
	public static boolean traceEnabled = false;
	public static boolean loggingEnabled = false;
	public static boolean logCrashes = true;
	public static boolean logAdLibraryCrashes = false;
	public static boolean logAdWorkerErrors = false;
	/** Alarms later than this are logged; 0 or less for none. */
	public static int warningThresholdMs = 0;

	/**
	 * The code names the flags to switch on, separated by commas; a null or empty code leaves the
	 * flags as they are.
	 */
	public static void applyLogConfiguration(String code) {
		if (code == null || code.trim().length() == 0) return;
		for (String name : code.split(",")) {
			switch (name.trim()) {
				case "logcatErrors": logcatErrors = true; break;
				case "traceLogging": traceLogging = true; break;
				case "sendToServer": sendToServer = true; break;
				case "logLoginExceptions": logLoginExceptions = true; break;
				case "logSecurityExceptions": logSecurityExceptions = true; break;
				case "logCrashes": logCrashes = true; break;
				case "logAdLibraryCrashes": logAdLibraryCrashes = true; break;
				case "logAdWorkerErrors": logAdWorkerErrors = true; break;
				default: break;
			}
		}
	}
}
