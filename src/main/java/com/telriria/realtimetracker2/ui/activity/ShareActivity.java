/*
 * Lets the user write a message that carries a guest-view URL and send it to chosen recipients: by
 * SMS from the device, as mail through the network service, through the system share sheet, or
 * saved as an automatic message. On start, the stored message is loaded and refreshGuestInfo
 * fetches the guest permission config off the main thread; applyGuestInfo then caches it in
 * guestInfo and checks that map visibility is set to guests, offering a retry or the permission
 * screen otherwise. Every send path goes through sendMessage, which splits recipients into mail
 * addresses and phone numbers and requires both the URL in the text and guest visibility. The URL
 * in the text is rebuilt by rewriteGuestUrlParams, which keeps a fixed set of map parameters.
 * progressDialog doubles as a busy flag shared by the async calls and sendMessage.
 */
package com.telriria.realtimetracker2.ui.activity;

import app.api.model.GeneralResponse;
import app.api.model.PermissionConfigResponse;

import app.util2.SmsSender;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telriria.realtimetracker2.R;
import com.telriria.realtimetracker2.ui.view.contacts.ContactsField;
import com.telriria.trackingservice.dto.MessageData;
import com.telriria.trackingservice.dto.NamedMessage;
import com.telriria.trackingservice.service.NetworkService;

import app.config.AppConfig;
import app.labels.TextProvider;
import app.tracking.notify.ToastHelper;
import app.util2.AlertDialogUtil;
import app.util2.TrackerLog;

import choice.ChoiceAdapter;
import choice.ChoiceDialogFragment;

import ads.AdOptions;
import permission.PermissionHelper;
import markup.TextMarkup;
import contacts.ContactGroupAdapter;
import contacts.ContactSearcher;
import tracking.VisibilityScope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareActivity extends NavigationDrawerActivity {

	/**
	 * Holds the message being composed; every rewrite of the guest URL reads from it and writes
	 * back to it.
	 */
	private TextView messageText;
	/**
	 * Rebuilt each time showSavedMessages opens its dialog; the delete callback reaches the
	 * current adapter through this field.
	 */
	ContactGroupAdapter savedMessagesAdapter;
	private ContactsField recipientsField;
	private ProgressDialog progressDialog;
	/**
	 * Null until the server config arrives, and reset to null when a fetch returns nothing;
	 * hasGuestPassword and buildGuestUrlSuffix read the password from it.
	 */
	private PermissionConfigResponse.PermissionConfig guestInfo;
	/**
	 * appendGuestUrl refuses a rewritten text longer than this and reports by how many characters
	 * it is over.
	 */
	private final int maxMessageLength = 306;
	private View appendUrlButton;
	private View autoMessagesButton;
	private View messageMenuButton;
	private View recipientsMenuButton;
	private View optionsPanel;
	private final int firstTabIndex = 0;
	private final int secondTabIndex = 1;
	/**
	 * Kept in step with the tab bar by onTabChanged so that prepareOptionsMenu can show the menu
	 * item matching the current tab.
	 */
	private int selectedTab = firstTabIndex;

	/**
	 * Passes only when a config is loaded and its map view level is GUESTS. Otherwise it explains
	 * with a toast, a service error when nothing was loaded or a hint to change visibility, and
	 * the caller stops sending.
	 */
	private boolean checkGuestModeEnabled() {

		boolean enabled = guestInfo != null && guestInfo.mapViewLevel == VisibilityScope.GUESTS;

		if ( ! enabled) {

			try {

				String msg;

				if (guestInfo == null) {

					msg = getString(R.string.err_cannot_contact_service);
				}
				else {

					VisibilityScope newScope = VisibilityScope.GUESTS;
					msg = getString(R.string.setting_not_updated_change_visibility, newScope.getIconLabel(this));
				}

				ToastHelper.showImportantToastText(this, msg);
			}
			catch (Exception e) { TrackerLog.logException("Exception ShareActivity checkGuestModeEnabled", e); }
		}

		return enabled;
	}

	/**
	 * The text must contain the passwordless guest URL built from the current username and config;
	 * otherwise a toast asks for it and sending stops.
	 */
	private boolean checkMessageForUrl(String message) {

		boolean checked = message.contains(buildGuestUrlSuffix(false));

		if ( ! checked) {

			try {

				ToastHelper.showImportantToast(this, R.string.alert_message_must_include_url);
			}
			catch (Exception e) { TrackerLog.logException("Exception ShareActivity checkMessageForURL", e); }
		}

		return checked;
	}

	/**
	 * Any non-empty string containing "@" counts as valid without further checks, and anything
	 * else must pass the platform's SMS address check. Null, empty input or an exception yields
	 * false.
	 */
	private boolean isValidRecipient(String recipient) {

		boolean valid = false;

		try {

			valid = recipient != null && recipient.length() > 0;

			if (valid && !recipient.contains("@"))
				valid = PhoneNumberUtils.isWellFormedSmsAddress(recipient);
		}
		catch (Exception e) { TrackerLog.logException("Exception ShareActivity checkMessageForURL", e); }

		return valid;
	}

	/**
	 * Runs on the main thread after each config fetch and after a guest-link send completes, so it
	 * hides the progress dialog first. A non-null config is cached, and the URL in the text is
	 * rewritten if the current suffix is missing.
	 */
	private void applyGuestInfo(PermissionConfigResponse.PermissionConfig guestInfo) {

		setProgressVisible(false);
		this.guestInfo = null;

		if (guestInfo != null) {

			this.guestInfo = guestInfo;

			String guestPwd = guestInfo.guestPassword;
			boolean includePassword = (guestPwd != null && guestPwd.length() > 0);
			String message = messageText.getText().toString();

			// Comparing against the suffix built with the stored password preference means a text
			// already holding the URL in that form is left as it is.
			if ( ! message.contains(buildGuestUrlSuffix(AppConfig.includeGuestPwdInShareUrl))) {

				updateMessageText(
						AppConfig.includeGuestPwdInShareUrl,
						AppConfig.includeGuestPwdInShareUrl,
						AppConfig.includeGuestPwdInShareUrl);

				AppConfig.setShareGuestUrlMessage(message);
			}
		}

		// No config at all: Yes fetches again through refreshGuestInfo and anything else closes
		// the screen, so the user cannot stay without a config.
		if (this.guestInfo == null) {

			AlertDialogUtil.showConfirmationDialog(this,
				getString(R.string.label_error),
				getString(R.string.alert_cannot_get_current_settings),
				new AlertDialogUtil.ConfirmationCallback() {

					@Override
					public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {

						try {

							if (result == AlertDialogUtil.ConfirmationResult.YES) {

								refreshGuestInfo();
							}
							else {

								finish();

							}
						}
						catch (Exception e) { TrackerLog.logException("Exception in TrackConfigActivity.onBackPressed", e); }
					}
				});
		}
		else if (this.guestInfo.mapViewLevel != VisibilityScope.GUESTS) {

			AlertDialogUtil.showConfirmationDialog(this,
					getString(R.string.alert_url_mode_warning),
					getString(R.string.choice_change_settings),
					new AlertDialogUtil.ConfirmationCallback() {

						@Override
						public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {

							try {

								if (result == AlertDialogUtil.ConfirmationResult.YES) {

									Intent i = new Intent(ShareActivity.this, PermissionActivity.class);
									startActivityForResult(i, 0);
								} else {

									finish();
								}
							}
							catch (Exception e) { TrackerLog.logException("Exception in TrackConfigActivity.onBackPressed", e); }
						}
					});
		}
	}

	/**
	 * Used by rewriteGuestUrlParams to find the URL to rebuild, and by showAppendGuestUrlPopup to
	 * choose between "update" and "append" menu titles.
	 */
	public static String extractGuestUrl(String message) {

		String url = null;
		// Takes the first match only, running to the next whitespace. Returns null when the
		// message has no such URL. A kept message may still hold an earlier http link.
		Pattern guestUrlPattern = Pattern.compile("https?://www.tracker.example[^\\s]*");
		Matcher matcher = guestUrlPattern.matcher(message);

		if (matcher.find()) {

			url = matcher.group();

		}

		return url;
	}

	// ////////////////////////////////////////////////////////////
	
	private int getModeLabelResId() {
		
		return MainActivity.canUseInstallReferrer()
				? R.string.label_mode_mail
				: R.string.label_mode_sms_mail;
	}
	
	/**
	 * Decides whether the popup shows the "without password" choice, which only makes sense when a
	 * guest password exists.
	 */
	private boolean hasGuestPassword() {

		return guestInfo != null &&
				guestInfo.guestPassword != null &&
				! "".equals(guestInfo.guestPassword);
	}

	/**
	 * Lists saved templates by name in a plain list dialog. Tapping a name loads the first
	 * template with that name into the editor, so with duplicate names the first one wins. Empty
	 * storage shows a toast and opens no dialog.
	 */
	private void showSavedMessages() {

		try {

			final List<NamedMessage> messages = AppConfig.loadShareUrlMessages();

			if (messages == null || messages.size() == 0) {

				ToastHelper.showToast(this, R.string.warn_no_messages_saved);

				return;
			}

			final List<String> names = new ArrayList<String>();

			for (NamedMessage m : messages) {

				names.add(m.name);
			}

			final Dialog dialog = new Dialog(this);
			dialog.setTitle(R.string.dialog_title_saved_messages);
			dialog.setContentView(android.R.layout.list_content);
			dialog.setCancelable(true);

			ListView list = (ListView) dialog.findViewById(android.R.id.list);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					String name = (String) list.getItemAtPosition(position);

					dialog.dismiss();

					if (name != null) {

						for (NamedMessage m : messages) {

							if (m.name.equals(name)) {

								messageText.setText(m.message);

								break;
							}
						}
					}
				}
			});

			// Deleting asks for confirmation first, then removes the name from the adapter and the
			// name list and the first matching template from storage; the dialog closes when
			// nothing is left.
			savedMessagesAdapter = new ContactGroupAdapter(this, names, new ContactGroupAdapter.DeleteListener() {

				@Override
				public void onDeleteRequested(final String name) {

					Context context = ShareActivity.this;

					AlertDialogUtil.showConfirmationDialog(context,
						getString(R.string.dialog_title_confirm_delete),
						getString(R.string.choice_delete_this, name),
						new AlertDialogUtil.ConfirmationCallback() {

							@Override
							public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {

								if (result == AlertDialogUtil.ConfirmationResult.YES) {

									savedMessagesAdapter.remove(name);
									names.remove(name);

									for (NamedMessage m : messages) {

										if (m.name.equals(name)) {

											messages.remove(m);

											break;
										}
									}

									AppConfig.saveShareUrlMessages(messages);

									if (messages.size() == 0) {

										dialog.dismiss();
									}
								}
							}
						});
				}
			});

			list.setAdapter(savedMessagesAdapter);

			dialog.show();
		}
		catch (Exception e) {

			TrackerLog.logException("ShareActivity.loadMessage", e);

			ToastHelper.showToast(this, R.string.err_retrieving_saved_messages);
		}

	}

	/**
	 * The flags pick the path: asSms sends to numbers from the device and to addresses through the
	 * server, withoutSms skips recipient checks and opens the share sheet, and saveTemplate stores
	 * the mail recipients as an automatic message. It returns early while a progress dialog is
	 * showing, because a request is still running.
	 */
	private void sendMessage(boolean asSms, boolean withoutSms, boolean saveTemplate) {

		if (progressDialog != null) {

			ToastHelper.showToast(this, R.string.warning_in_progress);
			return;
		}

		final List<String> emailAddresses = new ArrayList<String>();
		final List<String> smsNumbers = new ArrayList<String>();

		List<String> contacts = recipientsField.getContacts();

		boolean noRecipients = contacts.size() == 0 && ! withoutSms;

		if (noRecipients) {

			ToastHelper.showToast(this, R.string.err_add_one_recipient);
			return;
		}

		if ( ! withoutSms) {

			// The first invalid recipient stops the whole send and gets focus, so nothing is sent
			// to partial lists. Entries with "@" go to mail and the rest to SMS.
			for (int i = 0; i < contacts.size(); i++) {

				String contact = contacts.get(i);
				String c = ContactSearcher.extractAddress(contact);

				if ( ! isValidRecipient(c))  {

					if (MainActivity.canUseInstallReferrer()) {

						String msg = getString(R.string.alert_must_enter_valid_recipient,
								contact,
								getString(getModeLabelResId()));

						AlertDialogUtil.showInfoDialog(this, getString(R.string.title_invalid_recipient), msg, null);
					}
					else {

						String msg = getString(R.string.alert_must_enter_valid_phone, contact);

						ToastHelper.showToastText(this, msg);
					}

					recipientsField.focusContactField(i);

					return;
				}
				else if (c.contains("@")) {

					emailAddresses.add(c);
				}
				else {

					// Automatic messages can only hold mail recipients, so a phone number in save
					// mode aborts with a warning.
					if (saveTemplate) {

						String msg = getString(R.string.warning_email_only_can_be_saved);

						ToastHelper.showToastText(this, msg);
						recipientsField.focusContactField(i);

						return;
					}

					smsNumbers.add(c);
				}
			}
		}

		String message = messageText.getText().toString();

		if ( ! checkMessageForUrl(message))
			return;

		if ( ! checkGuestModeEnabled())
			return;

		final String subject = getString(R.string.str_url_for_your_device);
		final String messageHeader = getString(R.string.str_view_current_location);
		// The URL in the text keeps a password only if it already had one (useCurrentPassword is
		// true, force is false), and the result is stored as the message to show next time.
		final String finalMessage = getMessageText(false, false, true);

		AppConfig.setShareGuestUrlMessage(finalMessage);

		if (withoutSms) {

			AppConfig.setAskSupportSendUrl(false);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_url_for_your_device));
			intent.putExtra(Intent.EXTRA_TEXT, finalMessage);

			List<String> allRecipients = new ArrayList<String>();
			allRecipients.addAll(emailAddresses);
			allRecipients.addAll(smsNumbers);

			intent.putExtra(Intent.EXTRA_EMAIL, allRecipients.toArray(new String[]{}));

			startActivity(Intent.createChooser(intent, getString(R.string.choice_send_url)));
		}
		else {

			if (emailAddresses.size() > 0) {

				if (saveTemplate) {

					MessageData data = new MessageData();

					data.messageHeader = messageHeader;
					data.message = finalMessage;
					data.toRecipients = emailAddresses;
					data.subject = subject;

					List<MessageData> messageDataList = AppConfig.loadAutoShareMessages();

					// At most three automatic messages are kept. With three stored, the new one is
					// dropped and the user is told the limit.
					if (messageDataList.size() < 3) {

						messageDataList.add(data);

						AppConfig.saveAutoShareMessages(messageDataList);

						String msg = getString(R.string.info_message_saved);
						ToastHelper.showToastText(this, msg);
					}
					else {

						String msg = getString(R.string.warning_max_number_saved_reached, 3);
						ToastHelper.showToastText(this, msg);
					}
				}
				else if (asSms) {

					AppConfig.setAskSupportSendUrl(false);

					// Mail recipients are handed to the server together in one request, not sent
					// from the device.
					sendGuestLinkBySms(emailAddresses, subject, messageHeader, finalMessage);
				}
			}

			if (asSms && smsNumbers.size() > 0) {

				AppConfig.setAskSupportSendUrl(false);

				// Request code 1 keeps this request apart from the contact field's code 2. Without
				// the permission, composeSmsMessage is given only the text and not the numbers.
				requestPermission(1, Manifest.permission.SEND_SMS, true, new PermissionHelper.PermissionCallback() {

					@Override
					public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults, boolean allGranted) {

						if (allGranted) {

							SmsSender.sendSms(ShareActivity.this, smsNumbers, finalMessage);
						}
						else {

							SmsSender.composeSmsMessage(ShareActivity.this, finalMessage);
						}
					}
				});
			}
		}
	}

	/**
	 * The permission config is fetched on a background thread, and applyGuestInfo runs on the main
	 * thread with null when the response itself is null, which leads to the retry dialog.
	 */
	private void refreshGuestInfo() {

		setProgressVisible(true);

		new AsyncTask<Void, Void, PermissionConfigResponse>() {

			@Override
			protected PermissionConfigResponse doInBackground(Void[] ids) {

				return NetworkService.getInstance().getPermissionConfig();
			}

			@Override
			protected void onPostExecute(PermissionConfigResponse response) {

				applyGuestInfo(response != null ? response.permissionConfig : null);
			}

		}.execute();
	}

	/**
	 * A replaced template is removed at its old index and the new one is appended, so it moves to
	 * the end. For example, replacing "a" in [a, b, c] gives [b, c, a]. The stored text is
	 * trimmed.
	 */
	private void saveMessageTemplate(List<NamedMessage> messages, final String name, int replaceIndex) {

		final NamedMessage newMessage = new NamedMessage();

		newMessage.name = name;
		newMessage.message = messageText.getText().toString().trim();

		if (replaceIndex >= 0) {

			messages.remove(replaceIndex);
		}

		messages.add(newMessage);

		AppConfig.saveShareUrlMessages(messages);

		String msg = getString(R.string.info_saved_message_name, name);

		ToastHelper.showToastText(this, msg);
	}

	private void sendGuestLinkBySms(List<String> smsNumbers, final String subject, final String messageHeader, final String finalMessage) {

		setProgressVisible(true);

		// ";" - semicolon separates the recipients
		String smsNums = "";

		for (int i = 0; i < smsNumbers.size(); i++) {

			smsNums = smsNums + smsNumbers.get(i);

			if (i < smsNumbers.size() - 1) {

				smsNums += ";";
			}
		}

		final String numbers = smsNums;

		new AsyncTask<Void, Void, GeneralResponse>() {

			@Override
			protected GeneralResponse doInBackground(Void[] ids) {

				return NetworkService.getInstance().sendGuestLinkMail(numbers, subject, messageHeader, finalMessage, false);
			}

			@Override
			protected void onPostExecute(GeneralResponse response) {

				try {

					// Reusing the cached config hides the progress dialog and re-checks the URL
					// and visibility without fetching from the server again.
					applyGuestInfo(guestInfo);

					String msg = (response.isOk())
								? getString(R.string.info_message_sent, numbers)
								: getString(R.string.err_couldnt_send_message);

					ToastHelper.showImportantToastText(ShareActivity.this, msg);
				}
				catch (Exception e) { TrackerLog.logException("Exception ShareActivity sendGuestLink2", e); }
			}

		}.execute();

	}

	/**
	 * Shows the stored automatic messages in a choice dialog whose rows show the recipient list
	 * and text. Each row's key is its position in the stored list as a string, for example "0" and
	 * "1" for two entries.
	 */
	private void showAutoMessageList() {

		@SuppressWarnings("unchecked")
		final ChoiceDialogFragment<AutoMessage> choicePickerFragment = new ChoiceDialogFragment();
		final List<AutoMessage> autoMessages = new ArrayList<AutoMessage>();
		final List<MessageData> messageDataList = AppConfig.loadAutoShareMessages();

		if (messageDataList == null || messageDataList.size() == 0) {

			ToastHelper.showToast(this, R.string.warning_no_auto_messages_saved);

			return;
		}

		// Starts at -1 because it is incremented before use, so the first item gets index 0.
		int index = -1;

		for (MessageData m : messageDataList) {

			index++;

			AutoMessage item = new AutoMessage();

			for (String r : m.toRecipients) {

				item.recipients.add(r);
			}

			item.index = ""+index;
			item.text = m.message;

			autoMessages.add(item);
		}

		Set<AutoMessage> selectedIds = new HashSet<AutoMessage>();

		choicePickerFragment.setup(autoMessages, selectedIds, null);

		// Set options for Picker UI: ViewBinder and Title
		final ChoiceDialogFragment.DialogOptions<AutoMessage> options = new ChoiceDialogFragment.DialogOptions<AutoMessage>();

		options.setMode(ChoiceAdapter.ChoiceMode.NONE);
		options.setClickRow(false);
		options.setDeletable(true);

		options.setBinder(new ChoiceAdapter.ViewBinder<AutoMessage>() {

			public void inflateRow(LayoutInflater inflater, ViewGroup parent, AutoMessage item) {

				inflater.inflate(R.layout.contact_row_2, parent);
			}

			@Override
			public void createView(LayoutInflater inflater, ViewGroup parent, AutoMessage item) {

				inflateRow(inflater, parent, item);
			}

			@Override
			public void bindView(View row, AutoMessage item) {

				TextView name = (TextView) row.findViewById(R.id.name);
				TextView number = (TextView) row.findViewById(R.id.number);
				row.setBackgroundColor(Color.parseColor("#eeeeee"));
				name.setText(item.recipients.toString());
				number.setText(item.text);
			}
		});

		// Removal waits for the confirmation dialog, so this returns false at once and the real
		// removal happens in the callback. Deleting by position relies on the dialog rows staying
		// in the same order as messageDataList.
		options.setRemoveInterceptor(new ChoiceAdapter.RemoveInterceptor<AutoMessage>() {

			@Override
			public boolean onRemoveRequested(final int position, final AutoMessage item, final ChoiceAdapter.ItemRemovedListener listener) {

				String title = getString(R.string.dialog_title_confirm_delete);
				String msg = getString(R.string.choice_delete_selected);

				AlertDialogUtil.showConfirmationDialog(ShareActivity.this, title, msg, new AlertDialogUtil.ConfirmationCallback() {

					@Override
					public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {

						if (result == AlertDialogUtil.ConfirmationResult.YES) {

							listener.onItemRemoved(item);

							messageDataList.remove(position);

							AppConfig.saveAutoShareMessages(messageDataList);

							// When the last automatic message is deleted the picker closes, since
							// an empty list would be left.
							if (messageDataList.size() == 0) {

								choicePickerFragment.dismiss();
							}
						}
					}
				});

				return false;
			}
		});

		options.setClickListener(new ChoiceAdapter.OnItemClickListener<AutoMessage>() {

			@Override
			public void onItemClicked(int index, AutoMessage item) {

				dismissPicker(index, item);
			}

			public void dismissPicker(int index, AutoMessage item) {

				choicePickerFragment.dismiss();
			}
		});

		options.setTitle3(getString(R.string.dialog_title_auto_messages));

		choicePickerFragment.setOptions(options);
		choicePickerFragment.show(this.getSupportFragmentManager(), "dialog");
	}

	
	// ////////////////////////////////////////////////////////////

	private void setProgressVisible(boolean visible) {

		if (visible) {

			if (progressDialog == null)

				progressDialog = ProgressDialog.show(this, "", getString(R.string.progress_loading_please_wait));
		}
		else {

			if (progressDialog != null) {

				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/**
	 * The choice becomes the stored default for later rewrites. With a password the URL is forced
	 * into the text and keeps the password; without one, any password on the existing URL is
	 * dropped. For example, a 320-character result exceeds the 306 limit by 14, so a toast reports
	 * 14 and the editor text is left unchanged.
	 */
	private void appendGuestUrl(boolean includePassword) {

		AppConfig.setIncludeGuestPwdInShareUrl(includePassword);

		String message = (includePassword)
				? getMessageText(true, true, true)
				: getMessageText(false, false, false);

		int exceeds = message.length() - maxMessageLength;

		if (exceeds > 0) {

			ToastHelper.showToastText(this, getString(R.string.info_message_length, exceeds));
		}
		else {

			messageText.setText(message);
		}		
	}
	
	// ////////////////////////////////////////////////////////////


	// ////////////////////////////////////////////////////////////
	// Options Menu

	@Override
	public boolean buildOptionsMenu(Menu menu) {

		// The "send url" item appears only when info for the "sendurl" key is stored.
		getMenuInflater().inflate(R.menu.share_tab, menu);

		MenuItem buySmsItemPack3 = menu.findItem(R.id.menu_send_sms_url);

		// hide if no info for "sendurl" is available
		if (AppConfig.getVideoInfo("sendurl") == null) {

			buySmsItemPack3.setVisible(false);
		}

		return true;
	}

	/**
	 * "Email only" calls sendMessage with withoutSms set, which opens the share sheet instead of
	 * checking recipients.
	 */
	@Override
	protected boolean onExtraOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.menu_send_sms_only:

				sendMessage(true, false, false);

				return true;

			case R.id.menu_send_email_only:

				sendMessage(false, true, false);

				return true;

			case R.id.menu_send_sms_url:

				MainActivity.openSendUrl(this, "sendurl");

				return true;

		}

		return false;
	}

	/**
	 * Builds the guest URL string from the stored username and the cached password; before a
	 * config loads the password is null.
	 */
	public String buildGuestUrlSuffix(boolean includePassword) {

		String pwd = null;

		if (guestInfo != null) {

			pwd = guestInfo.guestPassword;
		}

		String username = AppConfig.getUsername();

		return TextMarkup.buildGuestUrl(username, pwd, includePassword, true);
	}

	/**
	 * Rebuilds the first guest URL in the text from a fresh base and keeps only known parameters.
	 * It drops other parameters and cleans some values. For example, "zoom=12x&maptype=terr"
	 * becomes "&zoom=12&maptype=terrain". A password is kept when forced or when the old URL had
	 * one and useCurrentPassword is set.
	 */
	public String rewriteGuestUrlParams(String message, boolean forceIncludePassword, boolean alwaysAppend, boolean useCurrentPassword) {

		String guestUrl = extractGuestUrl(message);

		String suffix;

		if (guestUrl != null) {

			boolean urlHasPassword = guestUrl.contains("guestpassword=");

			suffix = buildGuestUrlSuffix(forceIncludePassword || (urlHasPassword && useCurrentPassword));

			// Splitting on "?" and "&" also yields the address part before the query; it has no
			// "=", so the length check below skips it.
			StringTokenizer tokenizer = new StringTokenizer(guestUrl, "?&");

			while (tokenizer.hasMoreTokens()) {

				String token = tokenizer.nextToken();

				// ignore URL and individual "&" tokens
				String[] parts = token.split("=");
				if (parts.length > 1) {

					String paramName = parts[0];
					if ("fs".equals(paramName)) {

						suffix += "&fs=" + parts[1].trim();
					}
					else if ("zoom".equals(paramName)) {

						StringBuilder zoom = new StringBuilder(parts[1].trim());

						// Walks backwards so that deleting a character does not shift the indexes
						// still to be checked.
						for (int i = zoom.length() - 1; i >= 0; i--) {

							if (zoom.charAt(i) < '0' || zoom.charAt(i) > '9')

								zoom.deleteCharAt(i);
						}

						suffix += "&zoom=" + zoom.toString();
					}
					else if ("maptype".equals(paramName)) {

						String type = parts[1].trim();

						// normalize
						if (type.startsWith("satel"))
							type = "satellite";
						else if (type.startsWith("hybr"))
							type = "hybrid";
						else if (type.startsWith("terr"))
							type = "terrain";

						suffix += "&maptype=" + type;
					}
					else if ("mapengine".equals(paramName)) {

						String engine = parts[1].trim();

						// normalize
						if (engine.startsWith("goo"))
							engine = "google";
						else if (engine.startsWith("leaf"))
							engine = "leaflet";

						suffix += "&mapengine="+engine;
					}
					else if ("forcezoom".equals(paramName)) {

						suffix += "&forcezoom=" + parts[1].trim();
					}
					else if ("startdate".equals(paramName)) {

						suffix += "&startdate=" + parts[1].trim();
					}
					else if ("enddate".equals(paramName)) {

						suffix += "&enddate=" + parts[1].trim();
					}
					else if ("starttime".equals(paramName)) {

						suffix += "&starttime=" + parts[1].trim();
					}
					else if ("endtime".equals(paramName)) {

						suffix += "&endtime=" + parts[1].trim();
					}
					else if ("maxtracksize".equals(paramName)) {

						suffix += "&maxtracksize=" + parts[1].trim();
					}
					else if ("tracksplitdistance".equals(paramName)) {

						suffix += "&tracksplitdistance=" + parts[1].trim();
					}
					else if ("unit".equals(paramName)) {

						suffix += "&unit=" + parts[1].trim();
					}
					else if ("guestpassword".equals(paramName)) {

						// ignore, added above.
					}
				}
			}

			// The pattern " ?" swallows at most one space after the old URL, so the new suffix
			// plus a space takes its place and spacing does not grow with each rewrite.
			String suffixEnding = " " + "?";

			String newMessage = message.replaceAll(//
						Pattern.quote(guestUrl) + suffixEnding, //
						suffix + " ");

			// The result always ends with one space, and leading or trailing whitespace from the
			// replace is removed.
			newMessage = newMessage.trim() + " ";

			return newMessage;
		}
		else {

			// No URL in the text: the new URL is appended after a single space, carrying a
			// password only when forced or when alwaysAppend is set.
			suffix = buildGuestUrlSuffix(forceIncludePassword || alwaysAppend);

			return message.trim() + " " + suffix;
		}
	}

	public String getMessageText(boolean forceIncludePassword, boolean alwaysAppend, boolean useCurrentPassword) {

		return rewriteGuestUrlParams(messageText.getText().toString(),
									 forceIncludePassword,
									 alwaysAppend,
									 useCurrentPassword);
	}

	/**
	 * Replaces the editor content with the rewritten text, so the next call reads the rewritten
	 * URL as its input.
	 */
	public void updateMessageText(boolean forceIncludePassword, boolean alwaysAppend, boolean useCurrentPassword) {

		String message = getMessageText(forceIncludePassword, alwaysAppend, useCurrentPassword);
		messageText.setText(message);
	}

	@Override
	public boolean prepareOptionsMenu(Menu menu) {

		// Only one send item is visible at a time: SMS on the first tab and email on the second.
		MenuItem smsItem = menu.findItem(R.id.menu_send_sms_only);
		MenuItem emailItem = menu.findItem(R.id.menu_send_email_only);

		smsItem.setVisible(selectedTab == firstTabIndex);
		emailItem.setVisible(selectedTab == secondTabIndex);

		return super.prepareOptionsMenu(menu);
	}

	// Options Menu
	// ////////////////////////////////////////////////////////////
	
	// ////////////////////////////////////////////////////////////
	// Lifecycle

	@Override
	protected List createGroups() {

		return null;
	}
	
	@Override
	protected boolean isExtraAdEnabled() {

		return false;
	}

	@Override
	protected AdOptions.MenuSection getAdType() {

		return AdOptions.SHARE_SECTION;
	}

	/**
	 * Builds the screen. It loads the last shared message or a default that holds the passwordless
	 * URL, wires the four buttons to their popups, starts the config fetch and adds the two tabs.
	 */
	@Override
	protected void onAfterCreate(Bundle savedInstanceState) {

		setContentView(R.layout.share);

		messageText = (EditText) findViewById(R.id.text_editor_edit_text);
		messageText.setHint(R.string.message_hint);

		// initial message text
		String currentMessage = AppConfig.shareGuestUrlMessage;

		// A missing or empty stored message is replaced by the default text. Because guestInfo is
		// not loaded yet here, the URL is built without a password.
		if (currentMessage == null || currentMessage.length() == 0) {

			boolean includePassword = false;
			String message = getString(R.string.settings_default_share_message, buildGuestUrlSuffix(includePassword));
			currentMessage = message;
		}

		messageText.setText(currentMessage);

		optionsPanel = findViewById(R.id.optionsPanel);

		// Recipients

		recipientsField = (ContactsField) findViewById(R.id.contacts);
		recipientsField.setParentActivity(this);
		recipientsField.setPermissionRequestCode(2);

		// In this mode the recipient field accepts only mail addresses, matching the mail label on
		// the first tab.
		if (MainActivity.canUseInstallReferrer()) {

			recipientsField.setEmailAddressOnly(true);
		}

		appendUrlButton = findViewById(R.id.button_append_url);
		appendUrlButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAppendGuestUrlPopup(v);
			}
		});

		autoMessagesButton = findViewById(R.id.button_auto_message);
		autoMessagesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAutoMessagesPopup(v);
			}
		});

		recipientsMenuButton = findViewById(R.id.button_menu_recipients);
		recipientsMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(v, R.menu.share_recipients_menu);
			}
		});

		messageMenuButton = findViewById(R.id.button_menu_message);
		messageMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopupMenu(v, R.menu.share_message_menu);
			}
		});

		// Fetch Permission Config from Server

		refreshGuestInfo();

		// Tab bar
		for (int i = 0; i < 2; i++) {

			switch (i) {
				case 0:

					int resourceIdText = MainActivity.canUseInstallReferrer()
							? R.string.label_send_email
							: R.string.tab_send_sms;

					addTabFromResource(resourceIdText);

					break;
				case 1:

					addTabFromResource(getModeLabelResId());
					break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 0 is the one PermissionActivity was started with in applyGuestInfo, so
		// returning from it loads the possibly changed settings.
		if (requestCode == 0) {

			this.refreshGuestInfo();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Dismisses a dialog still showing from a running fetch or send, since it is tied to this
	 * activity.
	 */
	@Override
	protected void onDestroy() {

		if (progressDialog != null) {

			progressDialog.dismiss();
			progressDialog = null;
		}

		super.onDestroy();
	}

	// Lifecycle
	// ////////////////////////////////////////////////////////////
	
	// ////////////////////////////////////////////////////////////
	// Tab Bar

	@Override
	public void onTabChanged(TabLayout.Tab tab) {

		this.selectedTab = tab.getPosition();

		if (tab.getPosition() == firstTabIndex) {

			optionsPanel.setVisibility(View.VISIBLE);
			autoMessagesButton.setVisibility(View.VISIBLE);

			invalidateOptionsMenu();
		}
		else if (tab.getPosition() == secondTabIndex) {

			optionsPanel.setVisibility(View.GONE);
			autoMessagesButton.setVisibility(View.GONE);

			invalidateOptionsMenu();
		}
	}


	/**
	 * Saves the current text as a named template. A blank text is refused before asking for a
	 * name, and a name already in use asks before overwriting.
	 */
	public void saveCurrentMessage() {

		if (messageText.getText().toString().trim().length() == 0) {

			ToastHelper.showToast(this, R.string.warn_message_empty);

			return;
		}

		AlertDialogUtil.showTextInputDialog(this, getString(R.string.dialog_title_enter_template_name), getString(R.string.prompt_enter_template_name),
				new AlertDialogUtil.TextInputCallback() {

					@Override
					public void onTextSubmitted(final String name) {

						// A null name returns silently, while a blank one is reported with a
						// warning.
						if (name == null || name.trim().length() == 0) {

							if (name != null) {

								ToastHelper.showToastText(ShareActivity.this, getString(R.string.warning_no_name_entered));
							}

							return;
						}

						final String name2 = name.trim();

						final List<NamedMessage> messages = AppConfig.loadShareUrlMessages();
						int replaceIndex = -1;

						for (int i = 0; i < messages.size(); i++) {

							NamedMessage m = messages.get(i);

							// Names are compared after trimming the input, and only the first
							// match is replaced.
							if (m.name != null && m.name.equals(name2)) {

								replaceIndex = i;

								break;
							}
						}

						final int replaceIndex2 = replaceIndex;

						if (replaceIndex != -1) {

							final Context context = ShareActivity.this;

							AlertDialogUtil.showConfirmationDialog(context,
								getString(R.string.dialog_title_confirm_overwrite),
								getString(R.string.prompt_replace_existing_name, name),
								new AlertDialogUtil.ConfirmationCallback() {

									@Override
									public void onConfirmationResult(AlertDialogUtil.ConfirmationResult result) {

										if (result == AlertDialogUtil.ConfirmationResult.YES) {

											saveMessageTemplate(messages, name2, replaceIndex2);
										}
									}
								});
						}
						else {

							saveMessageTemplate(messages, name2, replaceIndex2);
						}
					}

		}, 6);
	}

	/**
	 * Serves both the recipients menu and the message menu, since one switch handles the items of
	 * both. Unknown items are still reported as handled.
	 */
	public void showPopupMenu(View anchor, int menuResource) {

		PopupMenu popup = new PopupMenu(this, anchor);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(menuResource, popup.getMenu());
		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();

				switch (id) {
					case R.id.menu_choose_recipients_from_saved:

						recipientsField.showContactGroups();
						return true;
					case R.id.menu_add_recipients_to_group:

						recipientsField.saveContactGroup();
						return true;
					case R.id.menu_message_save:

						saveCurrentMessage();
						return true;
					case R.id.menu_message_go_load:

						showSavedMessages();
						return true;
				}

				return true;
			}
		});
	}

	/**
	 * Menu titles depend on whether the text already holds a guest URL: "update" titles when it
	 * does, "append" titles when it does not.
	 */
	public void showAppendGuestUrlPopup(View anchor) {

		PopupMenu popup = new PopupMenu(this, anchor);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.share_inject_url, popup.getMenu());

		MenuItem appendPw = popup.getMenu().findItem(R.id.menu_append_with_password);
		MenuItem appendNoPw = popup.getMenu().findItem(R.id.menu_append_without_password);

		String currentUrl = extractGuestUrl(messageText.getText().toString());

		if (currentUrl != null) {

			appendPw.setTitle(getString(R.string.menu_update_guest_url_params));
			appendNoPw.setTitle(getString(R.string.menu_update_guest_url_params_no_pw));
		}
		else {

			appendPw.setTitle(getString(R.string.menu_append_with_password));
			appendNoPw.setTitle(getString(R.string.menu_append_without_password));
		}

		appendNoPw.setVisible(hasGuestPassword());

		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
					case R.id.menu_append_without_password:

						appendGuestUrl(false);
						return true;
					case R.id.menu_append_with_password:

						appendGuestUrl(true);
						return true;
				}

				return true;
			}
		});
	}

	/**
	 * "Send" sends right away by SMS and server mail, while "save" runs the same checks but stores
	 * the mail recipients as an automatic message.
	 */
	public void showAutoMessagesPopup(View anchor) {

		PopupMenu popup = new PopupMenu(this, anchor);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.share_auto_message_menu, popup.getMenu());
		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				int id = item.getItemId();

				switch (id) {

					case R.id.menu_select_auto_message:

						showAutoMessageList();
						return true;

					case R.id.menu_send:

						sendMessage(true, false, false);
						return true;

					case R.id.menu_save_auto_message:

						sendMessage(false, false, true);
						return true;

					case R.id.menu_help:

						AlertDialogUtil.showInfoDialog(ShareActivity.this,
								getString(R.string.dialog_title_auto_messages),
								getString(R.string.tooltip_auto_messages, 30),
								null);

						return true;
				}

				return true;
			}
		});
	}

	// Tab Bar
	// ////////////////////////////////////////////////////////////

	public static class AutoMessage implements TextProvider {

		private List<String> recipients = new ArrayList<String>();
		private String index;
		private String text;

		@Override
		public String getKey() {
			return index;
		}

		@Override
		public String getDisplayName(Context context) {

			return null;
		}
	}

}
