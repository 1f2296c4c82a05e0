/*
 * Reads animation timing from the view's theme once, at construction. It resolves an easing curve,
 * with a cubic curve through control points (0,0) and (0,1) as the default. It also resolves long,
 * medium and short durations, with 300, 150 and 100 as their defaults.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

public abstract class MotionConfig {
  private final TimeInterpolator interpolator;
  protected final int longDuration;
  protected final int mediumDuration;
  protected final int shortDuration;
  protected final View view;

  public MotionConfig(View view) {
    this.view = view;
    Context context = view.getContext();
    this.interpolator = ThemeMotion.resolveInterpolator(context, res.FlagAttrs.motionEasing, androidx.core.view.animation.PathInterpolatorCompat.create(0.0F, 0.0F, 0.0F, 1.0F));
    this.longDuration = ThemeMotion.resolveInteger(context, res.FlagAttrs.motionDurationLong, 300);
    this.mediumDuration = ThemeMotion.resolveInteger(context, res.FlagAttrs.motionDurationMedium, 150);
    this.shortDuration = ThemeMotion.resolveInteger(context, res.FlagAttrs.motionDurationShort, 100);
  }
}
