package app.tracking.notify;

import android.speech.tts.TextToSpeech;

import app.config.AppConfig;

/**
 * Handles the engine init result by posting it to the main thread after 100 ms. Without a main
 * handler the result is dropped.
 */
class TtsInitListener implements TextToSpeech.OnInitListener {

	/**
	 * @see TextToSpeech.OnInitListener#onInit(int)
	 */
	@Override
	public void onInit(int status) {

		// Handle the init result slightly delayed in the main thread
		if (AppConfig.mainHandler != null)
			AppConfig.mainHandler.postDelayed(new SpeechInitTask(this, status, AppConfig.mainHandler), 100);
	}

}
