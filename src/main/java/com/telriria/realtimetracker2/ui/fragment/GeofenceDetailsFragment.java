/*
 * Edits one Geofence held by a shared GeofenceViewModel through a two-tab form covering name,
 * region, tracked users, location accuracy and seven notification events. c0 finds every view and
 * fills the pickers. When the view model holds a geofence, c0 also copies its values into the
 * form, using populateNotificationEvent for each event. On save, validateAndSave checks the form
 * and calls applyFormToGeofence, which writes the fields back onto that same geofence object, with
 * buildNotificationEventData turning each event's chips into typed message configurations. If any
 * SMS recipient exists it asks for confirmation; then it starts a SaveGeofenceTask. The
 * applyFailed flag carries a recipient format error back to validateAndSave, and R cancels
 * whatever is queued on mainHandler.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.b;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.widget.ChipInputView;
import com.telriria.trackingservice.dto.Geofence;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import unnamed.AccuracyOption;
import unnamed.ActionListener;
import unnamed.AppSettings;
import unnamed.ClassRefs;
import unnamed.ClickListener;
import unnamed.DeferredAction;
import unnamed.DialogUtils;
import unnamed.FocusListener;
import unnamed.Formats;
import unnamed.GeofenceViewModel;
import unnamed.IntSpan;
import unnamed.IntStepIterator;
import unnamed.IntValueIterator;
import unnamed.KtUtils;
import unnamed.LinkClickListener;
import unnamed.ListHelper;
import unnamed.LocationAccuracy;
import unnamed.NotificationFormatException;
import unnamed.ProviderLambda;
import unnamed.ReceiverInfo;
import unnamed.SaveGeofenceTask;
import unnamed.SeekBarListener;
import unnamed.StringIndex;
import unnamed.StringParser;
import unnamed.TabEntry;
import unnamed.TabSelectedListener;
import unnamed.ToastUtils;
import unnamed.UnitSystem;
import unnamed.UserRepository;
import unnamed.ViewLazyDelegate;
import unnamed.ViewRunnable;

/**
 * The view references are plain fields that stay null until c0 assigns them, so
 * updateRegionDisplay, updateSpeedLimitDisplay, applyFormToGeofence and validateAndSave all rely
 * on c0 having run first.
 */
public final class GeofenceDetailsFragment extends b {

    /**
     * There is one recipient chip field per notification event, and each pairs with the checkbox
     * of the same event declared below. populateNotificationEvent fills each pair together and
     * buildNotificationEventData reads it back together.
     */
    public ChipInputView enterEventRecipients;
    public ChipInputView leaveEventRecipients;
    public ChipInputView trackingStartedEventRecipients;
    public ChipInputView batteryOkEventRecipients;
    public ChipInputView batteryWarnEventRecipients;
    public ChipInputView speedOkEventRecipients;
    public ChipInputView speedWarnEventRecipients;
    public EditText nameInput;
    public TextView regionLabel;
    public ChipInputView trackedUsersInput;
    public ImageView resetRegionButton;
    /**
     * Each event checkbox mirrors that event's notify_tracker flag, both when the form is loaded
     * and when it is saved.
     */
    public CheckBox enterEventNotifyCheckBox;
    public CheckBox leaveEventNotifyCheckBox;
    public CheckBox trackingStartedNotifyCheckBox;
    public CheckBox batteryOkNotifyCheckBox;
    public CheckBox batteryWarnNotifyCheckBox;
    public CheckBox speedOkNotifyCheckBox;
    public CheckBox speedWarnNotifyCheckBox;
    public MaterialAutoCompleteTextView requiredLocationAccuracyInput;
    /**
     * c0 derives this level from the loaded accuracy limit, falling back to VeryPoor when no level
     * matches. applyFormToGeofence writes a limit only when the picked level differs from it, so
     * an untouched picker leaves the stored limit exactly as it was.
     */
    public LocationAccuracy originalAccuracyLevel;
    /**
     * The field shows minutes while the geofence stores seconds. c0 divides by 60 and
     * applyFormToGeofence multiplies by 60.
     */
    public EditText startedPrecedingPauseMinutesInput;
    public CheckBox removeTrackedUserAfterFirstNotificationCheckBox;
    public CheckBox deleteGeofenceAfterFirstNotificationCheckBox;
    /**
     * Holds the speed limit in whole metres per second. updateSpeedLimitDisplay writes it, and on
     * save it is parsed back with 1 as the fallback.
     */
    public EditText speedLimitInput;
    public TextView speedLimitUnitLabel;
    public SeekBar speedLimitSeekBar;
    public SeekBar batteryWarningLevelSeekBar;
    /**
     * Holds the battery warning level as text. On save it is parsed with 15 as the fallback when
     * the text is not a whole number.
     */
    public EditText batteryWarningLevelInput;
    public EditText speedLimitConsecutiveUpdatesInput;
    public View editOnMapButton;

    /**
     * Resolves the GeofenceViewModel lazily through the delegate. Each of the three providers is
     * bound to this instance.
     */
    public final ViewLazyDelegate viewModelDelegate = new ViewLazyDelegate(
            ClassRefs.forClass(GeofenceViewModel.class),
            new ProviderLambda(this, 0),
            new ProviderLambda(this, 2),
            new ProviderLambda(this, 1)
    );

    /**
     * Every read goes through the delegate, so c0, validateAndSave and applyFormToGeofence all see
     * the one geofence object the view model holds.
     */
    public final GeofenceViewModel getViewModel() {
        return (GeofenceViewModel) viewModelDelegate.getValue();
    }

    /**
     * The handler is bound to the main looper, so posted runnables run on the UI thread. R clears
     * everything queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Set when applyFormToGeofence stops on a recipient that fails the format check. */
    private boolean applyFailed;

    /**
     * Inflates the details layout without attaching it to the container; c0 looks up the views
     * inside it afterwards.
     */
    @Override
    public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_geofence_details, container, false);
    }

    /**
     * Wires the toolbar and tabs, stores every form view in its field, fills the tracked-user and
     * accuracy pickers, and then loads the view model's geofence into the form. This order
     * matters: the accuracy adapter must exist before the load step selects an option by position,
     * and every field must be assigned before the load writes into it.
     */
    @Override
    public final void c0(View view, Bundle savedInstanceState) {
        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new ClickListener(this, 0));

        // Inflate menu
        toolbar.m(R.menu.geofence_details_menu);

        // Use the save item's MaterialButton action view as click target
        MenuItem miSave = toolbar.getMenu().findItem(R.id.miSave);
        // The title and a click listener are set only when the save item exists and its action
        // view is a MaterialButton. In any other case the button is left untouched.
        if (miSave != null) {
            View actionView = miSave.getActionView();
            MaterialButton btnSave = actionView instanceof MaterialButton ? (MaterialButton) actionView : null;
            if (btnSave != null) {
                btnSave.setText(miSave.getTitle());
                btnSave.setOnClickListener(new ClickListener(this, 1));
            }
        }

        // Handle toolbar menu item clicks
        toolbar.setOnMenuItemClickListener(new ActionListener(this));

        // Find the TabLayout
        TabLayout tabLayout = view.findViewById(R.id.tab_layout);

        // Find tab content containers
        ScrollView contentMain = view.findViewById(R.id.cont_tab_main);
        ScrollView contentNotifications = view.findViewById(R.id.cont_tab_notifications);

        // Add the general and notification tabs
        TabEntry tabMain = tabLayout.h();
        // Two tabs are added, general first. The listener registered below receives both scroll
        // containers and the root view, so it can switch which content shows.
        tabMain.setLabel(R.string.label_tab_general);
        tabLayout.b(tabMain);
        TabEntry tabNotifications = tabLayout.h();
        tabNotifications.setLabel(R.string.label_tab_notifications);
        tabLayout.b(tabNotifications);

        // Switch the content containers on tab selection
        tabLayout.a(new TabSelectedListener(
                contentMain,
                contentNotifications,
                this,
                view
        ));

        nameInput = view.findViewById(R.id.etName);
        regionLabel = view.findViewById(R.id.tvRegion);
        resetRegionButton = view.findViewById(R.id.ivResetRegion);
        editOnMapButton = view.findViewById(R.id.bDefineRegionOnMap);
        trackedUsersInput = view.findViewById(R.id.civ_tracked_users);
        trackedUsersInput.setHint(R.string.hint_usernames);

        // Builds the tracked-user suggestions: a copy of all known users with the own user
        // appended last, reduced to usernames. If the repository is missing or returns no list,
        // the suggestions stay empty and the own user is not added either.
        UserRepository userRepository = UserRepository.instance;
        ArrayList<ReceiverInfo> users = null;
        List<ReceiverInfo> allUsers = userRepository != null ? userRepository.getAllUsers() : null;

        if (allUsers != null) {
            // Copying into a new list keeps the later add of the own user out of the list the
            // repository returned.
            users = new ArrayList<>(allUsers);
        }

        ArrayList<String> usernames = new ArrayList<>();
        if (users != null) {
            UserRepository repo = UserRepository.instance;
            ReceiverInfo self = repo != null ? repo.getSelf() : null;
            if (self != null) {
                users.add(self);
            }
            int size = users.size();
            int i = 0;
            while (i < size) {
                Object item = users.get(i);
                i++;
                ReceiverInfo it = (ReceiverInfo) item;
                String name = it.username;
                usernames.add(name);
            }
        }
        trackedUsersInput.setAdapter(usernames);

        editOnMapButton.setOnClickListener(new ClickListener(this, 2));

        resetRegionButton.setOnClickListener(new ClickListener(this, 3));

        // Wraps the whole text in a URLSpan so it is styled as a link. The click itself is handled
        // by the LinkClickListener set below.
        TextView tvShowAdvanced = view.findViewById(R.id.tvShowAdvancedNotifications);
        CharSequence originalText = tvShowAdvanced.getText();
        SpannableString ss = new SpannableString(originalText);
        String url = "";
        URLSpan urlSpan = new URLSpan(url);
        ss.setSpan(urlSpan, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvShowAdvanced.setText(ss, TextView.BufferType.SPANNABLE);
        tvShowAdvanced.setOnClickListener(new LinkClickListener(view, 1, tvShowAdvanced));

        requiredLocationAccuracyInput = view.findViewById(R.id.spRequiredLocationAccuracy);

        // Adds one AccuracyOption per LocationAccuracy value in declaration order, so each
        // option's adapter position equals its level's ordinal. The load step below selects by
        // ordinal and depends on this.
        LocationAccuracy[] levels = LocationAccuracy.values();
        ArrayList accuracyOptions = new ArrayList(levels.length);

        int i = 0;
        int length = levels.length;
        while (i < length) {
            LocationAccuracy level = levels[i];
            i++;
            String accuracyLabelText;
            // Only VeryPoor gets the extra postfix string appended to its label.
            if (level == LocationAccuracy.VeryPoor) {
                accuracyLabelText = B(new Object[]{
                        i0().getString(level.labelRes)
                }, R.string.label_postfix_means_alert_always);
            } else {
                accuracyLabelText = i0().getString(level.labelRes);
            }
            AccuracyOption option = new AccuracyOption();
            option.label = accuracyLabelText;
            option.level = level;
            accuracyOptions.add(option);
        }

        // ArrayAdapter displays each option through toString. applyFormToGeofence later matches
        // the field text against option labels, so the chosen option is found again only if that
        // text equals its label.
        ArrayAdapter adapter = new ArrayAdapter(
                i0(),
                R.layout.simple_dropdown_item_1line_custom,
                accuracyOptions
        );

        requiredLocationAccuracyInput.setAdapter(adapter);

        enterEventRecipients = view.findViewById(R.id.civ_enter_event);
        enterEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        enterEventNotifyCheckBox = view.findViewById(R.id.cb_app_notification_enter_event);

        leaveEventRecipients = view.findViewById(R.id.civ_leave_event);
        leaveEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        leaveEventNotifyCheckBox = view.findViewById(R.id.cb_app_notification_leave_event);

        trackingStartedEventRecipients = view.findViewById(R.id.civ_tracking_started_event);
        trackingStartedEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        trackingStartedNotifyCheckBox = view.findViewById(R.id.cb_app_notification_tracking_started_event);

        startedPrecedingPauseMinutesInput = view.findViewById(R.id.started_preceding_pause_minutes);
        removeTrackedUserAfterFirstNotificationCheckBox = view.findViewById(R.id.cbRemoveTrackedUserAfterFirstNotification);
        deleteGeofenceAfterFirstNotificationCheckBox = view.findViewById(R.id.cbDeleteGeofenceAfterFirstNotification);

        batteryOkEventRecipients = view.findViewById(R.id.civ_battery_ok_event);
        batteryOkEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        batteryOkNotifyCheckBox = view.findViewById(R.id.cb_app_notification_battery_ok_event);

        batteryWarnEventRecipients = view.findViewById(R.id.civ_battery_warn_event);
        batteryWarnEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        batteryWarnNotifyCheckBox = view.findViewById(R.id.cb_app_notification_battery_warn_event);

        batteryWarningLevelInput = view.findViewById(R.id.etBatteryWarningChargeLevel);
        batteryWarningLevelInput.setOnFocusChangeListener(new FocusListener(this, 0));

        batteryWarningLevelSeekBar = view.findViewById(R.id.sbBatteryWarningChargeLevel);
        batteryWarningLevelSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));

        speedOkEventRecipients = view.findViewById(R.id.civ_speed_ok_event);
        speedOkEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        speedOkNotifyCheckBox = view.findViewById(R.id.cb_app_notification_speed_ok_event);

        speedWarnEventRecipients = view.findViewById(R.id.civ_speed_warn_event);
        speedWarnEventRecipients.setHint(R.string.hint_type_phonenumber_email);
        speedWarnNotifyCheckBox = view.findViewById(R.id.cb_app_notification_speed_warn_event);

        speedLimitUnitLabel = view.findViewById(R.id.sbSpeedLimitUnit);
        // This is only the initial unit text. updateSpeedLimitDisplay replaces it with the unit
        // plus a converted value once a geofence is loaded.
        speedLimitUnitLabel.setText(R.string.unit_meter_per_seconds);

        speedLimitInput = view.findViewById(R.id.etSpeedLimit);
        speedLimitInput.setOnFocusChangeListener(new FocusListener(this, 1));

        speedLimitConsecutiveUpdatesInput = view.findViewById(R.id.et_speedlimit_warn_consecutive_updates);

        speedLimitSeekBar = view.findViewById(R.id.sbSpeedLimit);
        speedLimitSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));

        // The form is loaded only when the view model holds a geofence; otherwise every field
        // keeps its layout default and originalAccuracyLevel stays null.
        Geofence geofence = getViewModel().geofence;
        if (geofence != null) {
            String name = geofence.getName();
            nameInput.setText(name != null ? name : "");
            updateRegionDisplay();
            Geofence.Options options = geofence.getOptions();
            // A missing options object is read as limit -1 here, and a limit that maps to no level
            // falls back to VeryPoor.
            LocationAccuracy accuracy = LocationAccuracy.fromAccuracyLimit(
                    options != null ? options.getAccuracy_limit() : -1
            );
            if (accuracy == null) {
                accuracy = LocationAccuracy.VeryPoor;
            }
            originalAccuracyLevel = accuracy;

            // Selects by ordinal, relying on the enum-order adapter built above. Passing false to
            // setText sets the text without filtering the dropdown.
            Adapter spinnerAdapter = requiredLocationAccuracyInput.getAdapter();
            if (spinnerAdapter != null && accuracy.ordinal() < spinnerAdapter.getCount()) {
                Object adapterItem = spinnerAdapter.getItem(accuracy.ordinal());
                requiredLocationAccuracyInput.setText(adapterItem.toString(), false);
            }

            // Chips and typed text are cleared first, so the loaded users replace whatever the
            // input held rather than adding to it.
            trackedUsersInput.chipGroup.removeAllViews();
            trackedUsersInput.autoCompleteTextView.setText("");

            Iterable<Geofence.TrackedUser> trackedUserList = geofence.getTracked_users();
            if (trackedUserList != null) {
                for (Geofence.TrackedUser user : trackedUserList) {
                    trackedUsersInput.addChip(user.getTracked_user_real_username());
                }
            }

            // Options are created here if absent, so the event reads below need no null checks.
            // applyFormToGeofence and validateAndSave also call getOptions without a check.
            if (geofence.getOptions() == null) {
                geofence.setOptions(new Geofence.Options());
            }

            Geofence.Options geofenceOptions = geofence.getOptions();

            populateNotificationEvent(geofenceOptions.getNotification_data_event_enter(),
                    enterEventRecipients, enterEventNotifyCheckBox);
            populateNotificationEvent(geofenceOptions.getNotification_data_event_leave(),
                    leaveEventRecipients, leaveEventNotifyCheckBox);
            populateNotificationEvent(geofenceOptions.getNotification_data_event_tracking_started(),
                    trackingStartedEventRecipients, trackingStartedNotifyCheckBox);

            // Stored seconds become whole minutes by integer division. For example, 150 s shows as
            // 2, and saving that form writes 120 s back.
            startedPrecedingPauseMinutesInput.setText(
                    String.valueOf(geofenceOptions.getTracking_started_preceding_pause_sec() / 60L));

            removeTrackedUserAfterFirstNotificationCheckBox.setChecked(geofenceOptions.isRemoveTrackedUserAfterFirstNotification());
            deleteGeofenceAfterFirstNotificationCheckBox.setChecked(geofenceOptions.isDeleteGeofenceAfterFirstNotification());

            populateNotificationEvent(geofenceOptions.getNotification_data_event_battery_ok(),
                    batteryOkEventRecipients, batteryOkNotifyCheckBox);
            populateNotificationEvent(geofenceOptions.getNotification_data_event_battery_warning(),
                    batteryWarnEventRecipients, batteryWarnNotifyCheckBox);

            // The same level goes to both the seek bar and its text field so the two start in
            // step.
            int batteryLevel = geofenceOptions.getBattery_warning_charge_level();
            batteryWarningLevelSeekBar.setProgress(batteryLevel);
            batteryWarningLevelInput.setText(String.valueOf(batteryLevel));

            populateNotificationEvent(geofenceOptions.getNotification_data_event_speed_level0(),
                    speedOkEventRecipients, speedOkNotifyCheckBox);
            populateNotificationEvent(geofenceOptions.getNotification_data_event_speed_level1(),
                    speedWarnEventRecipients, speedWarnNotifyCheckBox);

            // updateSpeedLimitDisplay also writes the text field and unit label, so the seek bar,
            // field and label all start from the stored threshold.
            speedLimitSeekBar.setProgress(geofenceOptions.getSpeed_threshold1());
            updateSpeedLimitDisplay(geofenceOptions.getSpeed_threshold1());

            int consecutiveUpdates = geofenceOptions.getSpeed_state_unchanged_counter_threshold();
            speedLimitConsecutiveUpdatesInput.setText(String.valueOf(consecutiveUpdates));
        }

        // Both runnables are posted through mainHandler so R can drop them; the first one waits
        // 500 ms before running.
        mainHandler.postDelayed(new ViewRunnable(view, 1), 500L);
        mainHandler.post(new DeferredAction(16, this));
    }

    /**
     * Sets O and then removes every callback and message queued on mainHandler, so the runnables
     * posted at the end of c0 do not run after this point.
     */
    @Override
    public final void R() {
        O = true;
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true when any message configuration of the event has type "sms"; null data, a null
     * list or an empty list all give false. validateAndSave uses it to decide whether saving needs
     * confirmation.
     */
    public static boolean hasSmsConfiguration(Geofence.NotificationEventData data) {
        if (data != null) {
            List<Geofence.MessageConfiguration> configs = data.getMessageConfigurations();
            if (configs != null && !configs.isEmpty()) {
                Iterator<Geofence.MessageConfiguration> iterator = configs.iterator();
                while (iterator.hasNext()) {
                    if (KtUtils.areEqual(iterator.next().getType(), "sms")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Resets the chips and the checkbox from one event's data. Recipients of all configurations
     * merge into one chip list, each showing its contact or, if that is null, its caption. Null
     * recipients are skipped. Null data clears the chips and unchecks the box.
     */
    public static void populateNotificationEvent(Geofence.NotificationEventData data,
                                                 ChipInputView recipientsInput,
                                                 CheckBox notifyCheckBox) {
        recipientsInput.chipGroup.removeAllViews();
        recipientsInput.autoCompleteTextView.setText("");

        if ((data != null ? data.getMessageConfigurations() : null) != null) {
            Iterable configs = data.getMessageConfigurations();
            for (Object config : configs) {
                Geofence.MessageConfiguration messageConfig = (Geofence.MessageConfiguration) config;
                List recipients = messageConfig.getRecipientDetails();
                if (recipients != null) {
                    Iterator it = recipients.iterator();
                    while (it.hasNext()) {
                        Geofence.Recipient recipient = (Geofence.Recipient) it.next();
                        if (recipient != null) {
                            // The contact is preferred over the caption.
                            // buildNotificationEventData creates every recipient with the same
                            // text as both contact and caption, so chips restored from data saved
                            // here show exactly the typed text.
                            String text = recipient.getContact();
                            if (text == null) {
                                text = recipient.getCaption();
                            }
                            recipientsInput.addChip(text);
                        }
                    }
                }
            }
        }
        boolean isNotify = data != null ? data.isNotify_tracker() : false;
        notifyCheckBox.setChecked(isNotify);
    }

    public final Geofence.NotificationEventData buildNotificationEventData(
            Geofence.NotificationEventData data,
            ChipInputView recipientsInput,
            CheckBox notifyCheckBox
    ) throws NotificationFormatException {
        Geofence.NotificationEventData notify = data != null ? data : new Geofence.NotificationEventData();
        if (notify.getMessageConfigurations() == null) {
            notify.setMessageConfigurations(new ArrayList<>());
        }
        notify.getMessageConfigurations().clear();

        for (String contact : recipientsInput.getSelectedItems()) {
            Geofence.Recipient recipient = new Geofence.Recipient(contact, contact);
            String contactAddress = recipient.getContact();

            // Addresses with "@" are e-mails; anything else must be a phone number
            String type;
            // Any "@" makes the contact an email without further checks. Otherwise it is sms, and
            // unless it starts with "+" it must consist only of digits. "12345" passes, "0151 234"
            // throws because of the space, and "+1 (2)" passes because text after "+" is not
            // checked.
            if (StringIndex.contains(contactAddress, "@")) {
                type = "email";
            } else {
                if (!contactAddress.startsWith("+")) {
                    Pattern pattern = Pattern.compile("\\d+");
                    if (!pattern.matcher(contactAddress).matches()) {
                        throw new NotificationFormatException(A(R.string.warn_wrong_geofence_notification_format));
                    }
                }
                type = "sms";
            }

            // Reuses the first configuration of this type created earlier in this call. The list
            // was cleared above, so only configurations from this call can match.
            Geofence.MessageConfiguration matchedConfig = null;
            for (Geofence.MessageConfiguration config : notify.getMessageConfigurations()) {
                if (KtUtils.areEqual(config.getType(), type)) {
                    matchedConfig = config;
                    break;
                }
            }

            Geofence.MessageConfiguration finalConfig = matchedConfig;
            if (finalConfig == null) {
                finalConfig = new Geofence.MessageConfiguration();
                finalConfig.setType(type);
                finalConfig.setRecipientDetails(new ArrayList<>());
                notify.getMessageConfigurations().add(finalConfig);
            }

            finalConfig.getRecipientDetails().add(recipient);
        }

        notify.setNotify_tracker(notifyCheckBox.isChecked());
        return notify;
    }

    /**
     * Checks the form in a fixed order and stops with a toast at the first failure. A region and
     * enter/leave setup must come together, the trimmed name must be non-empty, at least one
     * tracked user is needed, and at least one of the seven events needs a checked box or a
     * recipient. It then writes the form into the geofence and saves only if that succeeded. With
     * forceSave_param false, it stops at a confirmation dialog whenever any event has an sms
     * configuration.
     */
    public final void validateAndSave(boolean forceSave_param) {
        boolean hasMessageConfig;
        boolean anyNotificationSet;
        Geofence currentGeofence = getViewModel().geofence;

        if (currentGeofence != null) {
            Geofence.Region region = currentGeofence.getRegion();
            // A region centred at exactly 0,0 counts as no region, just as in updateRegionDisplay.
            // For example, a region with a radius but centre 0.0, 0.0 gives hasRegion false.
            boolean hasRegion = region != null && (region.getCenter_lon() != 0.0d || region.getCenter_lat() != 0.0d);
            // Enter/leave setup means a checked box or at least one recipient on either of those
            // two events. The other five events play no part in this check.
            if (enterEventNotifyCheckBox.isChecked()) {
                hasMessageConfig = true;
            } else if (leaveEventNotifyCheckBox.isChecked()) {
                hasMessageConfig = true;
            } else {
                hasMessageConfig = !enterEventRecipients.getSelectedItems().isEmpty();
                if (!hasMessageConfig) {
                    hasMessageConfig = !leaveEventRecipients.getSelectedItems().isEmpty();
                }
            }
            // The region and the enter/leave setup must agree. Having one without the other shows
            // the matching toast and saves nothing.
            if (!hasRegion && hasMessageConfig) {
                ToastUtils.showToast(h0(), R.string.require_geofence_area_or_without_notification);
                return;
            }
            if (hasRegion && !hasMessageConfig) {
                ToastUtils.showToast(h0(), R.string.require_geofence_notification_or_without_area);
                return;
            }
            // Only this check trims the name; applyFormToGeofence stores it as typed.
            if (StringIndex.trim(nameInput.getText().toString()).toString().length() == 0) {
                nameInput.requestFocus();
                ToastUtils.showToast(h0(), R.string.info_require_name);
                return;
            }
            if (trackedUsersInput.getSelectedItems().isEmpty()) {
                trackedUsersInput.requestFocus();
                ToastUtils.showToast(h0(), R.string.info_require_tracked_user);
                return;
            }
            // Unlike the region check, this covers all seven events, and a box or a recipient on
            // any of them is enough.
            anyNotificationSet = enterEventNotifyCheckBox.isChecked()
                    || leaveEventNotifyCheckBox.isChecked()
                    || trackingStartedNotifyCheckBox.isChecked()
                    || batteryOkNotifyCheckBox.isChecked()
                    || batteryWarnNotifyCheckBox.isChecked()
                    || speedOkNotifyCheckBox.isChecked()
                    || speedWarnNotifyCheckBox.isChecked();
            boolean anyRecipientsSet = !enterEventRecipients.getSelectedItems().isEmpty()
                    || !leaveEventRecipients.getSelectedItems().isEmpty()
                    || !trackingStartedEventRecipients.getSelectedItems().isEmpty()
                    || !batteryOkEventRecipients.getSelectedItems().isEmpty()
                    || !batteryWarnEventRecipients.getSelectedItems().isEmpty()
                    || !speedOkEventRecipients.getSelectedItems().isEmpty()
                    || !speedWarnEventRecipients.getSelectedItems().isEmpty();
            if (!anyNotificationSet && !anyRecipientsSet) {
                ToastUtils.showToast(h0(), R.string.info_require_notification);
                return;
            }
            // The flag is reset before each apply so a failure from an earlier attempt cannot
            // block this one. applyFormToGeofence sets it only after showing a recipient format
            // message.
            applyFailed = false;
            applyFormToGeofence();
            if (applyFailed) {
                return;
            }
            // The geofence is read again after applying, so the sms check sees the configurations
            // just rebuilt from the chips.
            Geofence geofenceForSave = getViewModel().geofence;
            if (geofenceForSave != null) {
                Geofence.Options options = geofenceForSave.getOptions();
                boolean isForceSave = forceSave_param;
                if (hasSmsConfiguration(options.getNotification_data_event_battery_ok())
                        || hasSmsConfiguration(options.getNotification_data_event_battery_warning())
                        || hasSmsConfiguration(options.getNotification_data_event_enter())
                        || hasSmsConfiguration(options.getNotification_data_event_leave())
                        || hasSmsConfiguration(options.getNotification_data_event_speed_level0())
                        || hasSmsConfiguration(options.getNotification_data_event_speed_level1())
                        || hasSmsConfiguration(options.getNotification_data_event_tracking_started())) {
                    // Returning here leaves the geofence already updated from the form but not
                    // saved. The dialog receives an ActionListener bound to this instance.
                    if (!isForceSave) {
                        // SMS notifications need an explicit confirmation before saving
                        Context context = h0();
                        String title = A(R.string.title_confirmation_required);
                        String text = A(R.string.ask_confirm_geofence_sms);
                        DialogUtils.showConfirmDialog(context, title, text, new ActionListener(this));
                        return;
                    }
                }
                // When v() returns null, neither the progress dialog nor the save starts, and no
                // message is shown.
                Context context2 = this.v();
                if (context2 != null) {
                    String progressMsg = A(R.string.progressbar_please_wait);
                    // The progress dialog is shown first and then handed to SaveGeofenceTask along
                    // with the geofence and this instance. Nothing in this method dismisses it.
                    ProgressDialog progressDialog = ProgressDialog.show(context2, "", progressMsg);
                    SaveGeofenceTask saveTask = new SaveGeofenceTask(geofenceForSave, progressDialog, this, 1);
                    Void[] voidArray = new Void[0];
                    saveTask.execute(voidArray);
                }
            }
        }
    }

    /**
     * Shows the region's centre and radius with the reset button visible. When there is no region,
     * or its centre is exactly 0,0, it shows the no-area text and hides the button instead. The
     * radius is converted from metres to miles under Imperial or to kilometres otherwise, then
     * rounded half up to two decimals.
     */
    public final void updateRegionDisplay() {
        Geofence geofence = getViewModel().geofence;
        if (geofence == null) {
            return;
        }

        Geofence.Region region = geofence.getRegion();
        if (region == null || (region.getCenter_lat() == 0.0d && region.getCenter_lon() == 0.0d)) {
            regionLabel.setText(R.string.info_no_area_specified);
            resetRegionButton.setVisibility(View.GONE);
            return;
        }

        double radiusMeters = region.getRadius();
        String formattedRadius;

        if (AppSettings.unitSystem == UnitSystem.Imperial) {
            double radiusMiles = radiusMeters * 0.000621371192d;
            // new BigDecimal keeps the exact binary value of the double before rounding, and the
            // float prints without trailing zeros. For example, 1609.344 m is about 0.99999999964
            // mi, which rounds to 1.00 and prints as "1.0".
            float value = new BigDecimal(radiusMiles).setScale(2, RoundingMode.HALF_UP).floatValue();
            // Plural count is at least 1
            int count = (int) value;
            // The plural quantity is the truncated value raised to at least 1, while the printed
            // number keeps the decimals. For example, 0.4 mi uses quantity 1 and prints "0.4".
            if (count < 1) count = 1;
            formattedRadius = z().getQuantityString(R.plurals.unit_with_value_miles, count, String.valueOf(value));
        } else {
            double radiusKm = radiusMeters / 1000.0;
            // Example: 1500 m gives 1.5 km, which prints "1.5" with plural quantity 1, and 3400 m
            // gives 3.4 with quantity 3.
            float value = new BigDecimal(radiusKm).setScale(2, RoundingMode.HALF_UP).floatValue();

            int count = (int) value;
            if (count < 1) count = 1;
            formattedRadius = z().getQuantityString(R.plurals.unit_with_value_kilometers, count, String.valueOf(value));
        }

        NumberFormat format = Formats.numberFormat;

        String latStr = format.format(region.getCenter_lat());
        String lonStr = format.format(region.getCenter_lon());

        // The format arguments are the latitude text, the longitude text and the radius text, in
        // that order.
        String text = B(new Object[] { latStr, lonStr, formattedRadius }, R.string.short_info_region_circle);

        regionLabel.setText(text);
        resetRegionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the m/s value into the text field and sets the unit label to the unit text followed
     * by a converted value truncated to an integer. Under Metric, 10 m/s gives 36 km/h (10 × 3.6).
     * Under any other system it gives 22 mph (10 × 2.2369 = 22.369). Note that updateRegionDisplay
     * picks miles only for Imperial, whereas this method uses mph for everything other than
     * Metric.
     */
    public final void updateSpeedLimitDisplay(int speedLimit) {
        String speedInUnit;

        speedLimitInput.setText(String.valueOf(speedLimit));

        if (AppSettings.unitSystem == UnitSystem.Metric) {
            speedInUnit = B(new Object[] { (int) (speedLimit * 3.6d) }, R.string.label_stat_value_speed_kmh);
        } else {
            speedInUnit = B(new Object[] { (int) (speedLimit * 2.2369d) }, R.string.label_stat_value_speed_mph);
        }

        String unitText = A(R.string.unit_meter_per_seconds);
        speedLimitUnitLabel.setText(unitText + " (~" + speedInUnit + ")");
    }

    /**
     * Writes every form field back onto the view model's geofence in place, in numbered steps. If
     * a recipient fails the format check in step 6, it shows the message, sets applyFailed and
     * returns. The events before the failing one are then already replaced, and steps 7 to 9 keep
     * their old values. Number fields that do not parse fall back to 0 minutes, battery level 15,
     * speed 1 and 1 consecutive update.
     */
    public final void applyFormToGeofence() {
        Geofence geofence = getViewModel().geofence;
        if (geofence == null) return;

        // 1. Name and tracked users
        geofence.setName(nameInput.getText().toString());

        Iterable rawUsers = trackedUsersInput.getSelectedItems();

        // Each username is trimmed and lower-cased with the root locale, so " Alice " becomes
        // "alice". The previous tracked-user list is replaced, not merged.
        ArrayList statsUsers = new ArrayList(ListHelper.collectionSizeOrDefault(rawUsers, 10));
        for (Object user : rawUsers) {
            String contact = (String) user;
            Geofence.TrackedUser tUser = new Geofence.TrackedUser();
            String trimmed = StringIndex.trim(contact).toString().toLowerCase(Locale.ROOT);
            tUser.setTracked_user_real_username(trimmed);
            statsUsers.add(tUser);
        }
        geofence.setTracked_users(statsUsers);

        // 2. Required location accuracy
        String accuracyLabel = requiredLocationAccuracyInput.getText().toString();

        AutoCompleteTextView spn2 = requiredLocationAccuracyInput;
        Adapter adapter = spn2.getAdapter();
        int adapterCount = adapter != null ? adapter.getCount() : 0;

        // Visits each adapter position from 0 up to, but not including, the count, keeping only
        // AccuracyOption items. A missing adapter gives a count of 0 and so an empty list.
        IntSpan range = KtUtils.until(0, adapterCount);
        ArrayList options = new ArrayList();
        Iterator iterator = range.iterator();
        while (((IntStepIterator) iterator).hasNext) {
            int index = ((IntValueIterator) iterator).nextInt();
            Adapter adapterCheck = requiredLocationAccuracyInput.getAdapter();
            Object item = adapterCheck != null ? adapterCheck.getItem(index) : null;
            AccuracyOption option = item instanceof AccuracyOption ? (AccuracyOption) item : null;
            if (option != null) {
                options.add(option);
            }
        }

        // The first option whose label equals the field text wins. If none matches, the accuracy
        // limit is left unchanged.
        AccuracyOption selectedOption = null;
        int size = options.size();
        int optionIndex = 0;
        while (optionIndex < size) {
            AccuracyOption opt = (AccuracyOption) options.get(optionIndex);
            optionIndex++;
            if (KtUtils.areEqual(opt.label, accuracyLabel)) {
                selectedOption = opt;
                break;
            }
        }

        if (selectedOption != null) {
            LocationAccuracy level = selectedOption.level;
            // A value is written only when the level differs from originalAccuracyLevel. VeryPoor
            // is stored as -1, and any other level as its own accuracyLimit.
            if (level != this.originalAccuracyLevel) {
                if (level == LocationAccuracy.VeryPoor) {
                    geofence.getOptions().setAccuracy_limit(-1);
                } else {
                    geofence.getOptions().setAccuracy_limit(level.accuracyLimit);
                }
            }
        }

        // 3. Pause before a tracking-started notification
        Geofence.Options opts = geofence.getOptions();
        Integer minsVal = StringParser.parseIntOrNull(startedPrecedingPauseMinutesInput.getText().toString());
        // Blank or non-numeric minutes store 0 seconds; "5" stores 300.
        opts.setTracking_started_preceding_pause_sec((minsVal != null ? minsVal.intValue() : 0) * 60);

        // 4. Checkboxes
        geofence.getOptions().setRemoveTrackedUserAfterFirstNotification(removeTrackedUserAfterFirstNotificationCheckBox.isChecked());
        geofence.getOptions().setDeleteGeofenceAfterFirstNotification(deleteGeofenceAfterFirstNotificationCheckBox.isChecked());

        // 5. User Timezone
        Geofence.Options geoOpts = geofence.getOptions();
        // The device's default zone ID is kept only when the view model's availableTimeZones
        // contains it. Otherwise, including when that list is null, the timezone is set to null.
        String tz = TimeZone.getDefault().getID();
        List allowedTimeZones = getViewModel().availableTimeZones;
        if (allowedTimeZones == null || !allowedTimeZones.contains(tz)) tz = null;
        geoOpts.setUser_timezone(tz);

        // 6. Events
        try {
            // Each call passes in the stored event object so it is refilled in place. The first
            // format error jumps to the catch and skips the remaining events.
            geofence.getOptions().setNotification_data_event_enter(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_enter(), enterEventRecipients, enterEventNotifyCheckBox));

            geofence.getOptions().setNotification_data_event_leave(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_leave(), leaveEventRecipients, leaveEventNotifyCheckBox));

            geofence.getOptions().setNotification_data_event_tracking_started(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_tracking_started(), trackingStartedEventRecipients, trackingStartedNotifyCheckBox));

            geofence.getOptions().setNotification_data_event_battery_ok(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_battery_ok(), batteryOkEventRecipients, batteryOkNotifyCheckBox));

            geofence.getOptions().setNotification_data_event_battery_warning(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_battery_warning(), batteryWarnEventRecipients, batteryWarnNotifyCheckBox));

            geofence.getOptions().setNotification_data_event_speed_level0(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_speed_level0(), speedOkEventRecipients, speedOkNotifyCheckBox));

            geofence.getOptions().setNotification_data_event_speed_level1(buildNotificationEventData(
                geofence.getOptions().getNotification_data_event_speed_level1(), speedWarnEventRecipients, speedWarnNotifyCheckBox));

        } catch (NotificationFormatException e) {
            // The message shown is the warning text that buildNotificationEventData put into the
            // exception.
            ToastUtils.showMessage(h0(), e.getMessage());
            applyFailed = true;
            return;
        }

        // 7. Battery Level
        Geofence.Options batOpts = geofence.getOptions();
        Integer batVal = StringParser.parseIntOrNull(batteryWarningLevelInput.getText().toString());
        // A typed value is stored as parsed, so "30" stores 30; anything that is not a whole
        // number stores 15.
        batOpts.setBattery_warning_charge_level(Integer.valueOf(batVal != null ? batVal.intValue() : 15).intValue());

        // 8. Speed Limit (m/s)
        Geofence.Options spdOpts = geofence.getOptions();
        Integer spdVal = StringParser.parseIntOrNull(speedLimitInput.getText().toString());
        // The speed threshold in m/s defaults to 1 when the field is blank or non-numeric.
        Integer spdInt = spdVal != null ? spdVal : 1;
        spdOpts.setSpeed_threshold1(spdInt.intValue());

        // 9. Consecutive Updates
        Geofence.Options conOpts = geofence.getOptions();
        Integer conVal = StringParser.parseIntOrNull(speedLimitConsecutiveUpdatesInput.getText().toString());
        // The consecutive-update threshold also defaults to 1 when the field is blank or
        // non-numeric.
        Integer conInt = conVal != null ? conVal : 1;
        conOpts.setSpeed_state_unchanged_counter_threshold(conInt.intValue());
    }
}
