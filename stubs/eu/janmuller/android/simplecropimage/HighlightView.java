// Stand-in for simplecropimage's eu.janmuller.android.simplecropimage.HighlightView (the crop
// library is not served): a fixed crop rectangle in image coordinates that CropImageView outlines.
package eu.janmuller.android.simplecropimage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class HighlightView {
	private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF cropRect = new RectF();
	private boolean focused;

	/** The owning view draws this highlight; the flag is accepted for the caller and not used. */
	public HighlightView(View owner, boolean unused) {
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(3f);
	}

	/** Takes the crop rectangle as given; the matrix, image rectangle and flags are not used. */
	public void setup(Matrix imageMatrix, Rect imageRect, RectF cropRect, boolean circle, boolean maintainAspectRatio) {
		this.cropRect = new RectF(cropRect);
	}

	/** The crop in image pixels. */
	public Rect getCropRect() {
		return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
	}

	public void setFocus(boolean focused) {
		this.focused = focused;
	}

	void draw(Canvas canvas, Matrix imageMatrix) {
		RectF onScreen = new RectF();
		imageMatrix.mapRect(onScreen, cropRect);
		outline.setColor(focused ? Color.rgb(255, 136, 0) : Color.WHITE);
		canvas.drawRect(onScreen, outline);
	}
}
