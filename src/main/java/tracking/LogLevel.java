package tracking;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

import com.telriria.realtimetracker2.R;

/**
 * The levels of the app's notifications; each has its own notification channel.
 */
public enum LogLevel {
    DEFAULT("tracking", R.string.channel_tracking, NotificationManager.IMPORTANCE_LOW, 0, 0, -1, -1, null),
    INFO("info", R.string.channel_info, NotificationManager.IMPORTANCE_DEFAULT, Color.BLUE, Color.BLUE, 500, 2000, null),
    WARNING("warning", R.string.channel_warning, NotificationManager.IMPORTANCE_DEFAULT, Color.YELLOW, Color.YELLOW, 500, 1000, null),
    ERROR("error", R.string.channel_error, NotificationManager.IMPORTANCE_HIGH, Color.RED, Color.RED, 500, 500, new long[] {0, 300, 200, 300}),
    ACTIVE_VIEWERS("viewers", R.string.channel_active_viewers, NotificationManager.IMPORTANCE_LOW, Color.GREEN, 0, -1, -1, null);

    private final String channelId;
    private final int channelNameRes;
    private final int importance;
    private final int color;
    private final int lightColor;
    private final int lightOnMs;
    private final int lightOffMs;
    private final long[] vibrationPattern;

    LogLevel(String channelId, int channelNameRes, int importance, int color, int lightColor, int lightOnMs, int lightOffMs, long[] vibrationPattern) {
        this.channelId = channelId;
        this.channelNameRes = channelNameRes;
        this.importance = importance;
        this.color = color;
        this.lightColor = lightColor;
        this.lightOnMs = lightOnMs;
        this.lightOffMs = lightOffMs;
        this.vibrationPattern = vibrationPattern;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName(Context context) {
        return context.getString(channelNameRes);
    }

    public int getImportance() {
        return importance;
    }

    /** The accent colour of the notification; 0 for none. */
    public int getColor() {
        return color;
    }

    public int getLightColor() {
        return lightColor;
    }

    /** -1 when the level has no light. */
    public int getLightOnMs() {
        return lightOnMs;
    }

    public int getLightOffMs() {
        return lightOffMs;
    }

    /** null when the level does not vibrate. */
    public long[] getVibrationPattern() {
        return vibrationPattern;
    }
}
