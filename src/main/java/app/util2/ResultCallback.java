/*
 * A single-method callback through which a TimerEntry result is handed back.
 */
package app.util2;

import app.timer.TimerEntry;

public interface ResultCallback {
	
	void onResult(TimerEntry result);

}
