/*
 * Shows the user's current privileges, fetched from NetworkService, in a list, with a header row
 * that offers rewarded ads for credits. loadPrivileges runs the fetch on an AsyncTask, then fills
 * PrivilegeAdapter and calls updateHeader on the UI thread. The header's button checks the credit
 * values, asks the service for permission, and then shows a rewarded ad whose reward reloads the
 * list. A deep link passed to launch as the "deepLink" extra is read in handleIntent, which
 * reloads the privileges before acting on the link's cmd query parameter. Reloads also come from
 * swipe-to-refresh, the refresh menu item, new intents and activity results with request code 0.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.realtimetracker2.ui.activity.PrivilegeScheduleActivity;
import com.telriria.realtimetracker2.ui.activity.NavigationDrawerActivity;
import app.ads.BaseAdHandler;
import app.ads.RewardedAdHandler;
import app.api.model.PrivilegesResponse;
import app.api.model.WaitTimeResponse;
import app.map2.TrackInfoView;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;
import app.util2.TrackerLog;
import tracking.PremiumFeature;
import ads.AdOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PrivilegeCenterActivity extends NavigationDrawerActivity {

    /**
     * Hidden when the service returns zero privileges. The reward header is a separate view, so it
     * can still show over an empty list.
     */
    ListView listView;

    /**
     * Created empty in onAfterCreate. showResult refills it on every successful load.
     */
    PrivilegeAdapter adapter;
    /**
     * Uses the same view ids as a list row (txtTitle, txtSubtitle, imgInfo, btnActivate,
     * txtDetail1, txtMinimumViewCreditHint), so updateHeader can treat it like a row.
     */
    View headerView;
    private boolean adPending;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper. showMessage uses it so that toasts from ad callbacks run there.
     */
    private Handler handler6 = new Handler();

    /**
     * Shows the refresh progress with a message, fetches off the UI thread, and applies the result
     * in onPostExecute on the UI thread.
     */
    private void loadPrivileges() {
        onRefreshStarted(getString(R.string.progress_get_privileges_from_service));
        new AsyncTask<Void, Void, PrivilegesResponse>() {

            @Override
            protected PrivilegesResponse doInBackground(Void... params) {
                return NetworkService.getInstance().getCurrentPrivileges();
            }

            @Override
            protected void onPostExecute(PrivilegesResponse result) {
                showResult(result);
            }

            private void showResult(PrivilegesResponse result) {
                // Runs before the branch so the progress indicator stops on both success and
                // failure.
                hideRefresh();
                if (result.isOk()) {

                    listView.setVisibility(result.getPrivileges().size() == 0 ? View.GONE : View.VISIBLE);
                    // Clearing first makes a reload replace the rows instead of appending
                    // duplicates.
                    adapter.clear();
                    for (PrivilegesResponse.Privilege privilege : (List<PrivilegesResponse.Privilege>) result.getPrivileges()) {
                        adapter.add(privilege);
                    }
                    adapter.notifyDataSetChanged();
                    // The header takes its credit limits from the same response as the list, so
                    // both reflect one fetch.
                    updateHeader(result.getMaxAllowedRewardedAdCredits(), result.getRewardedAdCredits());

                } else {
                    // Zero credits fail updateHeader's rewardedAdCredits > 0 check, which hides
                    // the header while the load has failed.
                    updateHeader(0, 0); //hide
                    // Only a YES answer retries by calling loadPrivileges again. Any other answer
                    // leaves the last list and the hidden header in place.
                    AlertDialogUtil.showConfirmationDialog(PrivilegeCenterActivity.this,  getString(R.string.lbl_app_name), getString(R.string.msg_ask_try_later_again), new AlertDialogUtil.ConfirmationCallback() {
                        @Override
                        public void onConfirmationResult(AlertDialogUtil.ConfirmationResult confirmationResult) {
                            if (confirmationResult == AlertDialogUtil.ConfirmationResult.YES) {
                                loadPrivileges();
                            }
                        }
                    });
                }
            }
        }.execute();

    }


    /**
     * Raw ArrayAdapter holding PrivilegesResponse.Privilege items. getView builds each row from
     * one privilege.
     */
    private class PrivilegeAdapter extends ArrayAdapter {
        LayoutInflater inflater;
        int layoutResId = R.layout.partial_my_privilege;
        public PrivilegeAdapter(Context context, List privileges) {
            super(context, R.layout.partial_my_privilege, privileges);
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled, so every branch below sets text, visibility and listeners for
            // both outcomes. Without this, state from a previously shown privilege would stay on
            // the reused row.
            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, null);
            }
            PrivilegesResponse.Privilege privilege = (PrivilegesResponse.Privilege) getItem(position);
            if (privilege != null) {
                TextView title = convertView.findViewById(R.id.txtTitle);
                TextView txtAmount = convertView.findViewById(R.id.txtSubtitle);

                // A feature is used only when the mask maps to exactly one PremiumFeature. With
                // zero or several, premiumFeature is null and the title falls back to
                // privilege_type showing the raw mask value.
                Collection<PremiumFeature> features = PremiumFeature.fromMask(privilege.getPrivilege());
                PremiumFeature premiumFeature = features.size() == 1 ? features.iterator().next() : null;

                title.setText(premiumFeature != null ? premiumFeature.getDisplayName(getContext()) : getString(R.string.privilege_type, privilege.getPrivilege()));

                // Only countable privileges show a remaining count. For others the subtitle is
                // hidden.
                if (privilege.isCountable()) {
                    txtAmount.setVisibility(View.VISIBLE);
                    txtAmount.setText(getString(R.string.lbl_remaining_times, privilege.getRemainingAmount()));
                }  else {
                    txtAmount.setVisibility(View.GONE);
                }

                TextView txtRemainingTime = convertView.findViewById(R.id.txtDetail1);
                String timeText;
                // Picks the time text. For a countable privilege with a positive next-change time
                // that differs from expiry, it shows the next change. Otherwise it shows the
                // expiry if that is positive, and otherwise nothing. Example: countable with next
                // change equal to expiry, both positive, falls through to the expiry text.
                if (privilege.isCountable() && privilege.getTimeNextChange() > 0 && privilege.getTimeNextChange() != privilege.getTimeExpiry()) {
                    timeText = getString(R.string.lbl_time_for_next_privilege, DateFormats.dateTimeShort.format(privilege.getTimeNextChange()));
                } else if (privilege.getTimeExpiry() > 0) {
                    timeText = getString(R.string.lbl_expiry_time, DateFormats.dateTimeShort.format(privilege.getTimeExpiry()));
                } else {
                    timeText = "";
                }
                // With a resolved feature, the whole time text becomes a link that opens the
                // schedule screen with false as the third argument. The button below passes true.
                if (premiumFeature != null) {
                    // link to the privilege schedule screen
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append(timeText);
                    PremiumFeature clickedFeature = premiumFeature;
                    ssb.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // open privilege schedule screen
                            PrivilegeScheduleActivity.launch(PrivilegeCenterActivity.this, clickedFeature, false, 0);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Underlined so the clickable span looks like a link.
                            ds.setUnderlineText(true);
                        }
                    }, 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    txtRemainingTime.setText(ssb);

                } else {
                    txtRemainingTime.setText(timeText);
                }
                // Set on every row so the ClickableSpan receives taps.
                txtRemainingTime.setMovementMethod(LinkMovementMethod.getInstance());

                Button btn = convertView.findViewById(R.id.btnActivate);
                btn.setText(privilege.isCountable() ? R.string.btn_activate_privilege : R.string.btn_buy_privilege);
                // A non-countable privilege with zero remaining overrides both the button label
                // and the time text. This replaces any link span set above with the plain "not
                // activated" text.
                if (privilege.getRemainingAmount() == 0 && !privilege.isCountable()) {
                    btn.setText(R.string.lbl_reactivate);
                    txtRemainingTime.setText(R.string.not_activated);
                }
                // Hidden when the text is blank after trimming, for example when there is no
                // positive time and no override applied.
                txtRemainingTime.setVisibility(txtRemainingTime.getText().toString().trim().length() == 0 ? View.GONE : View.VISIBLE);

                // The button is shown only when a single feature was resolved, because the
                // schedule screen is launched for that feature.
                if (premiumFeature != null) {
                    btn.setVisibility(View.VISIBLE);
                    PremiumFeature feature = premiumFeature;
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // open privilege schedule screen
                            PrivilegeScheduleActivity.launch(PrivilegeCenterActivity.this, feature, true, 0);
                        }
                    });
                } else {
                    btn.setVisibility(View.GONE);
                }
                // The listener ignores clicks when no feature resolved, so the title and info icon
                // do nothing for unresolved masks. It is set on every bind to replace the listener
                // left on a recycled row.
                PremiumFeature feature = premiumFeature;
                View.OnClickListener showDialogListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (feature != null) {
                            showPrivilegeDialog(feature);
                        }
                    }
                };
                title.setOnClickListener(showDialogListener);
                convertView.findViewById(R.id.imgInfo).setOnClickListener(showDialogListener);

                TextView txtMinimumViewCreditHint = convertView.findViewById(R.id.txtMinimumViewCreditHint);
                // Integer.MAX_VALUE means no hint. A positive value shows how many ad credits are
                // missing for reactivation, and zero or negative shows the purchase hint.
                if (privilege.getMinimumMissingAdCredits() != Integer.MAX_VALUE) {
                    txtMinimumViewCreditHint.setVisibility(View.VISIBLE);
                    if (privilege.getMinimumMissingAdCredits() > 0) {
                        txtMinimumViewCreditHint.setText(getString(R.string.hint_minimum_missing_ad_credits_for_reactivation, privilege.getMinimumMissingAdCredits()));
                    } else {
                        txtMinimumViewCreditHint.setText(getString(R.string.hint_minimum_missing_ad_credits_for_purchase));

                    }
                } else {
                    txtMinimumViewCreditHint.setVisibility(View.GONE);
                }


            }
            // Returned even when the item is null, in which case the row keeps whatever content it
            // last had.
            return convertView;

        }
    }

    /**
     * Shows the feature's display name as the title and its description resource as the message.
     */
    private void showPrivilegeDialog(PremiumFeature premiumFeature) {
        AlertDialogUtil.showInfoDialog(this, premiumFeature.getDisplayName(this), getString(premiumFeature.getDescriptionRes()), null);
    }

    private void showRewardedAdsInfo() {
        AlertDialogUtil.showInfoDialog(this, getString(R.string.lbl_watch_ads_for_features), getString(R.string.msg_watch_ads_info), null);
    }

    /**
     * The extra is added only for a non-null link. Any exception from building or starting the
     * intent is logged instead of propagating to the caller.
     */
    public static void launch(Context context, String deepLink) {

        try {
            final Intent an = new Intent(context, PrivilegeCenterActivity.class);
            if (deepLink != null) {
                an.putExtra("deepLink", deepLink);
            }
            context.startActivity(an);
        } catch (Exception e) {
            TrackerLog.logException("Error launch PrivilegeCenterActivity", e);
        }
    }

    /**
     * Posts the toast through handler6 rather than showing it directly. Exceptions from both
     * posting and showing are swallowed.
     */
    private void showMessage(final String s) {
        try {
            handler6.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ToastHelper.showToast(PrivilegeCenterActivity.this, s);
                    } catch (Exception ex) {
                        //Ignore
                    }
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Resets the row-only parts of the shared layout on every call. The header is visible only
     * when maxAllowedRewardedAdCredits is at least 0, rewardedAdCredits is positive and ads are
     * enabled. Example: (2, 5) with ads on shows the header with 2 in lbl_remaining_times, while
     * (0, 0) hides it.
     */
    private void updateHeader(int maxAllowedRewardedAdCredits, int rewardedAdCredits) {
        TextView headerTitle = headerView.findViewById(R.id.txtTitle);
        TextView headerAmount = headerView.findViewById(R.id.txtSubtitle);
        ImageView headerInfo = headerView.findViewById(R.id.imgInfo);
        Button btnWatch = headerView.findViewById(R.id.btnActivate);
        headerView.findViewById(R.id.txtDetail1).setVisibility(View.GONE);
        headerView.findViewById(R.id.txtMinimumViewCreditHint).setVisibility(View.GONE);
        if (maxAllowedRewardedAdCredits >= 0 && rewardedAdCredits > 0 && AdOptions.adsEnabled) { // show it only, if the user could use it
            headerView.setVisibility(View.VISIBLE);
            headerTitle.setText(R.string.lbl_watch_ads_for_features);
            headerAmount.setText(getString(R.string.lbl_remaining_times, maxAllowedRewardedAdCredits));
            btnWatch.setText(R.string.btn_watch_reward_ad);
            btnWatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The values captured from the last load are what a click checks, until the
                    // next load rebuilds the listener.
                    redeemPrivilege(maxAllowedRewardedAdCredits, rewardedAdCredits);
                }
            });
            View.OnClickListener showInfoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRewardedAdsInfo();
                }
            };
            headerTitle.setOnClickListener(showInfoListener);
            headerInfo.setOnClickListener(showInfoListener);

        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    private void redeemPrivilege(int maxAllowedRewardedAdCredits, int rewardedAdCredits) {

        // Refuses without a network call when the first value is at least the second. Example: (3,
        // 3) shows the "not possible" toast with 3, while (2, 5) goes on to the permission check.
        if (maxAllowedRewardedAdCredits >= rewardedAdCredits) {
            ToastHelper.showToast(PrivilegeCenterActivity.this, getString(R.string.msg_watching_rewarded_ad_not_possible, rewardedAdCredits));
            return;
        }

        new AsyncTask<Void, Void, WaitTimeResponse>() {

            @Override
            protected WaitTimeResponse doInBackground(Void... params) {
                return NetworkService.getInstance().checkRewardedAdPermission();
            }

            @Override
            protected void onPostExecute(WaitTimeResponse result) {
                showResult(result);
            }

            private void showResult(WaitTimeResponse result) {
                hideRefresh();
                // Permission granted goes straight to the ad flow. A rate-limit result code
                // formats the wait seconds into a duration for the toast. Any other failure shows
                // the response's own translation resource.
                if (result.isOk()) {
                    watchRewardedAd();
                } else if ("rate_limit_exceeded".equals(result.resultCode)) {
                    String timeToWait = TrackInfoView.formatDuration(PrivilegeCenterActivity.this, result.getTimeToWaitSeconds(), false, false, false);
                    ToastHelper.showToast(PrivilegeCenterActivity.this, getString(R.string.msg_rate_limit_exceeded_for_rewarded_ads, timeToWait));
                } else {
                    int message = result.getTranslationResource();
                    ToastHelper.showToastRes(PrivilegeCenterActivity.this, message);

                }
            }
        }.execute();
    }

    /**
     * adPending is set before the ad request and cleared on reward, dismissal, load failure, or
     * when showInterstitial returns false. A true result only shows the "loading" message and
     * leaves the outcome to the listener.
     */
    private void watchRewardedAd() {
        adPending = true;
        if (showInterstitial(new BaseAdHandler.AdLoadListener() {
            @Override
            public void onLoaded(RewardedAdHandler.ShowRequest showRequest) {
                // The loaded ad is shown only while the activity is in the foreground. Otherwise
                // the request is dropped and adPending stays true.
                if (!isFinishing() && !isPaused() && !isDestroyed()) {
                    showRequest.show(new BaseAdHandler.AdCallback() {
                        @Override
                        public void onReward() {
                            // A reward reloads the privileges, so the updated list and header
                            // credits appear.
                            adPending = false;
                            // reload privileges
                            loadPrivileges();
                        }

                        @Override
                        public void onDismissed() {
                            adPending = false;
                            showMessage(getString(R.string.msg_try_again_later));
                        }
                    });
                }
            }

            @Override
            public void onLoadFailed() {
                adPending = false;
                showMessage(getString(R.string.msg_try_again_later));
            }
        })) {
            showMessage(getString(R.string.lbl_loading_ad_please_wait));
        } else {
            adPending= false;
            showMessage(getString(R.string.msg_try_again_later));
        }
    }


    /**
     * Always starts a reload, then acts on the link. Example: a URI with
     * cmd=showPrivilegeInfo&privilege=N maps N through fromMask and shows the first feature's
     * dialog, or nothing if none maps. A missing or non-numeric privilege parameter makes parseInt
     * throw, which the catch below logs.
     */
    private void handleIntent(Intent intent) {

        loadPrivileges();
        try {
            if (intent.hasExtra("deepLink")) {
                String deepLink = intent.getStringExtra("deepLink");
                Uri uri = Uri.parse(deepLink);
                if ("showRewardedAdsInfo".equals(uri.getQueryParameter("cmd"))) {
                    showRewardedAdsInfo();
                } else if ("showPrivilegeInfo".equals(uri.getQueryParameter("cmd"))) {
                    Collection<PremiumFeature> features = PremiumFeature.fromMask(Integer.parseInt(uri.getQueryParameter("privilege")));
                    if (features.size() > 0) {
                        showPrivilegeDialog(features.iterator().next());
                    }
                }
            }
        } catch (Exception e) {
            TrackerLog.logException("Exception PrivilegeCenterActivity.handleIntent", e);
        }

    }

    @Override
    public boolean buildOptionsMenu(Menu menu) {
        // Adds the refresh action handled in onExtraOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_privilege_center, menu);
        return true;
    }


    @Override
    public boolean onExtraOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_refresh_privileges:
                loadPrivileges();
                return true;
        }
        // Unhandled items return false.
        return false;
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        // The list, adapter and header must exist before handleIntent starts loadPrivileges,
        // because showResult uses adapter, listView and headerView.
        setContentView(R.layout.activity_user_privileges);

        listView = findViewById(R.id.listMyPrivileges);
        adapter = new PrivilegeAdapter(this, new ArrayList());
        listView.setAdapter(adapter);

        headerView = findViewById(R.id.rewardHeader);
        setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPrivileges();
            }
        });

        handleIntent(getIntent());
        // Shows a loading notice while the first fetch runs.
        setNoticeTextRes(R.string.loading_list_progressing);
        fadeInNotice();
    }

    @Override
    protected AdOptions.MenuSection getAdType() {
        return AdOptions.PRIVILEGE_CENTER;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 triggers a reload. Other codes only reach the superclass.
        if (requestCode == 0) {
            loadPrivileges();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles a new deep link delivered to the running instance, which also reloads the list.
        handleIntent(intent);
    }


    @Override
    protected boolean shouldFinishEarly() {
        return true;
    }


}
