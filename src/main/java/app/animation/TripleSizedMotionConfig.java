/*
 * Adds start, middle and end sizes to the themed timing. Each is read once from dimension
 * resources, and getDimension scales each one to pixels for the current display density.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

public class TripleSizedMotionConfig extends MotionConfig {
  private final float sizeEnd;
  private final float sizeMid;
  private final float sizeStart;

  public TripleSizedMotionConfig(View view) {
    super(view);
    Resources resources = view.getResources();
    this.sizeStart = resources.getDimension(res.Dimens.tripleSizeStart);
    this.sizeEnd = resources.getDimension(res.Dimens.tripleSizeEnd);
    this.sizeMid = resources.getDimension(res.Dimens.tripleSizeMid);
  }
}
