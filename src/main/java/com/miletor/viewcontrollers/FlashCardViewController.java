/*
 * Shows one lesson list as a series of flash cards, loaded from the activity's database accessor.
 * The constructor binds the views and sets text sizes, then starts a background task that fills
 * flashCardData; the task's post-execute step draws the first card with showData. Button clicks
 * change currentIndex or act on the current row: they redraw it, reveal its hidden texts, toggle
 * its study-plan flag, or play its audio. Each handler reads the shared flashCardData and
 * currentIndex, so nothing works until loading has finished.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.util.Date;
import java.util.Vector;

public class FlashCardViewController extends AbstractViewController implements View.OnClickListener {

	public ViewAnimator mainViewAnimator;
	/**
	 * Each row is a String array: index 0 is the id matched against study-plan ids, 1 is the
	 * prompt text, 2 and 3 are the hidden texts, and 4 is the study-plan flag, where "0" means not
	 * saved.
	 */
	public Vector<String[]> flashCardData;
	/**
	 * Base number for the list's audio files; adding currentIndex gives the number of the current
	 * card's file.
	 */
	public int fileIndex = 0;
	public int currentIndex;
	public Button prevButton, nextButton, playButton, saveToggleButton, showTextButton, showTextPlusButton;
	public View viewContainer, v;
	public TextView titleTextView, bottomTextView1, bottomTextView2, topTextView, progressTextView;

	public Bundle args;

	public float textSize3;
	public float textSize4;

	/**
	 * Binds every view and listener before the load task starts, so onPostExecute can draw into
	 * bound views.
	 */
	@SuppressWarnings("deprecation")
	public FlashCardViewController(final AbstractTabRootManager tabManager, Bundle args) {
		super(tabManager, R.layout.rd_flash_card);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			final float factor = getActivity().getOtherTextFontSizeFactor();

			this.args = args;
			v = getView();
			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			viewContainer = v.findViewById(R.id.main_view_flipper_container);
			flashCardData = new Vector<String[]>();
			// Each lesson takes 200 file numbers and each list within it takes 20, so lesson 2,
			// list 3 starts at 2*200 + 3*20 = 460.
			fileIndex = this.args.getInt("LESSON_INDEX") * 200;
			fileIndex += this.args.getInt("LIST_INDEX", 0) * 20;
			currentIndex = 0;
			prevButton = (Button) v.findViewById(R.id.previous_button);
			nextButton = (Button) v.findViewById(R.id.next_button);
			playButton = (Button) v.findViewById(R.id.play_button);
			saveToggleButton = (Button) v.findViewById(R.id.save_toggle_button);
			showTextButton = (Button) v.findViewById(R.id.show_text_button);
			showTextPlusButton = (Button) v.findViewById(R.id.show_text_plus_button);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			topTextView = (TextView) v.findViewById(R.id.top_text_view);
			bottomTextView1 = (TextView) v.findViewById(R.id.text_view_1);
			bottomTextView2 = (TextView) v.findViewById(R.id.text_view_2);
			progressTextView = (TextView) v.findViewById(R.id.progress_text_view);

			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			// The prompt and the revealed text each use their own language's size factor, while
			// the title and progress use the shared factor.
			bottomTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4	* getActivity().getLearningLangFontSizeFactor());
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * getActivity().getNativeLangFontSizeFactor());

			topTextView.setTypeface(Utils.getTypeface());
			topTextView.setGravity(Utils.getGravity());
			bottomTextView1.setTypeface(Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode()));
			bottomTextView1.setGravity(Utils.getGravity(getActivity(), Utils.getLearingLanguageCode()));

			prevButton.setOnClickListener(this);
			nextButton.setOnClickListener(this);
			playButton.setOnClickListener(this);
			saveToggleButton.setOnClickListener(this);
			showTextButton.setOnClickListener(this);
			showTextPlusButton.setOnClickListener(this);

			AsyncTask<String, String, String> getDataTask = new AsyncTask<String, String, String>() {
				@Override
				public void onPreExecute() {
					// Child 0 stays on screen while the data loads; onPostExecute switches to
					// child 1.
					mainViewAnimator.setDisplayedChild(0);
				}

				@Override
				public String doInBackground(String... params) {
					try {
						// This replaces the empty Vector made in the constructor with the rows for
						// the selected language and sort number, read off the UI thread.
						flashCardData = getActivity().getDatabaseAccessor().getFlashCardData(
														FlashCardViewController.this.args.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID),
														getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),
														FlashCardViewController.this.args.getString("SORT_NO"),
														Utils.getUserNativeLanguageCode(),
														Utils.getLearingLanguageCode(),
														getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
						Vector<String> allStudyPlanData = getActivity().getDatabaseAccessor()
														.getStudyPlanLessonDataIds(Utils.getLearingLanguageCode(),
																					Utils.getUserNativeLanguageCode());
						// Marks a card as saved when its id appears among the study-plan ids,
						// using a linear search for each card; rows with no match keep the flag
						// the query returned.
						for (int i = 0; i < flashCardData.size(); i++) {
							String dataId = flashCardData.get(i)[0];
							for (int j = 0; j < allStudyPlanData.size(); j++) {
								if (dataId.equals(allStudyPlanData.get(j))) {
									flashCardData.get(i)[4] = "1";
									break;
								}
							}
						}
						getActivity().getDatabaseAccessor().setFlashCardValue(
															Utils.getLearingLanguageCode(),
															FlashCardViewController.this.args.getString("SORT_NO"),
															20);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {
						// With no rows, showData throws on get(0), so the catch shows the
						// exception message and child 1 is not shown.
						showData();
						mainViewAnimator.setDisplayedChild(1);
					} catch (Exception e) {
						DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			};
			getDataTask.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) viewContainer.getLayoutParams();
			params.weight = getResources().getInteger(R.integer.flash_card_hori);
			viewContainer.setLayoutParams(params);

			params = (android.widget.LinearLayout.LayoutParams) mainViewAnimator.getLayoutParams();
			params.weight = getResources().getInteger(R.integer.flash_card_verti);
			mainViewAnimator.setLayoutParams(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// At the first or last card the button click ends without redrawing; with 10 cards and
		// currentIndex 9, Next does nothing.
		case R.id.previous_button:
			if (currentIndex > 0)
				currentIndex--;
			else
				break;
			showData();
			break;

		case R.id.next_button:
			if (currentIndex < flashCardData.size() - 1)
				currentIndex++;
			else
				break;
			showData();
			break;

		case R.id.play_button:
			playFile(v);
			break;

		case R.id.show_text_button:
			showText();
			break;

		case R.id.show_text_plus_button:
			showTextPlus();
			break;

		case R.id.save_toggle_button:
			saveData();
			break;
		}
	}

	/**
	 * Reveals only the text at index 2 and leaves index 3 hidden, so the plus button stays usable.
	 */
	public final void showText() {
		showTextButton.setVisibility(View.INVISIBLE);
		bottomTextView1.setText(flashCardData.get(currentIndex)[2]);
	}

	/**
	 * Shows both texts and hides both reveal buttons until showData resets them for the next card.
	 */
	public final void showTextPlus() {
		showTextPlusButton.setVisibility(View.INVISIBLE);
		showTextButton.setVisibility(View.INVISIBLE);
		bottomTextView1.setText(flashCardData.get(currentIndex)[2]);
		bottomTextView2.setText(flashCardData.get(currentIndex)[3]);
	}

	/**
	 * Toggles the current card between saved and unsaved. Any flag other than "0" counts as saved,
	 * so the else branch removes it.
	 */
	public final void saveData() {
		try {
			if ("0".equals(flashCardData.get(currentIndex)[4])) {
				flashCardData.get(currentIndex)[4] = "1";
				// The row's texts at indexes 2 and 1 and its id are passed to the database;
				// removal below needs only the id.
				getActivity().getDatabaseAccessor().addToStudyPlan(Utils.getLearingLanguageCode(),
																	Utils.getUserNativeLanguageCode(),
																	flashCardData.get(currentIndex)[2],
																	flashCardData.get(currentIndex)[1],
																	flashCardData.get(currentIndex)[0]);
				saveToggleButton.setBackgroundResource(R.drawable.button_bg_remove_f_study_plan);
			} else {
				flashCardData.get(currentIndex)[4] = "0";
				getActivity().getDatabaseAccessor().deleteFromStudyPlan(Utils.getLearingLanguageCode(),
																		Utils.getUserNativeLanguageCode(),
																		flashCardData.get(currentIndex)[0]);
				saveToggleButton.setBackgroundResource(R.drawable.button_bg_add_to_study_plan);
			}

			// Records the time of this change under the study-plan change key, whether the card
			// was added or removed.
			Utils.putValue(Constants.KEY_STUDY_PLAN_DATA_CHANGED_TIME, new Date().getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the file
	 */
	public final void playFile(final View v) {
		// Stops any current playback and disables the button. Every path that ends playback or
		// fails must re-enable it through ocl, the download exception handler, the offline branch
		// or the catch block.
		try {
			Utils.stopPlaying();
			v.setEnabled(false);

			// defines the action when the audio file finishes playing
			final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					try {
						v.setEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// The file number is fileIndex + currentIndex, so card 5 of the list starting at 460
			// plays file 465.
			final File file = FileUtils.getLocalFile(getActivity(), fileIndex + currentIndex);
			// An empty local file counts as missing and is downloaded again, not played.
			if (file.exists() && file.length() > 0) {
				Utils.playFile(file, getActivity(), ocl);

			} else if (Utils.isDeviceOnline(getActivity())) {
				DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
				final String url = Constants.getLessonFileURL(fileIndex + currentIndex);
				final DownloadCompleteListener downloadCompleteListener = new DownloadCompleteListener() {
					public void success() {
						// The download writes into the same File object, so playback on success
						// reads the newly fetched audio.
						Utils.playFile(file, getActivity(), ocl);
					}

					public void exception(Exception e) {
						v.setEnabled(true);
						DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
					}
				};
				FileUtils.downloadFile(getActivity(), file, downloadCompleteListener, url);

			} else {
				v.setEnabled(true);
				DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
			}

		} catch (Exception e) {
			v.setEnabled(true);
			DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Redraws the whole card from the current row: it clears both revealed texts and shows both
	 * reveal buttons again, so no text carries over from the previous card.
	 */
	public final void showData() {
		// With currentIndex 2 and 10 rows, the title reads "3/10".
		titleTextView.setText((currentIndex + 1) + "/" +  flashCardData.size());
		topTextView.setText(flashCardData.get(currentIndex)[1]);
		bottomTextView1.setText("");
		bottomTextView2.setText("");
		showTextPlusButton.setVisibility(View.VISIBLE);
		showTextButton.setVisibility(View.VISIBLE);

		// Hides Previous on the first card and Next on the last, matching the bounds checks in
		// onClick.
		if (currentIndex <= 0)
			prevButton.setVisibility(View.INVISIBLE);
		else
			prevButton.setVisibility(View.VISIBLE);

		if (currentIndex >= flashCardData.size() - 1)
			nextButton.setVisibility(View.INVISIBLE);
		else
			nextButton.setVisibility(View.VISIBLE);

		if ("0".equals(flashCardData.get(currentIndex)[4]))
			saveToggleButton.setBackgroundResource(R.drawable.button_bg_add_to_study_plan);
		else
			saveToggleButton.setBackgroundResource(R.drawable.button_bg_remove_f_study_plan);

		// The plus button was made visible above and is hidden again when index 3 is null or
		// empty, since it would reveal nothing.
		if (flashCardData.get(currentIndex)[3] != null && flashCardData.get(currentIndex)[3].length() > 0)
			showTextPlusButton.setVisibility(View.VISIBLE);
		else
			showTextPlusButton.setVisibility(View.INVISIBLE);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				final float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

			} else if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * getActivity().getNativeLangFontSizeFactor());

			} else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				bottomTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * getActivity().getLearningLangFontSizeFactor());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
