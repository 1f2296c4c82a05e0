/*
 * Shared helpers for activities whose panel offers track loading as a premium feature, which
 * requires a terms checkbox to be ticked first. For any other feature the terms block is hidden
 * and the checks pass.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telriria.realtimetracker2.R;

import app.account.AccountFragment;
import tracking.PremiumFeature;

public abstract class TrackLoadingBaseActivity extends NavigationDrawerActivity {

    private Handler handler7 = new Handler();


    /**
     * Returns true unless the feature is TRACK_LOADING and trackLoadingCheckbox is unticked. In
     * that case it also shows a cancelable dialog with the trackLoadingTerms message.
     */
    protected boolean confirmTrackLoading(final View panel, final PremiumFeature feature)
    {
        boolean loadTrack = true;
        if (feature == PremiumFeature.TRACK_LOADING)
        {
            if (!((CheckBox) panel.findViewById(R.id.trackLoadingCheckbox)).isChecked())
            {
                new AlertDialog.Builder(this).setCancelable(true).setNeutralButton(R.string.ok, null).setMessage(R.string.trackLoadingTerms).show();
                loadTrack = false;
            }
        }
        return loadTrack;
    }

    /**
     * Three-way answer: the checkbox state for TRACK_LOADING, and null for any other feature,
     * where the terms do not apply.
     */
    protected Boolean isTrackLoadingAccepted(final View panel, final PremiumFeature feature)
    {
        if (feature == PremiumFeature.TRACK_LOADING)
        {
            return ((CheckBox) panel.findViewById(R.id.trackLoadingCheckbox)).isChecked();
        }
        return null;
    }
    /**
     * Shows the terms block only for TRACK_LOADING and fills its text as clickable HTML.
     */
    protected void updateTermsView(final View panel, final PremiumFeature feature) {
        panel.findViewById(R.id.trackLoadingTerms).setVisibility(feature == PremiumFeature.TRACK_LOADING ? View.VISIBLE : View.GONE);
        if (feature == PremiumFeature.TRACK_LOADING) {
            TextView termsView = ((TextView) panel.findViewById(R.id.trackLoadingText));
            String termsHtml = getResources().getString(R.string.trackLoadingTermsFull);
            // The link is inserted by replacing an empty href, so a string without one falls back
            // to the English text. The anchor may come first in the string.
            if (!termsHtml.matches(".*<a href=\"\">.+</a>.*")) {
                termsHtml = "I have read and accept the <a href=\"\">terms and conditions for Track Loading</a>.";
            }
            termsHtml = termsHtml.replace("href=\"\"", "href=\"" + "https://www.tracker.example/realtimetracker/index.php?page=tac_trackloading&app=1" + "\"");
            termsView.setText(AccountFragment.fromHtmlCompat(termsHtml));
            // Without LinkMovementMethod the link would render but would not respond to taps.
            termsView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
