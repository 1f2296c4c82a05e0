/*
 * Adds a start size and an end size to the themed timing. Both are read once from dimension
 * resources, which getDimension returns in pixels for the current display.
 */
package app.animation;

import android.content.res.Resources;
import android.view.View;

public class SizedMotionConfig extends MotionConfig {
  private final float sizeEnd;
  private final float sizeStart;

  public SizedMotionConfig(View view) {
    super(view);
    Resources resources = view.getResources();
    this.sizeStart = resources.getDimension(res.Dimens.sizeStart);
    this.sizeEnd = resources.getDimension(res.Dimens.sizeEnd);
  }
}
