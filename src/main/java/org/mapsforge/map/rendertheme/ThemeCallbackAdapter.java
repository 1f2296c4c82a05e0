/*
 * Supplies pass-through defaults for ThemeCallback: each hook returns the color, bitmap or text it
 * received unchanged, so a subclass overrides only the hooks whose values it wants to alter during
 * rendering.
 */
package org.mapsforge.map.rendertheme;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.layer.renderer.PolylineContainer;
import org.mapsforge.map.rendertheme.renderinstruction.RenderInstruction;

public abstract class ThemeCallbackAdapter implements ThemeCallback {

	public int getColor(PolylineContainer polylineContainer, int color) {
		return color;
	}

	@Override
	public int getColor(RenderInstruction renderInstruction, int color) {
		return color;
	}

	public Bitmap getBitmap(Bitmap bitmap){
		return bitmap;
	}

	public String getText(PointOfInterest poi, String text) {
		return text;
	}

	public String getText(PolylineContainer polylineContainer, String text) {
		return text;
	}
}
