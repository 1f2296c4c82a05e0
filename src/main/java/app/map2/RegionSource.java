package app.map2;

/**
 * How a region handed to the map for editing is fitted: NONE keeps it and the view, AUTOZOOM
 * fits the view to it, AUTOSIZE sizes it to the screen around its point.
 */
public enum RegionSource {
    NONE,
    AUTOZOOM,
    AUTOSIZE
}
