/*
 * Runs a process-wide queue of timed callbacks on a Handler and the AlarmManager, with all
 * deadlines on the elapsedRealtime clock. addConfig inserts entries into a list sorted by trigger
 * time, and when a new entry becomes the head, scheduleNextAlarm arms a delayed Handler post, an
 * AlarmManager alarm, or both, depending on AppConfig.timerManagerMode, the remaining delay and
 * doze state. The Handler post, the screen receiver, the doze poll and outside calls to
 * notifyTimeout all end in handleTimeout, which moves due entries out under the lock, runs their
 * callbacks, then re-arms for the new head. Receivers registered by init track screen and
 * device-idle state, fire a pending timeout early on screen-on and poll every five seconds while
 * dozing. Until init sets the context, entries are queued but nothing is armed.
 */
package app.timer;

import app.config.AppConfig;
import app.config.DebugFlags;
import app.tracking.notify.ServiceHelper;
import app.util2.ResultCallback;
import app.util2.StringUtils;
import app.util2.TrackerLog;
import app.util2.WakeLockManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.telriria.trackingservice.dto.DozeModeInfo;
import com.telriria.trackingservice.receiver.DefaultAlarmReceiver;
import com.telriria.trackingservice.service.NetworkService;
import com.telriria.trackingservice.service.TrackingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tracking.AlarmMode;
import tracking.LocationError;

public class TimerManager {
    /**
     * Identifies which path called handleTimeout; it decides which pending flag is cleared, and
     * only GCM_INTENT_SERVICE and TRACKING_SERVICE_REMOTE_CMD_PROCESSOR calls skip re-arming when
     * no entry was due.
     */
    public enum TimeoutSource {
        ALARM_RECEIVER,
        HANDLER,
        SCREEN_RECEIVER,
        EXTERNAL_APP,
        GCM_INTENT_SERVICE,
        TRACKING_SERVICE_REMOTE_CMD_PROCESSOR,
        DOZE_MODE_ACTIVE_HANDLER
    }

    /**
     * Set by init and cleared by release; scheduleNextAlarm does nothing while it is null, and
     * isScreenInteractive and isBatteryOptimizationIgnored dereference it.
     */
    private static Context appContext;
    /**
     * Static and volatile so isDozeActive can read it without the lock; setDozeMode changes it
     * only on a real transition.
     */
    private static volatile boolean dozeModeActive;
    private static TimerManager instance;
    /**
     * Starts a day below zero so the first delay warning passes the spacing check: with
     * elapsedRealtime at 0, 0 - (-86400000) = 86400000, which exceeds 7200000.
     */
    private static long lastDelayLogTime;
    private Intent alarmIntent;
    private PendingIntent alarmPendingIntent;
    private AlarmManager alarmManager;
    /**
     * True while an AlarmManager alarm was armed with the screen off; a screen-on broadcast then
     * runs the timeout early instead of waiting for it.
     */
    private boolean alarmPending;
    /**
     * Snapshots of uptimeMillis and elapsedRealtime at construction; the difference between their
     * later deltas in the delay log shows time spent asleep.
     */
    private long bootUptime;
    private long bootRealtime;
    private boolean canScheduleExact;
    /**
     * TimerEntry objects in ascending triggerTime order, ties kept in arrival order; guarded by
     * lock.
     */
    private List configs;
    private boolean delayExpected;
    private BroadcastReceiver dozeReceiver;
    /**
     * True when doze was active at arming time or started afterwards; the delay warning uses it to
     * decide whether to raise TIMER_DELAYS.
     */
    private boolean dozeModeSeen;
    private Runnable dozeRunnable;
    /**
     * elapsedRealtime at which the head entry should fire; 0 means nothing has been armed since
     * init or cancelAll, which handleTimeout logs as an unexpected call.
     */
    private long expectedFireTime;
    private Handler handler;
    private boolean handlerScheduled;
    private String lastAlarmType;
    private final Object lock;
    private TimerEntry activeConfig;
    /**
     * Written in the first locked phase of handleTimeout and read in the second, so a call that
     * fired nothing from one of the two remote sources leaves the current wake-ups alone.
     */
    private boolean rescheduleNeeded;
    private BroadcastReceiver screenReceiver;
    private boolean screenOn;
    private PendingIntent secondaryPendingIntent;
    /**
     * Readable summary of how the last timeout was armed, used only in the delay log.
     */
    private String sleepInfo;
    private Runnable timeoutRunnable;

    static {
        instance = new TimerManager();
        lastDelayLogTime = -86400000L;
        dozeModeActive = false;
    }

    public TimerManager() {
        configs = new ArrayList();
        lock = new Object();
        alarmIntent = null;
        alarmPendingIntent = null;
        secondaryPendingIntent = null;
        // Created without an explicit Looper, so it posts to the looper of the thread that
        // constructs the singleton in the static initializer.
        handler = new Handler();
        handlerScheduled = false;
        bootUptime = SystemClock.uptimeMillis();
        bootRealtime = SystemClock.elapsedRealtime();
        rescheduleNeeded = true;
        dozeModeSeen = false;
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (lock) {
                    if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                        screenOn = false;
                    } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                        screenOn = true;
                    }

                    // A screen-on event while an alarm is pending runs the timeout at once;
                    // handleTimeout is entered with the lock already held, which the reentrant
                    // monitor allows, so due callbacks run under the lock on this path.
                    if (screenOn && alarmPending) {
                        handleTimeout("chargingOrScreenOn", TimeoutSource.SCREEN_RECEIVER);
                    }
                }
            }
        };
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    handleTimeout("handler", TimeoutSource.HANDLER);
                } catch (Exception e) {
                    TrackerLog.logException("Exception on Timer Manager handler Runnable", e);
                }
            }
        };
        dozeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (TrackingService.isRunning) {
                        // Drains due entries every 5000 ms while doze lasts, without waiting for
                        // the armed alarm; re-posting stops once doze ends or the tracking service
                        // is not running, and setDozeMode also removes it when doze ends.
                        handleTimeout("dozeModeActiveHandler", TimeoutSource.DOZE_MODE_ACTIVE_HANDLER);
                        if (dozeModeActive) {
                            handler.postDelayed(this, 5000L);
                        }
                    }
                } catch (Exception e) {
                    TrackerLog.logException("Exception on Timer Manager doze mode active handler Runnable", e);
                }

            }
        };
        if (Build.VERSION.SDK_INT >= 23) {
            dozeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (pm != null) {
                            synchronized (lock) {
                                // Updated under the lock because scheduleNextAlarm and
                                // handleTimeout read doze state inside it; dozeModeSeen stays true
                                // until the next scheduleNextAlarm resets it.
                                setDozeMode(pm.isDeviceIdleMode());
                                if (dozeModeActive) {
                                    dozeModeSeen = true;
                                }
                            }

                            // The doze state and wall-clock time are passed to NetworkService on
                            // every idle-mode broadcast, whether or not the state changed.
                            DozeModeInfo dozeModeInfo = new DozeModeInfo();
                            dozeModeInfo.dozeModeActive = dozeModeActive;
                            dozeModeInfo.clientTime = System.currentTimeMillis();
                            NetworkService.getInstance().setDozeModeInfo(dozeModeInfo);
                        }
                    }
                }
            };
        }
    }

    /**
     * Below API 31 this always returns true; from 31 on AlarmManager decides. It uses
     * AppConfig.appContext, not the field set by init.
     */
    public static boolean canScheduleExactAlarms() {
        AlarmManager am = (AlarmManager) AppConfig.appContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= 31) {
            return am.canScheduleExactAlarms();
        } else {
            return true;
        }
    }

    public static void notifyTimeout(String caller, TimeoutSource timeoutSource) {
        instance.handleTimeout(caller, timeoutSource);
    }

    /**
     * Returns false when no PowerManager is available.
     */
    public static boolean isScreenInteractive() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        boolean chroot = false;
        if (powerManager != null) {
            chroot = powerManager.isInteractive();
        }

        return chroot;
    }

    public static boolean isDozeActive() {
        return dozeModeActive;
    }

    /**
     * False below API 23 or without a PowerManager; otherwise whether this package is exempt from
     * battery optimizations.
     */
    public static boolean isBatteryOptimizationIgnored() {
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        boolean chroot = false;
        if (powerManager != null && Build.VERSION.SDK_INT >= 23) {
            chroot = powerManager.isIgnoringBatteryOptimizations(appContext.getPackageName());
        }
        return chroot;
    }

    /**
     * A negative timerCode removes every entry of that callback whatever its code.
     */
    public static void cancelTimeouts(ResultCallback resultCallback, int timerCode) {
        instance.removeConfigs(resultCallback, timerCode);
    }

    /**
     * Fires the callback after timeMs on the elapsedRealtime clock; cancelPrevious first removes
     * entries with the same callback and code.
     */
    public static void setTimer(long timeMs, ResultCallback resultCallback, int timerCode, boolean cancelPrevious) {
        instance.addConfig(timeMs, resultCallback, timerCode, cancelPrevious, false);
    }

    public static void setTimerExact(long timeMs, ResultCallback resultCallback, int timerCode, boolean cancelPrevious, boolean exactAlarm) {
        instance.addConfig(timeMs, resultCallback, timerCode, cancelPrevious, exactAlarm);
    }

    /**
     * Posting or removing dozeRunnable only on a real change keeps a single poll loop; posting
     * again on a repeated true would start a second self-reposting loop.
     */
    private void setDozeMode(boolean dozeActive) {
        if (dozeModeActive != dozeActive) {
            dozeModeActive = dozeActive;
            if (dozeActive) {
                handler.post(dozeRunnable);
            } else {
                handler.removeCallbacks(dozeRunnable);
            }
        }
    }

    /**
     * Must run before timers can be armed: it stores the context, fetches the AlarmManager, builds
     * the broadcast intent for DefaultAlarmReceiver and registers the receivers.
     */
    public static void init(Context context) {
        appContext = context;
        instance.alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        instance.alarmIntent = new Intent(appContext, DefaultAlarmReceiver.class);
        instance.registerReceivers();
    }

    private void registerReceivers() {
        expectedFireTime = 0L;
        activeConfig = null;
        IntentFilter intentScreenOnOff = new IntentFilter();
        intentScreenOnOff.addAction("android.intent.action.SCREEN_ON");
        intentScreenOnOff.addAction("android.intent.action.SCREEN_OFF");
        ServiceHelper.registerReceiverSafely(screenReceiver, intentScreenOnOff);
        if (Build.VERSION.SDK_INT >= 23 && dozeReceiver != null) {
            IntentFilter dozeFilter = new IntentFilter();
            dozeFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            ServiceHelper.registerReceiverSafely(dozeReceiver, dozeFilter);
        }
        // The initial screen state is read directly because the receiver reports only later
        // changes.
        screenOn = isScreenInteractive();
        dozeModeSeen = false;
        if (Build.VERSION.SDK_INT >= 23) {
            // Forcing the state to false first makes a device that is already dozing count as a
            // transition in the next call, so dozeRunnable gets posted.
            setDozeMode(false);
            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                setDozeMode(powerManager.isDeviceIdleMode());
            }
        }
    }

    /**
     * cancelAll must run before appContext is cleared, since it cancels alarms and unregisters
     * receivers only while the context is non-null.
     */
    public static void release() {
        instance.cancelAll();
        appContext = null;
    }

    /**
     * Queued entries in configs are kept; only armed alarms, the Handler post, the wake-lock hold
     * and the doze poll are dropped.
     */
    private void cancelAll() {
        synchronized (lock) {
            alarmPending = false;
            if (alarmPendingIntent != null && appContext != null) {
                alarmManager.cancel(alarmPendingIntent);
            }

            if (secondaryPendingIntent != null && appContext != null) {
                alarmManager.cancel(secondaryPendingIntent);
            }

            if (appContext != null) {
                ServiceHelper.unregisterReceiverSafely(screenReceiver, "TimerManager.screenOnOrChargingReceiver");
                if (dozeReceiver != null) {
                    ServiceHelper.unregisterReceiverSafely(dozeReceiver, "TimerManager.idleModeChangedReceiver");
                }
            }

            expectedFireTime = 0L;
            activeConfig = null;
            handlerScheduled = false;
            WakeLockManager.removeHolder(this);
            handler.removeCallbacks(timeoutRunnable);
            if (Build.VERSION.SDK_INT >= 23) {
                setDozeMode(false);
            }

        }
    }

    /**
     * Arms wake-ups for the head of configs, the earliest trigger; both callers hold the lock.
     * Both pending intents are cancelled first so only the newest arming stays live.
     */
    private void scheduleNextAlarm() {
        Context context = appContext;
        if (context != null) {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            TimerEntry nextAlarm = null;
            if (configs.size() >= 0) {
                nextAlarm = (TimerEntry) configs.get(0);
            }

            if (nextAlarm != null) {
                long timeoutMillis = nextAlarm.triggerTime - elapsedRealtime;
                alarmPending = false;
                if (alarmPendingIntent != null) {
                    alarmManager.cancel(alarmPendingIntent);
                }

                if (secondaryPendingIntent != null) {
                    alarmManager.cancel(secondaryPendingIntent);
                }

                activeConfig = nextAlarm;
                // Recomputed from a fresh clock reading, so it equals the head's triggerTime plus
                // the few milliseconds since elapsedRealtime was first sampled.
                expectedFireTime = SystemClock.elapsedRealtime() + timeoutMillis;
                sleepInfo = "";
                delayExpected = false;
                // Doze tracking restarts from the current doze state for each new arming.
                dozeModeSeen = dozeModeActive;
                // In the "timer on short" modes short timeouts run on the handler instead of the AlarmManager
                if (AppConfig.timerManagerMode == AlarmMode.TIMER_ON_SHORT_ELSE_EXACT || AppConfig.timerManagerMode == AlarmMode.EXACT_ALLOW_IDLE_TIMER_ON_SHORT) {
                    // Example with a 5000 ms minimum: a 1200 ms delay goes to the Handler, while a
                    // 9000 ms delay cancels any earlier Handler post and falls through to the
                    // AlarmManager.
                    if (timeoutMillis < AppConfig.minimumAlarmManagerIntervalMs) {
                        handler.removeCallbacks(timeoutRunnable);
                        sleepInfo = "Handler: " + timeoutMillis + " ms. ";
                        handlerScheduled = true;
                        // This wake-lock hold is released when the Handler post is cancelled or
                        // handled, or in cancelAll.
                        WakeLockManager.addHolder(this);
                        handler.postDelayed(timeoutRunnable, timeoutMillis);
                    } else if (handlerScheduled) {
                        handler.removeCallbacks(timeoutRunnable);
                        WakeLockManager.removeHolder(this);
                        handlerScheduled = false;
                    }
                } else if (handlerScheduled) {
                    handler.removeCallbacks(timeoutRunnable);
                    WakeLockManager.removeHolder(this);
                    handlerScheduled = false;
                }

                // The AlarmManager is also armed while dozing, since the handler may not fire then
                if (!handlerScheduled || dozeModeActive) {
                    delayExpected = !screenOn;
                    // Delays below the AlarmManager minimum are raised to it, e.g. 1200 ms becomes
                    // 5000 ms with a 5000 ms minimum; the result is then turned into an absolute
                    // elapsedRealtime trigger.
                    long alignedCurrentTime = Math.max(timeoutMillis, AppConfig.minimumAlarmManagerIntervalMs);
                    sleepInfo = sleepInfo + "AlarmManager: " + alignedCurrentTime + " ms.";
                    timeoutMillis = SystemClock.elapsedRealtime() + alignedCurrentTime;
                    alarmPendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, 1140850688);
                    // The early screen-on trigger is enabled only when the screen was off at
                    // arming, matching delayExpected.
                    alarmPending = !screenOn;
                    canScheduleExact = canScheduleExactAlarms();
                    int sdkInt = Build.VERSION.SDK_INT;
                    // Exact alarms are used only when permitted; setExactAndAllowWhileIdle needs
                    // API 23, so older devices use setExact. Other modes, or a denied exact
                    // permission, get a 1000 ms window.
                    if (canScheduleExact && (AppConfig.timerManagerMode == AlarmMode.EXACT_ALLOW_IDLE || AppConfig.timerManagerMode == AlarmMode.EXACT_ALLOW_IDLE_TIMER_ON_SHORT)) {
                        if (sdkInt >= 23) {
                            lastAlarmType = "ExactAndAllowWhileIdle";
                            alarmManager.setExactAndAllowWhileIdle(2, timeoutMillis, alarmPendingIntent);
                        } else {
                            lastAlarmType = "Exact";
                            alarmManager.setExact(2, timeoutMillis, alarmPendingIntent);
                        }
                    } else if (canScheduleExact && (AppConfig.timerManagerMode == AlarmMode.EXACT_AND_WINDOW || AppConfig.timerManagerMode == AlarmMode.EXACT || AppConfig.timerManagerMode == AlarmMode.TIMER_ON_SHORT_ELSE_EXACT)) {
                        lastAlarmType = "Exact";
                        alarmManager.setExact(2, timeoutMillis, alarmPendingIntent);
                    } else {
                        lastAlarmType = "Window";
                        alarmManager.setWindow(2, timeoutMillis, 1000L, alarmPendingIntent);
                    }

                    // A second windowed alarm 2000 ms after the first uses request code 2, so it
                    // is a separate PendingIntent from the primary one and gives a second wake-up.
                    if (AppConfig.timerManagerMode == AlarmMode.EXACT_AND_WINDOW || AppConfig.timerManagerMode == AlarmMode.DOUBLE_WINDOW) {
                        lastAlarmType = lastAlarmType + "+Window";
                        secondaryPendingIntent = PendingIntent.getBroadcast(context, 2, alarmIntent, 1140850688);
                        alarmManager.setWindow(2, timeoutMillis + 2000L, 1000L, secondaryPendingIntent);
                    }
                }

                rescheduleNeeded = false;
            }
        }
    }

    /**
     * The first locked phase clears the pending flag for its source, measures how late the wake-up
     * is and moves due entries out of configs; the callbacks then run; the second locked phase
     * re-arms for the new head and drops the wake-lock hold if no Handler post remains.
     */
    public void handleTimeout(String caller, TimeoutSource timeoutSource) {
        long synchronizedBlockStartTime = SystemClock.elapsedRealtime();
        List originalCallbacks = new ArrayList();
        synchronized (lock) {
            // The start time is sampled before entering the lock, so this measures the wait for
            // it.
            if (DebugFlags.warningThresholdMs > 0 && SystemClock.elapsedRealtime() - synchronizedBlockStartTime > 10000L) {
                TrackerLog.trace("Unexpected long waiting for synchronized block 1 in handleTimeout: " + (SystemClock.elapsedRealtime() - synchronizedBlockStartTime) + ", caller: " + timeoutSource);
            }

            if (timeoutSource == TimeoutSource.HANDLER) {
                handlerScheduled = false;
            } else if (timeoutSource == TimeoutSource.ALARM_RECEIVER) {
                alarmPending = false;
            }

            if (expectedFireTime > 0) {
                // Example: armed for 100000 and entered at 106500 gives a 6500 ms lag; a negative
                // lag means an early call such as a screen-on or doze poll.
                long alarmLag = synchronizedBlockStartTime - expectedFireTime;
                if (DebugFlags.warningThresholdMs > 0 && alarmLag > (long) DebugFlags.warningThresholdMs) {
                    // uptimeMillis stops in deep sleep while elapsedRealtime does not, so the gap
                    // between these deltas is the sleep since construction.
                    long uptimeDelta = SystemClock.uptimeMillis() - bootUptime;
                    long elapsedDelta = SystemClock.elapsedRealtime() - bootRealtime;
                    TimerEntry timerConfig = activeConfig;
                    ResultCallback activeCallback = timerConfig != null ? timerConfig.callback : null;
                    String activeTimerConfigString;
                    if (activeCallback != null) {
                        String id = activeCallback.getClass().getName();
                        activeTimerConfigString = id + " " + timerConfig.timerCode + " " + timerConfig.exactAlarm;
                    } else {
                        activeTimerConfigString = "null";
                    }

                    String activeAlarmString = new StringBuilder("TimerManager ").append(caller).append(" ").append(DebugFlags.warningThresholdMs).append(" ").append(AppConfig.timerManagerMode)
                            .append(" warning: Alarm manager delay: ").append(alarmLag).append(". Configured sleep duration: ").append(sleepInfo).append(" Delay expected: ").append(delayExpected)
                            .append(". caller: ").append(timeoutSource).append(", lastActiveTimerConfig: ").append(activeTimerConfigString).append(", Last Set Alarm Type: ").append(lastAlarmType)
                            .append(", canScheduleExactAlarm: ").append(canScheduleExact).append(", startupTicksNonSleepDiff: ").append(uptimeDelta).append(", startupAllTicksDiff: ").append(elapsedDelta)
                            .append(", dozeModeWasActivateDuringLastTimer: ").append(dozeModeSeen).append(", isIgnoringBatteryOptimizations: ").append(isBatteryOptimizationIgnored())
                            .append(", Android Build: ").append(Build.FINGERPRINT).toString();
                    TrackerLog.trace(activeAlarmString);
                }

                if (alarmLag > AppConfig.alarmDelayWarningThresholdMs) {
                    // The build fingerprint is stored only when it differs from the saved one.
                    if (!StringUtils.sameText(AppConfig.alarmDelayBuildFingerPrint, Build.FINGERPRINT)) {
                        AppConfig.setAlarmDelayBuildFingerPrint(Build.FINGERPRINT);
                    }

                    // The delay warning is raised at most every two hours
                    if ((dozeModeSeen || !AppConfig.showAlarmDelayWarningOnlyIfDozeMode) && synchronizedBlockStartTime - lastDelayLogTime > 7200000L) {
                        // Example: a warning at 10000000 blocks further ones until the clock
                        // passes 17200000.
                        lastDelayLogTime = synchronizedBlockStartTime;
                        ServiceHelper.setWarning(LocationError.TIMER_DELAYS);
                    }
                }
            } else if (DebugFlags.warningThresholdMs > 0) {
                TrackerLog.trace("Unexpected handleTimeout call. Caller: " + timeoutSource);
            }

            // Because configs is sorted, draining from the front stops at the first future entry;
            // an entry due exactly at the start time counts as due.
            while (configs.size() > 0 && ((TimerEntry) configs.get(0)).triggerTime <= synchronizedBlockStartTime) {
                originalCallbacks.add(configs.remove(0));
            }

            // Reads as fired || (source is neither GCM_INTENT_SERVICE nor
            // TRACKING_SERVICE_REMOTE_CMD_PROCESSOR): a HANDLER call that fired nothing still
            // re-arms, while a GCM call that fired nothing leaves the wake-ups as they are.
            rescheduleNeeded = originalCallbacks.size() > 0 || timeoutSource != TimeoutSource.GCM_INTENT_SERVICE && timeoutSource != TimeoutSource.TRACKING_SERVICE_REMOTE_CMD_PROCESSOR;
        }

        Iterator iterator = originalCallbacks.iterator();
        while (iterator.hasNext()) {
            TimerEntry timerConfig = (TimerEntry) iterator.next();
            // Callbacks run in trigger order with their own entry passed back; if one throws, the
            // exception leaves handleTimeout and the second locked phase does not run.
            long executionStartTime = SystemClock.elapsedRealtime();
            long executionThreadTime = SystemClock.uptimeMillis();
            // callback
            timerConfig.callback.onResult(timerConfig);
            if (DebugFlags.warningThresholdMs > 0L) {
                long executionTime = SystemClock.elapsedRealtime() - executionStartTime;
                if (executionTime > 10000L) {
                    // Sleep time is wall time minus awake time: 15000 ms elapsed with 3000 ms of
                    // uptime means 12000 ms asleep.
                    long actualSleepTime = executionTime - (SystemClock.uptimeMillis() - executionThreadTime);
                    TrackerLog.trace("Unexpected long execution of timerconfig (" + timerConfig.callback + "/" + timerConfig.timerCode + "): " + executionTime + ", caller: " + timeoutSource + ", CPU sleep time: " + actualSleepTime);
                }
            }
        }

        long synchronized2StartTime = SystemClock.elapsedRealtime();
        synchronized (lock) {
            if (DebugFlags.warningThresholdMs > 0) {
                long synchronized2EnterTime = SystemClock.elapsedRealtime();
                long synchronized2WaitTime = synchronized2EnterTime - synchronized2StartTime;
                if (synchronized2WaitTime > 10000L) {
                    TrackerLog.trace("Unexpected long waiting for synchronized block 2 in handleTimeout: " + synchronized2WaitTime + ", caller: " + timeoutSource);
                }

                // Time since the first phase began, covering both lock waits and all callbacks;
                // over 20000 ms is logged.
                long totalExecutionTime = synchronized2EnterTime - synchronizedBlockStartTime;
                if (totalExecutionTime > 20000L) {
                    TrackerLog.trace("Unexpected long execution of handleTimeout: " + totalExecutionTime + ", caller: " + timeoutSource);
                }
            }

            // Re-arming needs a remaining entry; with an empty queue the armed state is left as it
            // was.
            if (rescheduleNeeded && configs.size() > 0) {
                scheduleNextAlarm();
            }

            // The wake-lock hold is dropped unless a Handler post is outstanding, which
            // scheduleNextAlarm may just have set.
            if (!handlerScheduled) {
                WakeLockManager.removeHolder(this);
            }

        }
    }

    public void removeConfigs(ResultCallback callback, int timerCode) {
        synchronized (lock) {
            // Walking from the end keeps removals from shifting indices still to be visited;
            // callbacks match by identity and a negative timerCode matches any code.
            for (int index = configs.size() - 1; index >= 0; --index) {
                TimerEntry config = (TimerEntry) configs.get(index);
                if ((timerCode < 0 || config.timerCode == timerCode) && config.callback == callback) {
                    configs.remove(index);
                }
            }
        }
    }

    public void addConfig(long timeMs, ResultCallback resultCallback, int timerCode, boolean cancelPrevious, boolean exactAlarm) {
        // Negative delays are logged and replaced by 120000 ms.
        if (timeMs < 0) {
            TrackerLog.trace("Invalid Alarm with " + timeMs + " ms was set. Setting to 2 minutes delay. Timeout Handler: " + resultCallback + ", timercode: " + timerCode);
            timeMs = 120000L;
        }

        // An absolute deadline on the elapsedRealtime clock, which keeps counting through deep
        // sleep.
        long triggerTime = SystemClock.elapsedRealtime() + timeMs;
        TimerEntry timerConfig = new TimerEntry();
        timerConfig.triggerTime = triggerTime;
        timerConfig.callback = resultCallback;
        timerConfig.timerCode = timerCode;
        timerConfig.exactAlarm = exactAlarm;
        synchronized (lock) {
            // Removal and insert share one lock hold, so no timeout sees the old and the new entry
            // together.
            if (cancelPrevious) {
                removeConfigs(resultCallback, timerCode);
            }

            int insertIndex = 0;

            Iterator iterator = configs.iterator();

            // The new entry goes after every entry with an equal or earlier trigger: triggers
            // [100, 200, 200, 300] plus 200 gives index 3.
            while (iterator.hasNext()) {
                TimerEntry config = (TimerEntry) iterator.next();
                if (config.triggerTime > triggerTime) {
                    break;
                }

                ++insertIndex;
            }

            configs.add(insertIndex, timerConfig);
            // Only a new head changes the earliest deadline, so only then is re-arming done here;
            // later entries are armed when handleTimeout re-arms.
            if (insertIndex == 0) {
                scheduleNextAlarm();
            }

        }
    }
}
