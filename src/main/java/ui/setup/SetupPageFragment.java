/*
 * Base class for wizard pages: it holds the shared results map, the wizard step listener and an
 * optional action listener, and gives subclasses notifyWizard and dispatchResult, each of which
 * does nothing when its target is unset. Whenever a page becomes visible, or its view is created
 * while it is visible, it schedules a delayed stepwise scroll that brings the subclass-provided
 * content view into sight within the subclass-provided scroll view.
 */
package ui.setup;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.telriria.realtimetracker2.ui.activity.SetupWizardActivity;

import java.util.Map;

public abstract class SetupPageFragment extends Fragment {

    protected Map results;
    protected Handler handler;
    protected SetupWizardActivity.OnStepFinishedListener wizard;
    protected ResultListener listener;

    public enum WizardAction {
        RESTART, BACK, CLOSE
    }

    public interface ResultListener {
        void onResult(WizardAction action);
    }

    /**
     * The default of null disables auto-scroll; a subclass must override both getters to enable
     * it.
     */
    protected View getContentView() {
        return null;
    }

    protected ScrollView getScrollView() {
        return null;
    }

    /**
     * The Handler is bound to the looper of the thread that constructs the fragment, and that
     * looper runs the delayed scroll steps.
     */
    public SetupPageFragment() {
        handler = new Handler();
    }

    public void setResults( Map results ) {
        this.results = results;
    }

    public void setWizard(SetupWizardActivity.OnStepFinishedListener wizard) {
        this.wizard = wizard;
    }

    public void setListener( ResultListener listener) { this.listener = listener; }

    protected abstract void onPageShown();

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);
        // onPageShown runs on every visibility change, hidden as well as shown, so overrides must
        // not assume the page is on screen.
        onPageShown();
        if ( isVisibleToUser ) {
            scheduleAutoScroll();
        }
    }

    protected void notifyWizard( boolean canGoForward) {
        if ( wizard != null ) {
            wizard.onStepFinished(canGoForward);
        }
    }

    protected void dispatchResult( WizardAction action ) {
        if ( listener != null ) {
            listener.onResult(action);
        }
    }

    // scrolls in steps of 2 pixels until the bottom of the view plus a margin of 60 is visible
    public void scrollToView( final ScrollView scrollView, final View view, int yOffset ) {

        // A negative yOffset means the offset is computed: the distance from the visible bottom of
        // the scroll view to the bottom of the view's hit rect, plus 60. For example a view bottom
        // at 900 with the viewport bottom at 800 gives 160, which takes 80 steps of 2 pixels, one
        // every 10 ms; an odd 161 scrolls 162 because the last step still moves 2. A result of
        // zero or less scrolls nothing.
        if ( yOffset < 0 ) {
            Rect scrollBounds = new Rect();
            View v2 = view;
            v2.getHitRect(scrollBounds);

            Rect scrollViewBounds = new Rect(scrollView.getScrollX(), scrollView.getScrollY(), scrollView.getScrollX() + scrollView.getWidth(), scrollView.getScrollY() + scrollView.getHeight());

            yOffset = (scrollBounds.bottom - scrollViewBounds.bottom) + 60;
        }

        if ( yOffset > 0 ) {
            final int newYOffset = yOffset - 2;
            scrollView.scrollBy(0, 2);

            // Stops once the remaining offset reaches zero or below, which ends the chain of
            // posted steps.
            if (newYOffset > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollToView(scrollView, view, newYOffset);
                    }
                }, 10);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Covers a view created while the page is already visible, because an earlier
        // setMenuVisibility call found no views to scroll and scheduled nothing.
        if ( isVisible() ) {
            scheduleAutoScroll();
        }
    }

    protected void scheduleAutoScroll() {
        // Both views are captured now; if either is null, nothing is scheduled.
        final ScrollView scrollView = getScrollView();
        final View view = getContentView();

        if (scrollView != null && view != null) {
            // scroll to the content view after a delay of one second
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollToView(scrollView, view, -1);
                }
            }, 1000);
        }
    }


}
