// Stand-in for simplecropimage's eu.janmuller.android.simplecropimage.Util (the crop library is
// not served): the bitmap helper PhotoUploadActivity calls.
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class Util {
	private Util() {
	}

	/** A new bitmap turned clockwise by the given degrees; the source itself for 0 or null. */
	public static Bitmap rotateImage(Bitmap source, int degrees) {
		if (source == null || degrees % 360 == 0) return source;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
	}
}
