/*
 * Supplies the data behind each marker's info view. One current marker has its profile and point
 * stored directly; other markers are mapped to numeric ids that are resolved through MapContext.
 * getMarkerView chooses between a track info view and a plain title/snippet label, and
 * getMarkerBitmap renders that view.
 */
package app.map3;

import android.graphics.Bitmap;
import android.view.View;

import app.map2.MapContext;
import app.map2.TrackInfoView;

import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.util.HashMap;
import java.util.Map;

public class MarkerCache {
   private MapsforgeMarker currentMarker;
   private TrackPoint currentPoint;
   private UserProfile currentProfile;
   private TrackInfoView infoViews;
   private Map markerIds;
   private MapContext mapContext;

   public MarkerCache(MapContext mapContext) {
      this.markerIds = new HashMap();
      this.infoViews = new TrackInfoView();
      this.mapContext = mapContext;
   }

   public void removeMarker(MapsforgeMarker marker) {
      this.markerIds.remove(marker);
   }

   /**
    * The current marker uses its stored pair and is never flagged as latest; if both values are
    * null, it gets the label view. Other markers look up a profile by id, use its settings as the
    * point and are flagged as latest. A missing id, context, profile or settings gives the label
    * view.
    */
   public View getMarkerView(MapsforgeMarker marker) {
      boolean isLatest = false;
      UserProfile profile;
      TrackPoint point;
      if(this.currentMarker != null && marker == this.currentMarker) {
         profile = this.currentProfile;
         point = this.currentPoint;
      } else {
         Long id = (Long)this.markerIds.get(marker);
         point = null;
         if(id != null && this.mapContext != null) {
            profile = this.mapContext.getTrack(id);
            if(profile != null) {
               point = profile.settings;
               if(point != null) {
                  isLatest = true;
               } else {
                  profile = null;
               }
            }
         } else {
            profile = null;
         }
      }

      if(profile == null && point == null) {
         return this.infoViews.buildLabelView(marker.getTitle(), marker.getSnippet());
      }
      return this.infoViews.buildInfoView(profile, point, isLatest);
   }

   public Bitmap getMarkerBitmap(MapsforgeMarker marker) {
      return TrackInfoView.renderToBitmap(this.getMarkerView(marker));
   }

   public void putMarkerId(MapsforgeMarker marker, long id) {
      this.markerIds.put(marker, Long.valueOf(id));
   }

   public void setCurrent(MapsforgeMarker marker, TrackPoint point, UserProfile profile) {
      this.currentMarker = marker;
      this.currentPoint = point;
      this.currentProfile = profile;
   }

   /**
    * Resets all three current fields, whichever marker is passed in.
    */
   public void clearCurrent(MapsforgeMarker marker) {
      this.currentMarker = null;
      this.currentPoint = null;
      this.currentProfile = null;
   }
}
