/*
 * Hosts an osmdroid map view for the shared map fragment framework. onMapLayoutReady creates the
 * view once, centered and zoomed from the saved map state, then on each call applies the base tile
 * source from mapConfig.baseLayer and attaches the view to the given layout. createMapCallbacks
 * wraps that view in a MapAdapter, which is why isReadyToCreateMap waits for it.
 */
package app.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.map.config.MapConfigItem;
import app.map.overlay.MapAdapter;
import app.map2.GenericMap;
import app.map2.MapContext;
import app.map2.OverlayType;
import app.map.MapView2;
import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import tracking.MapType;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OsmdroidFragment extends BaseMapFragment {

    private MapView mapView;

    public static OsmdroidFragment newInstance(MapConfigItem mapConfigItem) {
        OsmdroidFragment fragment = new OsmdroidFragment();
        fragment.applyMapConfig(mapConfigItem);
        return fragment;
    }

    /**
     * The view is dropped only when the fragment itself is destroyed, so it is kept across view
     * recreation and reused by onMapLayoutReady.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mapView = null;
    }

    @Override
    public MapView2 createMapCallbacks(MapContext mapContext) {
        return new MapAdapter(getActivity(), mapView, mapContext);
    }

    @Override
    public boolean isReadyToCreateMap() {
        return mapView != null;
    }

    @Override
    public void onMapLayoutReady(MapRelativeLayout layout) {
        try {
            if (mapView == null) {
                // Create mapView
                mapView = new MapView(this.getActivity());

                // Sets the user agent on the osmdroid Configuration singleton, so it applies to
                // the whole process, not only this view.
                Configuration.getInstance().setUserAgentValue("com.examplesoft.maps");

                mapView.setClickable(true);
                mapView.setBuiltInZoomControls(false);
                // Center and zoom are taken from the saved state without the validity check the
                // Mapsforge fragment applies.
                MapConfigItem initMapConfig = GenericMap.initMapState(getActivity(), mapConfig);
                mapView.getController().setCenter(new GeoPoint(initMapConfig.latitude, initMapConfig.longitude));
                mapView.getController().setZoom(initMapConfig.zoomLevel);

                mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // Runs on every attach, not only on creation, so a changed baseLayer takes effect when
            // the view is attached again.
            setLayerState(mapConfig.baseLayer);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mapView.setLayoutParams(params);
            layout.addView(mapView, params);
        }
        catch(Exception ex) {
            Log.e("OsmdroidFragment", "Failed to create or attach the map view", ex);
        }
    }

    @Override
    public void setLayerState(MapType type) {
        // Only the two OSM types change the tile source; any other value keeps the source the view
        // already has.
        switch (type) {
            case OSM_MAPNIK:
                this.mapView.setTileSource(TileSourceFactory.MAPNIK);
                break;
            case OSM_CYCLE_MAP:
                this.mapView.setTileSource(TileSourceFactory.HIKEBIKEMAP);
                break;
        }
    }
    @Override
    public void applyLayerState(OverlayType type, boolean enabled) {

    }
}
