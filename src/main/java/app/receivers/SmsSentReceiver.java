package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Counts the sent reports of the parts of an SMS sending and tells its listener when all arrived.
 */
public class SmsSentReceiver extends BroadcastReceiver {

	public interface SmsSentListener {
		void onAllPartsSent();
	}

	private final int expectedParts;
	private final SmsSentListener listener;
	private int sentParts;

	public SmsSentReceiver(int expectedParts, SmsSentListener listener) {
		this.expectedParts = expectedParts;
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (++sentParts < expectedParts) return;
		context.getApplicationContext().unregisterReceiver(this);
		if (listener != null) listener.onAllPartsSent();
	}
}
