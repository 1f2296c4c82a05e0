// Stand-in for simplecropimage's eu.janmuller.android.simplecropimage.CropImageView (the crop
// library is not served): an ImageView that fits its bitmap and outlines its highlight views.
package eu.janmuller.android.simplecropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

public class CropImageView extends ImageView {
	public final ArrayList<HighlightView> mHighlightViews = new ArrayList<>();

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap);
	}

	public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean resetSupp) {
		setImageBitmap(bitmap.bitmap);
	}

	/** This stand-in does not zoom: the scale over the fitted image is always 1. */
	public float getScale() {
		return 1F;
	}

	/** The fitted image is always centred. */
	public void center(boolean horizontal, boolean vertical) {
	}

	public void add(HighlightView highlight) {
		mHighlightViews.add(highlight);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		for (HighlightView highlight : mHighlightViews) highlight.draw(canvas, getImageMatrix());
		canvas.restore();
	}
}
