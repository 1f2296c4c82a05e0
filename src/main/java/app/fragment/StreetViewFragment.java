/*
 * Hosts a Street View panorama for the BaseMapFragment framework. onMapLayoutReady places the
 * panorama at the latitude and longitude from GenericMap.initMapState with street names shown,
 * puts a SupportStreetViewPanoramaFragment into map_layout, and stores the panorama when it
 * arrives asynchronously. Until then isReadyToCreateMap is false and createMapCallbacks returns
 * null; afterwards the panorama is wrapped in a StreetViewImpl. Base layer and overlay changes
 * have no effect here, and onDestroy drops both references.
 */
package app.fragment;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.model.LatLng;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.mapimpls.googlev2.MapRelativeLayout;

import app.map.MapView2;
import app.map.config.MapConfigItem;
import app.map2.GenericMap;
import app.map2.MapContext;
import app.map2.OverlayType;
import app.streetview.StreetViewImpl;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import tracking.MapType;
import tracking.MapOverlay;

public class StreetViewFragment extends BaseMapFragment {

	private StreetViewPanorama streetView;
	private SupportStreetViewPanoramaFragment streetViewHost;

	public static StreetViewFragment newInstance(MapConfigItem item) {
		StreetViewFragment f = new StreetViewFragment();
		f.applyMapConfig(item);
		return f;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.streetViewHost = null;
		this.streetView = null;
	}

	@Override
	public MapView2 createMapCallbacks(MapContext mapContext) {
		if(this.streetView == null) {
			return null;
		}
		this.applyLayerState(OverlayType.TRAFFIC, mapConfig.displayOptions.contains(MapOverlay.TRAFFIC));
		return new StreetViewImpl(this.streetView, mapContext);
	}

	@Override
	public void setLayerState(MapType baseLayer) {
		//nothing
	}

	@Override
	public void applyLayerState(OverlayType overlay, boolean state) {
		//nothing
	}

	@Override
	public boolean isReadyToCreateMap() {
		return this.streetView != null;
	}

	@Override
	public void onMapLayoutReady(MapRelativeLayout container) {
		StreetViewPanoramaOptions options = new StreetViewPanoramaOptions();
		// Only latitude and longitude are taken from the initialized state; the zoom level is not
		// used for the panorama.
		MapConfigItem mapConfig2 = GenericMap.initMapState(getActivity(),  mapConfig);
		LatLng location = new LatLng(mapConfig2.latitude, mapConfig2.longitude);
		options.position(location);
		options.streetNamesEnabled(true);

		this.streetViewHost = SupportStreetViewPanoramaFragment.newInstance(options);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		// Replaces whatever map_layout currently holds with the panorama host.
		transaction.replace(R.id.map_layout, this.streetViewHost);
		transaction.commit();

		// Sets streetView once the panorama is ready; only then can isReadyToCreateMap return
		// true.
		this.streetViewHost.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
			@Override
			public void onStreetViewPanoramaReady(StreetViewPanorama streetViewInstance) {
				streetView = streetViewInstance;
			}
		});
	}
}
