package app.util2;

import android.content.Context;
import android.location.Location;

import app.config.AppConfig;

import com.telriria.realtimetracker2.R;
import com.telriria.trackingservice.dto.RemoteCommand;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import commands.SmsCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Carries out the commands that act on the tracking service itself.
 */
public abstract class RemoteCommands {

	/**
	 * Runs a command queued on the server for this device (the keys of the shortcuts and SMS
	 * commands) and fills in its result: result code 0 and the command's label when it ran, 1 for
	 * an unknown command.
	 */
	public static void execute(Context context, RemoteCommand c) {
		c.executionStart = System.currentTimeMillis();
		SmsCommand cmd = new SmsCommand();
		int label;
		if ("startservice".equals(c.command)) {
			cmd.startServiceForTracking = true;
			label = R.string.rm_label_startservice;
		} else if ("stopservice".equals(c.command)) {
			cmd.shutdown = true;
			label = R.string.rm_label_stopservice;
		} else if ("startgps".equals(c.command)) {
			cmd.startTracking = true;
			label = R.string.rm_label_startgps;
		} else if ("stopgps".equals(c.command)) {
			cmd.stopTracking = true;
			label = R.string.rm_label_stopgps;
		} else if ("trackonce".equals(c.command)) {
			cmd.startServiceForTracking = cmd.requestPosition = cmd.sendToSender = true;
			label = R.string.rm_label_trackonce;
		} else {
			c.resultCode = 1;
			c.result = context.getString(R.string.remote_command_unknown, c.command);
			c.executionEnd = System.currentTimeMillis();
			return;
		}
		TrackingService.processRemoteCommands(context, Collections.singletonList(cmd));
		c.result = context.getString(label);
		c.executionEnd = System.currentTimeMillis();
	}

	/** The phone numbers of the SMS commands that wait for the position they asked for. */
	private static final List<String> answerTo = new ArrayList<String>();

	/** The next position a command asks for goes back to sender by SMS. */
	public static void answerBySms(String sender) {
		synchronized (answerTo) {
			answerTo.add(sender);
		}
	}

	/**
	 * A fix that a command asked for goes to the server at once, and by SMS to the senders that
	 * wait for it; null means none came in time, and the senders wait for the next one.
	 */
	public static void onLocationUpdate(Location loc) {
		if (loc == null) return;
		NetworkService.getInstance().requestPoll();
		List<String> senders;
		synchronized (answerTo) {
			senders = new ArrayList<String>(answerTo);
			answerTo.clear();
		}
		if (senders.isEmpty()) return;
		SmsSender.sendSms(null, senders, AppConfig.appContext.getString(R.string.sms_position_answer, String.valueOf(loc.getLatitude()),
				String.valueOf(loc.getLongitude()), DateFormats.dateTimeShort.format(new Date(loc.getTime()))));
	}

	/**
	 * Stops the tracking service, after resetting the GPS when asked to, and starts it again when
	 * restart is set, after delaySec seconds. With killProcess the process ends after the stop.
	 */
	public static void shutdownService(final boolean restart, final boolean resetGps, final boolean xtraOnly, final int delaySec,
			final boolean killProcess, final int pidToKill) {
		new Thread(new Runnable() {
			public void run() {
				if (resetGps) GpsTool.sendGpsExtraCommands(true, xtraOnly, true, null);
				TrackingService.stopTrackingService();
				TrackingService.awaitStop(30000);
				if (restart) {
					try {
						Thread.sleep(1000L * delaySec);
					} catch (InterruptedException e) {
						return;
					}
					TrackingService.startService(AppConfig.appContext);
				}
				if (killProcess) android.os.Process.killProcess(pidToKill > 0 ? pidToKill : android.os.Process.myPid());
			}
		}, "RemoteCommands.shutdown").start();
	}
}
