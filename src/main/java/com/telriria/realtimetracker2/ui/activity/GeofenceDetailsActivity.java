/*
 * Edits the geofence held in the static field, which is read and written in place rather than
 * copied. onAfterCreate binds the views and listeners and then calls populateForm, which copies
 * the geofence's name, tracked users, accuracy, per-event recipients and thresholds into the form.
 * Saving goes through validateInput, then applyFormToGeofence, which writes the form back into the
 * same object and uses collectNotificationData to rebuild each event's recipient lists. Only after
 * that does an AsyncTask upload the geofence. The region button also applies the form but skips
 * validation and upload; it returns a result intent to the caller.
 */
package com.telriria.realtimetracker2.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.view.contacts.ContactEntryField;
import com.telriria.trackingservice.dto.Geofence;
import com.telriria.trackingservice.dto.Geofence.MessageConfiguration;
import com.telriria.trackingservice.dto.Geofence.NotificationEventData;
import com.telriria.trackingservice.dto.Geofence.Options;
import com.telriria.trackingservice.dto.Geofence.Recipient;
import com.telriria.trackingservice.dto.Geofence.TrackedUser;
import com.telriria.trackingservice.dto.UserProfile;
import com.telriria.trackingservice.result.UpdateGeoFenceResult;
import com.telriria.trackingservice.service.NetworkService;
import com.tylersuehr.chips.Chip;
import com.tylersuehr.chips.ChipsEditText;
import com.tylersuehr.chips.ChipsInputLayout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ads.AdOptions;
import app.config.AppConfig;
import contacts.ContactEntry;
import items.AccuracyItem;
import app.tracking.notify.ToastHelper;
import tracking.AccuracyLevel;
import tracking.PremiumFeature;
import tracking.UnitSystem;
import app.map.TrackMapManager;
import app.util2.AlertDialogUtil;
import app.util2.DateFormats;

public class GeofenceDetailsActivity extends NavigationDrawerActivity {
	private ChipsInputLayout trackedUsersInput;
	private EditText nameInput;
	private TextView regionLabel;
	private Button saveButton;
	private ImageView clearRegionButton;
	/**
	 * Holds the level that populateForm derived from the stored accuracy limit.
	 * applyFormToGeofence compares the spinner selection against it, so the stored limit is
	 * rewritten only when the user picked a different level.
	 */
	private static AccuracyLevel accuracyLevel;
	private Spinner accuracySpinner;
	private ArrayAdapter accuracyAdapter;
	private ChipsInputLayout enterRecipients;
	private CheckBox enterNotifyCheck;
	private ChipsInputLayout leaveRecipients;
	private CheckBox leaveNotifyCheck;
	private ChipsInputLayout trackingStartedRecipients;
	private CheckBox trackingStartedNotifyCheck;
	private EditText precedingPauseInput;
	private CheckBox removeTrackedUserCheck;
	private CheckBox deleteGeofenceCheck;
	private ChipsInputLayout batteryOkRecipients;
	private CheckBox batteryOkNotifyCheck;
	private ChipsInputLayout batteryWarningRecipients;
	private CheckBox batteryWarningNotifyCheck;
	private EditText batteryLevelInput;
	private SeekBar batteryLevelSeekBar;
	private ChipsInputLayout speedLevel0Recipients;
	private CheckBox speedLevel0NotifyCheck;
	private ChipsInputLayout speedLevel1Recipients;
	private CheckBox speedLevel1NotifyCheck;
	private EditText speedThresholdInput;
	private TextView speedThresholdLabel;
	private SeekBar speedThresholdSeekBar;
	private EditText unchangedCounterInput;
	private TextView placeholderView = null;
	/**
	 * Must be non-null before onAfterCreate runs, because populateForm dereferences it without a
	 * check; every form method reads or mutates this one shared instance.
	 */
	public static Geofence geofence;
	/**
	 * Used only to test whether the device's default time zone id is in it; when it is null, no
	 * time zone is sent.
	 */
	public static List timeZoneIds;
	/**
	 * Keyed by tab position (0 general, 1 speed); onTabChanged and onAfterCreate index it with the
	 * boxed ints 0 and 1.
	 */
	private Map tabPanels = new HashMap();
	ProgressDialog progressDialog = null;
	/**
	 * Created along with the activity on the main thread, so the runnables posted to it run on the
	 * UI thread after the current message has finished.
	 */
	private Handler handler3 = new Handler();

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Posting the focus request defers it until after the start-up work that is now running,
		// instead of requesting focus in the middle of it.
		handler3.post(new Runnable() {
			@Override
			public void run() {
				nameInput.requestFocus();
			}
		});
	}

	/**
	 * Copies the geofence into the already-bound views and replaces null options with a fresh
	 * Options object, which mutates the shared geofence. Every view field must be assigned before
	 * this runs.
	 */
	private void populateForm() {
		nameInput.setText(geofence.getName() != null
				? geofence.getName()
				: "");
		updateRegionLabel();
		if (geofence.getOptions() == null)
			geofence.setOptions(new Options());
		// An accuracy limit that maps to no level, such as the -1 that applyFormToGeofence stores
		// for VeryPoor, gives null here and falls back to VeryPoor.
		accuracyLevel = AccuracyLevel.forAccuracy(geofence.getOptions()
				.getAccuracy_limit());
		if (accuracyLevel == null)
			accuracyLevel = AccuracyLevel.VeryPoor;
		// Selecting by ordinal works because onAfterCreate builds the spinner items in
		// AccuracyLevel.values() order, so position and ordinal line up.
		accuracySpinner.setSelection(accuracyLevel.ordinal());
		trackedUsersInput.clearSelectedChips();
		if (geofence.getTracked_users() != null)
			for (TrackedUser tu : geofence.getTracked_users()) {
				// Tracked-user chips carry no Recipient tag; applyFormToGeofence reads them back
				// by title only.
				RecipientChip rc = new RecipientChip(tu.getTracked_user_real_username(), tu.getTracked_user_real_username());
				trackedUsersInput.addSelectedChip(rc);
			}
		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_enter(), enterRecipients,
				enterNotifyCheck);
		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_leave(), leaveRecipients,
				leaveNotifyCheck);
		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_tracking_started(),
				trackingStartedRecipients, trackingStartedNotifyCheck);

		// The stored pause is in seconds and is shown in minutes, e.g. 300 shows as 5;
		// applyFormToGeofence multiplies by 60 on the way back.
		precedingPauseInput.setText(""
				+ geofence.getOptions().getTracking_started_preceding_pause_sec()
				/ 60L);

		removeTrackedUserCheck.setChecked(geofence.getOptions()
				.isRemoveTrackedUserAfterFirstNotification());
		deleteGeofenceCheck.setChecked(geofence.getOptions()
				.isDeleteGeofenceAfterFirstNotification());

		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_battery_ok(), batteryOkRecipients,
				batteryOkNotifyCheck);
		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_battery_warning(),
				batteryWarningRecipients, batteryWarningNotifyCheck);
		// Setting the progress fires the seek bar listener, which rewrites the text as well; the
		// explicit setText keeps the field right when no callback fires.
		batteryLevelSeekBar
				.setProgress(geofence.getOptions().getBattery_warning_charge_level());
		batteryLevelInput.setText(Integer.toString(geofence.getOptions()
				.getBattery_warning_charge_level()));

		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_speed_level0(),
				speedLevel0Recipients, speedLevel0NotifyCheck);
		bindNotificationData(geofence.getOptions()
				.getNotification_data_event_speed_level1(),
				speedLevel1Recipients, speedLevel1NotifyCheck);
		// The explicit updateSpeedLabel call keeps the label and the input right even when
		// setProgress fires no listener, for example when the value already equals the current
		// progress.
		speedThresholdSeekBar.setProgress(geofence.getOptions()
				.getSpeed_threshold1());
		updateSpeedLabel(geofence.getOptions().getSpeed_threshold1());
		unchangedCounterInput.setText(Integer.toString(geofence.getOptions()
				.getSpeed_state_unchanged_counter_threshold()));
	}

	/**
	 * Rebuilds one recipients field from an event: one chip per non-null Recipient across all
	 * message configurations, tagged with that Recipient so collectNotificationData can reuse it.
	 */
	private void bindNotificationData(NotificationEventData messageEvent,
			ChipsInputLayout recipientsLayout, CheckBox notifyCheck) {
		recipientsLayout.clearSelectedChips();
		if (messageEvent != null) {
			if (messageEvent.getMessageConfigurations() != null)
				for (MessageConfiguration mc : messageEvent
						.getMessageConfigurations()) {
					if (mc.getRecipientDetails() != null)
						for (Recipient recipient : mc.getRecipientDetails()) {
							if (recipient != null) {
								recipientsLayout.addSelectedChip(new RecipientChip(
										recipient.getContact(), recipient
												.getCaption(), mc.getType(),
										recipient));
							}
						}
				}
			// The check box is only touched when an event exists, so for a null event it keeps
			// whatever state it had.
			notifyCheck.setChecked(messageEvent.isNotify_tracker());
		}
	}

	/**
	 * Always turns off keyboard hiding on chip clicks. With addressBook true it also installs a
	 * filter that suggests chips from device contacts; with false the caller supplies the chips
	 * itself.
	 */
	private ChipsInputLayout configureChipsInput(ChipsInputLayout chipsInput, boolean addressBook) {
		chipsInput.setHideKeyboardOnChipClick(false);
		if (!addressBook)
			;
		else {
			final com.telriria.realtimetracker2.ui.view.contacts.ContactEntryField.ContactSearchState searchState = new com.telriria.realtimetracker2.ui.view.contacts.ContactEntryField.ContactSearchState();
			searchState.parentActivity = this;
			searchState.permissionRequestCode = 0;
			chipsInput
					.setFilterMatcher(new com.tylersuehr.chips.ChipsInputLayout.FilterMatcher() {
						@Override
						public List findMatchingChips(String constraint) {
							List contacts = com.telriria.realtimetracker2.ui.view.contacts.ContactEntryField
									.queryContacts(searchState, constraint);
							List result = new ArrayList();
							// Each contact yields up to two suggestions, an "email" chip and an
							// "sms" chip, so a contact with both an address and a phone number
							// appears twice.
							for (ContactEntry ce : (List<ContactEntry>) contacts) {
								if (ce.email != null && ce.email.length() > 0) {
									Recipient recipient = new Recipient(
											ce.getName(), ce.email);
									result.add(new RecipientChip(recipient
											.getContact(), recipientDisplayName(recipient), "email", true, recipient));
								}
								if (ce.phone != null && ce.phone.length() > 0) {
									Recipient recipient = new Recipient(
											ce.getName(), ce.phone.replaceAll("\\s", ""));
									result.add(new RecipientChip(recipient
											.getContact(), recipientDisplayName(recipient), "sms", true, recipient));
								}
							}
							return result;
						}
					});
		}
		return chipsInput;
	}
	
	private String recipientType(String recipientName) throws RecipientException {
		if(recipientName.contains("@"))
			return "email";
		else if(recipientName.startsWith("+"))
			return "sms";
		throw new RecipientException(getString(R.string.contact_mail_and_or_sms_needed));
	}

	private String recipientDisplayName(Recipient recipient) {
		return recipient.getCaption() != null && recipient.getCaption().trim().length() > 0 ? recipient
				.getCaption() : recipient.getContact();
	}

	/**
	 * Reuses the existing event object, or creates one, and rebuilds its configuration list from
	 * the chips in the layout, grouping recipients by channel. Throws RecipientException on the
	 * first chip whose contact is neither an email address nor a "+" number.
	 */
	private NotificationEventData collectNotificationData(
			NotificationEventData events, ChipsInputLayout recipientsLayout,
			CheckBox notifyCheck) throws RecipientException {
		if (events == null)
			events = new NotificationEventData();
		List<MessageConfiguration> configurations = events
				.getMessageConfigurations();
		if (configurations == null)
			events.setMessageConfigurations(configurations = new ArrayList<MessageConfiguration>());
		// Clearing first means that removed chips and stale channel groups are dropped rather than
		// merged with the new chips.
		configurations.clear();
		for (Chip chip : recipientsLayout.getSelectedChips()) {
			Recipient recipient = (Recipient) chip.getTag();
			if (recipient == null) {
				// A chip typed by hand has no Recipient tag, so its title serves as both caption
				// and contact.
				recipient = new Recipient(chip.getTitle(), chip.getTitle());
			}
			String type = recipientType(recipient.getContact());
			MessageConfiguration mc = null;
			for (MessageConfiguration mc2 : events
					.getMessageConfigurations()) {
				if (mc2.getType() != null
						&& mc2.getType().equals(type)) {
					mc = mc2;
					break;
				}
			}
			if (mc == null) {
				mc = new MessageConfiguration();
				mc.setType(type);
				if (mc.getRecipientDetails() == null)
					mc.setRecipientDetails(new ArrayList<Recipient>());
				events.getMessageConfigurations().add(
						mc);
			}
			mc.getRecipientDetails()
					.add(recipient);
		}
		// The notify flag is written even when no chips are selected, so an event can exist with
		// empty configurations.
		events.setNotify_tracker(notifyCheck.isChecked());
		return events;
	}

	/**
	 * Validates the form and writes it into the geofence, then asks for confirmation if any of the
	 * seven events sends SMS, and finally uploads. A false return from either check stops the save
	 * before any upload.
	 */
	private void saveGeofence(boolean ignoreRecipientWarning) {
		if (!validateInput() || !applyFormToGeofence())
			return;
		if (!ignoreRecipientWarning
				&& (hasSmsRecipients(geofence.getOptions()
						.getNotification_data_event_battery_ok())
						|| hasSmsRecipients(geofence.getOptions()
								.getNotification_data_event_battery_warning())
						|| hasSmsRecipients(geofence.getOptions()
								.getNotification_data_event_enter())
						|| hasSmsRecipients(geofence.getOptions()
								.getNotification_data_event_leave())
						|| hasSmsRecipients(geofence.getOptions()
								.getNotification_data_event_speed_level0())
						|| hasSmsRecipients(geofence.getOptions()
								.getNotification_data_event_speed_level1()) || hasSmsRecipients(geofence
						.getOptions()
						.getNotification_data_event_tracking_started()))) {
			// A YES answer re-enters with the warning suppressed, which runs validation and
			// applyFormToGeofence a second time before uploading.
			AlertDialogUtil.showConfirmationDialog(this, getString(R.string.some_messages_are_sent_via_sms), getString(R.string.send_question), new AlertDialogUtil.ConfirmationCallback() {
				@Override
				public void onConfirmationResult(
						AlertDialogUtil.ConfirmationResult result) {
					if (result == AlertDialogUtil.ConfirmationResult.YES)
						saveGeofence(true);
				}
			});
			return;
		} else {
			final ProgressDialog progress = ProgressDialog.show(this, "", getString(R.string.please_wait));
			// The network call runs in doInBackground, off the UI thread; onPostExecute brings the
			// result back to the UI thread to dismiss the dialog and report.
			new AsyncTask<Void, Void, UpdateGeoFenceResult>() {

				@Override
				protected UpdateGeoFenceResult doInBackground(Void... params) {
					return NetworkService.getInstance().updateGeoFence(geofence);
				}
				
				@Override
				protected void onPostExecute(UpdateGeoFenceResult result) {
					onGeofenceUpdated(result);
				}

				protected void onGeofenceUpdated(UpdateGeoFenceResult result) {
					if (progress != null)
						try {
							progress.dismiss();
						} catch (Exception e) {
						}
					// On failure the toast shows the result's own translated message and the
					// screen stays open so the user can retry.
					int messageId = result.isOk() ? R.string.changes_saved : result.getTranslationResource();
					ToastHelper.show(GeofenceDetailsActivity.this, messageId);
					if (result.isOk())
						finish();
				}
				
			}.execute();
		}
	}

	/**
	 * A region counts as set only when it exists and its centre is not exactly (0, 0);
	 * validateInput uses the same test. The radius is treated as metres.
	 */
	private void updateRegionLabel() {
		if (geofence.getRegion() != null
				&& (geofence.getRegion().getCenter_lat() != 0.0D || geofence
						.getRegion().getCenter_lon() != 0.0D)) {
			String radius = null;
			double k = geofence.getRegion().getRadius();
			if (AppConfig.distanceUnit == UnitSystem.Imperial) {
				BigDecimal bd = new BigDecimal(k * 0.000621371192D);
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				// With a 1500 m radius: imperial gives 0.93 and plural quantity 1 (rounded),
				// metric gives 1.50, formatted "1.5", and quantity 2.
				radius = getResources().getQuantityString(
						R.plurals.distance_miles, Math.round(bd.floatValue()),
						Float.toString(bd.floatValue()));
			} else {
				BigDecimal bd = new BigDecimal(k / 1000D);
				bd = bd.setScale(2, RoundingMode.HALF_UP);
				radius = getResources().getQuantityString(
						R.plurals.distance_kilometers, Math.round(bd.floatValue()),
						Float.toString(bd.floatValue()));
			}
			String regionStr = getString(R.string.region_definition,
					DateFormats.decimalFormat.format(geofence.getRegion()
							.getCenter_lat()),
					DateFormats.decimalFormat.format(geofence.getRegion()
							.getCenter_lon()), radius);
			regionLabel.setText(regionStr);
			clearRegionButton.setVisibility(View.VISIBLE);
		} else {
			regionLabel.setText(R.string.region_definition_empty);
			clearRegionButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Treats the threshold as metres per second and shows it beside the km/h or mph equivalent.
	 * For example, 10 gives round(36.0) = 36 km/h or round(22.369) = 22 mph.
	 */
	private void updateSpeedLabel(int progress) {
		speedThresholdInput.setText(Integer.toString(progress));
		String kmhLabel = AppConfig.distanceUnit == UnitSystem.Metric ? getString(
				R.string.speed_in_kmh,
				Integer.valueOf((int) Math.round((double) progress * 3.6D))) : getString(
				R.string.speed_in_mph,
				Integer.valueOf((int) Math.round((double) progress * 2.2369D)));
		speedThresholdLabel.setText((new StringBuilder()).append(
				getString(R.string.speed_threshold)).append(" (~").append(kmhLabel).append(")").toString());
	}

	/**
	 * Checks region, name, tracked users and notifications in that order and shows a toast for the
	 * first failing rule. It reads only the views and the region, never the notification options.
	 */
	private boolean validateInput() {
		boolean regionDefined = geofence.getRegion() != null
				&& (geofence.getRegion().getCenter_lon() != 0.0D || geofence
						.getRegion().getCenter_lat() != 0.0D);
		boolean enterLeaveSelected = enterNotifyCheck.isChecked()
				|| leaveNotifyCheck.isChecked()
				|| enterRecipients.getSelectedChips().size() > 0
				|| leaveRecipients.getSelectedChips().size() > 0;
		// A region and enter/leave notifications must come together: either both present or both
		// absent.
		if (!regionDefined && enterLeaveSelected) {
			ToastHelper.show(this, R.string.if_enter_or_exit_notifications_are_configured_a_region_must_be_specified);
			return false;
		}
		if (regionDefined && !enterLeaveSelected) {
			ToastHelper.show(this, R.string.if_a_region_is_specified_enter_or_exit_notifications_must_be_configured);
			return false;
		}
		boolean anyCheckEnabled = enterNotifyCheck.isChecked()
				|| leaveNotifyCheck.isChecked()
				|| trackingStartedNotifyCheck.isChecked()
				|| batteryOkNotifyCheck.isChecked()
				|| batteryWarningNotifyCheck.isChecked()
				|| speedLevel0NotifyCheck.isChecked()
				|| speedLevel1NotifyCheck.isChecked();
		
		boolean anyChipSelected = enterRecipients.getSelectedChips().size() > 0 || leaveRecipients.getSelectedChips().size() > 0
				|| trackingStartedRecipients.getSelectedChips().size() > 0
				|| batteryOkRecipients.getSelectedChips().size() > 0
				|| batteryWarningRecipients.getSelectedChips().size() > 0
				|| speedLevel0Recipients.getSelectedChips().size() > 0
				|| speedLevel1Recipients.getSelectedChips().size() > 0;
		
		if (nameInput.getText().toString().trim().length() == 0) {
			nameInput.requestFocus();
			ToastHelper.show(this, R.string.geofences_must_have_a_name);
			return false;
		}

		if (trackedUsersInput.getSelectedChips().size() > 0 == false) {
			trackedUsersInput.requestFocus();
			ToastHelper.show(this, R.string.geofence_missing_tracked_user_name);
			return false;
		}
		
		// At least one notify box or one recipient chip on any event is needed; otherwise nothing
		// would ever be notified.
		if(!anyCheckEnabled && !anyChipSelected) {
			ToastHelper.show(this, R.string.geofence_without_notification_data_useless);
			return false;
		}

		return true;
	}

	/** False when a recipient is refused: the toast says why, and nothing is saved. */
	private boolean applyFormToGeofence() {
		geofence.setName(nameInput.getText().toString());
		List<TrackedUser> trackedUsers = new ArrayList<TrackedUser>();
		for (Chip chip : trackedUsersInput.getSelectedChips()) {
			TrackedUser tu = new TrackedUser();
			// Trimmed and lowercased, so "  Alice " is stored as "alice".
			tu.setTracked_user_real_username(chip.getTitle().trim()
					.toLowerCase());
			trackedUsers.add(tu);
		}
		geofence.setTracked_users(trackedUsers);
		AccuracyItem item = ((AccuracyItem) accuracySpinner.getSelectedItem());
		// The limit changes only if the user moved the spinner away from the loaded level.
		// VeryPoor stores -1; any other level stores its threshold.
		if (item.getKey() != accuracyLevel)
			if (item.getKey() == AccuracyLevel.VeryPoor)
				geofence.getOptions().setAccuracy_limit(-1);
			else
				geofence.getOptions().setAccuracy_limit(
						item.getKey().getThreshold());
		// A field that is not a decimal integer keeps the stored value.
		// Minutes are converted back to seconds.
		geofence.getOptions().setTracking_started_preceding_pause_sec(
				parseIntField(precedingPauseInput, (int) (geofence.getOptions()
						.getTracking_started_preceding_pause_sec() / 60)) * 60);
		geofence.getOptions().setRemoveTrackedUserAfterFirstNotification(
				removeTrackedUserCheck.isChecked());
		geofence.getOptions().setDeleteGeofenceAfterFirstNotification(
				deleteGeofenceCheck.isChecked());

		// Sends the device's zone id only when timeZoneIds contains it; otherwise null is stored.
		String timeZoneId = null;
		if (timeZoneIds != null
				&& timeZoneIds.indexOf(TimeZone.getDefault().getID()) > -1)
			timeZoneId = TimeZone.getDefault().getID();
		geofence.getOptions().setUser_timezone(timeZoneId);
		// The seven events are rebuilt in order. A refused recipient stops the loop at that event,
		// and the method returns false without touching the numeric fields that follow.
		try {
			geofence.getOptions().setNotification_data_event_enter(collectNotificationData(
					geofence.getOptions().getNotification_data_event_enter(), enterRecipients,
					enterNotifyCheck));
			geofence.getOptions().setNotification_data_event_leave(collectNotificationData(
					geofence.getOptions().getNotification_data_event_leave(), leaveRecipients,
					leaveNotifyCheck));
			geofence.getOptions().setNotification_data_event_tracking_started(collectNotificationData(
					geofence.getOptions().getNotification_data_event_tracking_started(),
					trackingStartedRecipients, trackingStartedNotifyCheck));
			geofence.getOptions().setNotification_data_event_battery_ok(collectNotificationData(
					geofence.getOptions().getNotification_data_event_battery_ok(),
					batteryOkRecipients, batteryOkNotifyCheck));
			geofence.getOptions().setNotification_data_event_battery_warning(collectNotificationData(
					geofence.getOptions()
							.getNotification_data_event_battery_warning(),
					batteryWarningRecipients, batteryWarningNotifyCheck));
			geofence.getOptions().setNotification_data_event_speed_level0(collectNotificationData(
					geofence.getOptions().getNotification_data_event_speed_level0(),
					speedLevel0Recipients, speedLevel0NotifyCheck));
			geofence.getOptions().setNotification_data_event_speed_level1(collectNotificationData(
					geofence.getOptions().getNotification_data_event_speed_level1(),
					speedLevel1Recipients, speedLevel1NotifyCheck));
		} catch (RecipientException rx) {
			ToastHelper.showText(this, rx.getMessage());
			return false;
		}
		// A field that does not parse as an integer keeps the stored value.
		geofence.getOptions().setBattery_warning_charge_level(
				parseIntField(batteryLevelInput, geofence.getOptions().getBattery_warning_charge_level()));
		geofence.getOptions().setSpeed_threshold1(
				parseIntField(speedThresholdInput, geofence.getOptions().getSpeed_threshold1()));
		geofence.getOptions().setSpeed_state_unchanged_counter_threshold(
				parseIntField(unchangedCounterInput, geofence.getOptions().getSpeed_state_unchanged_counter_threshold()));
		return true;
	}

	/**
	 * Returns the fallback for any text that Integer.parseInt rejects: "" or "3.5" give the
	 * fallback, "12" gives 12.
	 */
	private int parseIntField(EditText field, int fallback) {
		try {
			return Integer.parseInt(field.getText().toString());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/**
	 * Expects a non-null event whose configurations list and types are non-null. That holds after
	 * applyFormToGeofence, because collectNotificationData always returns such an event.
	 */
	private boolean hasSmsRecipients(
			NotificationEventData messageDataEventBatteryOk) {
		for (MessageConfiguration mc : messageDataEventBatteryOk
				.getMessageConfigurations())
			if (mc.getType().equals("sms"))
				return true;
		return false;
	}

	@Override
	public boolean buildOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.geofence, menu);
		return true;
	}

	@Override
	public boolean onExtraOptionsItemSelected(MenuItem item) {
		// Only the two premium entries report the item as handled; save runs saveGeofence and
		// still returns false.
		switch (item.getItemId()) {
		case R.id.menuitem_credits:
			PrivilegeScheduleActivity.launch(this,
					PremiumFeature.GENERIC_CREDITS, true, null);
			return true;
		case R.id.generic_premium:
			PrivilegeScheduleActivity.launch(this, PremiumFeature.GEO_FENCE,
					true, null);
			return true;
		case R.id.menuitem_save:
			saveGeofence(false);
			break;
		}
		return false;
	}

	@Override
	protected AdOptions.MenuSection getAdType() {
		return AdOptions.geofenceSection;
	}

	/**
	 * Shows the panel whose key equals the selected position and hides the other; only positions 0
	 * and 1 are handled.
	 */
	@Override
	public void onTabChanged(TabLayout.Tab tab) {
		super.onTabChanged(tab);
		for (int i = 0; i <= 1; i++)
			((View) tabPanels.get(i)).setVisibility(i == tab.getPosition() ? View.VISIBLE : View.GONE);
		
		// Posted so the speed panel's inner layout takes focus before its children only after the
		// current work on the UI thread has finished.
		if(tab.getPosition() == 1)
			handler3.post(new Runnable() {
				@Override
				public void run() {
					((LinearLayout)findViewById(R.id.layout_speed_inner)).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
				}
			});
	}

	@Override
	protected void onAfterCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_geofence_details);
		trackedUsersInput = configureChipsInput((ChipsInputLayout)findViewById(R.id.input_tracked_users), false);
		// Known tracks plus the current one become filter suggestions for the tracked-user field.
		// They are added to a copy, not to the list that was returned.
		List<UserProfile> userList = TrackMapManager.getInstance().getAllTracks();
		if (userList != null) {
			userList = new ArrayList<UserProfile>(userList);
			UserProfile currentUser = TrackMapManager.getInstance().getCurrentTrack();
			if (currentUser != null)
				userList.add(currentUser);

			for (UserProfile userProfile : userList) {
				trackedUsersInput.addFilteredChip(new RecipientChip(userProfile.displayName, userProfile.displayName));
			}
		}
		
		nameInput = (EditText) findViewById(R.id.input_name);
		regionLabel = (TextView) findViewById(R.id.label_region);
		saveButton = (Button) findViewById(R.id.button_save);
		// Writes the form into the shared geofence without validating it or uploading, then
		// returns "cmd" = "setgeofenceregion" to the caller. A refused recipient keeps the screen
		// open.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!applyFormToGeofence())
					return;
				Intent data = new Intent();
				data.putExtra("cmd", "setgeofenceregion");
				setResult(RESULT_OK, data);
				finish();
			}
		});
		clearRegionButton = (ImageView) findViewById(R.id.btn_delete_region);
		clearRegionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (geofence != null) {
					geofence.setRegion(null);
					updateRegionLabel();
				}
			}
		});
		final TextView openRegionLabel = (TextView) findViewById(R.id.info_link_open_region_form);
		openRegionLabel.setMovementMethod(LinkMovementMethod.getInstance());
		openRegionLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.layout_region).setVisibility(View.VISIBLE);
				openRegionLabel.setVisibility(View.GONE);
			}
		});

		accuracySpinner = (Spinner) findViewById(R.id.spinner_accuracy);
		List<AccuracyItem> accuracyItems = new ArrayList<AccuracyItem>();
		for (AccuracyLevel level : AccuracyLevel.values()) {
			String label = level.getIconLabel(this);
			if (level == AccuracyLevel.VeryPoor)
				label = getString(R.string.accuracy_displayed_without_icon,
						label);
			AccuracyItem item = new AccuracyItem(label,
					level);
			accuracyItems.add(item);
		}
		accuracyAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, accuracyItems);
		accuracyAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accuracySpinner.setAdapter(accuracyAdapter);
		accuracyAdapter.notifyDataSetChanged();

		CharSequence text = openRegionLabel.getText();
		SpannableString spannableString = new SpannableString(text);
		// Spanning the whole label with a URLSpan styles it as a link; the click listener above
		// reveals the region layout and hides the label.
		spannableString.setSpan(new URLSpan(""), 0, spannableString.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		openRegionLabel.setText(spannableString, TextView.BufferType.SPANNABLE);

		enterRecipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_enter), true);
		enterNotifyCheck = (CheckBox) findViewById(R.id.check_notify_enter);

		leaveRecipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_leave), true);
		leaveNotifyCheck = (CheckBox) findViewById(R.id.check_notify_leave);

		trackingStartedRecipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_started), true);
		trackingStartedNotifyCheck = (CheckBox) findViewById(R.id.check_notify_started);
		precedingPauseInput = (EditText) findViewById(R.id.input_preceding_pause);
		removeTrackedUserCheck = (CheckBox) findViewById(R.id.check_remove_tracked_user);
		deleteGeofenceCheck = (CheckBox) findViewById(R.id.check_delete_geofence_after_first_notification);

		batteryOkRecipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_battery_ok), true);
		batteryOkNotifyCheck = (CheckBox) findViewById(R.id.check_notify_battery_ok);

		batteryWarningRecipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_battery_warning), true);
		batteryWarningNotifyCheck = (CheckBox) findViewById(R.id.check_notify_battery_warning);
		batteryLevelInput = (EditText) findViewById(R.id.input_battwarningthreshold);
		// Runs on both gaining and losing focus. Empty text gives -1 and non-numeric text gives 15
		// before clamping to 2..98, then the seek bar is synced.
		batteryLevelInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				int level = -1;
				if (batteryLevelInput.getText().length() != 0) {
					level = 15;
					try {
						level = Integer.valueOf(batteryLevelInput.getText()
								.toString());
					} catch (Exception e) {
					}
				}
				// Examples: 150 becomes 98, empty (-1) becomes 2, and 40 stays 40; the text is
				// rewritten only when the value changed.
				int clamped = Math.max(Math.min(level, 98), 2);
				if (clamped != level) {
					batteryLevelInput.setText(Integer.toString(clamped));
					level = clamped;
				}
				batteryLevelSeekBar.setProgress(level);
			}
		});
		// The seek bar is assigned after the focus listener above is registered; that is enough
		// because the listener only runs later, after this method has finished.
		batteryLevelSeekBar = (SeekBar) findViewById(R.id.seekbar_battwarningthreshold);
		batteryLevelSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Fires for user drags and for programmatic setProgress alike, so the
						// input always mirrors the bar.
						batteryLevelInput.setText(Integer.toString(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		speedLevel0Recipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_speed_level0), true);
		speedLevel0NotifyCheck = (CheckBox) findViewById(R.id.check_notify_speed_level0);

		speedLevel1Recipients = configureChipsInput((ChipsInputLayout) findViewById(R.id.input_notify_speed_level1), true);
		speedLevel1NotifyCheck = (CheckBox) findViewById(R.id.check_notify_speed_level1);
		speedThresholdInput = (EditText) findViewById(R.id.input_speedthreshold);
		speedThresholdLabel = (TextView) findViewById(R.id.label_speed_threshold1);
		speedThresholdLabel.setText(R.string.speed_threshold);
		// Same pattern as the battery field. Empty text gives -1 and non-numeric text gives 1;
		// both clamp to 2, and the range is 2..99.
		speedThresholdInput
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						int level = -1;
						if (speedThresholdInput.getText().length() != 0) {
							level = 1;
							try {
								level = Integer.valueOf(speedThresholdInput
										.getText().toString());
							} catch (Exception e) {
							}
						}
						int clamped = Math.max(Math.min(level, 99), 2);
						if (clamped != level) {
							// updateSpeedLabel also rewrites the input text, so a clamped value
							// such as 150 shows as 99.
							updateSpeedLabel(clamped);
							level = clamped;
						}
						speedThresholdSeekBar.setProgress(level);
					}
				});
		unchangedCounterInput = (EditText) findViewById(R.id.input_unchanged_counter);
		speedThresholdSeekBar = (SeekBar) findViewById(R.id.seekbar_speedthreshold);
		speedThresholdSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						updateSpeedLabel(progress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		showFeature(PremiumFeature.GEO_FENCE);
		// Filling the form here, after every view is bound and its listener attached, lets the
		// seek bar callbacks sync their text fields.
		populateForm();
		tabPanels.put(0, findViewById(R.id.layout_general));
		tabPanels.put(1, findViewById(R.id.layout_speed));
		// Every panel starts hidden. Tab 0 is then shown, and the tabs are added in key order so
		// that tab positions match the tabPanels keys.
		for (int i = 0; i <= 1; i++) {
			((View) tabPanels.get(i)).setVisibility(View.GONE);
			switch (i) {
			case 0:
				((View) tabPanels.get(i)).setVisibility(View.VISIBLE);
				addTabFromResource(R.string.general);
				break;
			
			case 1:
				addTabFromResource(R.string.speed);
				break;
			}
		}
		
		// The half-second delay lets the general panel's inner layout take focus before its
		// children only after start-up has settled.
		handler3.postDelayed(new Runnable() {
			@Override
			public void run() {
				((LinearLayout)findViewById(R.id.layout_general_inner)).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
			}
		}, 500);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof ChipsEditText) {
				ChipsEditText cv = (ChipsEditText) v;
				((ChipsInputLayout) cv.getParent().getParent().getParent())
						.onScreenMouseDown(ev);
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Its message is a user-facing string, shown directly in a toast by applyFormToGeofence.
	 */
	public static class RecipientException extends Exception {
		public RecipientException(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Minimal chip with fixed title and id and no avatar. Notification chips carry their Recipient
	 * as the tag, which collectNotificationData reads back; tracked-user chips carry no tag.
	 */
	public static class RecipientChip extends Chip {
		private Object id;
		private String title;
		private String subtitle;
		private Uri avatarUri;
		private Drawable avatarDrawable;
		private String type;

		public RecipientChip(Object id, String title) {
			super();
			this.id = id;
			this.title = title;
		}

		@Override
		public Drawable getAvatarDrawable() {
			return avatarDrawable;
		}

		@Override
		public Uri getAvatarUri() {
			return avatarUri;
		}

		@Override
		public Object getId() {
			return id;
		}

		@Override
		public String getSubtitle() {
			return subtitle;
		}

		@Override
		public String getTitle() {
			return title;
		}

		public RecipientChip(Object id, String title, String type,
				Recipient recipient) {
			super();
			this.id = id;
			this.title = title;
			this.type = type;
			setTag(recipient);
		}

		/**
		 * Used for address-book suggestions; the flag is passed on through setFilterable.
		 */
		public RecipientChip(Object id, String title, String type,
				boolean filterable, Recipient recipient) {
			super();
			this.id = id;
			this.title = title;
			this.type = type;
			setTag(recipient);
			setFilterable(filterable);
		}
	}
}
