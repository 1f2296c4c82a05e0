/*
 * Routes trace, info and exception text to logcat and to a pending-error queue on NetworkService,
 * each output switched by DebugFlags. trace and logException pass force as false. Passing force as
 * true bypasses the traceLogging switch and, for exceptions, the login-exception filter. Exception
 * text combines elapsed realtime, thread name, the caller's text, the throwable, and its full
 * stack trace. ensureLoaded, which the static initializer calls, and initialize have empty bodies.
 */
package app.util2;

import android.os.SystemClock;
import android.util.Log;

import app.config.DebugFlags;
import com.telriria.trackingservice.service.NetworkService;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class ErrorLogger {
	private static String stackTraceToString(Throwable t) {
		StringWriter writer = new  StringWriter();
		PrintWriter printWriter = new PrintWriter( writer );
		t.printStackTrace(printWriter);
		return writer.toString();
	}
	
	/**
	 * Counts only OutOfMemoryErrors. It is never reset, so after ten of them no further one is
	 * reported for the life of the process.
	 */
	private static int errorCount = 0;

	static {
		ensureLoaded();
	}
	
	public static void trace(String text) {
		logTrace(text, false);
	}
	
	public static void logTrace(String text, boolean force) {
		if (!DebugFlags.traceLogging && !force) return;
		if (DebugFlags.logcatErrors) {
			Log.e("RealTimeTracker2", text);
		}
		if (DebugFlags.sendToServer) {
			sendToTrackingService("RealTimeTracker2", ", Thread " + Thread.currentThread().getName() + ": " + text + " " + SystemClock.elapsedRealtime());
		}
	}
	
	public static void logException(String text, Throwable t) {
		logExceptionDetails(text, t, false);
	}
	
	public static void logExceptionDetails(String text, Throwable t, boolean force) {
		if (t == null) return;
		if (!DebugFlags.logcatErrors && !DebugFlags.sendToServer) return;
		// force skips this login check but not the SecurityException check on the next line.
		if (!DebugFlags.logLoginExceptions && !force && NetworkService.getInstance().isLoginException(t)) return; 
		if (!DebugFlags.logSecurityExceptions && t instanceof SecurityException) return;
		if (t instanceof OutOfMemoryError) {
			// The counter goes up before the traceLogging check below, so an OutOfMemoryError
			// dropped there still uses up one of the ten slots.
			if (errorCount >= 10) return;
			errorCount++;
		}
		if (!DebugFlags.traceLogging && !force) return;
		String exceptionText = null;
    	exceptionText = SystemClock.elapsedRealtime() + ", Thread " + Thread.currentThread().getName() + ",  " + text + " " + t.toString() + " " + t.getMessage();
		exceptionText = exceptionText + "\n" + "at " + stackTraceToString(t);
		if (DebugFlags.logcatErrors) {
			Log.e("RealTimeTracker2", exceptionText);
		}
		if (DebugFlags.sendToServer) {
			sendToTrackingService("RealTimeTracker2", exceptionText);
		}
	}

	public static void logInfo(String text) {
		if (!DebugFlags.traceLogging) return;	
		if (DebugFlags.logcatErrors) {
			Log.i("RealTimeTracker2", text);
		}
	}
	
	private static void sendToTrackingService(String title, String text) {
		NetworkService.getInstance().addPendingError(text);
	}

    public static void ensureLoaded() {
    }

    public static void initialize() {

    }
}
