package com.telriria.trackingservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.timer.TimerManager;

/**
 * Receives the alarms that TimerManager sets and lets it run the timers that are due.
 */
public class DefaultAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		TimerManager.notifyTimeout("DefaultAlarmReceiver", TimerManager.TimeoutSource.ALARM_RECEIVER);
	}
}
