package com.telriria.trackingservice.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import app.config.AppConfig;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.service.TrackingService;

import commands.SmsCommand;

import java.util.Collections;
import java.util.Locale;

/**
 * Receives SMS. An SMS that starts with the keyword of the settings (AppConfig.smsInvocationKeyword)
 * is a command for the tracking service: the keyword alone, or followed by one of COMMANDS (as
 * "rttcmd=<command>" too). The settings name no senders, so the keyword is the only gate; with no
 * keyword set, no SMS is a command.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {
	/** The commands an SMS can carry, the same keys as the shortcuts' and the remote commands'. */
	private static final String[] COMMANDS = { "startservice", "stopservice", "startgps", "stopgps", "trackonce" };
	private static final int[] LABELS = { R.string.rm_label_startservice, R.string.rm_label_stopservice,
			R.string.rm_label_startgps, R.string.rm_label_stopgps, R.string.rm_label_trackonce };

	@Override
	public void onReceive(Context context, Intent intent) {
		AppConfig.init(context.getApplicationContext());
		String keyword = AppConfig.smsInvocationKeyword;
		if (keyword == null || keyword.trim().length() == 0) return;
		keyword = keyword.trim();
		StringBuilder body = new StringBuilder();
		String sender = null;
		for (SmsMessage part : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
			body.append(part.getMessageBody());
			sender = part.getOriginatingAddress();
		}
		String text = body.toString().trim();
		if (!text.regionMatches(true, 0, keyword, 0, keyword.length())) return;
		String rest = text.substring(keyword.length());
		if (rest.length() > 0 && !Character.isWhitespace(rest.charAt(0))) return;
		String[] words = rest.trim().toLowerCase(Locale.ROOT).split("\\s+");
		String command = words[0].startsWith("rttcmd=") ? words[0].substring(7) : words[0];
		SmsCommand cmd = new SmsCommand();
		if (command.length() == 0 || command.equals("startservice")) cmd.startServiceForTracking = true;
		else if (command.equals("stopservice")) cmd.shutdown = true;
		else if (command.equals("startgps")) cmd.startTracking = true;
		else if (command.equals("stopgps")) cmd.stopTracking = true;
		else if (command.equals("trackonce")) cmd.startServiceForTracking = cmd.requestPosition = cmd.sendToSender = true;
		else return;
		cmd.sender = sender;
		TrackingService.processRemoteCommands(context, Collections.singletonList(cmd));
	}

	/** The help text of the SMS commands for the given keyword: one line per command. */
	public static String buildHelpText(Context context, String keyword) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < COMMANDS.length; i++) {
			if (i > 0) text.append('\n');
			text.append(keyword).append(' ').append(COMMANDS[i]).append(": ").append(context.getString(LABELS[i]));
		}
		return text.toString();
	}
}
