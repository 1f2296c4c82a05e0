package app.util2;

/**
 * The name most of the app logs through; the same logger as ErrorLogger.
 */
public abstract class TrackerLog extends ErrorLogger {
}
