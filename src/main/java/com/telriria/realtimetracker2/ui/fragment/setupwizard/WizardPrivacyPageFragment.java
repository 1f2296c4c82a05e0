package com.telriria.realtimetracker2.ui.fragment.setupwizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.telriria.realtimetracker2.R;

import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.ConsentFormUtils;
import unnamed.ConsentHost;
import unnamed.ConsentManager;
import unnamed.PermissionUtils;

/**
 * Setup wizard page for privacy and ad-consent settings.
 *
 * <p>With the "standalone" argument the page shows its own app bar with
 * back navigation instead of the page title.
 */
public final class WizardPrivacyPageFragment extends BaseFragment {

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_wizard_privacy, container, false);
    }

    @Override
    public final void onStop() {
        // Clears the listener set in onStart, so a consent update arriving while the page is
        // stopped does not trigger a dialog post.
        super.onStop();
        // Stop listening for consent updates while the page is not visible.
        BaseActivity ctx = getHostActivity();
        // A host that is not a ConsentHost has no manager, and there is nothing to clear.
        ConsentHost host = (ctx instanceof ConsentHost) ? (ConsentHost) ctx : null;
        ConsentManager manager = (host != null) ? host.consentManager() : null;
        if (manager != null) {
            manager.setOnUpdateListener(null);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // While the consent status is still unknown, wait for the consent
        // manager's update before posting the consent dialog.
        BaseActivity ctx = getHostActivity();
        ConsentHost host = (ctx instanceof ConsentHost) ? (ConsentHost) ctx : null;
        ConsentManager manager = (host != null) ? host.consentManager() : null;
        if (manager != null) {
            // Only the three listed statuses count as known; any other value defers the dialog
            // until the manager reports an update.
            switch (PermissionUtils.consentInfo(manager.context).status()) {
                case 1: /* NOT_REQUIRED */
                case 2: /* REQUIRED */
                case 3: /* OBTAINED */
                    break;
                default:
                    // The return skips the immediate post; the listener posts later instead.
                    manager.setOnUpdateListener(status -> postConsentDialog());
                    return;
            }
        }
        // This is also reached when there is no manager at all.
        postConsentDialog();
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        boolean standalone = getArguments() != null
                && getArguments().getBoolean("standalone", false);
        if (standalone) {
            // AppBar variant: back button instead of the page title.
            AppBarLayout appbar = view.findViewById(R.id.appbar);
            appbar.setVisibility(View.VISIBLE);
            MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setNavigationOnClickListener(v -> navigateBack(true));

            TextView title = view.findViewById(R.id.tv_title);
            title.setVisibility(View.GONE);
        }

        // The consent block is always shown on this page.
        view.findViewById(R.id.layout_consent_block).setVisibility(View.VISIBLE);

        MaterialButton privacy = view.findViewById(R.id.btn_privacy_settings);
        privacy.setOnClickListener(v -> showConsentDialog());

        MaterialButton removeAds = view.findViewById(R.id.btn_remove_ads_wizard);
        removeAds.setOnClickListener(v -> navigateForPurchase());

        MaterialButton decideLater = view.findViewById(R.id.btn_decide_later);
        decideLater.setOnClickListener(v -> navigateNext(false));
    }

    @Override
    public final void configureHost() {
        // Nothing to configure on this page.
    }

    /** Posts the consent dialog on the UI handler if a consent form is available. */
    public final void postConsentDialog() {
        Context ctx = getContextOrNull();
        // An update can arrive after the fragment detaches; without a context nothing is shown.
        if (ctx == null) return;
        if (!ConsentFormUtils.isConsentFormAvailable(ctx)) return;
        // Posting defers the dialog to a later UI loop pass instead of showing it inside this
        // callback.
        uiHandler.post(this::showConsentDialog);
    }
}
