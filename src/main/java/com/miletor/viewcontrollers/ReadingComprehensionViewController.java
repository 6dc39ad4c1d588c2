/*
 * Runs a multiple-choice quiz over rows loaded from the database, in portrait with the tab bar
 * hidden until the controller is destroyed. The constructor styles the views and loads testData on
 * a background task, then showData lays out one question and clears isBusy so the four option
 * views accept a tap. Each tap is scored by optionClicked, and processNext plays the chosen row's
 * audio, waits, then shows the next question, re-enables the same question after a wrong answer,
 * or, after the last question, asks for a name and saves a percentage score. The fields count,
 * correctIndex, isBusy and messageShowCount are shared by these steps.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.zalnotor.db.DatabaseAccessor;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReadingComprehensionViewController extends AbstractViewController {

	/**
	 * Pixel sizes read from the activity; each view multiplies one of them by a font-size factor
	 * before applying it.
	 */
	public float		textSize3, textSize4, textSize5;
	public TextView		titleTextView;
	public TextView		topTextView, bottomTextView;
	public View			mainView;
	public View			mainViewContainer;
	public TextView		successCountVirew;
	public TextView		errorCountVirew;
	public TextView		option1, option2, option3, option4;
	public Bundle		args;

	/**
	 * Loaded rows: column 0 is parsed as an audio number, column 1 is option text and column 2 is
	 * the prompt shown at the top.
	 */
	public List<String[]>	testData;

	/**
	 * Zero-based number of the current question; testData.get(count) is always its correct row.
	 */
	public int	count;
	public int	errorCount;
	public int	successCount;

	/**
	 * Position, 0 to 3, at which the correct row sits among the four options this round.
	 */
	public int			correctIndex;
	/**
	 * While true, taps on options are ignored, so one question is never scored twice.
	 */
	public boolean		isBusy;
	public int			messageShowCount	= 0;

	public ReadingComprehensionViewController(AbstractTabRootManager root, Bundle args) {
		super(root, R.layout.rd_reading_comprehension);

		try {
			getActivity().hideTabWidget();
			// Portrait is forced here and released in onDestroy, which also shows the tab widget
			// again.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
			float learningLangFontSizeFactor = getActivity().getLearningLangFontSizeFactor();

			this.args = args;

			titleTextView = (TextView) findViewById(R.id.title_text_view);
			topTextView = (TextView) findViewById(R.id.top_text_view);
			bottomTextView = (TextView) findViewById(R.id.bottom_text_view);
			mainView = findViewById(R.id.main_view);
			mainViewContainer = findViewById(R.id.main_view_container);
			successCountVirew = (TextView) findViewById(R.id.success_count);
			errorCountVirew = (TextView) findViewById(R.id.error_count);

			option1 = (TextView) findViewById(R.id.text_view1);
			option2 = (TextView) findViewById(R.id.text_view2);
			option3 = (TextView) findViewById(R.id.text_view3);
			option4 = (TextView) findViewById(R.id.text_view4);

			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);

			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5 * learningLangFontSizeFactor);
			option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * learningLangFontSizeFactor);
			option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * learningLangFontSizeFactor);
			option3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * learningLangFontSizeFactor);
			option4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * learningLangFontSizeFactor);

			Typeface ty = Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode());
			option1.setTypeface(ty);
			option2.setTypeface(ty);
			option3.setTypeface(ty);
			option4.setTypeface(ty);
			topTextView.setTypeface(ty);
			bottomTextView.setTypeface(ty);

			// Each option passes its screen position, 0 to 3, which optionClicked compares with
			// correctIndex.
			option1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(0, v);
				}
			});

			option2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(1, v);
				}
			});

			option3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(2, v);
				}
			});

			option4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					optionClicked(3, v);
				}
			});

			count = 0;
			errorCount = 0;
			successCount = 0;
			messageShowCount = 0;
			// Keeps options inert until showData runs with loaded data.
			isBusy = true;

			// The query runs off the UI thread; showData runs in onPostExecute, back on the UI
			// thread, before the spinner is dismissed. If the query throws, testData stays null
			// and showData only prints the exception.
			new AsyncTask<String, String, String>() {

				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				public void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				@Override
				public String doInBackground(String... params) {
					try {
						testData = getActivity().getDatabaseAccessor().getNumberTestData(getActivity().getDatabaseAccessor().getLanguageId(
								Utils.getLearingLanguageCode()), Utils.getLearingLanguageCode(), getSharedPreferences().getBoolean(
								"KEY_SHOW_TRANSLITERATION", true));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {
						showData();
						spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			// Weights come from integer resources that can differ by configuration; setting the
			// params again makes the layout apply them.
			LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) mainViewContainer.getLayoutParams();
			par.weight = getResources().getInteger(R.integer.list_hori);
			mainViewContainer.setLayoutParams(par);

			par = (LinearLayout.LayoutParams) mainView.getLayoutParams();
			par.weight = getResources().getInteger(R.integer.list_verti);
			mainView.setLayoutParams(par);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {

		try {
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	public final void fillBottomFields(int index) throws Exception {
		// The index argument is not read; the text comes from the current question's correct row,
		// which on a correct answer is the option the user chose.
		bottomTextView.setText(testData.get(count)[1]);
	}

	public final void clearBottomFields() throws Exception {
		bottomTextView.setText("");
	}

	public final void optionClicked(int selectedIndex, View selectedTextView) {
		try {
			// The flag is set before scoring and cleared again only by showData or the
			// wrong-answer branch.
			if (!isBusy) {
				isBusy = true;
				if (correctIndex == selectedIndex) {
					successCount++;
					successCountVirew.setText(Integer.toString(successCount));
					selectedTextView.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);
				} else {
					errorCount++;
					errorCountVirew.setText(Integer.toString(errorCount));
					selectedTextView.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);
				}

				// A correct answer keeps the green-state background until showData resets all four
				// options.
				processNext(correctIndex == selectedIndex, selectedIndex, selectedTextView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void processNext(final boolean isCorrect, final int selectedIndex, final View selectedTextView) {
		try {
			if (isCorrect) {
				fillBottomFields(selectedIndex);
			}

			// Taken before the audio starts, so the pause below is measured from the tap, not from
			// the end of the audio.
			final long time = System.currentTimeMillis();

				final MediaPlayer.OnCompletionListener feedbackListener = new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						try {
							// Advances only on a correct answer that is not the last. With 40 rows
							// there are 10 questions; at count 9 the test 9 < 9 fails and the name
							// dialog follows.
							boolean showData = isCorrect && (count < (testData.size() / 4 - 1));
							if (showData) {
								count++;
							}
							long delay;
							if (isCorrect) {
								// A correct answer stays visible about 3 s after the tap and a
								// wrong one about 1 s; if the audio took 1200 ms, a correct answer
								// waits 1800 ms more.
								delay = time + 3000 - System.currentTimeMillis();
							} else {
								delay = time + 1000 - System.currentTimeMillis();
							}

							// The rest is posted after the pause, so the UI thread is not
							// blocked; a negative pause runs it at once. isBusy stays true until
							// showData or the wrong-answer branch clears it.
							selectedTextView.postDelayed(new Runnable() {
							public void run() {
							try {

							// Runs after count may have been incremented, so showData below builds
							// the next question.
							clearBottomFields();

							if (isCorrect) {
								if (showData) {
									showData();
								} else {
									// The first listener saves the score for a non-empty name and
									// switches to tab index 2; the second closes without saving.
									DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {

										@Override
										public void onClick(Dialog dialog, String name) {
											// An empty or null name keeps the dialog open and only
											// shows a toast.
											if (name != null && name.length() > 0) {
												dialog.dismiss();
												ReadingComprehensionViewController.this.saveData(name);
												finish();
												getActivity().setCurrentTabIndex(2);
											} else {
												DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name),
														Toast.LENGTH_SHORT);
											}
										}
									}, new DialogUtils.OnNameInputButtonClickListener() {

										@Override
										public void onClick(Dialog dialog, String name) {
											dialog.dismiss();
											finish();
										}
									});
								}
							} else {
								// Only the tapped option is reset, and count is unchanged, so the
								// same question can be answered again.
								selectedTextView.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
								isBusy = false;
							}
							} catch (Exception e) {
								e.printStackTrace();
							}
							}
							}, delay);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
			// Once an offline fallback has raised messageShowCount, the answer is processed
			// without the feedback audio.
			if (messageShowCount == 0) {
				// getCurrentData still uses the current count and correctIndex here, so it returns
				// the same four rows that are on screen and the tapped option's audio number.
				playNumberFile(Integer.parseInt((getCurrentData().get(selectedIndex))[0]), feedbackListener);
			} else {
				feedbackListener.onCompletion(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final List<String[]> getCurrentData() {
		List<String[]> currentData = new ArrayList<String[]>();
		// Distractors are the rows 10, 20 and 30 past the correct one; with 40 rows and count 9
		// they are rows 19, 29 and 39. This needs at least count + 31 rows.
		currentData.add(testData.get(count + 10));
		currentData.add(testData.get(count + 20));
		currentData.add(testData.get(count + 30));
		// Inserting shifts later distractors right: with correctIndex 2 the list becomes row+10,
		// row+20, correct, row+30.
		currentData.add(correctIndex, testData.get(count));
		return currentData;
	}

	public final void showData() {
		try {
			// Math.random() is below 1, so the product truncates to 0, 1, 2 or 3.
			correctIndex = (int) (Math.random() * 4);
			List<String[]> currentData = getCurrentData();
			// Shows the one-based question number over the total, which is the row count divided
			// by four.
			titleTextView.setText((count + 1) + "/" + (testData.size() / 4));
			option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option1.setText((currentData.get(0))[1]);
			option2.setText((currentData.get(1))[1]);
			option3.setText((currentData.get(2))[1]);
			option4.setText((currentData.get(3))[1]);

			// The prompt is column 2 of the correct row; the options show column 1 of each row.
			topTextView.setText((currentData.get(correctIndex))[2]);
			isBusy = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playNumberFile(final int index, final MediaPlayer.OnCompletionListener ocl) {
		// Stops any audio still playing so two clips never overlap.
		Utils.stopPlaying();

		// The row's number is scaled by 20 to pick the file and its download URL, e.g. 7 gives
		// 140.
		final int audioIndex = index * 20;
		final File file = FileUtils.getLocalFile(getActivity(), audioIndex);

		// A missing or empty file is downloaded first; the listener then runs after playback.
		if (file.exists() && file.length() > 0) {
			Utils.playFile(file, getActivity(), ocl);
		} else {
			if (Utils.isDeviceOnline(getActivity())) {
				DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading),
						getString(R.string.audio_file)), Toast.LENGTH_SHORT);
				final String lessonFileURL = Constants.getLessonFileURL(audioIndex);
				final DownloadCompleteListener listener = new DownloadCompleteListener() {

					@Override
					public void success() {
						Utils.playFile(file, getActivity(), ocl);
					}

					@Override
					public void exception(Exception e) {
						// Calling the listener anyway keeps the quiz moving when the download
						// fails.
						ocl.onCompletion(null);
						DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
					}
				};

				FileUtils.downloadFile(getActivity(), file, listener, lessonFileURL);
			} else {
				ocl.onCompletion(null);
				// This counter is only ever incremented, so after the first offline attempt
				// processNext skips the feedback audio for the rest of the session.
				messageShowCount++;
				DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
			}
		}
	}

	public final void saveData(String name) {
		DatabaseAccessor dbAcc = getActivity().getDatabaseAccessor();
		// Rounded to the nearest percent, e.g. 2 correct of 3 gives 67 %. saveData is only reached
		// after at least one answer, so the divisor is never zero.
		dbAcc.saveScore(name, Integer.toString(Math.round(100f * successCount / (successCount + errorCount))) + " %",
				Utils.getLearingLanguageCode(), Integer.toString(args.getInt("LESSON_INDEX", 0)));
		// Records when a score was last written, under a shared key.
		Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
	}

}
