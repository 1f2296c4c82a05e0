package app.anim;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * The middle step of the map overlay: keeps the overlay fully shown for its duration.
 */
public class LoadingAnimation extends Animation {
    public LoadingAnimation() {
        setFillAfter(true);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.setAlpha(1.0f);
    }
}
