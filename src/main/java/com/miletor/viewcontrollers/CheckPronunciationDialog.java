/*
 * Shows the sentence in both languages and lets the user hear the reference audio, record their
 * own voice and play that recording back. The constructor only stores the inputs. onCreate fills
 * the texts and routes every button to onClick, which calls playReference, toggles startRecording
 * and stopRecording, or plays the recording. The recorder field is the one piece of shared state:
 * it is non-null only while a recording runs. stopRecording therefore runs before any playback and
 * on dismiss, so the microphone is released and the file is finished before it is read.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.miletor.el.AudioListener;
import com.miletor.el.R;

import java.io.File;

/**
 * Lets the user compare their pronunciation of a sentence with the reference audio: plays the
 * reference (downloading it first when missing), records the voice and plays the recording back.
 */
public class CheckPronunciationDialog extends Dialog implements View.OnClickListener {

	/** The recording, kept next to the app's other files and overwritten by each new recording. */
	public static final String RECORDING_FILE_NAME = "pronunciation.3gp";

	/**
	 * Supplies the activity that the constructor passes to Dialog as its context.
	 */
	public AbstractTabRootManager tabRootManager;
	/** The screen that opened the dialog. */
	public AudioListener audioListener;
	/**
	 * Played when it exists with a length above zero; otherwise it is downloaded from referenceUrl
	 * into this same file.
	 */
	public File referenceFile;
	public String referenceUrl;
	public String learningText, learningSubText, nativeText, nativeSubText;
	/**
	 * Set in onCreate, so it is null until the dialog has been created; recording and playback
	 * both use this path.
	 */
	public File recordingFile;
	/**
	 * Non-null only between a successful start and stopRecording; the record button's click
	 * toggles on this.
	 */
	public MediaRecorder recorder;
	public Button playButton, recordButton, playRecordingButton;

	public CheckPronunciationDialog(AbstractTabRootManager tabRootManager, AudioListener audioListener, File referenceFile, String referenceUrl, String learningText, String learningSubText, String nativeText, String nativeSubText) {
		// A Dialog needs a context from the activity it shows over.
		super(tabRootManager.getActivity());
		this.tabRootManager = tabRootManager;
		this.audioListener = audioListener;
		this.referenceFile = referenceFile;
		this.referenceUrl = referenceUrl;
		this.learningText = learningText;
		this.learningSubText = learningSubText;
		this.nativeText = nativeText;
		this.nativeSubText = nativeSubText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure here is only printed, so the dialog can still appear with some buttons not
		// wired.
		try {
			// Window features must be requested before content is set, so this has to come before
			// setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.check_pronunciation_dialog);
			recordingFile = FileUtils.getFiftyLangFile(RECORDING_FILE_NAME, getContext());
			((TextView) findViewById(R.id.learning_text_view)).setText(join(learningText, learningSubText));
			((TextView) findViewById(R.id.learning_text_view)).setTypeface(Utils.getTypeface(getContext(), Utils.getLearingLanguageCode()));
			((TextView) findViewById(R.id.native_text_view)).setText(join(nativeText, nativeSubText));
			((TextView) findViewById(R.id.native_text_view)).setTypeface(Utils.getTypeface());
			playButton = (Button) findViewById(R.id.play_button);
			recordButton = (Button) findViewById(R.id.record_button);
			playRecordingButton = (Button) findViewById(R.id.play_recording_button);
			playButton.setOnClickListener(this);
			recordButton.setOnClickListener(this);
			playRecordingButton.setOnClickListener(this);
			findViewById(R.id.close_button).setOnClickListener(this);
			// Runs however the dialog is closed (close button, back or outside touch), so a
			// running recorder is always stopped and released and playback ends.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					stopRecording();
					Utils.stopPlaying();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The text, with the second text on its own line when there is one.
	 */
	public static String join(String text, String subText) {
		// An empty or null subText gives text alone: join("Hallo", "") is "Hallo", while
		// join("Hallo", "Hi") is "Hallo\nHi".
		return subText == null || subText.length() == 0 ? text : text + "\n" + subText;
	}

	@Override
	public void onClick(View v) {
		// Any click that is not on the three media buttons, which here means the close button,
		// dismisses the dialog.
		if (v.getId() == R.id.play_button) {
			playReference();
		} else if (v.getId() == R.id.record_button) {
			if (recorder == null)
				startRecording();
			else
				stopRecording();
		} else if (v.getId() == R.id.play_recording_button) {
			// Stopping first finalizes a running recording, so the file is complete before it is
			// played.
			stopRecording();
			Utils.playFile(recordingFile, getContext(), null);
		} else {
			dismiss();
		}
	}

	/**
	 * Plays the reference audio; a missing or empty file is downloaded first.
	 */
	public void playReference() {
		try {
			// Stops the recorder and any playback so the reference never overlaps the microphone
			// or another sound.
			stopRecording();
			Utils.stopPlaying();
			// A zero-length file is treated as missing and downloaded again.
			if (referenceFile.exists() && referenceFile.length() > 0) {
				Utils.playFile(referenceFile, getContext(), null);
			} else if (Utils.isDeviceOnline(getContext())) {
				DialogUtils.showToast(getContext(), String.format(getContext().getString(R.string.downloading), getContext().getString(R.string.audio_file)), Toast.LENGTH_SHORT);
				// The download writes into referenceFile from referenceUrl, passed last. On
				// success the file is played; on failure the user sees a server-down toast.
				FileUtils.downloadFile(getContext(), referenceFile, new DownloadCompleteListener() {
					@Override
					public void success() {
						Utils.playFile(referenceFile, getContext(), null);
					}

					@Override
					public void exception(Exception e) {
						DialogUtils.showToast(getContext(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
					}
				}, referenceUrl);
			} else {
				// There is no file and no network, so the user is asked to go online.
				DialogUtils.showToast(getContext(), getContext().getString(R.string.message_go_online), Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the microphone into the recording file until stopRecording.
	 */
	public void startRecording() {
		try {
			Utils.stopPlaying();
			// A new recorder is made for each recording, and each one overwrites the same file.
			// MediaRecorder requires this order: source, output format, encoder, output file, then
			// prepare and start.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordingFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			// The record button now acts as stop, and playback stays disabled so the unfinished
			// file cannot be played.
			recordButton.setText(R.string.stop);
			playRecordingButton.setEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
			// This releases a half-set-up recorder and resets the button. Because stop fails on a
			// recorder that never started, playback stays disabled.
			stopRecording();
		}
	}

	/**
	 * Ends a running recording; the recording can then be played back.
	 */
	public void stopRecording() {
		try {
			if (recorder != null) {
				// The field is cleared before stop so that, even if stop throws, the next record
				// click starts a fresh recorder.
				MediaRecorder r = recorder;
				recorder = null;
				try {
					// MediaRecorder.stop throws when nothing valid was recorded, for example on a
					// very short press. In that case playback is not re-enabled.
					r.stop();
					playRecordingButton.setEnabled(true);
				} finally {
					// Release runs even when stop throws, so the recorder is always freed.
					r.release();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// recordButton is null if onCreate failed before looking it up.
		if (recordButton != null)
			recordButton.setText(R.string.pronunciation_record);
	}
}
