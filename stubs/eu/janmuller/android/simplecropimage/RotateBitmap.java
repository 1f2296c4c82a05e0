// Stand-in for simplecropimage's eu.janmuller.android.simplecropimage.RotateBitmap (the crop
// library is not served): a bitmap handed to CropImageView.
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;

public class RotateBitmap {
	final Bitmap bitmap;

	public RotateBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
