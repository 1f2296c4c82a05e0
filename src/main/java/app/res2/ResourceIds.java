package app.res2;

/**
 * Holds one resource id constant for the map icon resource.
 */
public abstract class ResourceIds {
    public static final int mapIconResId = 2131755195;
}
