package app.config;

/**
 * Switches for diagnostic output; all off in a release build but the log of errors to logcat.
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
}
