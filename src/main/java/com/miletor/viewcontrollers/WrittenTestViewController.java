/*
 * Runs a fill-in-the-letters spelling drill over word rows loaded from the local database. The
 * constructor wires the views and starts a background load. When the load finishes, showData
 * blanks several letters of the current row's learning-language text and puts candidate letters on
 * the key buttons. onClick sends key presses to keyClicked, which fills the blanks in order and
 * counts hits and misses; completing the last row opens a name dialog that leads to saveData.
 * toggleData and playFile act on the study-plan flag and audio of the row at currentIndex.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class WrittenTestViewController extends AbstractViewController implements OnClickListener {

	public Bundle args;
	public View v;

	public ViewAnimator mainViewAnimator;
	public View viewContainer;

	/**
	 * Each row is read by column: 0 is the data id, 1 the native-language text shown on top, 2 the
	 * learning-language text to spell, 4 the study-plan flag "0" or "1", and 5 an integer offset
	 * added to fileIndex for the audio file id.
	 */
	public Vector<String[]> flashCardData;
	/**
	 * Base audio file id for the lesson and list; playFile adds the row's column 5 to it.
	 */
	public int fileIndex = 0;
	public int currentIndex;
	/**
	 * Both counters run over the whole session: showData never resets them, so the saved
	 * percentage covers every row.
	 */
	public int successCount;
	public int errorCount;

	public Button nextButton;
	public Button playButton;
	public Button saveToggleButton;
	public TextView titleTextView;

	public TextView successCountVirew;
	public TextView errorCountVirew;
	public TextView topTextView;
	public TextView bottomTextView1;
	public TextView progressTextView;

	public WrittenTestViewController(final AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_written_test);
		try {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			textSize3 = getActivity().getTextSize3();
			textSize6 = getActivity().getTextSize6();
			float fractionFontSize = getActivity().getOtherTextFontSizeFactor();

			this.args = args;

			v = this.getView();

			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			viewContainer = v.findViewById(R.id.main_view_flipper_container);

			flashCardData = new Vector<String[]>();

			// Lesson 2, list 3 gives 2 * 200 + 3 * 20 = 460; LIST_INDEX defaults to 0 but
			// LESSON_INDEX has no default here.
			fileIndex = (this.args.getInt("LESSON_INDEX") * 200)
					+ (this.args.getInt("LIST_INDEX", 0) * 20);

			currentIndex = 0;
			errorCount = 0;
			successCount = 0;

			nextButton = (Button) v.findViewById(R.id.next_button);
			playButton = (Button) v.findViewById(R.id.play_button);
			saveToggleButton = (Button) v.findViewById(R.id.save_toggle_button);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);

			successCountVirew = (TextView) v.findViewById(R.id.success_count);
			errorCountVirew = (TextView) v.findViewById(R.id.error_count);

			topTextView = (TextView) v.findViewById(R.id.top_text_view);
			bottomTextView1 = (TextView) v.findViewById(R.id.text_view_1);

			progressTextView = (TextView) v.findViewById(R.id.progress_text_view);

			// These twelve buttons are the letter keys; onClick maps them to slots 0 to 11, the
			// same numbers stored in randomKeyPositions.
			button01 = (Button) findViewById(R.id.button_01);
			button02 = (Button) findViewById(R.id.button_02);
			button03 = (Button) findViewById(R.id.button_03);
			button04 = (Button) findViewById(R.id.button_04);
			button05 = (Button) findViewById(R.id.button_05);
			button06 = (Button) findViewById(R.id.button_06);
			button07 = (Button) findViewById(R.id.button_07);
			button08 = (Button) findViewById(R.id.button_08);
			button09 = (Button) findViewById(R.id.button_09);
			button10 = (Button) findViewById(R.id.button_10);
			button11 = (Button) findViewById(R.id.button_11);
			button12 = (Button) findViewById(R.id.button_12);

			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fractionFontSize);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fractionFontSize);

			// The native and learning text views are sized from separate factors, and
			// onSharedPreferenceChanged reapplies each one when its preference changes.
			bottomTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6
					* getActivity().getLearningLangFontSizeFactor());
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6
					* getActivity().getNativeLangFontSizeFactor());

			topTextView.setTypeface(Utils.getTypeface());
			topTextView.setGravity(Utils.getGravity());

			bottomTextView1.setTypeface(Utils.getTypeface(getActivity(),
					Utils.getLearingLanguageCode()));
			bottomTextView1.setGravity(Utils.getGravity(getActivity(),
					Utils.getLearingLanguageCode()));

			nextButton.setOnClickListener(this);
			playButton.setOnClickListener(this);
			saveToggleButton.setOnClickListener(this);
			button01.setOnClickListener(this);
			button02.setOnClickListener(this);
			button03.setOnClickListener(this);
			button04.setOnClickListener(this);
			button05.setOnClickListener(this);
			button06.setOnClickListener(this);
			button07.setOnClickListener(this);
			button08.setOnClickListener(this);
			button09.setOnClickListener(this);
			button10.setOnClickListener(this);
			button11.setOnClickListener(this);
			button12.setOnClickListener(this);

			// Loads the rows off the UI thread; animator child 0 is shown during the load and
			// child 1 only after showData has filled the views.
			new AsyncTask<String, String, String>() {
				@Override
				public void onPreExecute() {
					mainViewAnimator.setDisplayedChild(0);
				}

				@Override
				public String doInBackground(String... params) {

					try {
						// flashCardData is replaced only if this call returns; if it throws, the
						// empty vector from the constructor stays in place.
						flashCardData = getActivity().getDatabaseAccessor().getWrittenTestData(
								args.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID),
								getActivity().getDatabaseAccessor().getLanguageId(
										Utils.getLearingLanguageCode()), args.getString("SORT_NO"),
								Utils.getUserNativeLanguageCode(),
								Utils.getLearingLanguageCode(), 10, 5,
								getSharedPreferences().getBoolean(
										"KEY_SHOW_TRANSLITERATION", true));

						// Mark entries that are already in the study plan
						Vector<String> studyPlan = getActivity().getDatabaseAccessor()
								.getStudyPlanLessonDataIds(Utils.getLearingLanguageCode(),
										Utils.getUserNativeLanguageCode());
						// Sets column 4 to "1" for every row whose id is in the study plan, so
						// showData and toggleData start from the stored state; rows not found keep
						// the value the query gave them.
						for (int i = 0; i < flashCardData.size(); i++) {
							String dataId = flashCardData.get(i)[0];
							for (int j = 0; j < studyPlan.size(); j++) {
								if (dataId.equals(studyPlan.get(j))) {
									flashCardData.get(i)[4] = "1";
									break;
								}
							}
						}

					} catch (Exception e) {
						// Load failures are only printed; onPostExecute still runs, and with no
						// rows showData throws on its final get, so the toast shows and child 0
						// stays displayed.
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String sResponse) {
					try {
						// showData must run before switching to child 1 so the quiz view never
						// appears unfilled.
						showData();
						mainViewAnimator.setDisplayedChild(1);
					} catch (Exception e) {
						DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			}.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Undoes the constructor's portrait lock and brings back the tab widget before the
			// base teardown.
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.play_button:
			playFile(view);
			break;
		case R.id.save_toggle_button:
			toggleData();
			break;
		case R.id.next_button:
			// Advances only when a later row exists; on the last row, completion opens the name
			// dialog instead.
			if (currentIndex < flashCardData.size() - 1) {
				// Hidden again until keyClicked completes the new row's text.
				nextButton.setVisibility(View.INVISIBLE);
				currentIndex += 1;
				showData();
			}
			break;
		case R.id.button_01:
			keyClicked(0, view);
			break;
		case R.id.button_02:
			keyClicked(1, view);
			break;
		case R.id.button_03:
			keyClicked(2, view);
			break;
		case R.id.button_04:
			keyClicked(3, view);
			break;
		case R.id.button_05:
			keyClicked(4, view);
			break;
		case R.id.button_06:
			keyClicked(5, view);
			break;
		case R.id.button_07:
			keyClicked(6, view);
			break;
		case R.id.button_08:
			keyClicked(7, view);
			break;
		case R.id.button_09:
			keyClicked(8, view);
			break;
		case R.id.button_10:
			keyClicked(9, view);
			break;
		case R.id.button_11:
			keyClicked(10, view);
			break;
		case R.id.button_12:
			keyClicked(11, view);
			break;
		}
	}

	/**
	 * Checks a key press against the blank at currentCursorPosition, fills blanks strictly left to
	 * right and rebuilds the colored text. Any exception is swallowed and the counters are left
	 * untouched, for example a press after every blank is filled, when the cursor indexes past
	 * charReplacingPositions.
	 */
	public final void keyClicked(int index, View view) {
		try {
			Character character = null;

			// Finds the letter whose key slot equals the pressed slot; the loop has no break, so
			// if two letters shared a slot the later one would win.
			for (int i = 0; i < randomKeyPositions.length; i++) {
				if (randomKeyPositions[i] == index) {
					character = chars.get(i);
				}
			}

			StringBuilder builder = new StringBuilder(currentText);

			// Compares with the original character at the current blank, because currentText
			// itself is never changed. A repeated letter such as the 'a' in "banana" uses one key
			// for every blank that holds it.
			if (character != null
					&& (character.equals(builder.charAt(charReplacingPositions[currentCursorPosition])))) {

				currentCursorPosition += 1;
				successCount += 1;

				boolean complete = true;

				// Starts again from the unaltered text and turns every blank from the cursor on
				// back into "_". complete stays true only when the cursor has passed the last
				// blank.
				for (int index2 = currentCursorPosition; index2 < charReplacingPositions.length; index2++) {
					int pos = charReplacingPositions[index2];
					builder.replace(pos, pos + 1, "_");
					complete = false;
				}

				SpannableString spanableString = new SpannableString(builder.toString());
				// The next blank to fill is red; filled letters and later blanks are green.
				for (int index2 = 0; index2 < charReplacingPositions.length; index2++) {
					if (index2 == currentCursorPosition) {
						spanableString.setSpan(
								new TextAppearanceSpan(getActivity(), R.style.written_test_red),
								charReplacingPositions[index2], charReplacingPositions[index2] + 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (index2 > currentCursorPosition) {
						spanableString.setSpan(
								new TextAppearanceSpan(getActivity(), R.style.written_test_green),
								charReplacingPositions[index2], charReplacingPositions[index2] + 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						spanableString.setSpan(
								new TextAppearanceSpan(getActivity(), R.style.written_test_green),
								charReplacingPositions[index2], charReplacingPositions[index2] + 1,
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}

				// A finished row replaces the per-blank spans with one green span over the whole
				// text.
				if (complete) {

					spanableString = new SpannableString(builder.toString());
					spanableString.setSpan(
							new TextAppearanceSpan(getActivity(), R.style.written_test_green), 0,
							builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					if (currentIndex < flashCardData.size() - 1) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						// Only the last row of the list records the value 20 for this SORT_NO, and
						// this happens before the user picks a dialog button.
						getActivity().getDatabaseAccessor().setWrittenTestValue(
								Utils.getLearingLanguageCode(), args.getString("SORT_NO"), 20);

						DialogUtils.popForName(
								getActivity(),
								new DialogUtils.OnNameInputButtonClickListener() {
									@Override
									public void onClick(final Dialog dialog, String userName) {
										// An empty or null name leaves the dialog open with a
										// prompt, so the score is saved only once a name is
										// entered.
										if (userName == null || userName.length() <= 0) {
											DialogUtils.showToast(getActivity(),
													getString(R.string.please_enter_your_name),
													Toast.LENGTH_SHORT);
										} else {
											dialog.dismiss();
											saveData(userName);
											// Saves the score, closes this controller, then
											// switches to tab index 2; the other button closes the
											// dialog and the controller without saving.
											finish();
											getActivity().setCurrentTabIndex(2);
										}
									}
								}, new DialogUtils.OnNameInputButtonClickListener() {

									@Override
									public void onClick(Dialog dialog, String userName) {
										dialog.dismiss();
										finish();
									}
								});
					}

				}

				bottomTextView1.setText(spanableString);

			} else {
				// A wrong letter counts an error and turns the key red; the cursor does not move,
				// so the same blank stays active.
				errorCount += 1;
				view.setBackgroundResource(R.drawable.button_word_ordering_background_red);
				// The key returns to its blue background after 1000 ms.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							view.setBackgroundResource(R.drawable.button_background_blue);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000);
			}

			// Refreshed after both hits and misses.
			successCountVirew.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));

		} catch (Exception e) {
		}
	}

	public final void saveData(String userName) {

		// Rounded to the nearest percent: 2 successes and 1 error give 67. This is only reached
		// after at least one correct key.
		double percentAmount = successCount * 100.0 / (successCount + errorCount);
		int roundedPercentAmount = (int) Math.round(percentAmount);

		// The score is stored as text such as "67 %" with the lesson index, which defaults to 0
		// here.
		getActivity().getDatabaseAccessor().saveScore(userName,
				Integer.toString(roundedPercentAmount) + " %",
				Utils.getLearingLanguageCode(), Integer.toString(args.getInt("LESSON_INDEX", 0)));

		// Records when scores last changed.
		Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
	}

	/**
	 * Flips the current row's study-plan flag and keeps the database and the button image in step
	 * with it. Only "0" counts as absent; any other value leads to removal.
	 */
	public final void toggleData() {
		try {
			if ("0".equals(flashCardData.get(currentIndex)[4])) {
				flashCardData.get(currentIndex)[4] = "1";
				getActivity().getDatabaseAccessor().addToStudyPlan(
						Utils.getLearingLanguageCode(),
						Utils.getUserNativeLanguageCode(),
						flashCardData.get(currentIndex)[2],
						flashCardData.get(currentIndex)[1],
						flashCardData.get(currentIndex)[0]/* dataId */);

				saveToggleButton.setBackgroundResource(R.drawable.button_bg_remove_f_study_plan);
			} else {
				flashCardData.get(currentIndex)[4] = "0";
				getActivity().getDatabaseAccessor().deleteFromStudyPlan(
						Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode(),
						flashCardData.get(currentIndex)[0]);
				saveToggleButton.setBackgroundResource(R.drawable.button_bg_add_to_study_plan);
			}
			// Records when the study plan last changed.
			Utils.putValue(Constants.KEY_STUDY_PLAN_DATA_CHANGED_TIME, new Date().getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Plays the current row's audio and keeps the button disabled until playback ends or fails,
	 * which stops overlapping starts. Every failure path enables it again.
	 */
	public final void playFile(View v) {
		try {
			Utils.stopPlaying();
			v.setEnabled(false);

			final OnCompletionListener ocl = new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					try {
						v.setEnabled(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};

			// With fileIndex 460 and column 5 equal to "7", the id is 467; a non-numeric value
			// throws to the catch below, which enables the button again.
			int id = fileIndex + Integer.parseInt(flashCardData.get(currentIndex)[5]);
			final File file = FileUtils.getLocalFile(getActivity(), id);
			// A zero-length file is treated as missing and downloaded again.
			if (file.exists() && file.length() > 0) {
				Utils.playFile(file, getActivity(), ocl);
			} else {
				if (Utils.isDeviceOnline(getActivity())) {
					DialogUtils.showToast(getActivity(),
							String.format(getString(R.string.downloading), getString(R.string.audio_file)),
							Toast.LENGTH_SHORT);
					String URL = Constants.getLessonFileURL(id);

					DownloadCompleteListener downloadCompleteListener = new DownloadCompleteListener() {
						@Override
						public void success() {
							// After a download succeeds the button stays disabled until playback
							// completes through ocl.
							Utils.playFile(file, getActivity(), ocl);
						}

						@Override
						public void exception(Exception exception) {
							v.setEnabled(true);
							DialogUtils.showToast(getActivity(),
									StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
						}
					};

					FileUtils.downloadFile(getActivity(), file, downloadCompleteListener, URL);
				} else {
					v.setEnabled(true);
					DialogUtils.showToast(getActivity(), getString(R.string.message_go_online),
							Toast.LENGTH_LONG);
				}
			}
		} catch (Exception e) {
			v.setEnabled(true);
			DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
		}
	}

	public Button button01;
	public Button button02;
	public Button button03;
	public Button button04;
	public Button button05;
	public Button button06;
	public Button button07;
	public Button button08;
	public Button button09;
	public Button button10;
	public Button button11;
	public Button button12;

	/**
	 * Text of the current row, taken unchanged from column 2; keyClicked rebuilds the display from
	 * it on every press.
	 */
	public String currentText;
	/**
	 * Index into charReplacingPositions of the next blank to fill; showData sets it to 0 and only
	 * a correct key advances it.
	 */
	public int currentCursorPosition;

	/**
	 * Holds, for each entry of chars, the key slot (0 to 11) that shows that letter.
	 */
	public int[] randomKeyPositions;
	/**
	 * Positions in currentText that are blanked out, filled in array order.
	 */
	public int[] charReplacingPositions;

	/**
	 * Letters offered on the keys, sorted; index i pairs with randomKeyPositions[i].
	 */
	public ArrayList<Character> chars = new ArrayList<Character>();

	/**
	 * Resets the keys and blanks for the row at currentIndex. Errors while building the keys and
	 * text are only logged, but the top text and the toggle button are set outside the try, so a
	 * missing row throws to the caller.
	 */
	public final void showData() {

		// Shows the 1-based row number over the total, e.g. "3/10".
		titleTextView.setText((currentIndex + 1) + "/" + flashCardData.size());
		try {
			// Every key is cleared and disabled first, so slots that get no letter stay blank and
			// cannot be pressed.
			button01.setText("");
			button02.setText("");
			button03.setText("");
			button04.setText("");
			button05.setText("");
			button06.setText("");
			button07.setText("");
			button08.setText("");
			button09.setText("");
			button10.setText("");
			button11.setText("");
			button12.setText("");
			button01.setEnabled(false);
			button02.setEnabled(false);
			button03.setEnabled(false);
			button04.setEnabled(false);
			button05.setEnabled(false);
			button06.setEnabled(false);
			button07.setEnabled(false);
			button08.setEnabled(false);
			button09.setEnabled(false);
			button10.setEnabled(false);
			button11.setEnabled(false);
			button12.setEnabled(false);

			currentText = flashCardData.get(currentIndex)[2];
			currentCursorPosition = 0;

			charReplacingPositions = Utils.getWrittenTestPostions(currentText, 3, 7);

			StringBuilder builder = new StringBuilder(currentText);

			chars.clear();

			// Letters at the blank positions come first, each only once; a non-letter at a blank
			// gets no key.
			for (int i = 0; i < charReplacingPositions.length; i++) {
				Character c = builder.charAt(charReplacingPositions[i]);
				if (Character.isLetter(c) && (!chars.contains(c)))
					chars.add(c);
			}

			// Fill up the keys with other letters of the text
			for (int i = 0; (i < builder.length()) && chars.size() < 7; i++) {
				// Adds other distinct letters from the text as distractors until there are 7; this
				// loop never removes letters, so chars can already hold more than 7 from the
				// blanks.
				Character c = builder.charAt(i);
				if (Character.isLetter(c) && (!chars.contains(c)))
					chars.add(c);
			}

			// Sorting orders the letters alphabetically before they are paired with slots.
			Collections.sort(chars);

			// The i-th value is the key slot for chars[i]; a value outside 0 to 11 matches no case
			// below and that letter gets no key.
			randomKeyPositions = Utils.uniqueNumberGeneratorSorted(0, 6, chars.size());

			for (int i = 0, len = chars.size(); i < len; i++) {
				switch (randomKeyPositions[i]) {
				case 0:
					button01.setText(chars.get(i).toString());
					button01.setEnabled(true);
					break;
				case 1:
					button02.setText(chars.get(i).toString());
					button02.setEnabled(true);
					break;
				case 2:
					button03.setText(chars.get(i).toString());
					button03.setEnabled(true);
					break;
				case 3:
					button04.setText(chars.get(i).toString());
					button04.setEnabled(true);
					break;
				case 4:
					button05.setText(chars.get(i).toString());
					button05.setEnabled(true);
					break;
				case 5:
					button06.setText(chars.get(i).toString());
					button06.setEnabled(true);
					break;
				case 6:
					button07.setText(chars.get(i).toString());
					button07.setEnabled(true);
					break;
				case 7:
					button08.setText(chars.get(i).toString());
					button08.setEnabled(true);
					break;
				case 8:
					button09.setText(chars.get(i).toString());
					button09.setEnabled(true);
					break;
				case 9:
					button10.setText(chars.get(i).toString());
					button10.setEnabled(true);
					break;
				case 10:
					button11.setText(chars.get(i).toString());
					button11.setEnabled(true);
					break;
				case 11:
					button12.setText(chars.get(i).toString());
					button12.setEnabled(true);
					break;

				default:
					break;
				}
			}

			// With the cursor at 0 every blank becomes "_".
			for (int index = currentCursorPosition; index < charReplacingPositions.length; index++) {
				int pos = charReplacingPositions[index];
				builder.replace(pos, pos + 1, "_");
			}

			SpannableString spanableString = new SpannableString(builder.toString());
			// On a new row the first blank is red and the remaining blanks are green.
			for (int index = 0; index < charReplacingPositions.length; index++) {
				if (index == currentCursorPosition) {
					spanableString.setSpan(
							new TextAppearanceSpan(getActivity(), R.style.written_test_red),
							charReplacingPositions[index], charReplacingPositions[index] + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (index > currentCursorPosition) {
					spanableString.setSpan(
							new TextAppearanceSpan(getActivity(), R.style.written_test_green),
							charReplacingPositions[index], charReplacingPositions[index] + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					spanableString.setSpan(
							new TextAppearanceSpan(getActivity(), R.style.written_test_green),
							charReplacingPositions[index], charReplacingPositions[index] + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			bottomTextView1.setText(spanableString);

		} catch (Exception e) {
			Log.i("DREG", "DREG:" + Utils.getException(e));
		}

		// Column 1 is formatted for the native language and shown above the exercise.
		topTextView.setText(StringUtils.getFormattedString(
				flashCardData.get(currentIndex)[1],
				Utils.getUserNativeLanguageCode()));

		// The button image shows the action a press will perform: add when the flag is "0",
		// otherwise remove.
		if ("0".equals(flashCardData.get(currentIndex)[4])) {
			saveToggleButton.setBackgroundResource(R.drawable.button_bg_add_to_study_plan);
		} else {
			saveToggleButton.setBackgroundResource(R.drawable.button_bg_remove_f_study_plan);
		}
	}

	/**
	 * Base pixel sizes read in the constructor; every text size is one of these times a user
	 * factor, so changing a factor never compounds with an earlier one.
	 */
	public float textSize3;
	public float textSize6;

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Each preference key resizes only the views that use its factor; any other key is
			// ignored.
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			} else if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				float fontFactor = getActivity().getNativeLangFontSizeFactor();
				topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * fontFactor);
			} else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				float fontFactor = getActivity().getLearningLangFontSizeFactor();
				bottomTextView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * fontFactor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
