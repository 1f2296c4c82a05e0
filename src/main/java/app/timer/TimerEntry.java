/*
 * One queued timer: callback, code, exact flag and elapsed-realtime trigger.
 */
package app.timer;

import app.util2.ResultCallback;

public class TimerEntry {
    public ResultCallback callback;
    public boolean exactAlarm;
    public int timerCode;
    public long triggerTime;
}
