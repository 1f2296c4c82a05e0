/*
 * Wraps a Google Maps Marker as the app's MapMarker, keeping visibility, anchor and icon size
 * beside it. show() first registers the wrapper as the owner's active marker, then makes the
 * marker visible and opens its info window. clear() hides the window, notifies the removal
 * listener and drops the marker reference, so later calls that touch the marker throw a
 * NullPointerException.
 */
package app.maps;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerWrapper implements app.map.MapMarker {
	private boolean visible;
	private Marker marker;
	/**
	 * Default size and bottom-centre anchor apply until setBitmap replaces them with the image's
	 * pixel size and the given anchors.
	 */
	private int width=20;
	private int height=60;
	private float anchorU=.5f;
	private float anchorV=1f;
	/**
	 * Called from clear() so the owner can unregister the marker and release its active slot.
	 */
	private MarkerRemovalListener removalListener;
	private long trackId;
	private MapWrapper owner;
	
	public MarkerWrapper(MapWrapper owner, long trackId, Marker marker, MarkerRemovalListener removalListener) {
		this.owner = owner;
		this.trackId = trackId;
		this.marker = marker;
		this.removalListener = removalListener;
	}

	public interface MarkerRemovalListener {
		void onRemoved(MarkerWrapper m);
	}
	
	@Override
	public double getLatitude() {
		return marker.getPosition().latitude;
	}

	@Override
	public double getLongitude() {
		return marker.getPosition().longitude;
	}

	@Override
	public void clear() {
		marker.hideInfoWindow();
		if (removalListener != null) {
			removalListener.onRemoved(this);
		}
		marker = null;
	}

	@Override
	public float getAnchorU() {
		return anchorU;
	}

	@Override
	public boolean isDraggable() {
		// Returns the visibility flag kept by show() and hide().
		return visible;
	}

	@Override
	public void setTitle(String value) {
		marker.setTitle(value);
	}

	@Override
	public void setSnippet(String value) {
		marker.setSnippet(value);
	}

	@Override
	public void moveTo(double latitude, double longitude) {
		marker.setPosition(new LatLng(latitude, longitude));
	}

	public void hide() {
		marker.setVisible(false);
		visible = false;
	}

	@Override
	public void show() {
		if (this.owner != null) {
			// Registering before the info window opens lets the owner hide this marker on the next
			// map click.
			this.owner.setActiveMarker(this);
		}		
		marker.setVisible(true);
		marker.showInfoWindow();
		visible = true;
	}

	@Override
	public float getAnchorV() {
		return anchorV;
	}


	protected Marker getMarker() {
		return marker;
	}

	public long getTrackId() {
		return trackId;
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public void setBitmap(Bitmap image, float anchorU, float anchorV) {
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(image);
		this.marker.setIcon(icon);
		this.marker.setAnchor(anchorU, anchorV);
		this.anchorU=anchorU;
		this.anchorV=anchorV;
		// Size follows the bitmap in pixels, e.g. a 48x64 icon reports width 48 and height 64.
		width = image.getWidth();
		height = image.getHeight();
	}
}
