/*
 * Wraps a Mapsforge Circle layer as a MapOverlay. The constructor adds the circle to the layer
 * list, moveTo and the setters change it in place, and clear removes and destroys it. After clear
 * the circle field is null, so no other method may be called.
 */
package app.map3;

import app.map.MapOverlay;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.overlay.Circle;

public class CircleOverlayAdapter implements MapOverlay {
   private Circle circle;
   private final Layers layers;
   private MapOverlay.DragHelper overlayHandle;

   public CircleOverlayAdapter(Layers layers, Circle circle) {
      layers.add(circle);
      this.layers = layers;
      this.circle = circle;
      this.overlayHandle = new MapOverlay.DragHelper(this);
   }

   @Override
   public void clear() {
      this.layers.remove(this.circle);
      this.circle.onDestroy();
      this.circle = null;
   }

   @Override
   public void moveTo(double latitude, double longitude) {
      this.circle.setLatLong(new LatLong(latitude, longitude));
      this.circle.requestRedraw();
   }

   @Override
   public MapOverlay.DragHelper getDragHelper() {
      return this.overlayHandle;
   }

   /**
    * The paint setters change the stroke or fill in place and do not request a redraw.
    */
   @Override
   public void setStrokeColor(int color) {
      this.circle.getPaintStroke().setColor(color);
   }

   @Override
   public double getLongitude() {
      return this.circle.getPosition().longitude;
   }

   @Override
   public double getLatitude() {
      return this.circle.getPosition().latitude;
   }

   @Override
   public void setStrokeWidth(float width) {
      this.circle.getPaintStroke().setStrokeWidth(width);
   }

   @Override
   public void setVisible(boolean visible) {
      this.circle.setVisible(visible);
      this.circle.requestRedraw();
   }

   @Override
   public double getTolerance() {
      // The tolerance that is reported is the circle's current radius.
      return (double) this.circle.getRadius();
   }

   @Override
   public void setRadius(double radius) {
      // The negated test also catches NaN, so both negative and NaN radii become 0.
      if(!(radius >= 0.0D)) {
         radius = 0.0D;
      }

      // Writes the radius only when it changed, but always requests a redraw.
      if((double)this.circle.getRadius() != radius) {
         this.circle.setRadius((float)radius);
      }

      this.circle.requestRedraw();
   }

   @Override
   public void setFillColor(int color) {
      this.circle.getPaintFill().setColor(color);
   }
}
