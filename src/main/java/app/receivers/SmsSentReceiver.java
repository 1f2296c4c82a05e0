package app.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.tracking.notify.ToastHelper;
import com.telriria.realtimetracker2.R;

/**
 * Counts the sent reports of the parts of an SMS sending and tells its listener when all arrived;
 * a part that was not sent shows the send error first.
 */
public class SmsSentReceiver extends BroadcastReceiver {

	public interface SmsSentListener {
		void onAllPartsSent();
	}

	private final int expectedParts;
	private final SmsSentListener listener;
	private int sentParts;
	private boolean failed;

	public SmsSentReceiver(int expectedParts, SmsSentListener listener) {
		this.expectedParts = expectedParts;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (getResultCode() != Activity.RESULT_OK) failed = true;
		if (++sentParts < expectedParts) return;
		context.getApplicationContext().unregisterReceiver(this);
		if (failed) ToastHelper.showToast(context, R.string.smsSendError);
		if (listener != null) listener.onAllPartsSent();
	}
}
