/*
 * Lists every selectable map type, each with a persisted code, a label resource, the MapProvider
 * that renders it and an optional label suffix. Codes do not follow declaration order (Street View
 * is 8, Mapsforge 7, OSM 5 and 6), so lookups must go through fromCode, not ordinal(). getProvider
 * links a type to the overlays it supports via MapProvider.getOverlays.
 */
package tracking;

import android.content.Context;

import app.labels.TextProvider;
import com.telriria.realtimetracker2.R;

/**
 * All map types.
 */
public enum MapType implements TextProvider {
    // Google maps
    GOOGLE_MAPS(1, R.string.map_type_google_maps, MapProvider.GOOGLE_MAPS),
    GOOGLE_SATELLITE(2, R.string.map_type_google_satellite, MapProvider.GOOGLE_MAPS),
    GOOGLE_HYBRID(3, R.string.map_type_google_hybrid, MapProvider.GOOGLE_MAPS),
    GOOGLE_TERRAIN(4, R.string.map_type_google_terrain, MapProvider.GOOGLE_MAPS),
    GOOGLE_STREET_VIEW(8, R.string.map_type_google_street_view, MapProvider.GOOGLE_STREET_VIEW),

    // Offline maps
    MAPSFORGE(7, R.string.map_type_mapsforge, MapProvider.MAPSFORGE, true),

    // OpenStreetMaps
    OSM_MAPNIK(5, R.string.map_type_osm_mapnik, MapProvider.OSM),
    OSM_CYCLE_MAP(6, R.string.map_type_osm_cycle_map, MapProvider.OSM),
    ;

    private int code;
    private int labelRes;
    private MapProvider provider;
    /**
     * Only MAPSFORGE is built with true, so only its display name gets the extra suffix.
     */
    private boolean suffixed = false;

    MapType(int code, int labelRes, MapProvider provider) {
        // Leaves out the suffix for every type that does not ask for it.
        this(code, labelRes, provider, false);
    }

    MapType(int code, int labelRes, MapProvider provider, boolean suffixed) {
        this.code = code;
        this.labelRes = labelRes;
        this.provider = provider;
        this.suffixed = suffixed;
    }

    /**
     * Matches on code, so a stored 7 gives MAPSFORGE even though it is declared sixth.
     */
    public static MapType fromCode(int code, MapType defaultValue) {

        for(MapType v : values()) {
            if(v.code == code) {
                return v;
            }
        }

        return defaultValue;
    }

    @Override
    public String getKey() {
        return Integer.toString(code);
    }

    @Override
    public String getDisplayName(Context context) {
        // The suffix is joined directly with no separator, so any spacing must come from the
        // suffix resource itself.
        String label = context.getString(labelRes);
        if(suffixed) {
            label += context.getString(R.string.map_type_suffix);
        }

        return label;
    }

    public int getCode() {
        return code;
    }

    /**
     * Several types share a provider; all Google types except Street View map to GOOGLE_MAPS.
     */
    public MapProvider getProvider() {
        return provider;
    }
}
