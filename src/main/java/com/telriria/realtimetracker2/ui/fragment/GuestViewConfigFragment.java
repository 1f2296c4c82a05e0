/*
 * Lets the user create or edit a guest link: the fragment wires up option rows, chip groups,
 * date/time pickers and a WebView preview, keeps the chosen settings in public fields, and turns
 * them into a GuestLink on save. When the view is created it either parses a JSON argument into
 * draft and savedLink and fills the widgets through bindDraft, or picks the first unused default
 * name for a new link. refreshSelectionUi and the update helpers render trackMode, expiryMode, the
 * Calendar fields, expiryDurationMs and recalcOnSend, and suppressListeners is raised while
 * widgets are written from code. Saving goes from validateAndSave through optional warning dialogs
 * to confirmSave and saveLink, which launches a SaveJob. Track data, preview and save work run as
 * jobs launched in the view lifecycle scope, and isDirty and savedLink decide which preview panel
 * is shown.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.telriria.realtimetracker2.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatLoader;
import unnamed.CoroutineJob;
import unnamed.LaunchHelper;
import unnamed.AppSettings;
import unnamed.EmbedType;
import unnamed.ErrorLogger;
import unnamed.SendMessageTask;
import unnamed.ViewUtils;
import unnamed.CoroutineScopes;
import unnamed.Pair;
import unnamed.StringIndex;
import unnamed.GuestLink;
import unnamed.GuestLinkSummary;
import unnamed.TrackMode;
import unnamed.ExpiryMode;
import unnamed.DatePickHandler;
import unnamed.LoadTrackDataJob;
import unnamed.PreviewLoadJob;
import unnamed.ClickHandler;
import unnamed.ChangeHandler;
import unnamed.CheckChangeHandler;
import unnamed.TextHandler;
import unnamed.DialogHandler;
import unnamed.PickerHandler;
import unnamed.SaveJob;
import unnamed.WebViewClientImpl;
import unnamed.OnDatePicked;
import unnamed.NoticeHelper;
import unnamed.NoticeType;
import unnamed.MenuHelper;
import unnamed.Maps;
import unnamed.ArrayUtils;
import unnamed.EmptySets;
import unnamed.AlertBuilder;
import unnamed.TimeUtils;
import unnamed.TrackRangeInfo;
import unnamed.TrackRangeCache;
import unnamed.SettingsParser;
import unnamed.InsetsListener;
import unnamed.DialogUtils;

/**
 * All editing state lives in public fields, and most click, text, check and dialog handlers and
 * the background jobs are built with a reference to this fragment, so they all share that state.
 */
public final class GuestViewConfigFragment extends Fragment {
    /**
     * 14,400,000 ms is 4 hours; this is the starting duration, the fallback bindDraft uses when a
     * link has no duration, and the value refreshSelectionUi maps to chip_adv_4h.
     */
    private static final long DEFAULT_DURATION_MS = 14400000;
    /**
     * The track gap constants count seconds (900 s is 15 min, 3600 s is 1 h, 7200 s is 2 h), and
     * the parsed gap value is compared against them in onViewCreated.
     */
    private static final int GAP_15M = 900;
    private static final int GAP_1H = 3600;
    private static final int GAP_2H = 7200;
    /**
     * Argument key for the JSON of an existing link; if it is present, onViewCreated takes the
     * edit path, and if it is absent, it builds a new link with a default name.
     */
    private static final String KEY_VIEW_CONFIG_JSON = "viewConfigJson";
    /**
     * Used only to build the label of the default gap chip; the gap value stored in a link never
     * comes from it.
     */
    private static final int DEFAULT_MINUTES_GAP = 30;

    /**
     * The link under edit; it is replaced by new objects from the constructor or GuestLink.copy
     * and never mutated here. In the edit path it starts out as the same object as savedLink.
     */
    public GuestLink draft = new GuestLink("", null, 262141);
    /**
     * Kept true while setText, check and setChecked calls are made from code, so that the
     * listeners attached in onViewCreated can tell those writes apart from user input.
     */
    public boolean suppressListeners = false;
    /**
     * isDirty and isPreviewStale are both set by markDirty and both cleared after an existing link
     * is loaded; isDirty hides the summary and swaps the preview for the dirty hint, and
     * isPreviewStale blocks the preview reload in onResume.
     */
    public boolean isDirty = false;
    public boolean isPreviewStale = false;
    /**
     * While this is false and draft.mapEngine is "google", updatePreviewState shows the consent
     * container instead of loading the WebView.
     */
    public boolean googlePreviewAccepted = false;
    /**
     * Integer.MIN_VALUE is neither zero nor positive, so until a real balance is stored,
     * updateMapCredits shows no lock icon and no balance label.
     */
    public int mapCreditBalance = Integer.MIN_VALUE;

    /**
     * Defaults for a new link: track recent data and never expire; bindDraft overwrites both from
     * a loaded link.
     */
    public TrackMode trackMode = TrackMode.RECENT;
    public ExpiryMode expiryMode = ExpiryMode.NEVER;

    /**
     * Selected duration in milliseconds; it is only saved when expiryMode is DURATION, otherwise
     * validateAndSave writes a null duration.
     */
    public long expiryDurationMs = DEFAULT_DURATION_MS;
    public boolean recalcOnSend = false;
    /**
     * Copied from AppSettings in loadTrackData; it gates the RANGE track option, its button alpha
     * and the warning about losing a track range.
     */
    public boolean isTrackLoadingUnlocked = false;

    // Date/Time States
    public Calendar trackFrom = null, trackUntil = null;
    /**
     * validFrom is only used in RANGE expiry mode and becomes the link's validFrom when saving.
     */
    public Calendar validFrom = null;
    /**
     * expiryDate serves both as the single expiry in DATE mode and as the end of the validity
     * window in RANGE mode, so the two modes share one value.
     */
    public Calendar expiryDate = null;
    /**
     * Null means the link has never been saved; this drives the toolbar title, menu item
     * visibility, the preview section and several save decisions.
     */
    public GuestLink savedLink = null;

    /**
     * Handle of the latest preview job, kept so loadPreview and onDestroyView can cancel it.
     */
    public CoroutineJob previewJob;

    /**
     * Both formats capture the default locale when the fragment is constructed and are used for
     * every date and time button label.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public NestedScrollView scrollView;
    public View sectionPreview, dividerPreview;
    public TextInputLayout tilName;
    public TextInputEditText etName;
    public MaterialSwitch switchEnabled;
    public TextView tvActiveSubtitle, tvEmptyState, tvDirtyHint;
    public View containerGooglePreview;
    public WebView webViewPreview;
    public TextView tvErrorTrackRange, tvErrorExpiryDate, tvErrorExpiryRange;
    public View rowTrackRecent;
    public TextView tvTrackRecent;
    public ImageView checkTrackRecent;
    public View revealTrackRecent;
    public View rowTrackFromNow;
    public TextView tvTrackFromNow;
    public ImageView checkTrackFromNow;
    public View revealTrackFromNow;


    public View rowTrackFromOpen;
    public TextView tvTrackFromOpen;
    public ImageView checkTrackFromOpen;
    public View revealTrackFromOpen;
    public View rowTrackRange;
    public TextView tvTrackRange;
    public ImageView checkTrackRange;
    public View revealTrackRange;
    public Chip tagTrackRange;
    public View noticeTrackFromNow, noticeTrackRange;
    public MaterialButton btnRangeFromDate, btnRangeFromTime, btnRangeUntilDate, btnRangeUntilTime;
    public View rowExpiryNever, rowExpiryDuration, rowExpiryDate, rowExpiryRange;
    public TextView tvExpiryNever, tvExpiryDuration, tvExpiryDurationDesc, tvExpiryDate, tvExpiryRange;
    public TextView tvExpiryDurationLabel;
    public ImageView checkExpiryNever, checkExpiryDuration, checkExpiryDate, checkExpiryRange;
    public View revealExpiryNever, revealExpiryDuration, revealExpiryDate, revealExpiryRange;
    public ChipGroup chipsAdvDur;
    public View rowDurCustom;
    public TextInputEditText etDurCustomHours, etDurCustomMinutes;
    public MaterialSwitch switchExpiryRecalcOnSend;
    public MaterialButton btnExpiryDate, btnExpiryTime;
    public MaterialButton btnValidFromDate, btnValidFromTime, btnValidRangeUntilDate, btnValidRangeUntilTime;
    public ChipGroup chipsTrackGap;
    public TextInputLayout tilTrackGapCustom;
    public TextInputEditText etTrackGapCustom;
    public ImageView iconStateMap;
    public TextView tvCreditBalance;
    public MaterialCardView cardMapCreditHint;
    public TextView tvMapCreditHint;
    public View containerMapReveal;
    public ChipGroup chipGroupMapType;
    public MaterialSwitch switchAllowMapengineOverride;
    public Chip tagMapCredits;
    public TextView tvSummary, tvRedundant;

    /**
     * Opens the picker at the current trackUntil, or at the present moment if it is unset; the
     * picker mode is 1 when editing and 2 otherwise. It differs from showTrackFromPicker only in
     * the Calendar it passes and the last DatePickHandler argument.
     */
    public final void showTrackUntilPicker(boolean isEdit) {
        Calendar cal = trackUntil != null ? trackUntil : Calendar.getInstance();
        ErrorLogger.showPicker(getChildFragmentManager(), isEdit ? 1 : 2, cal.getTimeInMillis(),
                new DatePickHandler(isEdit, this, cal, 0));
    }

    public final void showTrackFromPicker(boolean isEdit) {
        Calendar cal = trackFrom != null ? trackFrom : Calendar.getInstance();
        ErrorLogger.showPicker(getChildFragmentManager(), isEdit ? 1 : 2, cal.getTimeInMillis(),
                new DatePickHandler(isEdit, this, cal, 1));
    }

    /**
     * Runs from both onViewCreated and onResume, so on first display it runs twice. The unlock
     * flag is read synchronously, before the UI refresh at the end uses it.
     */
    public final void loadTrackData() {
        isTrackLoadingUnlocked = AppSettings.unlockedEmbedTypes.contains(EmbedType.TRACK_LOADING);

        // Two LoadTrackDataJob instances that differ only in their last argument are launched in
        // the view lifecycle scope, so they are cancelled along with the view.
        LaunchHelper.launch(CoroutineScopes.of(getViewLifecycleOwner()), null, null,
                new LoadTrackDataJob(this, null, 0), 3);
        LaunchHelper.launch(CoroutineScopes.of(getViewLifecycleOwner()), null, null,
                new LoadTrackDataJob(this, null, 1), 3);

        // UI & Layout Sync
        updateMapCredits();
        // This runs right after the launches, so it renders the state that is already known and
        // does not wait for the jobs to finish.
        refreshSelectionUi();

    }

    /**
     * Only one preview load runs at a time: a job still in flight is cancelled before the new one
     * replaces it in previewJob.
     */
    public final void loadPreview(GuestLink link) {
        CoroutineJob job = previewJob;
        if (job != null) job.cancel(null);

        previewJob = LaunchHelper.launch(CoroutineScopes.of(getViewLifecycleOwner()), null, null,
                new PreviewLoadJob(link, this, null), 3);

    }

    // Helper
    public final int resolveThemeColor(int attrRes) {
        // Resolves a theme attribute with references followed, and returns the raw data word,
        // which for a colour attribute is the ARGB value.
        TypedValue tv = new TypedValue();
        requireContext().getTheme().resolveAttribute(attrRes, tv, true);
        return tv.data;
    }

    /**
     * Posting to the scroll view defers the work until after the current UI-thread message, so
     * views that have just been made visible have been laid out first.
     */
    public final void scrollToView(View view) {
        scrollView.post(new SendMessageTask(view, 18, this));
    }

    /**
     * Passing null disables the error slot as well as clearing the text, so the layout does not
     * keep space reserved for an error.
     */
    public final void setNameError(String msg) {
        tilName.setErrorEnabled(msg != null);
        tilName.setError(msg);
    }

    /**
     * The text argument is a string resource id; the track range tag and the map credit tag both
     * get the same premium accent colours.
     */
    public final void styleTagChip(Chip chip, int text) {
        chip.setText(text);
        chip.setChipBackgroundColor(ColorStateList.valueOf(resolveThemeColor(R.attr.colorPremiumAccent)));
        chip.setTextColor(resolveThemeColor(R.attr.colorOnPremiumAccent));
    }

    /**
     * Shows the message under the failing section and scrolls to that section; callers return
     * right after, so only the first validation error is shown.
     */
    public final void showError(TextView errorTv, View section, int res) {
        errorTv.setText(getString(res));
        errorTv.setVisibility(View.VISIBLE);
        scrollToView(section);
    }

    /**
     * The switch is on the constant EmbedType.TRACK_LOADING, so the track loading title and
     * message are what appear; the other pair is the default case.
     */
    public final void showAdBuyPrompt() {
        Pair info;
        switch (EmbedType.TRACK_LOADING) {
            case TRACK_LOADING:
                info = new Pair(R.string.title_card_show_time_period, R.string.ask_unlock_track_loading);
                break;
            default:
                info = new Pair(R.string.title_tile_embed, R.string.ask_unlock_frame);
                break;
        }

        int titleRes = ((Number) info.first).intValue();
        int descRes = ((Number) info.second).intValue();

        // The ad credit count is formatted with the locale's integer grouping, so 12000 becomes
        // 12,000 in an English locale.
        DialogUtils.show(requireActivity(),
                getString(titleRes),
                getString(descRes, NumberFormat.getIntegerInstance().format(AppSettings.adCredits)),
                getString(R.string.action_buy_ad_free_now),
                getString(R.string.action_not_now),
                null,
                new ChangeHandler(this, 3));
    }

    /**
     * Restyles every option row from trackMode and expiryMode and then refreshes the value widgets
     * of whichever modes are selected; it has to be called after any mode or unlock change.
     */
    public final void refreshSelectionUi() {
        // Auto Track Start
        styleOptionRow(rowTrackRecent, tvTrackRecent, checkTrackRecent, revealTrackRecent, trackMode == TrackMode.RECENT, false);
        styleOptionRow(rowTrackFromNow, tvTrackFromNow, checkTrackFromNow, revealTrackFromNow, trackMode == TrackMode.FROM_NOW, false);
        styleOptionRow(rowTrackFromOpen, tvTrackFromOpen, checkTrackFromOpen, revealTrackFromOpen, trackMode == TrackMode.FROM_OPEN, false);

        // Track Start Timeframe
        styleOptionRow(rowTrackRange, tvTrackRange, checkTrackRange, revealTrackRange, trackMode == TrackMode.RANGE, !isTrackLoadingUnlocked);
        // The tag text reflects the unlock state whether or not RANGE is selected, while the row
        // itself shows a lock only when RANGE is selected and locked.
        if (isTrackLoadingUnlocked) {
            styleTagChip(tagTrackRange, R.string.tag_track_loading);
        } else {
            styleTagChip(tagTrackRange, R.string.tag_requires_track_loading);
        }
        // The range buttons are dimmed to half opacity only when RANGE is selected but track
        // loading is locked; in every other case they are fully opaque.
        final float from_active_alpha = trackMode == TrackMode.RANGE && !isTrackLoadingUnlocked ? 0.5f : 1.0f;
        btnRangeFromDate.setAlpha(from_active_alpha);
        btnRangeFromTime.setAlpha(from_active_alpha);
        btnRangeUntilDate.setAlpha(from_active_alpha);
        btnRangeUntilTime.setAlpha(from_active_alpha);
        // This notice is shown on every refresh, whatever the selected track mode.
        NoticeHelper.show(noticeTrackFromNow, NoticeType.GUEST_LINK_LATER);

        // The range buttons are refreshed only in RANGE mode, and updateRangeNotice is called
        // after them in every case, because a mode change can hide the notice.
        if (trackMode == TrackMode.RANGE) updateRangeButtons();
        updateRangeNotice();


        // Expiry
        styleOptionRow(rowExpiryNever, tvExpiryNever, checkExpiryNever, revealExpiryNever, expiryMode == ExpiryMode.NEVER, false);
        styleOptionRow(rowExpiryDuration, tvExpiryDuration, checkExpiryDuration, revealExpiryDuration, expiryMode == ExpiryMode.DURATION, false);
        styleOptionRow(rowExpiryDate, tvExpiryDate, checkExpiryDate, revealExpiryDate, expiryMode == ExpiryMode.DATE, false);
        styleOptionRow(rowExpiryRange, tvExpiryRange, checkExpiryRange, revealExpiryRange, expiryMode == ExpiryMode.RANGE, false);

        // Internal state update for Duration mapping
        if (expiryMode == ExpiryMode.DURATION) {
            // Listeners are suppressed while the chip group, the custom fields and the switch are
            // written below, and the flag is cleared again at the end of this block.
            suppressListeners = true;
            int chipId;
            // Exact matches choose a preset chip: 3,600,000 is 1 h, 14,400,000 is 4 h, 28,800,000
            // is 8 h and 86,400,000 is 1 day. Any other value selects Custom.
            if (expiryDurationMs == 3600000L) {
                chipId = R.id.chip_adv_1h;
            } else if (expiryDurationMs == 14400000L) {
                chipId = R.id.chip_adv_4h;
            } else if (expiryDurationMs == 28800000L) {
                chipId = R.id.chip_adv_8h;
            } else if (expiryDurationMs == 86400000L) {
                chipId = R.id.chip_adv_1d;
            } else {
                chipId = R.id.chip_adv_custom;
            }
            // Select the chip that matches the duration, or Custom
            chipsAdvDur.check(chipId);
            rowDurCustom.setVisibility(chipId == R.id.chip_adv_custom ? View.VISIBLE : View.GONE);
            if (chipId == R.id.chip_adv_custom) {
                // Custom durations are split into whole hours and minutes, with leftover seconds
                // dropped: 5,400,000 ms is 90 minutes, shown as 1 and 30.
                long totalMins = expiryDurationMs / 60000L;
                etDurCustomHours.setText(String.valueOf(totalMins / 60));
                etDurCustomMinutes.setText(String.valueOf(totalMins % 60));
            }
            switchExpiryRecalcOnSend.setChecked(recalcOnSend);
            updateDurationDescription();
            suppressListeners = false;

        }
        // In DATE mode only the expiry buttons are refreshed, and in RANGE mode the validity
        // buttons, which also show expiryDate as their end.
        if (expiryMode == ExpiryMode.DATE) updateExpiryDateButtons();
        if (expiryMode == ExpiryMode.RANGE) updateValidButtons();

    }

    /**
     * An em dash stands in on both buttons while no expiry date is set.
     */
    public final void updateExpiryDateButtons() {
        btnExpiryDate.setText(expiryDate != null ? dateFormat.format(expiryDate.getTime()) : "—");
        btnExpiryTime.setText(expiryDate != null ? timeFormat.format(expiryDate.getTime()) : "—");
    }

    /**
     * The description and the label both switch on recalcOnSend; the off text is filled with the
     * localised Save action name.
     */
    public final void updateDurationDescription() {
        tvExpiryDurationDesc.setText(recalcOnSend
                ? getString(R.string.desc_expiry_switch_on)
                : getString(R.string.desc_expiry_switch_off, getString(R.string.action_save)));

        tvExpiryDurationLabel.setText(recalcOnSend ? R.string.label_expires_after : R.string.label_expires_in);
    }

    /**
     * The preview section and its divider exist only for a saved link; a new link has nothing to
     * preview yet.
     */
    public final void updatePreviewVisibility() {
        int visibilityTail =

                savedLink != null ? View.VISIBLE : View.GONE;

        sectionPreview.setVisibility(visibilityTail);
        dividerPreview.setVisibility(visibilityTail);
    }

    /**
     * If no cached TrackRangeInfo exists, one with no last track date is built, and then the
     * notice can never show.
     */
    public final void updateRangeNotice() {

        TrackRangeInfo info = TrackRangeCache.cached;
        if (info == null) {
            final boolean isEligible = AppSettings.unlockedEmbedTypes.contains(EmbedType.TRACK_LOADING);
            info = new TrackRangeInfo(isEligible, null);
        }

        final Date globalLatest = info.lastTrackDate;
        final Long selectedFromMs = trackFrom != null ? trackFrom.getTimeInMillis() : null;

        // The notice shows only in RANGE mode when a start time is set before the last track date
        // in the info; for example, a start one day before that date shows RANGE_EMPTY, and a
        // start after it hides the notice.
        final boolean isFutureOnly = (trackMode == TrackMode.RANGE && globalLatest != null && selectedFromMs != null
                && selectedFromMs < globalLatest.getTime());

        if (isFutureOnly) {
            NoticeHelper.show(noticeTrackRange,
                    NoticeType.RANGE_EMPTY);
        } else {
            noticeTrackRange.setVisibility(View.GONE);
        }
    }

    // ui (views)
    @Nullable
    @Override
    public final View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_guest_view_config, container, false);
    }

    /**
     * Shows an em dash for an unset start or end; either end can be unset on its own.
     */
    public final void updateRangeButtons() {
        btnRangeFromDate.setText(trackFrom != null ? dateFormat.format(trackFrom.getTime()) : "—");
        btnRangeFromTime.setText(trackFrom != null ? timeFormat.format(trackFrom.getTime()) : "—");
        btnRangeUntilDate.setText(trackUntil != null ? dateFormat.format(trackUntil.getTime()) : "—");
        btnRangeUntilTime.setText(trackUntil != null ? timeFormat.format(trackUntil.getTime()) : "—");

        // The notice depends on trackFrom, so it is recomputed whenever the range labels change.
        this.updateRangeNotice();

    }

    /**
     * The summary text is always computed, from savedLink when one exists or from draft otherwise,
     * but it is visible only for a saved link with no unsaved changes.
     */
    public final void updateSummary() {
        boolean showSummary;
        if (!isDirty && savedLink != null) {
            showSummary = true;
        } else {
            showSummary = false;
        }

        // The summary describes savedLink, not the edited draft, so edits do not show up in it
        // until they are saved.
        GuestLink gl = savedLink != null ? savedLink : draft;
        Context ctx = requireContext();

        tvSummary.setText(GuestLinkSummary.headline(ctx, gl) + "\n" + GuestLinkSummary.details(ctx, gl));
        boolean redundant;
        // A link counts as redundant when it sets no track start, no track-on-open flag, no map
        // engine and no validity window; the hint is then shown.
        if (gl.trackStart == null && !gl.trackStartOnMapLoadTime && gl.mapEngine == null && gl.validFrom == null
                && gl.validUntil == null) {
            redundant = true;
        } else {
            redundant = false;
        }

        tvSummary.setVisibility(showSummary ? View.VISIBLE : View.GONE);
        tvRedundant.setText(redundant ? getString(R.string.hint_same_as_live_link) : null);
        // The redundant hint is visible only when it is both redundant and the summary itself is
        // visible.
        tvRedundant.setVisibility(!redundant || !showSummary ? View.GONE : View.VISIBLE);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // The preview job is cancelled here as well as through the lifecycle scope, and then the
        // WebView is destroyed to release its resources.
        if (previewJob != null) previewJob.cancel(null);

        if (webViewPreview != null) {
            webViewPreview.destroy();
        }

        // Callers check webViewPreview against null, so clearing it stops later preview updates
        // from reaching the destroyed WebView.
        webViewPreview = null;
    }

    /**
     * The copy, open, embed and delete actions are shown only once the link has been saved; each
     * lookup is checked for null, so a menu without one of them is tolerated.
     */
    public final void updateMenuItems(View view) {
        if (view != null) {
            // The toolbar is looked up again instead of kept in a field, so this method works with
            // whatever view it is given.
            Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
            if (toolbar != null) {
                boolean isSaved = false;
                if (savedLink != null) {
                    isSaved = true;
                }

                MenuItem item = toolbar.getMenu().findItem(R.id.action_copy_link);
                if (item != null) {
                    item.setVisible(isSaved);
                }

                item = toolbar.getMenu().findItem(R.id.action_open_in_browser);
                if (item != null) {
                    item.setVisible(isSaved);
                }

                item = toolbar.getMenu().findItem(R.id.action_embed_on_website);
                if (item != null) {
                    item.setVisible(isSaved);
                }

                item = toolbar.getMenu().findItem(R.id.action_delete);
                if (item != null) {
                    item.setVisible(isSaved);
                }
            }
        }
    }

    /**
     * Titles the screen as new or edit depending on savedLink; it has no effect when the view is
     * gone or has no toolbar.
     */
    public final void updateToolbarTitle() {
        View view = getView();
        if (view != null) {
            Toolbar toolbar = (MaterialToolbar) view.findViewById(R.id.toolbar);
            if (toolbar != null) {
                int titleRes =

                        savedLink == null ? R.string.guest_link_title_new : R.string.guest_link_title_edit;
                toolbar.setTitle(getString(titleRes));
            }
        }
    }

    public final void updateValidButtons() {
        btnValidFromDate.setText(validFrom != null ? dateFormat.format(validFrom.getTime()) : "—");
        btnValidFromTime.setText(validFrom != null ? timeFormat.format(validFrom.getTime()) : "—");
        btnValidRangeUntilDate.setText(expiryDate != null ? dateFormat.format(expiryDate.getTime()) : "—");
        btnValidRangeUntilTime.setText(expiryDate != null ? timeFormat.format(expiryDate.getTime()) : "—");
    }

    // Preview logic
    public final void updatePreviewState() {
        // The checks run in this order: unsaved edits show the dirty hint, no saved link shows the
        // empty state, a Google engine without consent shows the consent container, and only
        // otherwise is the WebView shown and loaded with savedLink.
        GuestLink current = savedLink;
        if (isDirty && current != null) {
            if (webViewPreview != null) webViewPreview.setVisibility(View.GONE);
            tvEmptyState.setVisibility(View.GONE);
            containerGooglePreview.setVisibility(View.GONE);
            tvDirtyHint.setVisibility(View.VISIBLE);
        } else if (current == null) {
            if (webViewPreview != null) webViewPreview.setVisibility(View.GONE);
            containerGooglePreview.setVisibility(View.GONE);
            tvDirtyHint.setVisibility(View.GONE);
            tvEmptyState.setVisibility(View.VISIBLE);
        } else if ("google".equals(draft.mapEngine) && !googlePreviewAccepted) {
            if (webViewPreview != null) webViewPreview.setVisibility(View.GONE);
            tvEmptyState.setVisibility(View.GONE);
            tvDirtyHint.setVisibility(View.GONE);
            containerGooglePreview.setVisibility(View.VISIBLE);
        } else {
            tvEmptyState.setVisibility(View.GONE);
            containerGooglePreview.setVisibility(View.GONE);
            tvDirtyHint.setVisibility(View.GONE);
            if (webViewPreview != null) webViewPreview.setVisibility(View.VISIBLE);
            // This is the only branch that loads the preview, so a preview is never loaded for
            // unsaved changes.
            loadPreview(current);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Flushing writes the WebView's cookies to persistent storage before the app may be
        // stopped.
        CookieManager.getInstance().flush();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes the unlock state and track data each time the screen resumes, for example
        // after the user returns from unlocking a feature.
        loadTrackData();
        // The preview is reloaded automatically only for a saved, non-stale link whose engine is
        // not "google"; the Google preview is never reloaded here.
        if (!"google".equals(draft.mapEngine)) {
            if (savedLink != null && !isPreviewStale) {
                loadPreview(savedLink);
            }

        }
    }

    // ui (logic)
    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        ViewUtils.prepareRootView(view, false);

        // Initialization
        scrollView = view.findViewById(R.id.scroll_view);
        sectionPreview = view.findViewById(R.id.section_preview);
        dividerPreview = view.findViewById(R.id.divider_preview);

        // Toolbar
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        // ClickHandler instances differ only by their integer argument, so that integer is what
        // tells the bound actions apart.
        toolbar.setNavigationOnClickListener(new ClickHandler(this, 17));
        MenuHelper.setup(toolbar.getMenu());
        MenuHelper.style(requireContext(), toolbar.getMenu());
        toolbar.setOnMenuItemClickListener(new ChangeHandler(this, 1));

        // Identity Inputs
        tilName = view.findViewById(R.id.til_name);
        etName = view.findViewById(R.id.et_name);
        // The watcher is attached before any name is written from code; the later setText calls
        // raise suppressListeners first.
        etName.addTextChangedListener(new TextHandler(this, 2));
        switchEnabled = view.findViewById(R.id.switch_enabled);
        tvActiveSubtitle = view.findViewById(R.id.tv_active_subtitle);

        // Set initial state
        final boolean initiallyChecked = switchEnabled.isChecked();
        // The subtitle is set once from the switch's inflated state, because the listener attached
        // next only reacts to later changes.
        tvActiveSubtitle.setText(initiallyChecked ? R.string.desc_link_active_on : R.string.desc_link_active_off);
        switchEnabled.setOnCheckedChangeListener(new CheckChangeHandler(this, 1));

        // Preview Area Containers
        tvEmptyState = view.findViewById(R.id.tv_empty_state);
        tvDirtyHint = view.findViewById(R.id.tv_dirty_hint);
        containerGooglePreview = view.findViewById(R.id.container_google_preview);
        MaterialButton btnShowGooglePreview = view.findViewById(R.id.btn_show_preview);
        btnShowGooglePreview.setOnClickListener(new ClickHandler(this, 0));

        WebView webView = view.findViewById(R.id.web_view_preview);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for the preview page in the WebView.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Accept cookies in the preview, including third-party ones
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted on the shared CookieManager, including third-party cookies for this
        // WebView; onPause flushes them.
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClientImpl(1, this));
        // The WebView is assigned to the field only after it is fully configured.
        this.webViewPreview = webView;

        // Inline Errors
        tvErrorTrackRange = view.findViewById(R.id.tv_error_track_range);
        tvErrorExpiryDate = view.findViewById(R.id.tv_error_expiry_date);
        tvErrorExpiryRange = view.findViewById(R.id.tv_error_expiry_range);

        rowTrackRecent = view.findViewById(R.id.row_track_recent);
        tvTrackRecent = view.findViewById(R.id.tv_track_recent);
        checkTrackRecent = view.findViewById(R.id.check_track_recent);
        revealTrackRecent = view.findViewById(R.id.reveal_track_recent);

        rowTrackFromNow = view.findViewById(R.id.row_track_from_now);
        tvTrackFromNow = view.findViewById(R.id.tv_track_from_now);
        checkTrackFromNow = view.findViewById(R.id.check_track_from_now);
        revealTrackFromNow = view.findViewById(R.id.reveal_track_from_now);

        rowTrackFromOpen = view.findViewById(R.id.row_track_from_open);
        tvTrackFromOpen = view.findViewById(R.id.tv_track_from_open);
        checkTrackFromOpen = view.findViewById(R.id.check_track_from_open);
        revealTrackFromOpen = view.findViewById(R.id.reveal_track_from_open);

        rowTrackRange = view.findViewById(R.id.row_track_range);
        tvTrackRange = view.findViewById(R.id.tv_track_range);
        checkTrackRange = view.findViewById(R.id.check_track_range);
        revealTrackRange = view.findViewById(R.id.reveal_track_range);
        tagTrackRange = view.findViewById(R.id.tag_track_range);

        noticeTrackFromNow = view.findViewById(R.id.notice_track_from_now);
        noticeTrackRange = view.findViewById(R.id.notice_track_range);

        btnRangeFromDate = view.findViewById(R.id.btn_range_from_date);
        btnRangeFromTime = view.findViewById(R.id.btn_range_from_time);
        btnRangeUntilDate = view.findViewById(R.id.btn_range_until_date);
        btnRangeUntilTime = view.findViewById(R.id.btn_range_until_time);


        rowExpiryNever = view.findViewById(R.id.row_expiry_never);
        tvExpiryNever = view.findViewById(R.id.tv_expiry_never);
        checkExpiryNever = view.findViewById(R.id.check_expiry_never);
        revealExpiryNever = view.findViewById(R.id.reveal_expiry_never);

        rowExpiryDuration = view.findViewById(R.id.row_expiry_duration);
        tvExpiryDuration = view.findViewById(R.id.tv_expiry_duration);
        checkExpiryDuration = view.findViewById(R.id.check_expiry_duration);
        revealExpiryDuration = view.findViewById(R.id.reveal_expiry_duration);
        tvExpiryDurationDesc = view.findViewById(R.id.tv_expiry_duration_desc);
        tvExpiryDurationLabel = view.findViewById(R.id.tv_expiry_duration_label);

        chipsAdvDur = view.findViewById(R.id.chips_adv_dur);
        rowDurCustom = view.findViewById(R.id.row_dur_custom);
        etDurCustomHours = view.findViewById(R.id.et_dur_custom_hours);
        etDurCustomMinutes = view.findViewById(R.id.et_dur_custom_minutes);
        switchExpiryRecalcOnSend = view.findViewById(R.id.switch_expiry_recalc_on_send);

        rowExpiryDate = view.findViewById(R.id.row_expiry_date);
        tvExpiryDate = view.findViewById(R.id.tv_expiry_date);
        checkExpiryDate = view.findViewById(R.id.check_expiry_date);
        revealExpiryDate = view.findViewById(R.id.reveal_expiry_date);
        btnExpiryDate = view.findViewById(R.id.btn_expiry_date);
        btnExpiryTime = view.findViewById(R.id.btn_expiry_time);

        rowExpiryRange = view.findViewById(R.id.row_expiry_range);
        tvExpiryRange = view.findViewById(R.id.tv_expiry_range);
        checkExpiryRange = view.findViewById(R.id.check_expiry_range);
        revealExpiryRange = view.findViewById(R.id.reveal_expiry_range);
        btnValidFromDate = view.findViewById(R.id.btn_valid_from_date);
        btnValidFromTime = view.findViewById(R.id.btn_valid_from_time);
        btnValidRangeUntilDate = view.findViewById(R.id.btn_valid_range_until_date);
        btnValidRangeUntilTime = view.findViewById(R.id.btn_valid_range_until_time);

        // Advanced Access Inputs
        chipsTrackGap = view.findViewById(R.id.chips_track_gap);
        tilTrackGapCustom = view.findViewById(R.id.til_track_gap_custom);
        etTrackGapCustom = view.findViewById(R.id.et_track_gap_custom);

        // Populate dynamic strings
        Chip chipDefault = view.findViewById(R.id.chip_gap_default);
        // Plural resources pick the quantity form from the count, so 30 gives the "minutes" form
        // with 30 filled in.
        String defaultLabel = getResources().getQuantityString(R.plurals.short_unit_with_value_minutes, DEFAULT_MINUTES_GAP, DEFAULT_MINUTES_GAP);
        chipDefault.setText(getString(R.string.track_gap_default, defaultLabel));

        Chip chip15m = view.findViewById(R.id.chip_gap_15m);
        chip15m.setText(getResources().getQuantityString(R.plurals.short_unit_with_value_minutes, 15, 15));

        Chip chip1h = view.findViewById(R.id.chip_gap_1h);
        chip1h.setText(getResources().getQuantityString(R.plurals.short_unit_with_value_hours, 1, 1));

        Chip chip2h = view.findViewById(R.id.chip_gap_2h);
        String twoHourLabel = getResources().getQuantityString(R.plurals.short_unit_with_value_hours, 2, 2);
        chip2h.setText(twoHourLabel);

        rowTrackRecent.setOnClickListener(new ClickHandler(this, 19));
        rowTrackFromNow.setOnClickListener(new ClickHandler(this, 7));
        rowTrackFromOpen.setOnClickListener(new ClickHandler(this, 8));
        rowTrackRange.setOnClickListener(new ClickHandler(this, 9));

        btnRangeFromDate.setOnClickListener(new ClickHandler(this, 11));
        btnRangeFromTime.setOnClickListener(new ClickHandler(this, 12));
        btnRangeUntilDate.setOnClickListener(new ClickHandler(this, 13));
        btnRangeUntilTime.setOnClickListener(new ClickHandler(this, 14));

        rowExpiryNever.setOnClickListener(new ClickHandler(this, 15));
        rowExpiryDuration.setOnClickListener(new ClickHandler(this, 16));
        chipsAdvDur.setOnCheckedStateChangeListener(new ChangeHandler(this, 5));

        // Hours and minutes share one watcher instance, so an edit to either field reaches the
        // same handler.
        TextHandler durationWatcher = new TextHandler(this, 1);
        etDurCustomHours.addTextChangedListener(durationWatcher);
        etDurCustomMinutes.addTextChangedListener(durationWatcher);
        switchExpiryRecalcOnSend.setOnCheckedChangeListener(new CheckChangeHandler(this, 2));

        rowExpiryDate.setOnClickListener(new ClickHandler(this, 20));
        btnExpiryDate.setOnClickListener(new ClickHandler(this, 21));
        btnExpiryTime.setOnClickListener(new ClickHandler(this, 1));
        rowExpiryRange.setOnClickListener(new ClickHandler(this, 2));
        btnValidFromDate.setOnClickListener(new ClickHandler(this, 3));
        btnValidFromTime.setOnClickListener(new ClickHandler(this, 4));
        btnValidRangeUntilDate.setOnClickListener(new ClickHandler(this, 5));
        btnValidRangeUntilTime.setOnClickListener(new ClickHandler(this, 6));


        chipsTrackGap.setOnCheckedStateChangeListener(new ChangeHandler(this, 0));
        etTrackGapCustom.addTextChangedListener(new TextHandler(this, 0));


        iconStateMap = view.findViewById(R.id.icon_state_map);
        tvCreditBalance = view.findViewById(R.id.tv_credit_balance);
        cardMapCreditHint = view.findViewById(R.id.card_map_credit_hint);
        tvMapCreditHint = view.findViewById(R.id.tv_map_credit_hint);
        containerMapReveal = view.findViewById(R.id.container_map_reveal);
        chipGroupMapType = view.findViewById(R.id.chip_group_map_type);
        switchAllowMapengineOverride = view.findViewById(R.id.switch_allow_mapengine_override);
        tagMapCredits = view.findViewById(R.id.tag_map_credits);

        View cardMap = view.findViewById(R.id.card_map);
        cardMap.setOnClickListener(new ClickHandler(this, 10));

        // Street is checked before the listener is attached, so this default selection does not
        // fire the change handler.
        chipGroupMapType.check(R.id.chip_street);
        chipGroupMapType.setOnCheckedStateChangeListener(new ChangeHandler(this, 2));
        switchAllowMapengineOverride.setOnCheckedChangeListener(new CheckChangeHandler(this, 0));

        tvSummary = view.findViewById(R.id.tv_summary);
        tvRedundant = view.findViewById(R.id.tv_redundant);

        View btnSave = view.findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new ClickHandler(this, 18));

        View bottomBar = view.findViewById(R.id.bottom_action_bar);
        ViewCompat.setOnApplyWindowInsetsListener(bottomBar, new InsetsListener(16));
        // The first refresh styles the rows with the default modes; the edit path refreshes again
        // after bindDraft changes them.
        refreshSelectionUi();

        // Without arguments, or without this key, the new-link branch runs.
        String viewConfigJson = getArguments() != null ? getArguments().getString(KEY_VIEW_CONFIG_JSON) : null;
        if (viewConfigJson != null) {
            try {
                JSONObject obj = new JSONObject(viewConfigJson);

                // Missing settings default to "{}"; the parsed pair holds the track gap first and
                // the settings map engine second.
                String settings = obj.optString("settings", "{}");
                Pair var10 = SettingsParser.parse(settings);
                Integer minuteGap = (Integer) var10.first;
                String mapEngine = (String) var10.second;
                Long id = obj.has("id") ? obj.getLong("id") : null;
                String name = obj.optString("name", "");
                String code = obj.has("accessCode") ? obj.getString("accessCode") : null;
                boolean isDisabled = obj.optBoolean("disabled", false);
                long cal;

                int i;
                Long vFromLong, vUntilLng, trackFromLng, trackUntilLng, expiryDur;


                // optLong returns 0 for a missing key, and 0 is mapped to null, so a missing
                // timestamp and a timestamp of exactly 0 both mean "not set".
                vFromLong = (cal = obj.optLong("validFrom", 0L)) != 0L ? cal : null;
                vUntilLng = (cal = obj.optLong("validUntil", 0L)) != 0L ? cal : null;
                trackFromLng = (cal = obj.optLong("trackStart", 0L)) != 0L ? cal : null;
                trackUntilLng = (cal = obj.optLong("trackEnd", 0L)) != 0L ? cal : null;
                String selectedEngine = obj.has("mapEngine") ? obj.getString("mapEngine") : null;
                String mapTheme = obj.has("mapType") ? obj.getString("mapType") : null;
                expiryDur = (cal = obj.optLong("expiryDurationMs", 0L)) != 0L ? cal : null;

                // The settings map engine is passed last and the top-level mapEngine earlier, so a
                // link carries both values separately.
                draft = new GuestLink(
                        id, name, code, isDisabled, vFromLong, vUntilLng, trackFromLng, trackUntilLng,
                        obj.optBoolean("allowRangeOverride", false),
                        obj.optBoolean("trackStartOnMapLoadTime", false),

                        selectedEngine,
                        obj.optBoolean("allowMapengineOverride", true),
                        mapTheme,

                        minuteGap,
                        obj.optBoolean("isQuick", false),

                        expiryDur,
                        obj.optBoolean("recalculateExpiryOnSend", false),

                        mapEngine
                );

                // savedLink and draft point to the same object until an edit replaces draft.
                savedLink = draft;
                // Keep listeners quiet while the fields are filled
                suppressListeners = true;
                // The finally block resets suppressListeners even if a widget write throws, so the
                // listeners are never left muted.
                try {
                    // Sync UI Fields
                    etName.setText(name);
                    switchEnabled.setChecked(!isDisabled);
                    bindDraft(draft);


                    // A missing gap keeps the default chip. Values that match none of the presets
                    // select Custom: for example, 1800 is not 900, 3600 or 7200, so Custom is
                    // chosen.
                    i = R.id.chip_gap_default;
                    if (minuteGap != null) {
                        if (minuteGap == GAP_15M) {
                            i = R.id.chip_gap_15m;
                        } else if (minuteGap == GAP_1H) {
                            i = R.id.chip_gap_1h;
                        } else if (minuteGap == GAP_2H) {
                            i = R.id.chip_gap_2h;
                        } else i = R.id.chip_gap_custom;
                    }
                    chipsTrackGap.check(i);

                    tilTrackGapCustom.setVisibility(
                            i == R.id.chip_gap_custom
                                    ? View.VISIBLE : View.GONE
                    );


                    if (i == R.id.chip_gap_custom) {
                        // The custom field shows the gap divided by 60, so 1800 is shown as 30
                        // (minutes), with any remainder truncated.
                        etTrackGapCustom.setText(String.valueOf(minuteGap / 60));
                    }

                    // Select Map Type
                    if ("google".equals(selectedEngine)) {
                        // The map type is restored only when the top-level engine is "google";
                        // otherwise the group keeps the street default set earlier.
                        int mapTypeChipId = R.id.chip_street;
                        if (mapTheme != null) {
                            // A switch on String.hashCode with an equals check in each case, so a
                            // hash collision cannot pick the wrong chip; null or unknown themes
                            // stay on street.
                            switch (mapTheme.hashCode()) {
                                case -1202757124:
                                    if (mapTheme.equals("hybrid"))
                                        mapTypeChipId = R.id.chip_hybrid;
                                    break;
                                case -1579103941:
                                    if (mapTheme.equals("satellite"))
                                        mapTypeChipId = R.id.chip_satellite;
                                    break;
                                case -1423437003:
                                    if (mapTheme.equals("terrain"))
                                        mapTypeChipId = R.id.chip_terrain;
                                    break;
                            }
                        }


                        chipGroupMapType.check(mapTypeChipId);
                        // The override switch is read from the raw JSON with the same default of
                        // true that the constructor call used.
                        switchAllowMapengineOverride.setChecked(obj.optBoolean("allowMapengineOverride", true));
                    }
                } finally {
                    suppressListeners = false;
                }

                // A second refresh and a credit update pick up the modes and map engine that
                // bindDraft and the constructor just set.
                refreshSelectionUi();
                updateMapCredits();
                // A freshly loaded link counts as clean and current, so onResume may load its
                // preview.
                isPreviewStale = false;
                isDirty = false;

            } catch (JSONException e) {
                // sneakyThrow rethrows the JSONException unchecked; the throw keyword only lets
                // the compiler see that this branch ends.
                throw sneakyThrow(e);
            }
        } else {
            // New link: the caller may pass the names already in use, so that a default name is
            // not repeated.
            String[] existingNames = null;
            if (getArguments() != null) {
                existingNames = getArguments().getStringArray("existingNames");
            }

            Set<String> existingNamesSet;
            if (existingNames != null) {
                existingNamesSet = new HashSet<>(Maps.mapCapacity(existingNames.length));
                ArrayUtils.addAll(existingNames, existingNamesSet);
            } else {
                existingNamesSet = EmptySets.EMPTY;
            }

            // Counting starts at 1. If the names formatted for 1 and 2 are both taken, the loop
            // stops at 3.
            int highest = 1;

            // Find the first default name that is not taken yet
            while (existingNamesSet.contains(getString(R.string.guest_link_default_name, highest))) {
                ++highest;
            }

            String defaultName = getString(R.string.guest_link_default_name, highest);

            // The name is written with listeners suppressed, and the new name is then copied into
            // draft directly.
            suppressListeners = true;
            etName.setText(defaultName);
            suppressListeners = false;
            draft = GuestLink.copy(draft, null, defaultName, null, false, null, null, null, null, false, null, false, null, null, null,
                    false, 262141);

        }
        // These run for both branches, after draft and savedLink have their final values, so the
        // title, menu and preview match the new or loaded link.
        updateToolbarTitle();
        updateMenuItems(view);
        updatePreviewVisibility();
        loadTrackData();

        updatePreviewState();
        updateSummary();

    }

    @Override
    public final void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Nothing is done before the view exists. Layout params keep the sizes they got at
        // inflation, so they are set again from the dimensions of the new configuration.
        if (getView() != null) {
            Resources r = getResources();
            View root = getView();

            // Update Toolbar Height
            View toolbar = root.findViewById(R.id.toolbar);
            if (toolbar != null) {
                ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
                // The toolbar, the preview card height and the bottom bar's vertical padding each
                // come from a dimension resource that can vary with the configuration.
                lp.height = r.getDimensionPixelSize(R.dimen.compact_toolbar_height);
                toolbar.setLayoutParams(lp);
            }

            // Update Preview Container Height
            View yMax = root.findViewById(R.id.card_preview);
            if (yMax != null) {
                ViewGroup.LayoutParams lp = yMax.getLayoutParams();
                lp.height = r.getDimensionPixelSize(R.dimen.guest_view_preview_card_height);
                yMax.setLayoutParams(lp);
            }

            View content = root.findViewById(R.id.bottom_action_bar_content);
            if (content != null) {
                int vPad = r.getDimensionPixelSize(R.dimen.compact_bottom_bar_vertical_padding);
                // Preserve horizontal padding, update vertical
                content.setPadding(content.getPaddingLeft(), vPad, content.getPaddingRight(), vPad);
            }
        }
    }

    /**
     * In RANGE mode without track loading, shows the purchase prompt and returns false; in every
     * other case returns true with no side effects.
     */
    public final boolean checkTrackRangeAllowed() {
        if (trackMode == TrackMode.RANGE && !isTrackLoadingUnlocked) {
            showAdBuyPrompt();
            return false;
        }
        return true;
    }

    /**
     * Chooses one of three map states: a zero balance shows a lock, a map engine set with a
     * nonzero balance shows a checked box and the reveal area, and anything else shows an empty
     * box.
     */
    public final void updateMapCredits() {
        boolean isFree = false;
        // Only exactly zero counts here; a negative balance, including the initial MIN_VALUE, does
        // not lock.
        if (mapCreditBalance == 0) {
            isFree = true;
        }

        styleTagChip(tagMapCredits, R.string.tag_requires_google_credits);
        boolean isGoogleSelected = false;
        // The engine counts as selected only when draft has one and the balance is not zero, so a
        // zero balance hides the reveal area even with an engine set.
        if (draft.mapEngine != null && !isFree) {
            isGoogleSelected = true;
        }

        if (isFree) {
            iconStateMap.setImageResource(R.drawable.ic_lock_24);
            iconStateMap.setImageTintList(ColorStateList.valueOf(resolveThemeColor(R.attr.text_secondary)));
        } else if (isGoogleSelected) {
            iconStateMap.setImageResource(R.drawable.check_box);
            iconStateMap.setImageTintList(ColorStateList.valueOf(resolveThemeColor(R.attr.primary_color)));
        } else {
            iconStateMap.setImageResource(R.drawable.check_box_outline_blank);
            iconStateMap.setImageTintList(ColorStateList.valueOf(resolveThemeColor(R.attr.text_secondary)));
        }

        // Update Visibility
        containerMapReveal.setVisibility(
                isGoogleSelected ? View.VISIBLE : View.GONE
        );

        if (isGoogleSelected) {
            cardMapCreditHint.setCardBackgroundColor(resolveThemeColor(R.attr.colorWarningContainer));

            tvMapCreditHint.setTextColor(resolveThemeColor(
                            R.attr.colorOnWarningContainer
                    )
            );

            TextView tvCreditBalance = this.tvCreditBalance;
            boolean hasCredits = false;
            // The balance label appears only for a positive balance: 25 shows the remaining
            // credits text, and 0 or MIN_VALUE hides it.
            if (mapCreditBalance > 0) hasCredits = true;

            tvCreditBalance.setText(hasCredits ? getString(R.string.label_remaining_credits_balance, mapCreditBalance) : null);

            if (hasCredits) tvCreditBalance.setVisibility(View.VISIBLE);
            else tvCreditBalance.setVisibility(View.GONE);

        } else {
            tvCreditBalance.setVisibility(View.GONE);
        }

    }

    /**
     * Selected rows get the selection surface colour, primary text, a visible check icon and their
     * reveal area; unselected rows hide both. The lock icon can only show on a selected row.
     */
    public final void styleOptionRow(View row, TextView label, ImageView check, View reveal, boolean isSelected, boolean isLocked) {

        int bgColor = isSelected ? resolveThemeColor(R.attr.colorSelectionSurface) : resolveThemeColor(R.attr.colorSurface);


        int color = isSelected
                ? resolveThemeColor(R.attr.primary_color)
                : resolveThemeColor(R.attr.text_primary);


        row.setBackgroundColor(bgColor);
        label.setTextColor(color);

        check.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        if (isSelected) {
            // A locked selection swaps the check for a lock icon in the secondary text colour.
            int iconRes = isLocked ? R.drawable.ic_lock_24 : R.drawable.ic_check_circle_outline;
            check.setImageResource(iconRes);

            int tintAttr;
            if (isLocked) {
                tintAttr = R.attr.text_secondary;
            } else tintAttr = R.attr.primary_color;

            check.setImageTintList(ColorStateList.valueOf(resolveThemeColor(tintAttr)));
        }

        reveal.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }

    /**
     * A link whose end time is already in the past gets a warning first, with a quick-link variant
     * of the message; otherwise it is saved directly.
     */
    public final void confirmSave(GuestLink eh, boolean conf) {
        long now = TimeUtils.now();

        // TimeUtils.now() is compared in the same unit as validUntil, which is epoch milliseconds;
        // a link with no end never triggers the warning.
        if (eh.validUntil != null && eh.validUntil < now) {
            int msgRes = eh.isQuick ? R.string.warning_save_expired_quick_link : R.string.warning_save_expired_link;
            AlertBuilder builder =
                    new AlertBuilder(
                            requireContext(),
                            0
                    );
            builder.setTitle(R.string.warning_guest_link_expired_title);
            builder.setMessage(msgRes);
            // The dialog handler carries the link and the flag so that the save can continue after
            // confirmation; Cancel just closes the dialog.
            builder.setPositiveButton(
                    R.string.action_save_anyway,
                    new DialogHandler(this, eh, conf, 1)
            );
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();
        } else {
            saveLink(eh, conf);
        }
    }

    /**
     * Fills the Calendar fields from the link's epoch milliseconds, leaving each one null when its
     * source is absent.
     */
    public final void bindDraft(GuestLink link) {
        Long vFrom = link.validFrom;
        Long vUntil = link.validUntil;
        Long dur = link.expiryDurationMs;

        trackFrom = link.trackStart != null ? Calendar.getInstance() : null;
        if (link.trackStart != null) trackFrom.setTimeInMillis(link.trackStart);
        trackUntil = link.trackEnd != null ? Calendar.getInstance() : null;
        if (link.trackEnd != null) trackUntil.setTimeInMillis(link.trackEnd);
        validFrom = vFrom != null ? Calendar.getInstance() : null;
        if (vFrom != null) validFrom.setTimeInMillis(vFrom);
        expiryDate = vUntil != null ? Calendar.getInstance() : null;
        if (vUntil != null) expiryDate.setTimeInMillis(vUntil);

        // Set Modes
        trackMode = link.trackStartOnMapLoadTime ? TrackMode.FROM_OPEN : (link.trackStart != null ? TrackMode.RANGE : TrackMode.RECENT);
        // Modes are derived from the stored fields rather than saved: track-on-open means
        // FROM_OPEN, any track start means RANGE, and otherwise RECENT, so FROM_NOW never comes
        // back from a load. Expiry: both validity ends give RANGE, a duration gives DURATION, an
        // end alone gives DATE, and otherwise NEVER.
        expiryMode = vFrom != null && vUntil != null ? ExpiryMode.RANGE :
                dur != null ? ExpiryMode.DURATION :
                        vUntil != null ? ExpiryMode.DATE : ExpiryMode.NEVER;

        // Without a stored duration the 4-hour default is kept, so switching to DURATION later
        // starts on the 4 h chip.
        expiryDurationMs = dur != null ? dur : DEFAULT_DURATION_MS;
        recalcOnSend = link.recalculateExpiryOnSend;
    }

    /**
     * Pops the back stack through the object that ChatLoader.find returns; if nothing was popped,
     * or it throws IllegalStateException, the activity is finished instead.
     */
    public final void finishIfNotAttached() {
        try {
            if (!ChatLoader.find(this).popBackStack()) {
                requireActivity().finish();
            }
        } catch (IllegalStateException ignored) {
            requireActivity().finish();
        }
    }

    /**
     * The link to save replaces draft before the job starts. The job gets flags for a new link, a
     * fresh track fetch in FROM_NOW mode, and expiry recalculation.
     */
    public final void saveLink(GuestLink eh, boolean conf) {
        // Expiry is recalculated only for a duration link that is new or whose duration or
        // recalculation setting has changed.
        boolean isNewLink = savedLink == null;

        // Did the duration change?
        boolean shouldCalculateExpiry = (eh.expiryDurationMs != null) && (isNewLink || isDurationChanged());


        boolean shouldFetchFreshTrack = trackMode == TrackMode.FROM_NOW;
        draft =

                eh;

        View rootView = getView();
        if (rootView != null) {
            View saveBtn = rootView.findViewById(R.id.btn_save);
            // The save button is disabled before the job is launched, so a second tap cannot start
            // another save meanwhile.
            if (saveBtn != null) saveBtn.setEnabled(false);
        }

        // Launch the background task
        LaunchHelper.launch(CoroutineScopes.of(getViewLifecycleOwner()), null, null,
                new SaveJob(isNewLink, eh, shouldFetchFreshTrack, this, shouldCalculateExpiry, conf, null), 3);

    }

    /**
     * True with no saved link, when the saved link has no duration, or when the duration or the
     * recalculation flag differs; the Long to long comparison unboxes and compares values.
     */
    public final boolean isDurationChanged() {
        return savedLink == null || savedLink.expiryDurationMs == null || savedLink.expiryDurationMs != expiryDurationMs
                || savedLink.recalculateExpiryOnSend != recalcOnSend;
    }

    /**
     * Any edit marks both flags, which swaps the preview for the dirty hint and hides the summary
     * right away.
     */
    public final void markDirty() {
        isPreviewStale = true;
        isDirty = true;
        updatePreviewState();
        updateSummary();
    }

    // Triggers Save logic
    public final void validateAndSave(boolean saveAnyway) {
        // The emptiness check reads draft.name after StringIndex.trim, while the name that is
        // saved is read from etName further down.
        final String nameValue = StringIndex.trim(draft.name).toString();
        if (nameValue.isEmpty()) {

            setNameError(getString(R.string.error_name_empty));

            scrollToView(tilName);

            return;
        }
        // Old errors are cleared before the checks run, so only the error from this attempt
        // remains.
        setNameError(null);
        tvErrorTrackRange.setVisibility(View.GONE);
        tvErrorExpiryDate.setVisibility(View.GONE);
        tvErrorExpiryRange.setVisibility(View.GONE);


        // A range needs a start; the end is optional, but when it is set it must be strictly
        // later, so equal times are rejected.
        if (trackMode == TrackMode.RANGE) {
            final Calendar from = trackFrom;
            final Calendar until = trackUntil;

            if (from == null) {
                showError(tvErrorTrackRange, revealTrackRange, R.string.error_track_dates_required);
                return;
            }

            if (until != null && from.getTimeInMillis() >= until.getTimeInMillis()) {
                showError(tvErrorTrackRange, revealTrackRange, R.string.error_end_before_start);
                return;
            }
        }

        // DATE mode needs a date; RANGE mode needs both ends, with the start strictly before the
        // end.
        if (expiryMode == ExpiryMode.DATE && expiryDate == null) {
            showError(tvErrorExpiryDate, revealExpiryDate, R.string.error_expiry_date_required);
            return;
        }

        if (expiryMode == ExpiryMode.RANGE) {
            final Long vFrom = validFrom != null ? validFrom.getTimeInMillis() : null;
            final Long vUntil = expiryDate != null ? expiryDate.getTimeInMillis() : null;

            if (vFrom == null || vUntil == null) {
                showError(tvErrorExpiryRange, revealExpiryRange, R.string.error_expiry_date_required);
                return;
            }
            if (vFrom >= vUntil) {
                showError(tvErrorExpiryRange, revealExpiryRange, R.string.error_end_before_start);
                return;
            }
        }

        boolean googleMap = false;
        Long expiryDurationValueMs;
        GuestLink safeDraft = draft;
        String nameFinal = etName.getText() != null
                ? StringIndex.trim(
                String.valueOf(etName.getText())).toString()
                : draft.name;

        // Determine Track Start from mode
        Long trackStartNow = null;
        // Track start by mode: none for RECENT and FROM_OPEN, the present minute for FROM_NOW, and
        // the chosen start for RANGE.
        switch (trackMode) {
            case RECENT:
                trackStartNow = null;
                break;
            case FROM_NOW:
                // Seconds and milliseconds are zeroed: 10:15:42.300 becomes 10:15:00.000.
                final Calendar nowRaw = Calendar.getInstance();
                nowRaw.setTimeInMillis(TimeUtils.now());

                nowRaw.set(Calendar.SECOND, 0);
                nowRaw.set(Calendar.MILLISECOND, 0);
                trackStartNow = nowRaw.getTimeInMillis();
                break;
            case RANGE:
                trackStartNow = trackFrom != null ? trackFrom.getTimeInMillis() : null;
                break;
            case FROM_OPEN:
                trackStartNow = null;
                break;
            default:
                InsetsListener.unexpectedBranch();
                return;
        }

        // An end is only saved in RANGE mode, and then only if one was chosen.
        final Long trackEndNow = (trackMode == TrackMode.RANGE && trackUntil != null) ? trackUntil.getTimeInMillis() : null;

        // The track-on-open flag is passed along with the other derived fields and is true only in
        // FROM_OPEN mode.
        googleMap = (trackMode == TrackMode.FROM_OPEN);

        // Determine Validity from mode
        Long validFromNow = null;
        if (expiryMode == ExpiryMode.RANGE && validFrom != null) {
            validFromNow = validFrom.getTimeInMillis();
        }

        final Long expiryUntilNow;
        switch (expiryMode) {
            case NEVER:
                expiryUntilNow = null;
                break;
            case DURATION:
                // An unchanged duration keeps the saved end time, so re-saving does not push the
                // expiry later.
                if (!isDurationChanged() && savedLink != null && savedLink.validUntil != null) {

                    expiryUntilNow = savedLink.validUntil;
                } else {
                    // A new end is now plus the duration, rounded up to the end of that minute:
                    // 10:15:42 plus 4 h gives 14:15:59.999.
                    Calendar expCalendar = Calendar.getInstance();
                    expCalendar.setTimeInMillis(TimeUtils.now() + expiryDurationMs);
                    expCalendar.set(Calendar.SECOND, 59);
                    expCalendar.set(Calendar.MILLISECOND, 999);
                    expiryUntilNow = expCalendar.getTimeInMillis();
                }
                break;
            case DATE:
                expiryUntilNow = expiryDate != null ? expiryDate.getTimeInMillis() : null;
                break;
            case RANGE:
                expiryUntilNow = expiryDate != null ? expiryDate.getTimeInMillis() : null;
                break;
            default:
                InsetsListener.unexpectedBranch();
                return;
        }


        // Duration and recalculation are saved only in DURATION mode; other modes save a null
        // duration and false.
        expiryDurationValueMs = expiryMode == ExpiryMode.DURATION ? Long.valueOf(expiryDurationMs) : null;
        final boolean expiryRecalcValue = (expiryMode == ExpiryMode.DURATION) ? recalcOnSend : false;
        // Fields not given here are taken from draft; the final integer argument is passed to copy
        // unchanged.
        GuestLink linkToSave =
                GuestLink.copy(
                        safeDraft, null, nameFinal,
                        null, false, validFromNow, expiryUntilNow, trackStartNow, trackEndNow, googleMap,
                        null, false, null, null, expiryDurationValueMs, expiryRecalcValue, 162829);
        // Without track loading, dropping a saved track start triggers a warning dialog before the
        // save continues.
        if (!isTrackLoadingUnlocked && savedLink != null && savedLink.trackStart != null && linkToSave.trackStart == null) {
            AlertBuilder builder =
                    new AlertBuilder(
                            requireContext(),
                            0
                    );
            builder.setTitle(R.string.warning_track_range_lost_title);
            builder.setMessage(R.string.warning_track_range_lost);
            builder.setPositiveButton(R.string.action_save_anyway, new DialogHandler(this, linkToSave, saveAnyway, 0));
            builder.setNegativeButton(R.string.action_cancel, null);
            builder.show();

        } else {
            // Continues to confirmSave, which can still show its own warning about an expired
            // link.
            confirmSave(linkToSave, saveAnyway);
        }
    }

    /**
     * Starts the picker at validFrom for a range and at expiryDate otherwise, or at the present
     * moment when that value is unset.
     */
    public final void showDatePicker(boolean isRange, boolean isFrom, OnDatePicked onPicked) {
        Calendar initialCal = isRange ? validFrom : expiryDate;
        if (initialCal == null) {
            initialCal = Calendar.getInstance();
        }


        ErrorLogger.showPicker(
                getChildFragmentManager(),
                isFrom ? 1 : 2, initialCal.getTimeInMillis(), new PickerHandler(isFrom, isRange, onPicked, initialCal));
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception leave without being declared or
        // wrapped.
        throw (T) thrown;
    }
}
