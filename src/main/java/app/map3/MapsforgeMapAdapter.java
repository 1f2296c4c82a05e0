/*
 * Adapts a Mapsforge MapView to the app's MapView2 interface. It creates markers and overlays for
 * the view's layer list, converts between coordinates and screen pixels, and fits the zoom to a
 * set of track points. At most one info or label marker is held in currentMarker. setTrack and
 * showLabelMarker replace it, and isMapReady dismisses it together with the selected marker.
 * MarkerCache is told of each change so that marker bitmaps can be rebuilt. isInRange reads labels
 * from the offline map file around a coordinate and shows the tags it finds in a label marker.
 */
package app.map3;

import app.config.AppConfig;
import app.map.BoundingShape;
import app.map.GeoPoint2;
import app.map.MapMarker;
import app.map.MapOverlay;
import app.map.MapView2;
import app.map.TouchTester;
import app.map.TrackOverlay;
import app.map2.MapContext;
import app.map2.TrackInfoView;
import location.tracking.MapModel;

import android.content.Context;
import android.graphics.Bitmap;

import com.telriria.realtimetracker2.ui.activity.MapsforgeMapSelectionActivity;
import com.telriria.trackingservice.dto.TrackPoint;
import com.telriria.trackingservice.dto.UserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Tag;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.LatLongUtils;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polygon;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.util.MapViewProjection;

public class MapsforgeMapAdapter
  implements MapView2, MapsforgeMarker.Owner {
  public Context context;
  /**
   * The single info or label marker on the map. Every path that replaces it clears the old one
   * first.
   */
  private MapMarker currentMarker;
  private MapView mapView;
  public TrackInfoView bitmapFactory;
  protected MarkerCache markerCache;
  private String mapFilePath;
  private MapsforgeMarker selectedItem;
  private TouchTester tapListener;
  /**
   * Built once from the view and used by toGeoPoint and toScreenPoint.
   */
  private final MapViewProjection projection;

  public MapsforgeMapAdapter(MapView mapView, MapContext mapContext, String mapFile) {
    this.context = AppConfig.appContext;
    this.mapView = mapView;
    this.bitmapFactory = new TrackInfoView();
    this.markerCache = new MarkerCache(mapContext);
    projection = new MapViewProjection(this.mapView);
    mapFilePath = mapFile;
  }

  /**
   * Identity mapping between the interface's zoom levels and Mapsforge zoom levels.
   */
  public static int toZoom(int zoomLevel) {
    return zoomLevel;
  }

  public static int nonNegative(int value) {
    return Math.max(0, value);
  }

  /**
   * 85.05112877980659 degrees is the latitude limit of the Web Mercator projection. Points beyond
   * it, or outside ±180 longitude, are rejected.
   */
  public static boolean isValidLatLong(double latitude, double longitude) {
    return (latitude >= -85.05112877980659D) && (latitude <= 85.05112877980659D) && (longitude >= -180.0D) && (longitude <= 180.0D);
  }

  /**
   * Replaces the current marker with a rendered title/text bitmap. The id -1 keeps the marker out
   * of MarkerCache's id map. The null point and profile make the cache rebuild it as a label view.
   */
  private void showLabelMarker(double latitude, double longitude, String title, String text) {
    if (this.currentMarker != null) {
      this.currentMarker.clear();
      this.currentMarker = null;
    }
    MapMarker marker = addMarker(latitude, longitude, this.bitmapFactory.renderLabelBitmap(title, text), 0.5F, 1.0F, -1L);
    this.markerCache.setCurrent((MapsforgeMarker)marker, null, null);
    this.currentMarker = marker;
  }

  /**
   * Writes into point the pixel position of latLong at the given zoom, measured from the view's
   * top-left corner, with the current map center in the middle of the view. The formulas are x =
   * pixelX - (centerX - width/2) and y = pixelY - (centerY - height/2). In an 800-pixel-wide view,
   * a point 100 pixels east of the center gets x = 500. The point is left unchanged when latLong
   * is null, the view has no size yet or there is no map position.
   */
  public void latLongToPoint(LatLong latLong, android.graphics.Point point, byte zoomLevel) {
    if ((latLong == null) || (this.mapView.getWidth() <= 0) || (this.mapView.getHeight() <= 0))
      return;
    MapPosition mapPosition = mapView.getModel().mapViewPosition.getMapPosition();
    if (mapPosition != null) {
      LatLong center = mapPosition.latLong;
      long mapSize = MercatorProjection.getMapSize(zoomLevel, this.mapView.getModel().displayModel.getTileSize());
      double centerX = MercatorProjection.longitudeToPixelX(center.longitude, mapSize);
      double top = MercatorProjection.latitudeToPixelY(center.latitude, mapSize) - (this.mapView.getHeight() >> 1);
      double pixelX = MercatorProjection.longitudeToPixelX(latLong.longitude, mapSize);
      point.x = ((int)(pixelX - (centerX - (this.mapView.getWidth() >> 1))));
      point.y = ((int)(MercatorProjection.latitudeToPixelY(latLong.latitude, mapSize) - top));
    }
  }

  public boolean zoomToBoundingBox(BoundingBox boundingBox)
  {
    int width = mapView.getWidth();
    int height = mapView.getHeight();
    // Returns false without moving the map while the view has not been laid out.
    if ((width <= 0) || (height <= 0)) {
      return false;
    }

    // Centers on the box's midpoint first, because latLongToPoint measures from the current
    // center.
    double centerLatitude = (boundingBox.maxLatitude + boundingBox.minLatitude) / 2.0D;
    double centerLongitude = (boundingBox.maxLongitude + boundingBox.minLongitude) / 2.0D;
    mapView.setCenter(new LatLong(centerLatitude, centerLongitude));
    LatLong minCorner = new LatLong(boundingBox.minLatitude, boundingBox.minLongitude);
    LatLong maxCorner = new LatLong(boundingBox.maxLatitude, boundingBox.maxLongitude);
    this.mapView.getMapViewProjection();
    android.graphics.Point minPoint = new android.graphics.Point();
    android.graphics.Point maxPoint = new android.graphics.Point();
    byte zoomLevel = 0;
    byte nextZoomLevel;
    // raise the zoom level while the box still fits into the view
    for (; zoomLevel < 19; zoomLevel = nextZoomLevel) {
      nextZoomLevel = (byte) (zoomLevel + 1);
      latLongToPoint(minCorner, minPoint, nextZoomLevel);
      latLongToPoint(maxCorner, maxPoint, nextZoomLevel);
      // Screen y grows southward, so the minimum-latitude corner has the larger y. The first level
      // at which the box overflows stops the loop, and the previous level is used. If level 5 fits
      // and level 6 does not, the zoom becomes 5. If even level 1 overflows, it becomes 0, and if
      // every level fits, it becomes 19.
      if ((maxPoint.x - minPoint.x > width) || (minPoint.y - maxPoint.y > height)) {
        break;
      }
    }

    this.mapView.setZoomLevel(zoomLevel);

    return true;
  }

  @Override
  public MapMarker addMarker(double latitude, double longitude, Bitmap bitmap, float centerX, float centerY, long id) {
    Bitmap icon = bitmap;
    // With no bitmap, the default icon and its anchors replace the anchor values that were passed
    // in.
    if (bitmap == null) {
      icon = MapModel.defaultIcon;
      centerX = MapModel.defaultAnchorX;
      centerY = MapModel.defaultAnchorY;
    }


    Marker layerMarker = new Marker(new LatLong(latitude, longitude), null, 0, 0);
    // The remove callback drops the marker from MarkerCache's id map.
    MapsforgeMarker marker = new MapsforgeMarker(this, this.mapView.getLayerManager().getLayers(), id, layerMarker, new MapsforgeMarker.RemoveListener() {
      @Override
      public void onRemoved(MapsforgeMarker removedMarker)
      {
        markerCache.removeMarker(removedMarker);
      }
    });
    // Only positive ids are registered, so markers with id -1 are never looked up through
    // MapContext.
    if (id > 0L) {
      this.markerCache.putMarkerId(marker, id);
    }

    // If the default icon is also null, no bitmap is set.
    if (icon != null) {
      marker.setBitmap(icon, centerX, centerY);
    }
    marker.moveTo(latitude, longitude);
    return marker;
  }

  @Override
  public void setZoomLevel(int zoomLevel) {
    int nLevel = toZoom(zoomLevel);
    // Levels outside the view's range are ignored, not clamped.
    if ((nLevel < this.mapView.getModel().mapViewPosition.getZoomLevelMin()) || (nLevel > this.mapView.getModel().mapViewPosition.getZoomLevelMax())) {
      return;
    }
    mapView.getModel().mapViewPosition.setZoomLevel((byte) nLevel);
  }

  @Override
  public void setTrack(UserProfile profile, TrackPoint trackPoint) {
    if (currentMarker != null) {
      currentMarker.clear();
      currentMarker = null;
    }
    // A null point only removes the existing marker.
    if (trackPoint == null) {
      return;
    }
    // The last argument is true only when trackPoint is the very object held in profile.settings.
    // This matches how MarkerCache flags a profile's latest point.
    Bitmap bitmap = bitmapFactory.renderInfoBitmap(profile, trackPoint, profile.settings == trackPoint);
    // TrackPoint holds its position crosswise: latitude in longitude and the other way round.
    MapMarker marker = addMarker(trackPoint.longitude, trackPoint.latitude, bitmap, 0.5F, 1.0F, -1L);
    // Storing the point and profile lets MarkerCache rebuild this marker's info view later.
    markerCache.setCurrent((MapsforgeMarker) marker, trackPoint, profile);
    currentMarker = marker;
  }

  @Override
  public void setTracks(List trackPoints) {
    List<LatLong> latLongs = new ArrayList<>();
    for (GeoPoint2 geoPoint : (List<GeoPoint2>) trackPoints) {
      latLongs.add(new LatLong(geoPoint.latitude, geoPoint.longitude));
    }
    BoundingBox boundingBox = new BoundingBox(latLongs);
    zoomToBoundingBox(boundingBox);
  }

  @Override
  public void destroy() {
    mapView = null;
  }

  @Override
  public BoundingShape addCircle(double value1, double value2, double value3, double value4, boolean flag, int fillColor, float strokeWidth, int strokeColor) {
    org.mapsforge.core.graphics.Paint strokePaint = AndroidGraphicFactory.INSTANCE.createPaint();
    org.mapsforge.core.graphics.Paint fillPaint = AndroidGraphicFactory.INSTANCE.createPaint();
    fillPaint.setColor(fillColor);
    fillPaint.setStyle(Style.FILL);
    strokePaint.setColor(strokeColor);
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setStyle(Style.STROKE);
    Polygon polygon = new Polygon(fillPaint, strokePaint, AndroidGraphicFactory.INSTANCE);
    PolygonOverlay polygonOverlay = new PolygonOverlay(this.mapView.getLayerManager().getLayers(), polygon);
    polygonOverlay.setBounds(value1, value2, value3, value4, flag);
    polygonOverlay.setFillColor(fillColor);
    polygonOverlay.setStrokeColor(strokeColor);
    polygonOverlay.setStrokeWidth(strokeWidth);
    return polygonOverlay;
  }

  @Override
  public void setTouchListener(TouchTester touchListener) {
    tapListener = touchListener;
  }

  @Override
  public GeoPoint2 getCenter() {
    return new GeoPoint2(mapView.getModel().mapViewPosition.getCenter().latitude,
            mapView.getModel().mapViewPosition.getCenter().longitude);
  }

  @Override
  public int getZoomLevel() {
    // Clamps the byte zoom level at 0.
    return nonNegative(this.mapView.getModel().mapViewPosition.getZoomLevel());
  }

  @Override
  public void animateTo(double latitude, double longitude, float zoom) {
    // Coordinates outside the Mercator range leave the center unchanged.
    if(isValidLatLong(latitude, longitude)) {
      this.mapView.getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
    }
  }

  @Override
  public boolean isLoaded() {
    return false;
  }

  /**
   * The cache decides whether a track info view or a label is rendered.
   */
  public Bitmap getMarkerBitmap(MapsforgeMarker marker) {
    return this.markerCache.getMarkerBitmap(marker);
  }

  @Override
  public TrackOverlay addPolyline(float strokeWidth, int color) {
    org.mapsforge.core.graphics.Paint strokePaint = AndroidGraphicFactory.INSTANCE.createPaint();
    strokePaint.setColor(color);
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setStyle(Style.STROKE);
    Polyline polyLine = new Polyline(strokePaint, AndroidGraphicFactory.INSTANCE);
    return new PolylineOverlay(this.mapView.getLayerManager().getLayers(), polyLine);
  }

  @Override
  public MapMarker addMarkerAt(GeoPoint2 geoPoint, long id) {
    // Passing no bitmap selects the default icon, whose anchors overwrite the 0 values given here.
    return addMarker(geoPoint.latitude, geoPoint.longitude, null, 0.0F, 0.0F, id);
  }

  /**
   * Opens a new MapFile on every call. Returns null when no path is set, the path does not
   * resolve, or the file is missing or unreadable. The caller must close the file it gets.
   */
  protected MapFile getMapFile() {
    String path = this.mapFilePath;
    MapFile mapFile = null;
    File file;
    if (path != null) {
      file = MapsforgeMapSelectionActivity.resolveFile(path);
    } else {
      file = null;
    }
    if (file == null || !file.exists() || !file.canRead()) {
      file = null;
    }
    return file != null ? new MapFile(file) : mapFile;
  }

  /**
   * Dismisses the current info or label marker, after clearing it from MarkerCache, and deselects
   * the selected marker. Returns true if either one was present.
   */
  @Override
  public boolean isMapReady() {
    boolean result = false;
    if (this.currentMarker != null) {
      this.markerCache.clearCurrent((MapsforgeMarker) this.currentMarker);
      this.currentMarker.clear();
      this.currentMarker = null;
      result = true;
    }

    if(this.selectedItem != null) {
      this.selectedItem.deselect();
      this.selectedItem = null;
      result = true;
    }

    return result;
  }

  @Override
  public MapOverlay addResizableShape(double latitude, double longitude, double radius, int fillColor, float strokeWidth, int strokeColor) {

    org.mapsforge.core.graphics.Paint strokePaint = AndroidGraphicFactory.INSTANCE.createPaint();
    org.mapsforge.core.graphics.Paint fillPaint = AndroidGraphicFactory.INSTANCE.createPaint();
    fillPaint.setColor(fillColor);
    fillPaint.setStyle(Style.FILL);
    strokePaint.setColor(strokeColor);
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setStyle(Style.STROKE);
    // The circle is created at the given center and radius with separate fill and stroke paints.
    // CircleOverlayAdapter then adds it to the layer list.
    org.mapsforge.map.layer.overlay.Circle circle = new org.mapsforge.map.layer.overlay.Circle(new LatLong(latitude, longitude), (float) radius, fillPaint, strokePaint);
    return new CircleOverlayAdapter(this.mapView.getLayerManager().getLayers(), circle);
  }

  /**
   * Long presses and taps pass only the geographic coordinates on to the touch listener, if one is
   * set.
   */
  public void onLongPress(LatLong coordinates, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
    if (tapListener != null) {
      tapListener.isNear(coordinates.latitude, coordinates.longitude);
    }
  }

  public void onTap(LatLong coordinates, org.mapsforge.core.model.Point viewPosition, org.mapsforge.core.model.Point tapPoint) {
    if (tapListener != null) {
      tapListener.contains2(coordinates.latitude, coordinates.longitude);
    }
  }

  /**
   * Dismisses any current label and any previously selected marker before recording the new one.
   */
  public void setSelectedItem(MapsforgeMarker marker) {
    isMapReady();
    selectedItem = marker;
  }

  /**
   * Only resets MarkerCache's current entry. The marker's remove callback drops the id mapping
   * separately.
   */
  public void removeMarker(MapsforgeMarker marker) {
    this.markerCache.clearCurrent(marker);
  }

  @Override
  public boolean isInRange(double latitude, double longitude, float radius) {
    // Without a readable map file, nothing is looked up and false is returned.
    MapFile mapFile = getMapFile();
    if (mapFile == null) {
      return false;
    }
    LatLong coordinates = new LatLong(latitude, longitude);
    // The search radius in pixels is capped at 32 times the display's scale factor.
    float maxRange = this.mapView.getModel().displayModel.getScaleFactor() * 32.0F;
    // 9.223372E18F (Long.MAX_VALUE as float) falls back to the default range
    int radiusCompare = radius > 9.223372E18F ? 1 : radius == 9.223372E18F ? 0 : -1;
    // The given radius is used only when it is not the sentinel, is non-negative and is below the
    // cap; otherwise the cap applies. With scale factor 2 the cap is 64, so a radius of 20 gives
    // 20, while 100, -1 or NaN give 64.
    float range = radiusCompare != 0 && radius >= 0.0F && radius < maxRange ? radius : maxRange;
    long mapSize = MercatorProjection.getMapSize(this.mapView.getModel().mapViewPosition.getZoomLevel(),
            this.mapView.getModel().displayModel.getTileSize());
    double pixelX = MercatorProjection.longitudeToPixelX(coordinates.longitude, mapSize);
    double pixelY = MercatorProjection.latitudeToPixelY(coordinates.latitude, mapSize);
    double rangePixels = range;
    // The square of ±range pixels around the point, at the current zoom, is converted to the span
    // of tiles that readLabels reads.
    int minTileX = MercatorProjection.pixelXToTileX(pixelX - rangePixels,
            this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
    int maxTileX = MercatorProjection.pixelXToTileX(pixelX + rangePixels,
            this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
    int minTileY = MercatorProjection.pixelYToTileY(pixelY - rangePixels,
            this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
    int maxTileY = MercatorProjection.pixelYToTileY(pixelY + rangePixels,
            this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize());
    MapReadResult mapReadResult = mapFile.readLabels(new Tile(minTileX, minTileY,
            this.mapView.getModel().mapViewPosition.getZoomLevel(), this.mapView.getModel().displayModel.getTileSize()),
            new Tile(maxTileX, maxTileY, this.mapView.getModel().mapViewPosition.getZoomLevel(),
            this.mapView.getModel().displayModel.getTileSize()));
    // The file is closed right after the single read. Everything below works on the returned
    // result.
    mapFile.close();
    // Identical tag blocks from different features are shown only once.
    Set shownEntries = new HashSet<>();
    // "name" first, the rest alphabetically by key
    Comparator tagComparator = new Comparator() {
      public int compareTags(Tag tag1, Tag tag2) {
        if (tag1.key.equals("name")) {
          return -1;
        }
        if (tag2.key.equals("name")) {
          return 1;
        }
        return tag1.key.compareTo(tag2.key);
      }

      @Override
      public int compare(Object tag1, Object tag2) {
        return compareTags((Tag) tag1, (Tag) tag2);
      }
    };
    LatLong nearestPosition = null;
    double nearestDistance = Double.MAX_VALUE;
    String tagInfo = "";
    boolean result = false;
    for (PointOfInterest pointOfInterest : mapReadResult.pointOfInterests) {
      // Distance is measured in screen pixels through the view's projection, which is the same
      // unit as rangePixels.
      double distance = this.mapView.getMapViewProjection().toPixels(pointOfInterest.position)
              .distance(this.mapView.getMapViewProjection().toPixels(coordinates));
      if (distance > rangePixels) {
        continue;
      }
      // A TreeSet treats tags the comparator calls equal as duplicates. So when two tags share a
      // key other than name, only the first is kept.
      TreeSet sortedTags = new TreeSet<>(tagComparator);
      sortedTags.addAll(pointOfInterest.tags);
      String entryInfo = "";
      for (Tag tag : (TreeSet<Tag>) sortedTags) {
        // Keys starting with osmc or bBoxWeight are hidden. Only a POI with at least one shown tag
        // can become the nearest position and set the result.
        if (!tag.key.startsWith("osmc") && !tag.key.startsWith("bBoxWeight")) {
          entryInfo = entryInfo + "\n" + tag.key + ": " + tag.value;
          if (distance < nearestDistance) {
            nearestPosition = pointOfInterest.position;
            nearestDistance = distance;
          }
          result = true;
        }
      }
      if (entryInfo.length() > 0 && shownEntries.add(entryInfo)) {
        if (tagInfo.length() > 0) {
          // Blocks are separated by a dashed line. Each tag line starts with a newline, which the
          // final trim removes from the front.
          tagInfo = tagInfo + "\n-------";
        }
        tagInfo = tagInfo + entryInfo;
      }
    }

    ways:
    for (Way way : mapReadResult.ways) {
      // Only the outer ring of a closed way is tested for containing the point. Without an
      // explicit radius, any closed way that encloses the point adds its tags.
      if (LatLongUtils.isClosedWay(way.latLongs[0]) && LatLongUtils.contains(way.latLongs[0], coordinates)) {
        if (radiusCompare != 0 && radius >= 0.0F) {
          // with an explicit radius only ways collapsed to a single point count
          for (LatLong wayPoint : way.latLongs[0]) {
            if (LatLongUtils.distance(way.latLongs[0][0], wayPoint) > 0.001) {
              continue ways;
            }
          }
        }
        TreeSet sortedTags = new TreeSet<>(tagComparator);
        sortedTags.addAll(way.tags);
        String entryInfo = "";
        for (Tag tag : (TreeSet<Tag>) sortedTags) {
          if (!tag.key.startsWith("osmc") && !tag.key.startsWith("bBoxWeight")) {
            entryInfo = entryInfo + "\n" + tag.key + ": " + tag.value;
            result = true;
          }
        }
        if (entryInfo.length() > 0 && shownEntries.add(entryInfo)) {
          if (tagInfo.length() > 0) {
            tagInfo = tagInfo + "\n-------";
          }
          tagInfo = tagInfo + entryInfo;
        }
      }
    }

    // The label goes to the nearest shown POI, or to the queried coordinates when only ways
    // matched. It replaces any current marker.
    if (result) {
      showLabelMarker(nearestPosition != null ? nearestPosition.latitude : coordinates.latitude, nearestPosition != null ? nearestPosition.longitude : coordinates.longitude, "OSM Tags", tagInfo.trim());
    }
    return result;
  }

  @Override
  public GeoPoint2 toGeoPoint(android.graphics.Point point) {
    // Uses the projection built at construction, so the pixels are relative to this view.
    LatLong latLong = projection.fromPixels(point.x, point.y);
    GeoPoint2 geoPoint2 = new GeoPoint2();
    geoPoint2.longitude = latLong.longitude;
    geoPoint2.latitude = latLong.latitude;

    return geoPoint2;
  }

  /**
   * The shape must be a PolygonOverlay, such as addCircle returns, or the cast fails.
   */
  @Override
  public void setBoundingShape(BoundingShape boundingShape, boolean visible) {
    ((PolygonOverlay) boundingShape).setVisible(visible);
  }

  @Override
  public android.graphics.Point toScreenPoint(double latitude, double longitude) {
    org.mapsforge.core.model.Point pixelPoint = projection.toPixels(new LatLong(latitude, longitude));

    // Fractional pixel coordinates are truncated toward zero.
    return new android.graphics.Point((int)pixelPoint.x, (int)pixelPoint.y);
  }
}
