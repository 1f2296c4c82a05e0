/*
 * Hosts a Mapsforge map view inside the shared map fragment framework and builds its base tile
 * layer from a JSON tile config stored in mapConfig.mapSpecificSettings. onMapLayoutReady creates
 * the MapView once, reads the tile config and cache name, and calls createMapLayers, which picks
 * an offline map file, a custom online tile server or a built-in online source, then restores the
 * saved center and zoom. requestConfig opens the selection activity with request code 1 and keeps
 * a callback; onActivityResult fires it, which rebuilds the layers and reports the updated
 * settings. Taps and long presses on the base layer are forwarded to the adapter returned by
 * createMapCallbacks.
 */
package app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.config.AppConfig;
import app.map.config.MapConfigItem;
import app.map2.GenericMap;
import app.map2.MapContext;
import app.map2.OverlayType;
import app.map3.MapsforgeMapAdapter;
import app.tracking.notify.ToastHelper;
import app.util2.TrackerLog;

import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;
import com.telriria.realtimetracker2.ui.activity.MapsforgeMapSelectionActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;
import org.mapsforge.map.layer.download.tilesource.OpenStreetMapMapnik;
import org.mapsforge.map.layer.download.tilesource.TileSource;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.ExternalRenderTheme;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

import tracking.MapType;
import tracking.UnitSystem;

public class MapsforgeFragment extends BaseMapFragment {

    /**
     * Created lazily in onMapLayoutReady and set back to null in onDestroyView; isReadyToCreateMap
     * reports whether it currently exists.
     */
    MapView mapView;
    private TileCache tileCache;
    private TileRendererLayer tileRendererLayer;
    /**
     * Set only when the offline branch of createMapLayers runs; passed to the adapter in
     * createMapCallbacks, so the adapter gets null unless an offline map was loaded first.
     */
    private String customMapPath;
    protected TileDownloadLayer tileDownloadLayer;
    /**
     * Target of the tap and long-press forwarding in every base layer override; it is null until
     * createMapCallbacks runs and again after onDestroyView, which is why the overrides check it.
     */
    MapsforgeMapAdapter mapOverlayHandler;
    /**
     * Static so that AndroidGraphicFactory.createInstance is skipped by every fragment after the
     * first one that builds a view.
     */
    private static boolean graphicsInitialized = false;

    /**
     * Assigned by requestConfig and invoked from onActivityResult when the selection activity
     * returns RESULT_OK.
     */
    private ConfigCallback configListener;
    /**
     * Keys inside mapSpecificSettings: the tile config is stored as a JSON string that is parsed
     * again on read, the cache name as a plain string.
     */
    final String configKey = "tile_config";
    final String cacheNameKey = "tile_cache_name";
    /**
     * Builds one base layer per call and inserts it at index 0 so anything added to the layer list
     * later draws above it. A null tileConfig, or a map type other than the two custom ones, falls
     * through to the built-in online branch. Any exception is logged and swallowed, so the view
     * can be left without a base layer.
     */
    private void createMapLayers(MapsforgeMapSelectionActivity.MapConfig tileConfig, String cacheName) {
        try {
            // create a tile cache of suitable size
            this.tileCache = AndroidUtil.createTileCache(getContext(), cacheName,
                    mapView.getModel().displayModel.getTileSize(), 1f,
                    this.mapView.getModel().frameBufferModel.getOverdrawFactor(), true);

            // Offline branch: tiles are rendered on the device from the map file at mapLocalPath.
            if (tileConfig != null && tileConfig.mapType == MapsforgeMapSelectionActivity.MapType.CUSTOM_OFFLINE_MAP) {
                customMapPath = tileConfig.mapLocalPath;
                File mapFile = MapsforgeMapSelectionActivity.resolveFile(customMapPath);

                // A missing or unreadable file only triggers a toast; construction carries on, so
                // a failure from the MapFile constructor below ends up in the outer catch.
                if (!mapFile.exists() || !mapFile.canRead()) {
                    ToastHelper.show(getContext(), getString(R.string.custom_file_open_error, mapFile.getAbsolutePath()));
                }

                MapFile mapDataStore = new MapFile(mapFile);
                // The anonymous subclass forwards taps and long presses to mapOverlayHandler first
                // and still returns the superclass result, so forwarding never changes whether the
                // event counts as consumed.
                this.tileRendererLayer = new TileRendererLayer(tileCache, mapDataStore,
                        this.mapView.getModel().mapViewPosition, false, true, false, AndroidGraphicFactory.INSTANCE) {

                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (mapOverlayHandler != null && tapLatLong != null) {
                            mapOverlayHandler.onLongPress(tapLatLong, thisXY, tapXY);
                        }
                        return super.onLongPress(tapLatLong, thisXY, tapXY);
                    }

                    @Override
                    public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (mapOverlayHandler != null && tapLatLong != null) {
                            mapOverlayHandler.onTap(tapLatLong, thisXY, tapXY);
                        }
                        return super.onTap(tapLatLong, thisXY, tapXY);
                    }
                };
                File themeFile = null;

                // An absent or empty theme path, or a file that cannot be read, leaves themeFile
                // null, which selects the built-in default theme below.
                if (tileConfig.renderThemePath != null && tileConfig.renderThemePath.length() > 0) {
                    themeFile = MapsforgeMapSelectionActivity.resolveFile(tileConfig.renderThemePath);
                    if (!themeFile.canRead()) {
                        ToastHelper.show(getContext(), getString(2131756368, themeFile.getAbsolutePath()));
                        themeFile = null;
                    }
                }

                if (themeFile != null) {
                    this.tileRendererLayer.setXmlRenderTheme(new ExternalRenderTheme(themeFile));
                } else {
                    this.tileRendererLayer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
                }
                // Zoom limits for offline maps are fixed at 0 to 22.
                this.mapView.getLayerManager().getLayers().add(0, this.tileRendererLayer);
                this.mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 0);
                this.mapView.getModel().mapViewPosition.setZoomLevelMax((byte) 22);
            }
            else if (tileConfig != null && tileConfig.mapType == MapsforgeMapSelectionActivity.MapType.CUSTOM_ONLINE_MAP) {
                // Collects up to four tile hosts in order, skipping null or blank entries; if all
                // four are blank the host array passed on is empty.
                List<String>hosts = new ArrayList<>();
                if (tileConfig.host1 != null && tileConfig.host1.trim().length() > 0) {
                    hosts.add(tileConfig.host1);
                }
                if (tileConfig.host2 != null && tileConfig.host2.trim().length() > 0) {
                    hosts.add(tileConfig.host2);
                }
                if (tileConfig.host3 != null && tileConfig.host3.trim().length() > 0) {
                    hosts.add(tileConfig.host3);
                }
                if (tileConfig.host4 != null && tileConfig.host4.trim().length() > 0) {
                    hosts.add(tileConfig.host4);
                }

                // A port of zero or less falls back to 80, e.g. port 0 gives 80 while 8080 is
                // kept; the other settings are copied from the config unchanged apart from the
                // byte casts of the zoom limits.
                OnlineTileSource tileSource = new OnlineTileSource(hosts.toArray(new String[0]), (tileConfig.port > 0 ? tileConfig.port : 80))
                        .setName("Custom")
                        .setAlpha(false)
                        .setBaseUrl(tileConfig.mapOnlinePath)
                        .setExtension(tileConfig.mapFileExtension)
                        .setParallelRequestsLimit(8)
                        .setProtocol(tileConfig.protocol)
                        .setTileSize(tileConfig.mapTileSize)
                        .setZoomLevelMax((byte) tileConfig.maxZoomLevel)
                        .setZoomLevelMin((byte) tileConfig.minZoomLevel);
                this.tileDownloadLayer = new TileDownloadLayer(tileCache,
                        mapView.getModel().mapViewPosition,
                        tileSource, AndroidGraphicFactory.INSTANCE) {

                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (mapOverlayHandler != null && tapLatLong != null) {
                            mapOverlayHandler.onLongPress(tapLatLong, thisXY, tapXY);
                        }
                        return super.onLongPress(tapLatLong, thisXY, tapXY);
                    }

                    @Override
                    public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (mapOverlayHandler != null && tapLatLong != null) {
                            mapOverlayHandler.onTap(tapLatLong, thisXY, tapXY);
                        }
                        return super.onTap(tapLatLong, thisXY, tapXY);
                    }
                };
                this.mapView.getLayerManager().getLayers().add(0, this.tileDownloadLayer);
                this.mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 0);
                // The view's maximum zoom is capped at 22 even when the source allows more, e.g.
                // maxZoomLevel 25 gives 22 while 18 stays 18.
                this.mapView.getModel().mapViewPosition.setZoomLevelMax((byte) Math.min(22, tileConfig.maxZoomLevel));
                // Starts the new layer's downloading right away, since the fragment's own onResume
                // may already have run for this view.
                tileDownloadLayer.onResume();
            }
            else {
                // tile download layer
                TileSource tileSource = OpenStreetMapMapnik.INSTANCE;
                // Default source: OpenStreetMap tiles over port 443 with three hosts, a maximum
                // zoom of 19 and its own user agent string.
                tileSource = new OpenStreetMapMapnik(new String[] {"a.tile.openstreetmap.org", "b.tile.openstreetmap.org",
                        "c.tile.openstreetmap.org"}, 443) {
                    @Override
                    public byte getZoomLevelMax() {
                        return 19;
                    }
                    @Override
                    public String getUserAgent() {
                        return "Examplesoft";
                    }
                };

                // The cycle map type swaps in an OpenCycleMap source over http on port 80 with
                // 256-pixel tiles and zoom 0 to 18; every other type keeps the OpenStreetMap
                // source.
                if (tileConfig != null && tileConfig.mapType == MapsforgeMapSelectionActivity.MapType.CYCLE_ONLINE_MAP) {
                    tileSource = new OnlineTileSource(new String[]
                            {"a.tile.opencyclemap.org", "b.tile.opencyclemap.org", "c.tile.opencyclemap.org"}, 80) {
                        @Override
                        public String getUserAgent() {
                            return "Examplesoft";
                        }
                    };
                    ((OnlineTileSource) tileSource)
                            .setName("Custom")
                            .setAlpha(false)
                            .setBaseUrl("/cycle/")
                            .setExtension("png")
                            .setParallelRequestsLimit(8)
                            .setProtocol("http")
                            .setTileSize(256)
                            .setZoomLevelMax((byte) 18)
                            .setZoomLevelMin((byte) 0);
                }
                // Same tap and long-press forwarding as the other base layers.
                this.tileDownloadLayer = new TileDownloadLayer(tileCache,
                        mapView.getModel().mapViewPosition,
                        tileSource, AndroidGraphicFactory.INSTANCE) {
                    @Override
                    public boolean onLongPress(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (mapOverlayHandler != null && tapLatLong != null) {
                            mapOverlayHandler.onLongPress(tapLatLong, thisXY, tapXY);
                        }
                        return super.onLongPress(tapLatLong, thisXY, tapXY);
                    }

                    @Override
                    public boolean onTap(LatLong tapLatLong, Point thisXY, Point tapXY) {
                        if (mapOverlayHandler != null && tapLatLong != null) {
                            mapOverlayHandler.onTap(tapLatLong, thisXY, tapXY);
                        }
                        return super.onTap(tapLatLong, thisXY, tapXY);
                    }
                };
                this.mapView.getLayerManager().getLayers().add(0, this.tileDownloadLayer);
                this.mapView.getModel().mapViewPosition.setZoomLevelMin((byte) 0);
                // Unlike the custom branch, the zoom cap comes straight from the source: 19 for
                // the default source, 18 for the cycle map.
                this.mapView.getModel().mapViewPosition.setZoomLevelMax(tileSource.getZoomLevelMax());
                tileDownloadLayer.onResume();
            }

            // Restores the saved camera; an invalid coordinate pair resets to 0,0 with stored zoom
            // 1, and toZoom converts the stored level before it is cast to the Mapsforge byte
            // zoom.
            MapConfigItem mapConfigItem = GenericMap.initMapState(getActivity(), mapConfig);
            if (!MapsforgeMapAdapter.isValidLatLong(mapConfigItem.latitude, mapConfigItem.longitude)) {
                mapConfigItem.latitude = 0d;
                mapConfigItem.longitude = 0d;
                mapConfigItem.zoomLevel = 1;
            }
            mapView.getModel().mapViewPosition.setCenter(new LatLong(mapConfigItem.latitude, mapConfigItem.longitude));
            mapView.getModel().mapViewPosition.setZoomLevel((byte) MapsforgeMapAdapter.toZoom(mapConfigItem.zoomLevel));
        }
        catch(Exception ex) {
            TrackerLog.logException("Ex Mapsforge init map", ex);
        }
    }

    /**
     * Creates the fragment and hands the given config to applyMapConfig before it is attached.
     */
    public static MapsforgeFragment newInstance(MapConfigItem mapConfigItem) {
        MapsforgeFragment fragment = new MapsforgeFragment();
        fragment.applyMapConfig(mapConfigItem);
        return fragment;
    }

    /**
     * Removes and destroys whichever base layers exist and then the tile cache, nulling each field
     * so a later createMapLayers starts from nothing; unlike destroyTileCache it also purges the
     * cache.
     */
    private void destroyLayers() {
        if (tileDownloadLayer != null) {
            mapView.getLayerManager().getLayers().remove(tileDownloadLayer);
            tileDownloadLayer.onDestroy();
            tileDownloadLayer = null;
        }
        if (tileRendererLayer != null) {
            mapView.getLayerManager().getLayers().remove(tileRendererLayer);
            tileRendererLayer.onDestroy();
            tileRendererLayer = null;
        }
        if (tileCache != null) {
            tileCache.destroy();
            tileCache.purge();
            tileCache = null;
        }
    }

    /**
     * Removes every layer in the view, overlays included, and destroys each one; of the two base
     * layer fields only tileRendererLayer is cleared here.
     */
    protected void removeAllLayers() {
        for (Layer layer: mapView.getLayerManager().getLayers()) {
            mapView.getLayerManager().getLayers().remove(layer);
            layer.onDestroy();
            if (layer == tileRendererLayer) {
                tileRendererLayer = null;
            }
        }
    }

    /**
     * Destroys the cache without the purge that destroyLayers also performs.
     */
    protected void destroyTileCache() {
        if (tileCache != null) {
            tileCache.destroy();
            tileCache = null;
        }
    }

    /**
     * Base layers come from the tile config, so the MapType argument is ignored.
     */
    @Override
    public void setLayerState(MapType type) {
    }

    @Override
    public void applyLayerState(OverlayType type, boolean enabled) {

    }

    /**
     * Carries the result of the selection activity from onActivityResult back into the closure
     * built by requestConfig.
     */
    public interface ConfigCallback {
        void onConfigChanged(MapsforgeMapSelectionActivity.MapConfig tileConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used in requestConfig; the chosen config is read from the
        // static MapsforgeMapSelectionActivity.currentConfig rather than from the result Intent.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK && configListener != null) {
                configListener.onConfigChanged(MapsforgeMapSelectionActivity.currentConfig);
            }
        }
    }

    /**
     * Tears down in order: layers, then the cache they draw from, then detaches the view from its
     * parent before destroying it. Failures are only logged, and the fields are nulled either way
     * so the next onMapLayoutReady builds a fresh view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapView != null) {
            try {
                removeAllLayers();
                destroyTileCache();
                if (mapView.getParent() != null)
                    ((ViewGroup) mapView.getParent()).removeView(mapView);
                mapView.destroy();
            } catch (Exception e) {
                TrackerLog.logException("Exception NativeMapsforgeFragment.onDestroyView. mapView.destroy", e);
            }
            mapView = null;
            mapOverlayHandler = null;
        }
    }

    /**
     * Only the download layer has pause handling here; an offline renderer layer gets no call.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (tileDownloadLayer != null) {
            tileDownloadLayer.onPause();
        }
    }

    /**
     * Restarts downloading paused in onPause, if a download layer exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (tileDownloadLayer != null) {
            tileDownloadLayer.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns the adapter and also stores it so the base layer overrides can forward taps; mapView
     * must already exist, which isReadyToCreateMap checks.
     */
    @Override
    public app.map.MapView2 createMapCallbacks(MapContext mapContext) {
        return mapOverlayHandler = new MapsforgeMapAdapter(this.mapView, mapContext, customMapPath);
    }

    @Override
    public boolean isReadyToCreateMap() {
        return mapView != null;
    }

    /**
     * Builds and configures the view only on the first call; later calls just reattach the
     * existing view to the given layout. The scale bar unit follows AppConfig.distanceUnit, metric
     * or otherwise imperial.
     */
    @Override
    public void onMapLayoutReady(MapRelativeLayout layout) {
        try {
            if (mapView == null) {
                if (!graphicsInitialized) {
                    AndroidGraphicFactory.createInstance(getActivity().getApplication());
                    graphicsInitialized = true;
                }

                this.mapView = new MapView(getContext());
                this.mapView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                this.mapView.setClickable(true);
                this.mapView.getMapScaleBar().setVisible(true);
                this.mapView.setBuiltInZoomControls(false);

                if (AppConfig.distanceUnit == UnitSystem.Metric) {
                    AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
                }
                else {
                    AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
                }

                // A missing or JSON-null tile config leaves tileConfig null, which createMapLayers
                // treats as the built-in online source.
                JSONObject settings = mapConfig.mapSpecificSettings;
                MapsforgeMapSelectionActivity.MapConfig tileConfig = null;
                if (!settings.isNull(configKey)) {
                    String v = settings.getString(configKey);
                    if (v != null) {
                        JSONObject obj = new JSONObject(v);
                        tileConfig = MapsforgeMapSelectionActivity.MapConfig.fromJson(obj);
                    }
                }
                // The cache name may be null when none has been stored yet.
                String cacheName = !settings.isNull(cacheNameKey) ? settings.getString(cacheNameKey) : null;
                createMapLayers(tileConfig, cacheName);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mapView.setLayoutParams(params);
            layout.addView(mapView, params);
        }
        catch(Exception ex) {
            TrackerLog.logException("Exception Mapsforge init", ex);
        }
    }

    @Override
    public void onMapSetup() {
        // Clears the base layers and the cache before the map is set up again.
        destroyLayers();
    }

    /**
     * Opens the selection activity preloaded with the current tile config and prepares
     * newSettings, which ends up holding only the cache name and the new tile config; other keys
     * from the old settings are not copied.
     */
    @Override
    public void requestConfig(final Fragment fragment, final MapConfigCallback callback) {
        try {
            final JSONObject settings = mapConfig.mapSpecificSettings;
            MapsforgeMapSelectionActivity.MapConfig tileConfig = null;
            final JSONObject newSettings = new JSONObject();

            if (!settings.isNull(configKey)) {
                String v = settings.getString(configKey);
                if (v != null) {
                    JSONObject obj = new JSONObject(v);
                    tileConfig = MapsforgeMapSelectionActivity.MapConfig.fromJson(obj);
                }
            }
            String cacheName = null;
            if (!newSettings.isNull(cacheNameKey)) {
                cacheName = newSettings.getString(cacheNameKey);
            }

            // reuse the stored cache name or create a new one
            if (cacheName == null) {
                // Reuses the stored cache name, otherwise makes one from the current time, e.g.
                // mapsforge_cache_ followed by the millisecond timestamp.
                cacheName = !settings.isNull(cacheNameKey) ? settings.getString(cacheNameKey) : ("mapsforge_cache_" + System.currentTimeMillis());
                newSettings.put(cacheNameKey, cacheName);
            }

            final String finalCacheName = cacheName;
            // Runs on an OK result: rebuilds the layers with the new config and the same cache
            // name, then stores the config JSON and reports the updated mapConfig; exceptions from
            // that last step are ignored.
            configListener = new ConfigCallback() {
                @Override
                public void onConfigChanged(MapsforgeMapSelectionActivity.MapConfig tileConfig) {
                    destroyLayers();
                    createMapLayers(tileConfig, finalCacheName);
                    try {
                        newSettings.put(configKey, tileConfig.toJson());
                        mapConfig.mapSpecificSettings = newSettings;
                        callback.onConfigReady(mapConfig);
                    }
                    catch(Exception ex) {
                    }
                }
            };
            // The config reaches the activity through this static field rather than Intent extras
            // and comes back the same way in onActivityResult.
            MapsforgeMapSelectionActivity.currentConfig = tileConfig;
            Intent i = new Intent(fragment.getActivity(), MapsforgeMapSelectionActivity.class);
            fragment.startActivityForResult(i, 1);
        }
        catch(Exception ex) {
            TrackerLog.logException("Exception Mapsforge prepareMapConfig", ex);
        }
    }
}
