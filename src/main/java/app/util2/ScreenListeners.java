package app.util2;

/**
 * Callbacks a screen's content fragment answers for its activity.
 */
public class ScreenListeners {
    public interface ScreenListener {
        /**
         * Returns true when the back press was handled.
         */
        boolean onBackPressed();

        boolean isMapOverlayEnabled();
    }
}
