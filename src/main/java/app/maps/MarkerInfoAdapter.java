/*
 * Supplies info window views for map markers. The marker chosen through setSelected gets a view
 * built from the stored track point and profile. A marker registered with a track id gets its data
 * looked up through MapContext. Any other marker gets a plain label of its title and snippet.
 * MapWrapper keeps the registry in step by registering and unregistering markers as they are
 * created and removed.
 */
package app.maps;

import app.map2.MapContext;
import app.map2.TrackInfoView;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
    private TrackInfoView viewFactory = new TrackInfoView();
	private MapContext provider;
	
	/**
	 * Map from marker id string to track id as Long, filled only for markers created with a
	 * positive track id.
	 */
	private Map markerTags = new HashMap();
	private Marker selectedMarker;
	private TrackPoint selectedPoint;
	private UserProfile selectedTrack;


	public MarkerInfoAdapter(MapContext provider) {
		this.provider = provider;
	}

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker sm) {
		UserProfile u=null;
		TrackPoint t=null;
		// only set when the data was looked up through the provider
		boolean fromProvider=false;
		if (selectedMarker != null && sm.getId().equals(selectedMarker.getId())) {
			u = selectedTrack;
			t = selectedPoint;
		}
		else {
			Long trackId = (Long)markerTags.get(sm.getId());
			if (trackId != null && provider != null) {
				u = provider.getTrack(trackId);
				// Provider data is used only when the profile has settings; otherwise the profile
				// is dropped so the marker falls back to the label view.
				if (u!=null && u.settings!=null) {
					t = u.settings;
					fromProvider = true;
				}	
				else {
					u=null;	
				}
			}
		}
		// Neither a selection nor registered track data was found, e.g. a marker added with track
		// id 0.
		if (u==null && t==null) {
			return viewFactory.buildLabelView(sm.getTitle(), sm.getSnippet());
		}
		else {
			return viewFactory.buildInfoView(u, t, fromProvider);
		}
	}
	public void unregisterMarker(Marker a) {
		markerTags.remove(a.getId());
	}

	public void registerMarker(Marker a, long trackId) {
		markerTags.put(a.getId(), Long.valueOf(trackId));
	}

	public void setSelected(Marker marker, TrackPoint point, UserProfile u) {
		selectedMarker = marker;
		selectedPoint = point;
		selectedTrack = u;
	}

	public void clearSelected(Marker a) {
		selectedMarker = null;
		selectedPoint = null;
		selectedTrack = null;
	}

}
