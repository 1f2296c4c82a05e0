/*
 * Describes tracking errors by code, severity, message and optional detail resources, log level
 * and a reportable flag. Severity here is 1 for the invalid-account hint, 2 for network and login
 * problems, and 3 for buffer, GPS, timer and permission errors. The four-argument constructor
 * covers entries with no detail text, which are not reportable. The six-argument constructor sets
 * every field explicitly.
 */
package tracking;

import android.content.Context;

import com.telriria.realtimetracker2.R;

/**
 * Location tracking error.
 */
public enum LocationError {
    // Hints
    InvalidGoogleAccountError(1, 1, R.string.error_invalid_google_account, LogLevel.WARNING),
    /**
     * Network and login errors share severity 2 but log at different levels, WARNING and ERROR.
     */
    NetworkError(2, 2, R.string.error_network, LogLevel.WARNING),
    LoginError(3, 2, R.string.error_login, LogLevel.ERROR),
    // Errors
    LocationBufferError(4, 3, R.string.error_location_buffer, LogLevel.ERROR),
    LocationBufferMaxSizeReached(5, 3, R.string.error_location_buffer_max_size, LogLevel.ERROR),
    LocationBufferDBCorrupt(6, 3, R.string.error_location_buffer_db_corrupt, LogLevel.ERROR),
    GPS_SIGNAL_WEAK(7, 3, R.string.error_gps_signal_weak, R.string.error_gps_signal_weak_detail, LogLevel.ERROR, true),
    GPSError(8, 3, R.string.error_gps, R.string.error_gps_detail, LogLevel.ERROR, true),
    TIMER_DELAYS(9, 3, R.string.error_timer_delays, R.string.error_timer_delays_detail, LogLevel.ERROR, true),
    /**
     * Uses the same string resource for both message and detail, so both texts read the same.
     */
    PERMISSION_PROBLEM(10, 3, R.string.error_permission_problem, R.string.error_permission_problem, LogLevel.ERROR, true);

    /**
     * These fields are public and non-final, so any assignment changes the shared constant for all
     * users.
     */
    public int code;
    public int severity;
    private int messageRes;
    private int detailRes;

    public LogLevel level;
    public boolean reportable;

    LocationError(
            int code,
            int severity,
            int messageRes,
            LogLevel level
    ) {
        // A detailRes of -1 means there is no detail text, and detailText relies on that value.
        this(code, severity, messageRes, -1, level, false);
    }

    LocationError(
            int code,
            int severity,
            int messageRes,
            int detailRes,
            LogLevel level,
            boolean reportable
    ) {
        this.code = code;
        this.severity = severity;
        this.messageRes = messageRes;
        this.detailRes = detailRes;
        this.level = level;
        this.reportable = reportable;
    }

    public String detailText(Context context) {
        // Returns null for entries built without a detail resource, so callers must handle a null
        // detail.
        if (detailRes > -1) {
            return context.getString(detailRes);
        }
        return null;
    }

    public String messageText(Context context) {
        return context.getString(messageRes);
    }
}
