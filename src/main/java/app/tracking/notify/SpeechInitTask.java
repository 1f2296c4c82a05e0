/*
 * Handles a text-to-speech init result on the main thread. On success it sets the engine language
 * to the device's default locale. If language data is missing or unsupported, it retries five
 * seconds later. After the retries run out, or on a failed init, it shows a toast and shuts speech
 * down through ServiceHelper.
 */
package app.tracking.notify;

import android.os.Handler;
import android.speech.tts.TextToSpeech;

import app.util2.TrackerLog;

import java.util.Locale;

import com.telriria.realtimetracker2.R;

class SpeechInitTask implements Runnable {
    final TtsInitListener listener;
    final int status;
    final Handler handler;

    public SpeechInitTask(TtsInitListener listener, int status, Handler handler) {
        this.listener = listener;
        this.status = status;
        this.handler = handler;
    }

    public void run() {
        try {
            // A null engine means speech was shut down in the meantime, so this case is handled
            // like a failed init.
            if (status == TextToSpeech.SUCCESS && ServiceHelper.tts != null) {

                int result = ServiceHelper.tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                    // Retry a limited number of times before giving up
                    if (ServiceHelper.ttsRetryCount < 10 && handler != null) {
                        // The count starts at zero in startSpeech, so the check below 10 allows at
                        // most ten retries. Each retry goes back through the listener, which posts
                        // a fresh task.
                        ServiceHelper.ttsRetryCount++;
                        handler.postDelayed(new SpeechRetryTask(this), 5000);
                    } else {
                        if (ServiceHelper.service != null)
                            ToastHelper.showToast(ServiceHelper.service, R.string.ttsFailed);

                        // Give up on text 2 speech
                        ServiceHelper.stopSpeechOnFailure();
                    }

                }
            } else {
                if (ServiceHelper.service != null)
                    ToastHelper.showToast(ServiceHelper.service, R.string.ttsNotAvailable);
                ServiceHelper.stopSpeechOnFailure();
            }
        } catch (Exception ex) {
            TrackerLog.logException("Exception TextToSpeech.onInit", ex);
        }

    }
}
