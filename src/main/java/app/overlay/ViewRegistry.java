/*
 * Chooses and renders the info content for a BitmapMarker. One active marker carries its track and
 * profile directly. Other markers are looked up by a registered segment id through MapContext,
 * which supplies a UserProfile whose settings supply the TrackPoint. When no data is found,
 * getView falls back to a label built from the marker's title and snippet. getBitmap renders that
 * view.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.view.View;

import app.map2.MapContext;
import app.map2.TrackInfoView;

import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class ViewRegistry {
    /**
     * Maps a marker to the segment id given at register. Entries last until unregister.
     */
    private Map markerIds = new HashMap();
    private TrackInfoView bitmapCache;
    private MapContext provider;
    private BitmapMarker activeMarker;
    private UserProfile activeSegment;
    private TrackPoint activeTrack;

    public ViewRegistry(MapContext provider) {
        this.bitmapCache = new TrackInfoView();
        this.provider = provider;
    }

    public void unregister(BitmapMarker overlay) {
        this.markerIds.remove(overlay);
    }

    public View getView(BitmapMarker overlay) {
        BitmapMarker active = this.activeMarker;
        boolean fromProvider = false;
        UserProfile segment = null;
        TrackPoint track = null;
        // The active marker uses its stored pair as is. If both values are null, it gets the label
        // view.
        if (active != null && overlay == active) {
            segment = this.activeSegment;
            track = this.activeTrack;
        } else {
            Long id = (Long) this.markerIds.get(overlay);
            if (id != null && this.provider != null) {
                segment = this.provider.getTrack(id);
                if (segment != null) {
                    track = segment.settings;
                    if (track != null) {
                        fromProvider = true;
                    } else {
                        // A profile without settings is dropped entirely, so the marker shows its
                        // label instead.
                        segment = null;
                        track = null;
                    }
                }
            } else {
                track = null;
            }
        }

        // fromProvider is true only when both values came from the provider lookup.
        return segment != null || track != null
            ? this.bitmapCache.buildInfoView(segment, track, fromProvider)
            : this.bitmapCache.buildLabelView(overlay.getTitle(), overlay.getSnippet());
    }

    public Bitmap getBitmap(BitmapMarker overlay) {
        return TrackInfoView.renderToBitmap(this.getView(overlay));
    }

    public void register(BitmapMarker overlay, long segmentId) {
        this.markerIds.put(overlay, segmentId);
    }

    public void setActive(BitmapMarker overlay, TrackPoint track, UserProfile segment) {
        this.activeMarker = overlay;
        this.activeTrack = track;
        this.activeSegment = segment;
    }

    public void clearActive(BitmapMarker overlay) {
        // Clears whichever marker is active, whatever marker is passed in.
        this.activeMarker = null;
        this.activeTrack = null;
        this.activeSegment = null;
    }
}
