package app.util2;

/**
 * The name most of the app logs through; the same logger as ErrorLogger.
 */
public abstract class TrackerLog extends ErrorLogger {

	/**
	 * An error is logged whether or not trace logging is on.
	 */
	public static void error(String text) {
		logTrace(text, true);
	}
}
