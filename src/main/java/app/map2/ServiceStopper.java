package app.map2;

import android.content.res.Resources;
import android.graphics.Color;

/**
 * Colours and line widths GenericMap draws with. Widths are in pixels, scaled by init to the
 * screen density.
 */
class ServiceStopper {
    static float trackWidth = 4;

    static int movingFillColor = Color.argb(40, 0, 120, 255);
    static int movingStrokeColor = Color.argb(160, 0, 120, 255);
    static float movingStrokeWidth = 1;

    static int stoppedFillColor = Color.argb(40, 255, 140, 0);
    static int stoppedStrokeColor = Color.argb(160, 255, 140, 0);
    static float stoppedStrokeWidth = 1;

    static int searchFillColor = Color.argb(40, 160, 0, 200);
    static int searchStrokeColor = Color.argb(160, 160, 0, 200);
    static float searchStrokeWidth = 1;

    static int areaFillColor = Color.argb(50, 128, 128, 128);
    static int areaStrokeColor = Color.argb(160, 96, 96, 96);
    static float areaStrokeWidth = 1;

    static int boundingFillColor = Color.argb(50, 255, 0, 0);
    static int boundingStrokeColor = Color.argb(200, 255, 0, 0);
    static float boundingStrokeWidth = 2;

    private static final int[] TRACK_COLORS = {
            Color.rgb(0, 90, 255), Color.rgb(220, 0, 0), Color.rgb(0, 160, 0), Color.rgb(200, 0, 200),
            Color.rgb(255, 130, 0), Color.rgb(0, 170, 190), Color.rgb(120, 70, 20), Color.rgb(90, 90, 90)};

    private static boolean initialized;

    static synchronized void init(Resources res) {
        if (initialized) return;
        initialized = true;
        float density = res.getDisplayMetrics().density;
        trackWidth *= density;
        movingStrokeWidth *= density;
        stoppedStrokeWidth *= density;
        searchStrokeWidth *= density;
        areaStrokeWidth *= density;
        boundingStrokeWidth *= density;
    }

    /**
     * The track colour of a user: the same id always gets the same colour.
     */
    static int colorFor(long userId) {
        return TRACK_COLORS[(int) Math.floorMod(userId, (long) TRACK_COLORS.length)];
    }
}
