/*
 * Runs a four-choice listening quiz: the learner plays a number's audio, then picks which of four
 * texts matches it. The constructor wires the views and loads the quiz rows from the database in a
 * background task. showData then builds each question from getCurrentData and clears isBusy and
 * isListened. optionClicked scores a pick and hands off to processNext. That method plays the
 * picked option's audio through playNumberFile, which downloads the file if needed, and after a
 * short delay it retries the question, advances, or asks for a name and stores the percentage
 * score through saveData.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DialogUtils.OnNameInputButtonClickListener;
import com.android.utils.DialogUtils.SpinnerProgressDialog;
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
import java.util.Locale;

public class ListeningComprehensionViewController extends AbstractViewController {
	public View mainView, mainViewContainer;
	public Bundle args;
	public TextView successCountVirew, errorCountVirew, titleTextView;
	/**
	 * Rows from the database: element [0] is parsed as the number that names the audio file, and
	 * element [1] is the text shown. The number of questions is size/4.
	 */
	public List<String[]> testData;
	/**
	 * count is the zero-based question index and correctIndex (0 to 3) is the slot holding the
	 * right answer. messageShowCount counts offline playback attempts; once it is above zero,
	 * feedback audio is skipped.
	 */
	public int correctIndex, count, successCount, errorCount, messageShowCount;
	public float textSize3, textSize4;
	public TextView option1, option2, option4, option3, bottomTextView;
	public Button topImageButton;
	/**
	 * isBusy blocks answering and replaying while data loads or feedback is pending. isListened
	 * requires the question's audio to be played before an answer is accepted.
	 */
	public boolean isBusy, isListened;

	public ListeningComprehensionViewController(
			AbstractTabRootManager _manager, Bundle _args) {
		super(_manager, R.layout.rd_listening_comprehension);

		try {
			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			float other_font_size = getActivity().getOtherTextFontSizeFactor();
			float learning_font_size = getActivity()
					.getLearningLangFontSizeFactor();
			args = _args;
			mainView = findViewById(R.id.main_view);
			mainViewContainer = findViewById(R.id.main_view_container);

			titleTextView = (TextView) findViewById(R.id.title_text_view);

			bottomTextView = (TextView) findViewById(R.id.bottom_text_view);
			successCountVirew = (TextView) findViewById(R.id.success_count);
			errorCountVirew = (TextView) findViewById(R.id.error_count);
			topImageButton = (Button) findViewById(R.id.top_image_button);
			option1 = (TextView) findViewById(R.id.text_view1);
			option2 = (TextView) findViewById(R.id.text_view2);
			option3 = (TextView) findViewById(R.id.text_view3);
			option4 = (TextView) findViewById(R.id.text_view4);

			// The title and both counters scale by the general font factor, while the four options
			// scale by the learning-language factor.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* other_font_size);
			successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize3 * other_font_size);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* other_font_size);
			option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* learning_font_size);
			option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* learning_font_size);
			option3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* learning_font_size);
			option4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* learning_font_size);

			// Only the options and the revealed answer use the learning-language typeface; the
			// title and counters keep the default.
			Typeface typeface = Utils.getTypeface(getActivity(),
					Utils.getLearingLanguageCode());
			option1.setTypeface(typeface);
			option2.setTypeface(typeface);
			option3.setTypeface(typeface);
			option4.setTypeface(typeface);
			bottomTextView.setTypeface(typeface);

			topImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The isBusy guard also stops this from reading testData before the background
					// load has set it. isListened is set when the listener runs, which also
					// happens on download failure or when offline, not only after real playback.
					if (!isBusy)
						playNumberFile(
								Integer.parseInt(getCurrentData().get(
										correctIndex)[0]),
								new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
										isListened = true;
									}
								});
				}
			});

			// Each option passes its fixed slot from 0 to 3, which is compared against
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

			// Set before loading so that taps do nothing until showData clears it.
			isBusy = true;

			new AsyncTask<String, String, String>() {
				private SpinnerProgressDialog spinnerProgressDialog;

				@Override
				protected void onPreExecute() {
					// The spinner is dismissed in onPostExecute after showData, which catches its
					// own exceptions, so the dismiss still runs.
					spinnerProgressDialog = DialogUtils
							.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				@Override
				protected String doInBackground(String... params) {
					try {
						// On failure testData stays null. showData then throws inside its own try
						// and isBusy stays true, which leaves the options locked.
						testData = getActivity()
								.getDatabaseAccessor()
								.getNumberTestData(
										getActivity()
												.getDatabaseAccessor()
												.getLanguageId(
														Utils.getLearingLanguageCode()),
										Utils.getLearingLanguageCode(),
										getSharedPreferences()
												.getBoolean(
														"KEY_SHOW_TRANSLITERATION",
														true));
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					try {
						// showData touches views, so it runs here on the UI thread rather than in
						// doInBackground.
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
	public void onConfigurationChanged(Configuration config) {
		try {
			// The weights are reread from integer resources on each configuration change, so
			// values qualified for the new configuration take effect.
			LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) mainViewContainer
					.getLayoutParams());
			layoutParams.weight = getResources().getInteger(
					R.integer.list_hori);
			mainViewContainer.setLayoutParams(layoutParams);

			layoutParams = ((LinearLayout.LayoutParams) mainView
					.getLayoutParams());
			layoutParams.weight = getResources().getInteger(
					R.integer.list_verti);
			mainView.setLayoutParams(layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Undoes the hidden tab bar and portrait lock set in the constructor.
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	public final void fillBottomFields(int _index) throws Exception {
		// Shows the correct answer's text for the current count; _index is not used.
		bottomTextView.setText(testData.get(count)[1]);
	}

	public final void clearBottomFields() throws Exception {
		// Runs at the start of each delayed step, so the revealed answer disappears before a retry
		// or the next question.
		bottomTextView.setText("");
	}

	public final void optionClicked(int index, View view) {
		try {
			// Checked before isBusy, so a tap before listening only shows a toast.
			if(!isListened){
				DialogUtils.showToast(getActivity(), StringUtils.getStringListenSoundFirst(), Toast.LENGTH_SHORT);
				return;
			}
			if (isBusy == false) {
				isBusy = true;

				if (correctIndex == index) {
					successCountVirew.setText(Integer.toString(++successCount));
					view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);

				} else {
					errorCountVirew.setText(Integer.toString(++errorCount));
					view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);

				}

				// isBusy stays true here; the delayed step in processNext releases it or loads the
				// next question.
				processNext(correctIndex == index, index, view);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void processNext(final boolean isCorrect, final int index,
			final View view) {
		try {
			if (isCorrect) {
				fillBottomFields(index);
			}

			// The tap time is captured so the wait counts from the tap, not from the end of the
			// audio. After a correct answer whose feedback audio took 1200 ms, the remaining wait
			// is 3000 - 1200 = 1800 ms.
			final long time = System.currentTimeMillis();
			final OnCompletionListener feedbackListener =
						new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								try {
									boolean tempLoad = false;
									// The question advances only while count < size/4 - 1. With 40
									// rows, count runs from 0 to 9, and a correct answer at count
									// 9 leads to the name dialog.
									if (isCorrect
											&& count < testData.size() / 4 - 1) {
										count++;
										tempLoad = true;
									}
									long sleepTime = (isCorrect ? (time + 3000)
											- System.currentTimeMillis()
											: (time + 1000)
													- System
															.currentTimeMillis());
									// The rest is posted after the wait, so the screen stays live
									// and the feedback is drawn; a negative wait runs it at once.
									final boolean load = tempLoad;
									view.postDelayed(new Runnable() {
									public void run() {
									try {

									clearBottomFields();

									if (isCorrect) {
										// Reaching here without load means the last question
										// was answered correctly, so the score dialog opens
										// instead of the next question.
										if (load) {
											showData();
										} else {
											DialogUtils
													.popForName(
															getActivity(),
															new OnNameInputButtonClickListener() {

																@Override
																public void onClick(
																		Dialog dialog,
																		String name) {
																	// An empty name keeps the dialog open and shows a
																	// toast.
																	if (name != null
																			&& name.length() > 0) {
																		dialog.dismiss();
																		saveData(name);
																		finish();
																		// After saving, this controller closes and tab index
																		// 2 is selected.
																		getActivity()
																				.setCurrentTabIndex(
																						2);
																	} else {
																		DialogUtils
																				.showToast(
																						getActivity(),
																						getString(R.string.please_enter_your_name),
																						Toast.LENGTH_SHORT);
																	}
																}
															},
															new OnNameInputButtonClickListener() {

																@Override
																public void onClick(
																		Dialog dialog,
																		String name) {
																	// Cancelling closes the quiz without saving a score.
																	dialog.dismiss();
																	finish();
																}
															});
										}
									} else {
										// The same question stays on screen and isListened remains
										// true, so the learner can pick again without replaying.
										view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
										isBusy = false;
									}
									} catch (Exception e) {
										e.printStackTrace();
									}
									}
									}, sleepTime);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						};
			// Feedback playback happens only while messageShowCount is 0; once the offline branch
			// of playNumberFile has raised it, the answer is processed without the feedback audio.
			if (messageShowCount == 0) {
				// getCurrentData rebuilds the same order because count and correctIndex are
				// unchanged since showData, so index selects the row of the clicked option.
				playNumberFile(
						Integer.parseInt(getCurrentData().get(index)[0]),
						feedbackListener);
			} else {
				feedbackListener.onCompletion(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final List<String[]> getCurrentData() {
		List<String[]> list = new ArrayList<String[]>();
		// The three other options sit at offsets 10, 20 and 30 from count. With 40 rows and count
		// 9, the highest index read is 39.
		list.add(testData.get(count + 10));
		list.add(testData.get(count + 20));
		list.add(testData.get(count + 30));

		// the correct entry goes in at the randomly chosen position
		list.add(correctIndex, testData.get(count));
		return list;
	}

	public final void showData() {
		try {
			// Math.random() is in [0, 1), so multiplying by 4 and truncating gives 0 to 3 with
			// equal chance.
			correctIndex = (int) (Math.random() * 4);
			List<String[]> list = getCurrentData();
			// For example, count 0 with 40 rows shows "1/10".
			titleTextView.setText((count + 1) + "/" + testData.size() / 4);
			option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
			
			option1.setText(list.get(0)[1]);
			option2.setText(list.get(1)[1]);
			option3.setText(list.get(2)[1]);
			option4.setText(list.get(3)[1]);

			isBusy = false;
			// Each new question must be listened to again before an answer counts.
			isListened = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void playNumberFile(int number, OnCompletionListener ocl) {
		// Stops any current clip so that a replay or feedback clip does not overlap it.
		Utils.stopPlaying();
		// The same id names the local file and the download URL; number 7 gives id 140.
		int fileId = number * 20;
		final File file = FileUtils.getLocalFile(getActivity(), fileId);
		// An empty local file is treated as missing and downloaded again.
		if (!file.exists() || file.length() == 0) {
			if (Utils.isDeviceOnline(getActivity())) {
				DialogUtils.showToast(
						getActivity(),
						String.format(Locale.ENGLISH,
								getString(R.string.downloading),
								getString(R.string.audio_file)), Toast.LENGTH_SHORT);

				final String fileURL = Constants.getLessonFileURL(fileId);
				final OnCompletionListener o = ocl;

				DownloadCompleteListener downloadCompleteListener = new DownloadCompleteListener() {
					public void success() {
						Utils.playFile(file, getActivity(), o);
					}

					public void exception(Exception e) {
						// Calling the listener on failure lets the caller go on without playback,
						// either marking the audio as listened or continuing with the feedback
						// step.
						o.onCompletion(null);
						DialogUtils.showToast(getActivity(),
								StringUtils.getStringServerDown(),
								Toast.LENGTH_LONG);
					}
				};
				FileUtils.downloadFile(getActivity(), file,
						downloadCompleteListener, fileURL);
			} else {
				// The listener runs at once, then messageShowCount is raised so that later
				// feedback skips playback.
				ocl.onCompletion(null);
				messageShowCount ++;
				DialogUtils.showToast(getActivity(),
						getString(R.string.message_go_online),
						Toast.LENGTH_LONG);
			}
		} else {
			Utils.playFile(file, getActivity(), ocl);
		}
	}

	public final void saveData(String name) {
		// Only reached after the last question is answered correctly, so successCount is at least
		// 1 and the divisor is never zero. The lesson index defaults to 0 when args lacks it.
		DatabaseAccessor db = getActivity().getDatabaseAccessor();

		// Rounded to the nearest percent: 7 right and 3 wrong give 70 %, and 2 right and 1 wrong
		// give 67 %.
		db.saveScore(
				name,
				Integer.toString(Math.round(((successCount * 100f)
						/ (successCount + errorCount))))
						+ " %", Utils.getLearingLanguageCode(), Integer
						.toString(args.getInt("LESSON_INDEX", 0)));
		Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
	}
}
