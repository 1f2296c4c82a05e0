package com.telriria.realtimetracker2.ui.fragment.setupwizard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.activity.MainActivity;

import java.util.LinkedHashMap;

import unnamed.BaseActivity;
import unnamed.BaseFragment;
import unnamed.ChatLoader;
import unnamed.MapUtils;
import unnamed.PermissionLauncher;
import unnamed.PermissionRequestContract;
import unnamed.PermissionState;
import unnamed.PermissionStep;
import unnamed.PermissionUtils;
import unnamed.ThemeUtils;
import unnamed.ToastUtils;
import unnamed.ValuePair;
import unnamed.ViewUtils;

/**
 * Setup wizard page that shows all runtime permissions on one screen.
 *
 * <p>The primary button always requests the next missing permission
 * (location -> background location -> notifications -> continue); the
 * step is recomputed by {@link #refreshUi} whenever the page is shown.
 *
 * <p>With the "standalone" argument the page shows its own app bar; with
 * "service_start" it also shows a subtitle for the service start case.
 */
public final class PermissionOverviewFragment extends BaseFragment {

    /** Current position in the flow; see {@link #refreshUi}. */
    public PermissionStep currentStep = PermissionStep.LOCATION;

    /** Last bound status per row, keyed by the status icon id;
     *  written from {@link #bindStatusRow}. */
    public final LinkedHashMap<Integer, PermissionState> statusByRow;

    /**
     * Whether the fine-location dialog has already been requested — a
     * second tap then sends the user to the app settings.
     */
    public boolean fineLocationRequested = false;

    /** As above for {@link Manifest.permission#POST_NOTIFICATIONS}. */
    public boolean postNotificationsRequested = false;

    /** As above for {@link Manifest.permission#ACCESS_BACKGROUND_LOCATION}. */
    public boolean backgroundLocationRequested = false;

    // -----------------------------------------------------------------------
    // One launcher per permission.

    public final PermissionLauncher locationPermissionLauncher =
            (PermissionLauncher) registerLauncher(results -> {
                // The result is not read; refreshUi re-reads every state from PermissionUtils, so
                // a denial shows up through the bound status.
                fineLocationRequested = true;
                refreshUi(requireView());
            }, new PermissionRequestContract(2));

    /**
     * This callback also ignores its result and relies on refreshUi.
     */
    public final PermissionLauncher notificationPermissionLauncher =
            (PermissionLauncher) registerLauncher(granted -> {
                postNotificationsRequested = true;
                refreshUi(requireView());
            }, new PermissionRequestContract(2));

    /**
     * Same pattern as above: the flag plus a full refresh.
     */
    public final PermissionLauncher backgroundPermissionLauncher =
            (PermissionLauncher) registerLauncher(granted -> {
                backgroundLocationRequested = true;
                refreshUi(requireView());
            }, new PermissionRequestContract(2));

    /**
     * Every row starts as PENDING, so a permission that is already granted on the first refresh
     * still gets the pop-in animation once.
     */
    public PermissionOverviewFragment() {
        ValuePair[] rows = {
                new ValuePair(R.id.status_location, PermissionState.PENDING),
                new ValuePair(R.id.status_notifications, PermissionState.PENDING),
                new ValuePair(R.id.status_background, PermissionState.PENDING)
        };
        // The LinkedHashMap keeps the rows in insertion order: location, notifications,
        // background.
        LinkedHashMap<Integer, PermissionState> map =
                new LinkedHashMap<>(MapUtils.mapCapacity(3));
        // The bound 3 must match the length of rows.
        for (int i = 0; i < 3; i++) {
            ValuePair row = rows[i];
            map.put((Integer) row.first, (PermissionState) row.second);
        }
        statusByRow = map;
    }

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_permission_overview, container, false);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Refreshes on every return to the page, e.g. after the user comes
        // back from the app settings where a permission may have changed.
        if (rootView != null) {
            // rootView is null until the view exists, so the first bind happens in onViewCreated.
            refreshUi(rootView);
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewUtils.applyWindowInsets(view, true);

        // If there are no arguments, the page falls back to the non-standalone wizard flow.
        boolean standalone = getArguments() != null
                && getArguments().getBoolean("standalone", false);
        if (standalone) {
            // AppBar variant: back button + own title instead of the page title.
            AppBarLayout appbar = view.findViewById(R.id.appbar);
            appbar.setVisibility(View.VISIBLE);
            MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.title_permission_standalone);
            toolbar.setNavigationOnClickListener(v -> navigateBack(true));

            TextView title = view.findViewById(R.id.tv_title);
            title.setVisibility(View.GONE);

            // "service_start" only matters together with "standalone"; on its own it changes
            // nothing here.
            if (getArguments() != null
                    && getArguments().getBoolean("service_start", false)) {
                TextView subtitle = view.findViewById(R.id.tv_subtitle);
                subtitle.setText(R.string.subtitle_permission_service_start);
            }
        }

        MaterialButton skip = view.findViewById(R.id.btn_skip);
        skip.setOnClickListener(v -> skipWizard());

        // Tap on a row triggers the same request as the matching button step.
        view.findViewById(R.id.row_location)
                .setOnClickListener(v -> requestFineLocation());
        view.findViewById(R.id.row_notifications)
                .setOnClickListener(v -> requestNotificationPermission());
        view.findViewById(R.id.row_background)
                .setOnClickListener(v -> {
                    requestBackgroundLocation();
                });

        refreshUi(view);
    }

    @Override
    public final void configureHost() {
        // Nothing to configure on this page.
    }

    /** Requests {@link Manifest.permission#ACCESS_BACKGROUND_LOCATION}. */
    public final void requestBackgroundLocation() {
        // A repeat tap goes to the settings only when the state has moved off PENDING; while it is
        // still PENDING the system dialog is requested again.
        if (backgroundLocationRequested
                && PermissionUtils.backgroundState(requireBaseActivity()) != PermissionState.PENDING) {
            openAppSettings();
            return;
        }
        // The flag is set before launching, so it is already set while the dialog is open.
        backgroundLocationRequested = true;
        backgroundPermissionLauncher.launch(
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, null);
    }

    /** Requests {@link Manifest.permission#ACCESS_FINE_LOCATION}. */
    public final void requestFineLocation() {
        if (fineLocationRequested && PermissionUtils.permissionState(
                Manifest.permission.ACCESS_FINE_LOCATION, requireBaseActivity()) != PermissionState.PENDING) {
            // Second tap after "denied": send to the app settings.
            openAppSettings();
            return;
        }
        // Set before the launch, like the background flag.
        fineLocationRequested = true;
        locationPermissionLauncher.launch(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, null);
    }

    /** Requests {@link Manifest.permission#POST_NOTIFICATIONS}. */
    public final void requestNotificationPermission() {
        if (postNotificationsRequested && PermissionUtils.notificationState(
                requireBaseActivity()) != PermissionState.PENDING) {
            openAppSettings();
            return;
        }
        // Set before the launch, like the other request flags.
        postNotificationsRequested = true;
        notificationPermissionLauncher.launch(new String[]{Manifest.permission.POST_NOTIFICATIONS}, null);
    }

    /**
     * Per-row binding: status icon (green/neutral/warning) + "denied" hint
     * text. Plays a short scale animation when a permission flips to
     * GRANTED.
     */
    public final void bindStatusRow(@NonNull View root,
                                    @IdRes int statusIconRes,
                                    @IdRes int hintRes,
                                    @NonNull PermissionState state) {
        // If either view is missing, the method returns before statusByRow is updated, so the next
        // bind still compares against the older state.
        ImageView icon = root.findViewById(statusIconRes);
        if (icon == null) return;
        TextView hint = root.findViewById(hintRes);
        if (hint == null) return;

        Context ctx = requireContext();

        // Was the icon already green? Then animate only on the transition
        // to GRANTED, not on every refresh.
        boolean previouslyGranted = statusByRow.get(statusIconRes) == PermissionState.GRANTED;
        // Store the state before the switch, so later refreshes see GRANTED and skip the
        // animation. For example, PENDING to GRANTED animates, GRANTED to GRANTED does not, and
        // GRANTED to WARNING to GRANTED animates again.
        statusByRow.put(statusIconRes, state);

        switch (state) {
            case GRANTED -> {
                icon.setImageResource(R.drawable.ic_check_circle_24);
                int brand = ctx.getColor(R.color.brand_green_light);
                icon.setImageTintList(ColorStateList.valueOf(brand));
                hint.setVisibility(View.GONE);
                if (!previouslyGranted) {
                    // Start from scale 0 so the icon grows to full size over 260 ms.
                    icon.setScaleX(0f);
                    icon.setScaleY(0f);
                    icon.animate().scaleX(1f).scaleY(1f).setDuration(260).start();
                }
            }
            case PENDING -> {
                icon.setImageResource(R.drawable.ic_radio_button_unchecked_24);
                int secondary = ThemeUtils.resolveColor(ctx, R.attr.text_secondary);
                icon.setImageTintList(ColorStateList.valueOf(secondary));
                hint.setVisibility(View.GONE);
            }
            case WARNING -> {
                icon.setImageResource(R.drawable.ic_notice_warning);
                int warn = ThemeUtils.resolveColor(ctx, R.attr.accent_warning);
                icon.setImageTintList(ColorStateList.valueOf(warn));
                // The hint text uses the same resolved warning color as the icon.
                hint.setTextColor(warn);
                hint.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets the primary button text per step and (re)binds its click
     * handler.
     */
    public final void updateActionButton(@NonNull View root) {
        MaterialButton button = root.findViewById(R.id.btn_grant);
        // Returning here also leaves the skip button and the background hint untouched.
        if (button == null) return; // safety: not inflated

        // "Skip" is hidden once everything is done.
        MaterialButton skip = root.findViewById(R.id.btn_skip);
        skip.setVisibility(currentStep == PermissionStep.DONE
                ? View.GONE : View.VISIBLE);

        // The hint card about background location is only shown in its
        // own step.
        View bgHint = root.findViewById(R.id.cv_bg_hint);
        bgHint.setVisibility(currentStep == PermissionStep.BACKGROUND
                ? View.VISIBLE : View.GONE);

        switch (currentStep) {
            case LOCATION -> {
                button.setText(R.string.action_grant_permissions);
                // setOnClickListener replaces the previous handler, so rebinding on every refresh
                // leaves only the handler for the current step.
                button.setOnClickListener(v -> requestFineLocation());
            }
            case NOTIFICATIONS -> {
                button.setText(R.string.action_grant_notification_permission);
                button.setOnClickListener(v -> requestNotificationPermission());
            }
            case BACKGROUND -> {
                button.setText(R.string.action_grant_background_location);
                button.setOnClickListener(v -> requestBackgroundLocation());
            }
            case DONE -> {
                button.setText(R.string.action_continue);
                // From DONE the primary button moves on in the wizard rather than requesting a
                // permission.
                button.setOnClickListener(v -> navigateNext(false));
            }
        }
    }

    /**
     * Returns the first step whose permission is not yet granted:
     * location, then background location, then notifications.
     */
    @NonNull
    public final PermissionStep computeCurrentStep() {
        BaseActivity ctx = requireBaseActivity();
        // The order decides which button shows: location first, then background, then
        // notifications. For example, on API 31 with fine location granted and background not
        // granted, the step is BACKGROUND.
        if (PermissionUtils.permissionState(
                Manifest.permission.ACCESS_FINE_LOCATION, ctx) != PermissionState.GRANTED) {
            return PermissionStep.LOCATION;
        }
        // Background location is only checked as its own step from Android 10 (Q); below that, a
        // granted fine location skips this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && PermissionUtils.backgroundState(ctx) != PermissionState.GRANTED) {
            return PermissionStep.BACKGROUND;
        }
        // On API 30 with fine and background location granted, this check is skipped and the step
        // is DONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && PermissionUtils.notificationState(ctx) != PermissionState.GRANTED) {
            return PermissionStep.NOTIFICATIONS;
        }
        // Below Android 13 notifications need no runtime permission.
        return PermissionStep.DONE;
    }

    /** User explicitly clicks "skip". */
    public final void skipWizard() {
        boolean standalone = getArguments() != null
                && getArguments().getBoolean("standalone", false);
        if (standalone) {
            // Opened for a service start: tell the user the start was canceled.
            boolean fromServiceStart = getArguments() != null
                    && getArguments().getBoolean("service_start", false);
            if (fromServiceStart) {
                BaseActivity host = requireBaseActivity();
                if (host instanceof MainActivity) {
                    ToastUtils.show((MainActivity) host,
                            R.string.warn_service_start_canceled);
                }
            }
            // The standalone page leaves by popping itself; it does not advance the wizard.
            ChatLoader.navigator(this).pop();
        } else {
            // Inside the wizard, skipping just moves to the next page with the same call as
            // Continue.
            navigateNext(false);
        }
    }

    /** Open the app settings page (for 2nd tap after "deny"). */
    public final void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:" URI holding this app's package
        // name.
        Uri uri = Uri.fromParts("package", requireContext().getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Single point of UI synchronization from the current permission
     * states + flow progress.
     */
    public final void refreshUi(@NonNull View root) {
        BaseActivity ctx = requireBaseActivity();

        bindStatusRow(root, R.id.status_location, R.id.denied_hint_location,
                PermissionUtils.permissionState(
                        Manifest.permission.ACCESS_FINE_LOCATION, ctx));

        bindStatusRow(root, R.id.status_notifications, R.id.denied_hint_notifications,
                PermissionUtils.notificationState(ctx));

        bindStatusRow(root, R.id.status_background, R.id.denied_hint_background,
                PermissionUtils.backgroundState(ctx));

        // The rows are bound first; the step has to be computed before updateActionButton, which
        // reads currentStep.
        currentStep = computeCurrentStep();
        updateActionButton(root);
    }
}
