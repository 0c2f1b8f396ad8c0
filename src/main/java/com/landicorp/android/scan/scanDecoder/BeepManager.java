/*
 * Gives feedback for a decoded frame: a 150 ms beep and a 200 ms vibration, each as the settings
 * read by updatePrefs allow.
 */
package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * 解码成功提示: a beep and/or a short vibration, as the settings say.
 */
final class BeepManager {
	private static final int BEEP_MS = 150;
	private static final long VIBRATE_MS = 200L;

	private final Activity activity;
	private ToneGenerator toneGenerator;
	private boolean playBeep;
	private boolean vibrate;

	BeepManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Call this before playBeepSoundAndVibrate. The ToneGenerator is built once and kept even if
	 * beeping is later turned off.
	 */
	void updatePrefs() {
		playBeep = PreferencesManager.getShouldPlayBeep();
		vibrate = PreferencesManager.getShouldVibrate();
		if (playBeep && toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
		}
	}

	void playBeepSoundAndVibrate() {
		if (playBeep) {
			toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_MS);
		}
	}

	/**
	 * Clears the generator, so a later updatePrefs with beeping on builds a new one.
	 */
	void release() {
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
	}
}
