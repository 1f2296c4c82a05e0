/*
 * Sends SMS text in one of two ways: by opening the system compose screen, or directly through
 * SmsManager. sendSms makes a new instance per send because the progress dialog is per-instance
 * state. With no activity, every recipient is sent all parts with no delivery tracking. With an
 * activity, a confirmation dialog shows the message count. Confirming shows progress and creates
 * one sent PendingIntent per part per recipient. It also registers a receiver that closes the
 * progress dialog once all of them report. Failures are logged, and some also show a toast.
 */
package app.util2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.telephony.SmsManager;

import app.config.AppConfig;
import app.receivers.SmsSentReceiver;
import app.tracking.notify.ServiceHelper;
import app.tracking.notify.ToastHelper;
import com.telriria.realtimetracker2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsSender {

	/**
	 * This counter is shared by all instances. PendingIntents that differ only in extras are
	 * treated as the same by the system, so each needs its own request code.
	 */
	private static int requestCounter;
	private ProgressDialog progressDialog;

	public static void composeSmsMessage(Context context, String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri
				.parse("smsto:"));
		sendIntent.putExtra("sms_body", text);
		try {
			context.startActivity(sendIntent);
		} catch (Exception e) {
			ErrorLogger.logException("Exception composeSmsMessage", e);
		}
	}

	private void dismissProgress() {
		showProgress(null, false);
	}

	private Map createSentIntents(List recipients, int partsCount) {
		Map result = new HashMap();
		// Example: with the counter at 0, two recipients and three parts, senderId is 1 and the
		// request codes are 2 to 7. The action suffix ties this send's broadcasts to its own
		// receiver.
		int senderId = ++requestCounter;
		for (String phoneNr : (List<String>) recipients) {
			List intentList = new ArrayList();
			result.put(phoneNr, intentList);
			for (int i = 0; i < partsCount; i++) {
				int requestCode = ++requestCounter;
				String actionStr = "com.telriria.rtt2.actions.SMS_SENT" + senderId;
				Intent intent = new Intent(actionStr).putExtra("recipient", phoneNr);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						AppConfig.appContext, requestCode, intent,
						PendingIntent.FLAG_IMMUTABLE);
				intentList.add(pendingIntent);
			}
		}

		// The receiver expects exactly one broadcast for each PendingIntent built above, which is
		// recipients times parts.
		ServiceHelper.registerReceiverSafely(new SmsSentReceiver(recipients.size()
				* partsCount, new SmsSentReceiver.SmsSentListener() {

			@Override
			public void onAllPartsSent() {
				dismissProgress();
			}
		}), new IntentFilter("com.telriria.rtt2.actions.SMS_SENT" + senderId));
		return result;
	}

	public static void sendSms(final Activity activity,
			final List recipients, final String message) {
		new SmsSender().sendMessage(activity, recipients, message);
	}

	private void showProgress(final Activity activity, boolean on) {
		if (on) {
			if (progressDialog == null) {
				// The dialog is shown at most once per instance. With on false, the activity may
				// be null.
				progressDialog = ProgressDialog.show(activity, "",
						AppConfig.appContext.getString(R.string.smsSendingProgress));
			}
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	public void sendMessage(final Activity activity, final List recipients, final String message) {
		try {
			final SmsManager smsManager = SmsManager.getDefault();
			final ArrayList parts = smsManager.divideMessage(message);
			if (activity == null) {
				// Background mode
				for (String phoneNr : (List<String>) recipients) {
					try {
						smsManager.sendMultipartTextMessage(phoneNr, null,
								parts, null, null);
					} catch (Exception e) {
						ErrorLogger.logException(
								"Exception background job SmsSender.sendSms.sendMultipartTextMessage",
								e);

					}
				}
			} else {
				// Example: a text split into 2 parts for 3 recipients counts as 6 messages.
				int messageCount = parts.size() * recipients.size();
				String confirmMessage;
				if (messageCount == 1) {
					// This branch is reached only with one recipient and one part, so the first
					// recipient is the only one.
					confirmMessage = AppConfig.appContext.getString(
							R.string.smsConfirmSingle, recipients.get(0));
				} else {
					confirmMessage = AppConfig.appContext.getResources()
							.getQuantityString(R.plurals.smsConfirmMultiple,
									messageCount, messageCount);
				}
				new AlertDialog.Builder(activity)
						.setTitle(R.string.smsConfirmTitle)
						.setMessage(confirmMessage)
						.setPositiveButton(R.string.buttonConfirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										boolean sendingError = false;
										showProgress(activity, true);
										// The intents and receiver are created only after
										// confirmation, so nothing is registered if the user
										// cancels.
										Map sentIntents = createSentIntents(recipients, parts.size());
										for (String phoneNr : (List<String>) recipients) {
											try {
												smsManager
														.sendMultipartTextMessage(
																phoneNr, null,
																parts,
																(ArrayList) sentIntents
																		.get(phoneNr),
																null);
											} catch (Exception e) {
												ErrorLogger.logException(
														"Exception SmsSender.sendSms.sendMultipartTextMessage",
														e);
												sendingError = true;
											}
										}
										if (sendingError) {
											// After any failed recipient, the progress dialog is
											// closed at once instead of waiting for the receiver.
											dismissProgress();
											ToastHelper
													.showToast(
															AppConfig.appContext,
															R.string.smsSendError);
										}
									}
								}).setNegativeButton(R.string.buttonCancel, null)
						.show();
			}
		} catch (Exception e) {
			ErrorLogger.logException("Exception SmsSender.sendSms", e);
			ToastHelper
					.showToast(AppConfig.appContext, R.string.smsSendFailed);
			// The outer catch also covers divideMessage and building the dialog. dismissProgress
			// does nothing when no dialog is shown.
			dismissProgress();
		}
	}
}
