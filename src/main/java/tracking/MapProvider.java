/*
 * Records which MapOverlay values each map provider supports. The sets are built once when the
 * enum is initialized. getOverlays hands out copies, so callers can edit the result without
 * changing the provider's own set.
 */
package tracking;

import java.util.EnumSet;

/**
 * Available map providers.
 */
public enum MapProvider {
    GOOGLE_MAPS(allOverlays()),
    OSM(allExcept(MapOverlay.TRAFFIC)),
    MAPSFORGE(allExcept(MapOverlay.TRAFFIC)),
    /**
     * Street View supports no overlays, so getOverlays returns an empty set for it.
     */
    GOOGLE_STREET_VIEW(EnumSet.noneOf(MapOverlay.class)),
    ;

    private EnumSet overlays;

    MapProvider(EnumSet overlays) {
        this.overlays = overlays;
    }

    private static EnumSet allOverlays() {
        return EnumSet.allOf(MapOverlay.class);
    }

    private static EnumSet allExcept(MapOverlay value) {
        EnumSet result = EnumSet.allOf(MapOverlay.class);
        // Starting from every overlay and removing one keeps later overlays supported by default.
        result.remove(value);

        return result;
    }

    public EnumSet getOverlays() {
        // The EnumSet copy works even when the set is empty, as it is for Street View.
        return EnumSet.copyOf(overlays);
    }
}
