/*
 * Implements the app's MapView2 on a GoogleMap. It adds markers, circles, polylines and polygon
 * masks and returns wrappers for them, moves and zooms the camera, and converts between screen
 * points and coordinates. Marker taps, map clicks and long clicks all go to one TouchTester. Two
 * marker slots are shared with MarkerWrapper and MarkerInfoAdapter: activeMarker, set when a track
 * marker is shown and dropped on a map click or on removal, and pendingMarker, a single reused
 * marker whose info data is held as the adapter's selection. Zooming runs as a retry loop driven
 * by zoomTarget, zoomRetries and lastZoomTime.
 */
package app.maps;

import app.config.AppConfig;
import app.map.BoundingShape;
import app.map.GeoPoint2;
import app.map.MapOverlay;
import app.map.MapView2;
import app.map.TouchTester;
import app.map.TrackOverlay;
import app.map2.MapContext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.Iterator;
import java.util.List;

public class MapWrapper implements MapView2 {

    private GoogleMap map;
    private Handler handler = new Handler();
	/**
	 * -1 means no zoom loop is running; otherwise this is the integer zoom level the loop is still
	 * animating toward.
	 */
	private int zoomTarget = -1;
	/**
	 * Number of retries in the current zoom loop; the loop gives up and resets at 100.
	 */
	private int zoomRetries = 0;
	/**
	 * Elapsed realtime when the last zoom step started; setZoomLevel restarts a loop whose last
	 * step is more than 4000 ms old.
	 */
	private long lastZoomTime = 0;
    /**
     * Track marker last shown through MarkerWrapper.show(); hidden and cleared on a map click or
     * by isMapReady.
     */
    private MarkerWrapper activeMarker;
	private TouchTester clickListener;
	/**
	 * Single marker reused by setTrack; created lazily and removed only by isMapReady.
	 */
	private app.map.MapMarker pendingMarker;
	private float density;
	private Context context;
	private MarkerInfoAdapter markerInfoAdapter;
	
	public MapWrapper(GoogleMap instance, MapContext provider) {
		context = AppConfig.appContext;
		density = context.getResources().getDisplayMetrics().densityDpi;
		this.map = instance;
		markerInfoAdapter = new MarkerInfoAdapter(provider);
		instance.setInfoWindowAdapter(markerInfoAdapter);
		instance.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				if (clickListener != null) {
					clickListener.contains2(marker.getPosition().latitude, marker.getPosition().longitude);
				}
				// Returning true consumes the tap, so the map does not run its default marker
				// behaviour of moving the camera and opening the info window.
				return true;
			}
		});
	}

	@Override
	public boolean isMapReady() {
		// Removes the pending marker together with its selection in the adapter, and hides the
		// active marker; returns true if either one was present, false if there was nothing to
		// dismiss.
		boolean b = false;
		if (pendingMarker != null) {
			markerInfoAdapter.clearSelected(((MarkerWrapper)pendingMarker).getMarker());
			pendingMarker.clear();
			pendingMarker = null;
			b = true;
		}
		if (activeMarker != null) {
			activeMarker.hide();
			activeMarker = null;
			b = true;
		}
		return b;
	}

	@Override
	public void setTrack(UserProfile u, TrackPoint t) {
		if (pendingMarker == null) {
			Bitmap bitmap = BitmapFactory.decodeResource(
					context.getResources(), 2131165379);
			
	    	// Anchor (.5, 0) pins the icon's top centre to the point; trackId -1 keeps the marker
	    	// out of the adapter's registry and lets setActiveMarker ignore it.
	    	pendingMarker = createMarker(t.longitude, t.latitude, bitmap, .5f, 0, -1L, true);
		}
		// The selection must be set before show(), because show() opens the info window and the
		// adapter's getInfoWindow reads the selected point and profile for this marker.
		markerInfoAdapter.setSelected(((MarkerWrapper)pendingMarker).getMarker(), t, u);
    	pendingMarker.moveTo(t.longitude, t.latitude);
    	pendingMarker.show();
	}

	@Override
	public void setTracks(List points) {
		// The list is read as GeoPoint2 items and the camera is fitted to their bounding box with
		// zero padding; an empty list makes LatLngBounds.Builder.build() throw
		// IllegalStateException.
		LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
        Iterator<GeoPoint2> i = points.iterator();
        while (i.hasNext()) {
        	GeoPoint2 p=i.next();
        	builder.include(new LatLng(p.latitude, p.longitude));
        }
        
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
        map.moveCamera(cu);
	}

	@Override
	public void destroy() {
	}

	@Override
	public BoundingShape addCircle(double south, double west,
			double north, double east, boolean worldMask,
			int strokeColor, float strokeWidth, int fillColor) {
		// Returns a PolygonMask over the given bounds; with worldMask true the area outside the
		// bounds is filled instead of the rectangle.
		PolygonMask mask = new PolygonMask(map, 
                south, 
                west, 
                north, 
                east, 
                worldMask, 
                strokeColor,
                strokeWidth, 
                fillColor);

        return mask;
	}

	@Override
	public void setTouchListener(TouchTester listener) {
		this.clickListener = listener;
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng arg0) {
				// A click on the map first dismisses the active marker, then reports the position
				// to the listener.
				if (activeMarker != null) {
                	activeMarker.hide();
                	activeMarker=null;
                	
                }
				if (clickListener != null) {
					clickListener.contains2(arg0.latitude, arg0.longitude);
				}								
			}
		});
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng arg0) {
				if (clickListener != null) {
					clickListener.isNear(arg0.latitude, arg0.longitude);
				}				
			}
		});
	}
	
	@Override
	public GeoPoint2 getCenter() {
		return new GeoPoint2(this.map.getCameraPosition().target.latitude, this.map.getCameraPosition().target.longitude);
	}

	@Override
	public int getZoomLevel() {
		// The camera zoom is truncated, e.g. 12.7 becomes 12; the zoom loop compares against this
		// value.
		return (int) this.map.getCameraPosition().zoom;
	}

	@Override
	public void animateTo(double latitude, double longitude, float zoomLevel) {
		// The camera jumps to the position without animation.
		CameraUpdate cu = CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)); 
		map.moveCamera(cu);
	}

	// animates towards the zoom target and retries until the map reports that zoom level
	private void animateZoomStep() {
        // Each step animates toward zoomTarget for 150 ms; on finish the truncated zoom is
        // compared with the target, and a mismatch is handled like a cancel, which reposts the
        // step after 40 ms until 100 retries are spent and then resets the target to -1.
        lastZoomTime = SystemClock.elapsedRealtime();
        CameraUpdate cu = CameraUpdateFactory.zoomTo(zoomTarget); 
        map.animateCamera(cu, 150, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
                if (getZoomLevel() == zoomTarget) {
        			zoomTarget = -1;
        			zoomRetries = 0;
                } else {
                	// Calls this callback's own onCancel, so a finished but inexact zoom takes the
                	// retry path.
                	this.onCancel();
                }
			}			
			@Override
			public void onCancel() {
				if (zoomRetries < 100) {
	        		Runnable r = new Runnable() {
	                	@Override
	                	public void run() {
	                		zoomRetries++;
	                		animateZoomStep();
	                	}
	        		}; 
	        		handler.postDelayed(r, 40);	
	            } else {
            		zoomTarget = -1;
        			zoomRetries = 0;
	            }
			}
		});
		
	}

	@Override
	public void setZoomLevel(int zoomLevel) {
        // Levels outside the map's range are ignored, e.g. 25 when the map's maximum is 21.
        if (zoomLevel < map.getMinZoomLevel() || zoomLevel > map.getMaxZoomLevel()) return;
        // Read before zoomTarget is overwritten, so a new level set during a running loop only
        // retargets it; the loop's next step zooms to the new value.
        boolean animating = zoomTarget > -1; 
        if (zoomTarget != zoomLevel) {
        	zoomRetries = 0;
        	zoomTarget = zoomLevel;
        }
        long t = SystemClock.elapsedRealtime();
        
        // A new loop starts only when none is running, or when the last step began more than 4000
        // ms ago and the loop is treated as stalled.
        if (!animating || t - lastZoomTime > 4000) {
        	animateZoomStep();
        }
	}

	@Override
	public TrackOverlay addPolyline(float strokeWidth, int strokeColor) {
		PolylineOptions polyline=new PolylineOptions();
				polyline.width(strokeWidth).color(strokeColor)
			    .geodesic(false);
		Polyline line = this.map
			    .addPolyline(polyline);
		
		return new TrackPath(line);
	}

	@Override
	public app.map.MapMarker addMarker(double latitude, double longitude,
			Bitmap marker, float anchorU, float anchorV, long trackId) {
		
    	return createMarker(latitude, longitude, marker, anchorU, anchorV, trackId, false);
    }

	private app.map.MapMarker createMarker(double latitude, double longitude, Bitmap marker, float anchorU, float anchorV, 
			long trackId, boolean showLabel) {
		
		MarkerOptions marker2 = new MarkerOptions();
    	marker2.position(new LatLng(latitude, longitude));
        final Marker addedMarker = map.addMarker(marker2);
        // Only positive track ids are registered, so the adapter can look up track data for the
        // info window; the removal listener below undoes this and clears activeMarker if it points
        // here.
        if (trackId > 0) markerInfoAdapter.registerMarker(addedMarker, trackId);
        MarkerWrapper m = new MarkerWrapper(this, trackId, addedMarker, 
				new MarkerWrapper.MarkerRemovalListener() {
					@Override
					public void onRemoved(MarkerWrapper m) {
						markerInfoAdapter.unregisterMarker(addedMarker);
						if (activeMarker == m) {
							activeMarker = null;
						}
					}
				});
        // With a null bitmap the marker keeps the default map icon and MarkerWrapper's default
        // size and anchors.
        if (marker != null) {
        	m.setBitmap(marker, anchorU, anchorV);
        }
		return m;
	}
    
	public void setActiveMarker(MarkerWrapper marker) {
		// Markers without a positive track id never become active, so pendingMarker (id -1) is
		// never hidden by a map click.
		if (marker.getTrackId() <= 0 
				|| activeMarker == marker) return;
		activeMarker = marker;
	}

	@Override
	public app.map.MapMarker addMarkerAt(GeoPoint2 point, long trackId) {
		return addMarker(point.latitude, point.longitude, null, 0f, 0f, trackId);
	}

	@Override
	public MapOverlay addResizableShape(double latitude, double longitude, double radius, int strokeColor, float strokeWidth, int colorBackground) {
		CircleOptions options = new CircleOptions();
		options.center(new LatLng(latitude, longitude));
		// A negative or NaN radius becomes 0, as in CircleWrapper.setRadius.
		if (!(radius>=0)) radius=0;
		options.radius(radius);
		options.strokeColor(strokeColor);
		options.fillColor(colorBackground);
		options.strokeWidth(strokeWidth);
		
		Circle circle = map.addCircle(options);
		return new CircleWrapper(circle);
	}

	@Override
	public GeoPoint2 toGeoPoint(Point ev) {
		// Uses the current projection, so the result holds only for the camera position at the
		// time of the call.
		LatLng latLng = map.getProjection().fromScreenLocation(ev);
		GeoPoint2 geoPoint2 = new GeoPoint2();
		geoPoint2.longitude = latLng.longitude;
		geoPoint2.latitude = latLng.latitude;
		return geoPoint2;
	}	

	@Override
	public Point toScreenPoint(double latitude, double longitude) {
		return map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
	}
	
	@Override
	public boolean isInRange(double latitude, double longitude,
			float range) {
		return false;
	}

	@Override
	public void setBoundingShape(BoundingShape shape, boolean resizable) {
		// The shape must be a PolygonMask, or the cast throws ClassCastException; the resizable
		// flag only sets the polygon's visibility.
		PolygonMask mask = (PolygonMask)shape;
		mask.getPolygon().setVisible(resizable);
	}

	@Override
	public boolean isLoaded() {
		return false;
	}

}
