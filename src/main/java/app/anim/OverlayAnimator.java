package app.anim;

import android.view.View;
import android.view.animation.Animation;

/**
 * Plays a sequence of animations on one view, each step starting when the one before ends.
 */
public class OverlayAnimator implements Animation.AnimationListener {
    private final View view;
    private final Animation[] steps;
    private int step = -1;

    public OverlayAnimator(View view, Animation[] steps) {
        this.view = view;
        this.steps = steps;
        for (Animation a : steps) {
            a.setAnimationListener(this);
        }
    }

    public boolean isRunning() {
        return step >= 0;
    }

    public boolean isAtStep(int index) {
        return step == index;
    }

    public void start() {
        play(0);
    }

    /**
     * Goes on from the given step of the sequence.
     */
    public void jumpTo(Animation animation) {
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == animation) {
                play(i);
                return;
            }
        }
    }

    private void play(int index) {
        step = index;
        view.clearAnimation();
        view.startAnimation(steps[index]);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (step < 0 || steps[step] != animation) return;
        if (step + 1 < steps.length) {
            // posted, as a view must not start an animation from inside the end of another
            final int next = step + 1;
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (step == next - 1) play(next);
                }
            });
        } else {
            step = -1;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
