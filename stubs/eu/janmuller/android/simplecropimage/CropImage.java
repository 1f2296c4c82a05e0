// Stand-in for simplecropimage's eu.janmuller.android.simplecropimage.CropImage activity (the crop
// library is not served): crops the image at extra "image-path" in place, without a screen, to a
// centred square (or to extra "aspect" = width/height), after turning it by extra
// "initial_rotation_angle"; it finishes RESULT_OK with "image-path". Needs a manifest entry.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String path = in.getStringExtra("image-path");
		Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
		if (source != null && save(crop(Util.rotateImage(source, in.getIntExtra("initial_rotation_angle", 0)),
				in.getDoubleExtra("aspect", 1.0)), path)) {
			setResult(RESULT_OK, new Intent().putExtra("image-path", path));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private static Bitmap crop(Bitmap source, double aspect) {
		int w = source.getWidth(), h = source.getHeight();
		int side = Math.min(w, h), cropW = side, cropH = side;
		if (aspect > 0 && aspect < 1) cropW = Math.max(1, (int) (side * aspect));
		else if (aspect > 1) cropH = Math.max(1, (int) (side / aspect));
		return Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
	}

	private static boolean save(Bitmap bitmap, String path) {
		Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		try (OutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(format, 90, out);
		} catch (IOException e) {
			return false;
		}
	}
}
