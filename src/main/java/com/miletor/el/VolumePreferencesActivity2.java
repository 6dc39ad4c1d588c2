package com.miletor.el;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.utils.Constants;

/**
 * Sets the volume of the music stream, the stream the app plays its audio on.
 */
public class VolumePreferencesActivity2 extends Activity {

	public AudioManager audioManager;
	public TextView titleTextView;
	public SeekBar seekBarVolume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.rd_volume_preferences);
			// The hardware volume keys change the same stream while this screen is shown.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			// Same key and default as the main activity's other-text factor, so this title scales
			// like the app's other text.
			float factor = PreferenceManager.getDefaultSharedPreferences(this).getFloat(Constants.KEY_FONT_FACTOR_OTHETRS, 1.0f);
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			// A pixel size times the factor, set in px so it is not scaled again.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_1) * factor);

			seekBarVolume = (SeekBar) findViewById(R.id.seek_bar_volume);
			// Progress runs from 0 to the stream's maximum, one step per volume level.
			seekBarVolume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// The listener is attached afterwards, so showing the current volume does not set it.
			seekBarVolume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Flag 0 changes the volume without showing the system volume panel or playing
					// a sound. This applies on every change, even during a drag.
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
