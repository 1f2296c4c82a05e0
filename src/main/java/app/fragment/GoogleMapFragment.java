/*
 * Hosts a Google map for the BaseMapFragment framework. onMapLayoutReady builds the map options
 * from the config (map type, and camera target and zoom from GenericMap.initMapState), puts a
 * SupportMapFragment into map_layout and stores the GoogleMap when it arrives asynchronously.
 * Until then isReadyToCreateMap is false, createMapCallbacks returns null and layer changes are
 * ignored. Afterwards createMapCallbacks applies the traffic setting and wraps the map in a
 * MapWrapper. onDestroy drops both references.
 */
package app.fragment;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;

import app.map.MapView2;
import app.map.config.MapConfigItem;
import app.map2.GenericMap;
import app.map2.MapContext;
import app.map2.OverlayType;
import app.maps.MapWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import tracking.MapType;
import tracking.MapOverlay;

public class GoogleMapFragment extends BaseMapFragment {

	private GoogleMap		map;
	private SupportMapFragment   mapHost;

	public static GoogleMapFragment newInstance(MapConfigItem item) {
		GoogleMapFragment f = new GoogleMapFragment();
		f.applyMapConfig(item);
		return f;
	}

	/* maps the base layer to the Google map type code */
	private int toMapType(MapType baseLayer) {
		switch (baseLayer) {
			case GOOGLE_MAPS ://normal
				return 1;
			case GOOGLE_SATELLITE ://satellite
				return 2;
			case GOOGLE_TERRAIN ://terrain
				return 3;
			default://hybrid
				return 4;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mapHost = null;
		this.map = null;
	}
	
	@Override
	public MapView2 createMapCallbacks(MapContext mapContext) {
		if (map == null)
			return null;
		/* initializes Google Maps */
		MapsInitializer.initialize(getActivity());
		// The traffic overlay follows whether the config's display options contain TRAFFIC, and is
		// set again on each creation.
		this.applyLayerState(OverlayType.TRAFFIC, mapConfig.displayOptions.contains(MapOverlay.TRAFFIC));

		return new MapWrapper(this.map, mapContext);
	}
	
	@Override
	public boolean isReadyToCreateMap() {
		return this.map != null;
	}
	
	@Override
	public void onMapLayoutReady(MapRelativeLayout container) {
		/* initializes Google Maps */
		MapsInitializer.initialize(getActivity(), MapsInitializer.Renderer.LEGACY, null);
		GoogleMapOptions options = new GoogleMapOptions();
		options.mapType(toMapType(mapConfig.baseLayer));

		// The camera uses the state returned by initMapState, not mapConfig directly.
		MapConfigItem mapConfig2 = GenericMap.initMapState(getActivity(),  mapConfig);		
		CameraPosition.Builder b = com.google.android.gms.maps.model.CameraPosition.builder();
		b.target(new LatLng(mapConfig2.latitude, mapConfig2.longitude));
		b.zoom(mapConfig2.zoomLevel);
		CameraPosition m = b.build();
		options.camera(m);
		options.zoomControlsEnabled(false);

		this.mapHost = SupportMapFragment.newInstance(options);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    	// Replaces whatever map_layout currently holds with the new map host.
    	transaction.replace(R.id.map_layout, this.mapHost);
    	transaction.commit();

		// Sets map on the main thread once the map is ready; only then can isReadyToCreateMap
		// return true.
		this.mapHost.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap instance) {
				map = instance;

			}
		});
	}
		
	
	@Override
	public void setLayerState(MapType baseLayer) {
		if (this.map != null) {
			this.map.setMapType(this.toMapType(baseLayer));
		}
	}
	
	@Override
	public void applyLayerState(OverlayType overlay, boolean state) {
		if(this.map != null) {			
			// Only TRAFFIC is handled; other overlays change nothing.
			switch(overlay) {
				case TRAFFIC:
					this.map.setTrafficEnabled(state);
					break;
			}			
		}
	}
}
