/*
 * A timed memory game: the player studies up to four word images while a countdown runs, then one
 * image is covered by a question-mark picture and the player picks that image's word from a list
 * of options. After ten answers the player is asked for a name and the percentage score is saved.
 * The constructor calls loadImages(true), which fetches words on a background thread into
 * nextItems and nextTestItems. showImages moves them into items and testItems, picks the hidden
 * image and the correct option slot, starts showCounting and prefetches the next round. The shared
 * mode field decides what updateUI draws and whether testClicked accepts a tap.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.FileUtils;
import com.android.utils.ImageUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class FindMissingViewController extends AbstractViewController {

	/**
	 * Child 0 is shown while the first batch of words loads; loadImages switches to child 1 once
	 * the first round is ready.
	 */
	public ViewAnimator mainViewAnimator;
	public Typeface nativeTypeFace, targetTypeFace;
	public Button settingButton;
	public TextView counterView, scoreView;
	public View ivContainer1, ivContainer2, ivContainer3, ivContainer4;
	public ImageView imageView1, imageView2, imageView3, imageView4;
	public TextView tvLabelView, tvRef;
	public ProgressBar progressBar;
	public View optionView1, optionView2, optionView3, optionView4;
	public TextView tvNative1, tvNative2, tvNative3, tvNative4;
	public TextView tvLearning1, tvLearning2, tvLearning3, tvLearning4;
	/**
	 * Pixel size used both for the question-mark bitmap and for every vocab image, so a covered
	 * image keeps the same footprint.
	 */
	public int imageSize;
	public float textSize3, textSize4, textSizeButtonDefault, sizeNative,
			sizeLearning;
	public View v;
	/**
	 * loadSettings caps this at 4 because there are only four image views; updateUI ignores any
	 * index past 3.
	 */
	public int numberOfImages;
	/**
	 * Count of answer choices; one of them is the hidden image's own word, so only numberOfOptions
	 * - 1 distractors are fetched.
	 */
	public int numberOfOptions;
	public int gameTime;
	public int languageOption;

	public Bundle args;
	/**
	 * Question-mark picture drawn over the hidden image in mode 1.
	 */
	public Bitmap bitmap;

	/**
	 * nextItems is the prefetched grid for the coming round and items the grid on screen;
	 * showImages copies the first into the second so that a prefetch can refill nextItems.
	 */
	public Vector<ListItem> nextItems = new Vector<ListItem>();
	public Vector<ListItem> items = new Vector<ListItem>();

	/**
	 * The next lists hold only distractors; showImages inserts the hidden image's item into
	 * testItems at listCorrectIndex.
	 */
	public Vector<ListItem> nextTestItems = new Vector<ListItem>();
	public Vector<ListItem> testItems = new Vector<ListItem>();

	public TextView progressTextView;
	/**
	 * mode 0 means memorizing, 1 means waiting for an answer and 2 means showing feedback;
	 * testClicked acts only in mode 1.
	 */
	public int mode, testCount, successCount, errorCount;
	/**
	 * Position of the hidden image in items and among imageView1 to imageView4.
	 */
	public int gridImageIndex;
	/**
	 * Slot in testItems, and so in optionView1 to optionView4, that holds the correct answer.
	 */
	public int listCorrectIndex;
	/**
	 * Slot the player tapped; updateUI marks it red in mode 2 when it differs from
	 * listCorrectIndex.
	 */
	public int clickedIndex;

	/**
	 * Order matters: sizes and typefaces are computed before they are applied, and loadSettings
	 * runs before loadImages because the fetch size depends on numberOfImages and numberOfOptions.
	 * Everything sits in one try block, so an exception part way leaves the later fields null.
	 */
	public FindMissingViewController(AbstractTabRootManager tabRootManager,
			Bundle args) {
		super(tabRootManager, R.layout.rd_find_missing);

		try {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			imageSize = getResources().getDimensionPixelSize(
					R.dimen.find_missing_image_size);

			// Decoded and resized once, then reused for every round.
			Bitmap questionBitmap = BitmapFactory.decodeResource(getActivity()
					.getResources(), R.drawable.question);
			bitmap = ImageUtils.getResizeImage(questionBitmap, imageSize, imageSize);

			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSizeButtonDefault = getActivity()
					.getTextSizeButtonDefault();
			float scaleFactor = getActivity()
					.getOtherTextFontSizeFactor(); // For Other Texts
			// Per-language sizes scale textSize3; for example, textSize3 of 24 px with a factor of
			// 1.5 gives 36 px.
			sizeNative = textSize3
					* getActivity()
							.getNativeLangFontSizeFactor();
			sizeLearning = textSize3
					* getActivity()
							.getLearningLangFontSizeFactor();

			this.args = args;

			v = getView();

			mainViewAnimator = (ViewAnimator) v
					.findViewById(R.id.main_view_flipper);

			nativeTypeFace = Utils.getTypeface(getActivity(),
					Utils.getUserNativeLanguageCode());
			targetTypeFace = Utils.getTypeface(getActivity(),
					Utils.getLearingLanguageCode());

			settingButton = (Button) v.findViewById(R.id.button_settings);
			counterView = (TextView) v.findViewById(R.id.counter_view);
			scoreView = (TextView) v.findViewById(R.id.score_view);

			ivContainer1 = v.findViewById(R.id.iv_container_1);
			ivContainer2 = v.findViewById(R.id.iv_container_2);
			ivContainer3 = v.findViewById(R.id.iv_container_3);
			ivContainer4 = v.findViewById(R.id.iv_container_4);

			imageView1 = (ImageView) v.findViewById(R.id.iv_1);
			imageView2 = (ImageView) v.findViewById(R.id.iv_2);
			imageView3 = (ImageView) v.findViewById(R.id.iv_3);
			imageView4 = (ImageView) v.findViewById(R.id.iv_4);

			tvLabelView = (TextView) v.findViewById(R.id.label_view);
			tvRef = (TextView) v.findViewById(R.id.tv_ref);

			progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

			optionView1 = v.findViewById(R.id.clickable_view_1);
			optionView2 = v.findViewById(R.id.clickable_view_2);
			optionView3 = v.findViewById(R.id.clickable_view_3);
			optionView4 = v.findViewById(R.id.clickable_view_4);

			tvNative1 = (TextView) v.findViewById(R.id.tv_native_1);
			tvNative2 = (TextView) v.findViewById(R.id.tv_native_2);
			tvNative3 = (TextView) v.findViewById(R.id.tv_native_3);
			tvNative4 = (TextView) v.findViewById(R.id.tv_native_4);

			tvLearning1 = (TextView) v.findViewById(R.id.tv_learning_1);
			tvLearning2 = (TextView) v.findViewById(R.id.tv_learning_2);
			tvLearning3 = (TextView) v.findViewById(R.id.tv_learning_3);
			tvLearning4 = (TextView) v.findViewById(R.id.tv_learning_4);

			// Each option view passes its fixed slot 0 to 3, which matches the index into
			// testItems and listCorrectIndex.
			optionView1.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					testClicked(0);
				}
			});

			optionView2.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					testClicked(1);
				}
			});

			optionView3.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					testClicked(2);
				}
			});

			optionView4.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					testClicked(3);
				}
			});

			progressTextView = (TextView) v.findViewById(R.id.progress_text_view);

			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* scaleFactor);
			counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
					* scaleFactor);
			scoreView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* scaleFactor);

			tvLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* scaleFactor);
			tvRef.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
					* scaleFactor);

			tvNative1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
			tvNative2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
			tvNative3.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
			tvNative4.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

			tvNative1.setTypeface(nativeTypeFace);
			tvNative2.setTypeface(nativeTypeFace);
			tvNative3.setTypeface(nativeTypeFace);
			tvNative4.setTypeface(nativeTypeFace);

			tvLearning1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
			tvLearning2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
			tvLearning3.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
			tvLearning4.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);

			tvLearning1.setTypeface(targetTypeFace);
			tvLearning2.setTypeface(targetTypeFace);
			tvLearning3.setTypeface(targetTypeFace);
			tvLearning4.setTypeface(targetTypeFace);

			settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSizeButtonDefault * scaleFactor);

			loadSettings();

			settingButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FindMissingSettingsViewController findMissingSettingsViewController = new FindMissingSettingsViewController(
							getTabRootManager());
					pushViewController(findMissingSettingsViewController);
				}
			});

			// A new session starts in the memorize state with the countdown hidden and all
			// counters at zero.
			mode = 0;

			counterView.setVisibility(View.INVISIBLE);

			testCount = 0;
			successCount = 0;
			errorCount = 0;

			showScore();

			// true makes loadImages show the loading child first and call showImages when the
			// fetch completes.
			loadImages(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes the portrait lock set in the constructor and shows the tab widget again.
	 */
	@Override
	public void onDestroy() {
		try {
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Defaults are 2 images, 3 options, 5 seconds and language option 2, which updateUI treats as
	 * showing both languages. Only the image count is bounded here.
	 */
	public final void loadSettings() {
		try {
			numberOfImages = getSharedPreferences().getInt(
					"NUMBER_OF_IMAGES_KEY", 2);
			if (numberOfImages > 4)
				numberOfImages = 4;
			numberOfOptions = getSharedPreferences().getInt(
					"NUMBER_OF_OPTIONS_KEY", 3);
			gameTime = getSharedPreferences().getInt("NUMBER_OF_SECS_KEY", 5);

			languageOption = getSharedPreferences().getInt(
					"KEY_FIND_MISSING_LANGUAGES", 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the session with fresh settings. updateUI runs in mode 0 to reset borders and
	 * options before loadImages(true) shows the loading child and starts a new round.
	 */
	public final void reload() {
		try {
			loadSettings();

			mode = 0;

			counterView.setVisibility(View.INVISIBLE);

			testCount = 0;
			successCount = 0;
			errorCount = 0;

			showScore();

			updateUI();

			loadImages(true);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Taps are ignored unless the game is in mode 1 and the slot holds an option, so taps during
	 * memorizing or feedback, or on unused slots, do nothing.
	 */
	public final void testClicked(final int index) {
		try {

			if (mode == 1 && index < testItems.size()) {
				new AsyncTask<String, String, String>() {
					public boolean success;

					@Override
					public void onPreExecute() {
						try {

							// onPreExecute runs on the UI thread, and setting mode to 2 here
							// blocks further taps until the next round starts.
							clickedIndex = index;

							mode = 2;
							success = (listCorrectIndex == index);

							updateUI();

							if (success)
								successCount++;
							else
								errorCount++;

							testCount++;

							showScore();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public String doInBackground(String... params) {
						try {

							// The background step only waits: 2 s after a right answer and 4 s
							// after a wrong one, so the green or red feedback stays visible before
							// the next round.
							Thread.sleep(success ? 2000L : 4000L);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					public void onPostExecute(String result) {
						try {
							// The session ends on the tenth answer. The first dialog listener
							// saves only a non-empty name, closes this screen and switches to tab
							// 2; an empty name shows a toast and leaves the dialog open. The
							// second listener closes without saving.
							if (testCount >= 10) {
								DialogUtils
										.popForName(
												getActivity(),
												new DialogUtils.OnNameInputButtonClickListener() {
													public void onClick(
															final Dialog dialog,
															final String name) {
														if (name != null
																&& name.length() > 0) {
															dialog.dismiss();
															saveData(name);
															finish();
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
												new DialogUtils.OnNameInputButtonClickListener() {
													public void onClick(
															final Dialog dialog,
															final String name) {
														dialog.dismiss();
														finish();
													}
												});
							} else {
								// Otherwise the next round starts from the words prefetched during
								// this round.
								resetView();
								showImages();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.execute(new String[0]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The counts stay at most 10 because the session ends after ten answers, so each one fits two
	 * digits. For example, 3 right and 1 wrong gives "03 01"; characters 0 to 2 are styled green
	 * and 3 to 5 red.
	 */
	public final void showScore() {
		try {

			String result = String.format(Locale.ENGLISH, "%02d %02d",
					successCount, errorCount);

			Spannable scoreSpannable = new SpannableString(result);

			scoreSpannable.setSpan(new TextAppearanceSpan(getActivity(),
					R.style.text_view_span_green), 0, 2,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			scoreSpannable.setSpan(new TextAppearanceSpan(getActivity(),
					R.style.text_view_span_red), 3, 5,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			scoreView.setText(scoreSpannable);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With isFirstTime false this only prefetches into the next lists and changes no view, so the
	 * following showImages has data ready.
	 */
	public final void loadImages(final boolean isFirstTime) {
		try {

			new AsyncTask<String, String, String>() {
				@Override
				public void onPreExecute() {
					try {

						if (isFirstTime)
							mainViewAnimator.setDisplayedChild(0);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public String doInBackground(String... params) {
					try {
						// Asks for numberOfImages + numberOfOptions - 1 random words; with the
						// defaults, 2 + 3 - 1 = 4, so the first 2 become grid images and the other
						// 2 become distractors. Each row is read as id, image file name,
						// learning-language label and native label, in that order.
						final List<String[]> itemsList = getActivity()
								.getDatabaseAccessor().getGameRandomWords(
										Utils.getLearingLanguageCode(),
										Utils.getUserNativeLanguageCode(),
										numberOfImages + numberOfOptions - 1);

						// Both next lists are cleared and refilled on the background thread; if
						// fewer rows than numberOfImages come back, get throws and the lists are
						// left partly filled.
						nextItems.clear();
						nextTestItems.clear();

						for (int i = 0; i < numberOfImages; i++) {
							ListItem listItem = new ListItem(itemsList.get(i)[0],
									itemsList.get(i)[1], itemsList.get(i)[2],
									itemsList.get(i)[3]);
							nextItems.add(listItem);
						}

						for (int i = numberOfImages; i < itemsList.size(); i++) {
							ListItem listItem = new ListItem(itemsList.get(i)[0],
									itemsList.get(i)[1], itemsList.get(i)[2],
									itemsList.get(i)[3]);
							nextTestItems.add(listItem);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {

						if (isFirstTime) {

							showImages();

							mainViewAnimator.setDisplayedChild(1);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute(new String[0]);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the prefetched lists into the current ones before loadImages(false) at the end
	 * refills the next lists.
	 */
	public final void showImages() {
		try {
			items.clear();

			for (int i = 0; i < nextItems.size(); i++) {
				items.add(nextItems.get(i));
			}

			testItems.clear();

			for (int i = 0; i < nextTestItems.size(); i++) {
				testItems.add(nextTestItems.get(i));
			}

			// gridImageIndex is uniform in [0, number of grid images) and listCorrectIndex in [0,
			// numberOfOptions).
			gridImageIndex = (int) (nextItems.size() * Math.random());

			listCorrectIndex = (int) (numberOfOptions * Math.random());

			// With a full set of distractors, numberOfOptions - 1 equals the list size, so the
			// last slot is an append. For example, with 3 options and distractors [d0, d1], index
			// 1 gives [d0, answer, d1] and index 2 gives [d0, d1, answer].
			if (listCorrectIndex == numberOfOptions - 1)
				testItems.add(items.get(gridImageIndex));
			else
				testItems.insertElementAt(items.get(gridImageIndex),
						listCorrectIndex);

			// Returns to mode 0, draws the memorize state and starts the countdown, which later
			// switches to mode 1.
			mode = 0;

			updateUI();

			showCounting();

			loadImages(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the screen for the current mode. Mode 0 rebuilds the whole layout, mode 1 covers one
	 * image and fills in the option labels, and mode 2 colours the answers and uncovers the image.
	 */
	public final void updateUI() {
		try {

			if (mode == 0) {
				ivContainer1.setBackgroundResource(R.drawable.bordered_background_transparent);
				ivContainer2.setBackgroundResource(R.drawable.bordered_background_transparent);
				ivContainer3.setBackgroundResource(R.drawable.bordered_background_transparent);
				ivContainer4.setBackgroundResource(R.drawable.bordered_background_transparent);

				tvLabelView.setText(getString(R.string.memorize_the_images));
				tvRef.setText(getString(R.string.memorize_the_images));

				// Option 0 shows only the learning-language label on two lines. Option 1 shows
				// only the native label, in black on two lines. Option 2 shows both on one line
				// each, with the native label in gray. Any other value leaves visibility as it
				// was.
				if (languageOption == 0) {
					tvNative1.setVisibility(View.GONE);
					tvNative2.setVisibility(View.GONE);
					tvNative3.setVisibility(View.GONE);
					tvNative4.setVisibility(View.GONE);

					tvLearning1.setVisibility(View.VISIBLE);
					tvLearning2.setVisibility(View.VISIBLE);
					tvLearning3.setVisibility(View.VISIBLE);
					tvLearning4.setVisibility(View.VISIBLE);

					tvLearning1.setMinLines(2);
					tvLearning2.setMinLines(2);
					tvLearning3.setMinLines(2);
					tvLearning4.setMinLines(2);

					tvLearning1.setMaxLines(2);
					tvLearning2.setMaxLines(2);
					tvLearning3.setMaxLines(2);
					tvLearning4.setMaxLines(2);
				} else if (languageOption == 1) {
					tvNative1.setVisibility(View.VISIBLE);
					tvNative2.setVisibility(View.VISIBLE);
					tvNative3.setVisibility(View.VISIBLE);
					tvNative4.setVisibility(View.VISIBLE);

					tvLearning1.setVisibility(View.GONE);
					tvLearning2.setVisibility(View.GONE);
					tvLearning3.setVisibility(View.GONE);
					tvLearning4.setVisibility(View.GONE);

					tvNative1.setMinLines(2);
					tvNative2.setMinLines(2);
					tvNative3.setMinLines(2);
					tvNative4.setMinLines(2);

					tvNative1.setMaxLines(2);
					tvNative2.setMaxLines(2);
					tvNative3.setMaxLines(2);
					tvNative4.setMaxLines(2);

					tvNative1.setTextColor(0xFF000000);
					tvNative2.setTextColor(0xFF000000);
					tvNative3.setTextColor(0xFF000000);
					tvNative4.setTextColor(0xFF000000);
				} else if (languageOption == 2) {
					tvNative1.setVisibility(View.VISIBLE);
					tvNative2.setVisibility(View.VISIBLE);
					tvNative3.setVisibility(View.VISIBLE);
					tvNative4.setVisibility(View.VISIBLE);

					tvLearning1.setVisibility(View.VISIBLE);
					tvLearning2.setVisibility(View.VISIBLE);
					tvLearning3.setVisibility(View.VISIBLE);
					tvLearning4.setVisibility(View.VISIBLE);

					tvLearning1.setMinLines(1);
					tvLearning2.setMinLines(1);
					tvLearning3.setMinLines(1);
					tvLearning4.setMinLines(1);

					tvLearning1.setMaxLines(1);
					tvLearning2.setMaxLines(1);
					tvLearning3.setMaxLines(1);
					tvLearning4.setMaxLines(1);

					tvNative1.setMinLines(1);
					tvNative2.setMinLines(1);
					tvNative3.setMinLines(1);
					tvNative4.setMinLines(1);

					tvNative1.setMaxLines(1);
					tvNative2.setMaxLines(1);
					tvNative3.setMaxLines(1);
					tvNative4.setMaxLines(1);

					tvNative1.setTextColor(0xFF666666);
					tvNative2.setTextColor(0xFF666666);
					tvNative3.setTextColor(0xFF666666);
					tvNative4.setTextColor(0xFF666666);
				}

				// Each image is read from disk as "vocab_" plus the item's file name in the VOCAB
				// folder, then scaled to imageSize.
				for (int i = 0; i < items.size(); i++) {
					File file = FileUtils.getFiftyLangFile(getActivity(),
							"VOCAB", "vocab_"
									+ items.get(i).imageFileName);

					Bitmap image = BitmapFactory.decodeFile(file
							.getAbsolutePath());

					image = ImageUtils.getResizeImage(image, imageSize,
							imageSize);

					switch (i) {
					case 0:
						imageView1.setImageBitmap(image);
						break;

					case 1:
						imageView2.setImageBitmap(image);
						break;

					case 2:
						imageView3.setImageBitmap(image);
						break;

					case 3:
						imageView4.setImageBitmap(image);
						break;

					default:
						break;
					}

				}

				// Clears the image views past the current item count so images from an earlier
				// round do not linger; with 2 images, views 3 and 4 are emptied, and with an empty
				// list, as after resetView, all four are.
				for (int i = items.size(); i < 4; i++) {
					switch (i) {
					case 0:
						imageView1.setImageBitmap(null);
						break;

					case 1:
						imageView2.setImageBitmap(null);
						break;

					case 2:
						imageView3.setImageBitmap(null);
						break;

					case 3:
						imageView4.setImageBitmap(null);
						break;

					default:
						break;
					}

				}

				// Options get a neutral background and empty text during memorizing, so the
				// answers are not visible before the countdown ends.
				for (int i = 0; i < testItems.size(); i++) {
					switch (i) {
					case 0:
						optionView1.setBackgroundResource(R.drawable.grid_item_background);
						tvNative1.setText("");
						tvLearning1.setText("");

						optionView1.setVisibility(View.VISIBLE);
						break;

					case 1:
						optionView2.setBackgroundResource(R.drawable.grid_item_background);
						tvNative2.setText("");
						tvLearning2.setText("");

						optionView2.setVisibility(View.VISIBLE);
						break;

					case 2:
						optionView3.setBackgroundResource(R.drawable.grid_item_background);
						tvNative3.setText("");
						tvLearning3.setText("");
						
						optionView3.setVisibility(View.VISIBLE);
						break;

					case 3:
						optionView4.setBackgroundResource(R.drawable.grid_item_background);
						tvNative4.setText("");
						tvLearning4.setText("");
						
						optionView4.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}
				}

				// Option slots beyond the option count are hidden, so a tap on them never reaches
				// testClicked.
				for (int i = testItems.size(); i < 4; i++) {
					switch (i) {
					case 0:
						optionView1.setVisibility(View.GONE);
						break;

					case 1:
						optionView2.setVisibility(View.GONE);
						break;

					case 2:
						optionView3.setVisibility(View.GONE);
						break;

					case 3:
						optionView4.setVisibility(View.GONE);
						break;

					default:
						break;
					}
				}

			} else if (mode == 1) {
				tvLabelView.setText(getString(R.string.what_is_missing));
				tvRef.setText(getString(R.string.what_is_missing));

				// Only the hidden image is covered; the other grid images stay visible as context.
				switch (gridImageIndex) {
				case 0:
					imageView1.setImageBitmap(bitmap);
					break;

				case 1:
					imageView2.setImageBitmap(bitmap);
					break;

				case 2:
					imageView3.setImageBitmap(bitmap);
					break;

				case 3:
					imageView4.setImageBitmap(bitmap);
					break;

				default:
					break;
				}

				// Labels are filled only now, and slot i shows testItems element i, which keeps
				// the tap index and listCorrectIndex aligned.
				for (int i = 0; i < testItems.size(); i++) {

					ListItem item = testItems.get(i);

					switch (i) {
					case 0:
						tvNative1.setText(item.nativeLable);
						tvLearning1.setText(item.targetLable);
						break;

					case 1:
						tvNative2.setText(item.nativeLable);
						tvLearning2.setText(item.targetLable);
						break;

					case 2:
						tvNative3.setText(item.nativeLable);
						tvLearning3.setText(item.targetLable);
						break;

					case 3:
						tvNative4.setText(item.nativeLable);
						tvLearning4.setText(item.targetLable);
						break;

					default:
						break;
					}
				}

			} else if (mode == 2) {
				tvLabelView.setText("");
				tvRef.setText("");

				// The correct slot always turns green; the tapped slot additionally turns red when
				// it was wrong.
				switch (listCorrectIndex) {
				case 0:
					optionView1.setBackgroundResource(R.drawable.grid_item_background_success);
					break;

				case 1:
					optionView2.setBackgroundResource(R.drawable.grid_item_background_success);
					break;

				case 2:
					optionView3.setBackgroundResource(R.drawable.grid_item_background_success);
					break;

				case 3:
					optionView4.setBackgroundResource(R.drawable.grid_item_background_success);
					break;

				default:
					break;
				}

				if (listCorrectIndex != clickedIndex) {
					switch (clickedIndex) {
					case 0:
						optionView1.setBackgroundResource(R.drawable.grid_item_background_error);
						break;

					case 1:
						optionView2.setBackgroundResource(R.drawable.grid_item_background_error);
						break;

					case 2:
						optionView3.setBackgroundResource(R.drawable.grid_item_background_error);
						break;

					case 3:
						optionView4.setBackgroundResource(R.drawable.grid_item_background_error);
						break;

					default:
						break;
					}
				}

				// The hidden image is reloaded from disk to uncover it, and its container gets a
				// green border.
				File file = FileUtils.getFiftyLangFile(getActivity(),
						"VOCAB", "vocab_"
								+ items.get(gridImageIndex).imageFileName);

				Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());
				Bitmap resizedImage = ImageUtils.getResizeImage(image, imageSize,
						imageSize);

				switch (gridImageIndex) {
				case 0:
					imageView1.setImageBitmap(resizedImage);
					ivContainer1
							.setBackgroundResource(R.drawable.bordered_background_green);
					break;

				case 1:
					imageView2.setImageBitmap(resizedImage);
					ivContainer2
							.setBackgroundResource(R.drawable.bordered_background_green);
					break;

				case 2:
					imageView3.setImageBitmap(resizedImage);
					ivContainer3
							.setBackgroundResource(R.drawable.bordered_background_green);
					break;

				case 3:
					imageView4.setImageBitmap(resizedImage);
					ivContainer4
							.setBackgroundResource(R.drawable.bordered_background_green);
					break;

				default:
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the grid list so that the following updateUI call clears all four image views.
	 */
	public final void resetView() {
		try {
			items.clear();

			updateUI();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the memorize countdown on a background task and switches to mode 1 when it ends.
	 */
	public final void showCounting() {
		try {
			new AsyncTask<String, String, String>() {
				public int counter;

				@Override
				public void onPreExecute() {
					try {
						counterView.setVisibility(View.VISIBLE);

						progressBar.setVisibility(View.VISIBLE);

						// counter is a field of the task, written by the background loop and read
						// by onProgressUpdate on the UI thread.
						counter = gameTime;

						// Progress is gameTime - counter, so it starts at 0; Math.min keeps it
						// from going above gameTime.
						int progress = Math.min(gameTime, gameTime - counter);
						progressBar.setMax(gameTime);

						progressBar.setProgress(progress);

					} catch (Exception e) {
						Log.i("DREG", "EX=" + Utils.getException(e));

					}
				}

				@Override
				public void onProgressUpdate(String... values) {
					try {
						if (counter > 0) {
							counterView.setText(Integer.toString(counter));

							int progress = Math.min(gameTime, gameTime
									- counter);
							progressBar.setProgress(progress);
						}
					} catch (Exception e) {
						Log.i("DREG", "EX=" + Utils.getException(e));

					}
				}

				@Override
				public String doInBackground(String... params) {
					try {
						// Publishes and then sleeps, so with gameTime 5 the view shows 5, 4, 3, 2
						// and 1, with progress 0 to 4, and ends after about 5 s. A gameTime of 0
						// skips the loop and goes straight to the question.
						while (counter > 0) {
							publishProgress(new String[0]);
							Thread.sleep(1000);
							counter--;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {
						progressBar.setVisibility(View.INVISIBLE);
						counterView.setVisibility(View.INVISIBLE);

						// Ending the countdown is the only step that moves the game into mode 1,
						// which enables taps.
						mode = 1;

						updateUI();
					} catch (Exception e) {
						Log.i("DREG", "EX=" + Utils.getException(e));

					}
				}
			}.execute(new String[0]);
		} catch (Exception e) {
			Log.i("DREG", "EX=" + Utils.getException(e));
			e.printStackTrace();
		}
	}

	/**
	 * Changes to the image count, option count or time only update fields, and they take effect at
	 * the next fetch or countdown. PLAY_GAME_SETTING_CHANGED_KEY restarts the whole session. Font
	 * factor keys resize the matching text right away.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {

			if ("NUMBER_OF_IMAGES_KEY".equals(key)) {
				numberOfImages = getSharedPreferences().getInt(
						"NUMBER_OF_IMAGES_KEY", 2);
			} else if ("NUMBER_OF_OPTIONS_KEY".equals(key)) {
				numberOfOptions = getSharedPreferences().getInt(
						"NUMBER_OF_OPTIONS_KEY", 3);
			} else if ("NUMBER_OF_SECS_KEY".equals(key)) {
				gameTime = getSharedPreferences().getInt("NUMBER_OF_SECS_KEY",
						5);
			} else if ("PLAY_GAME_SETTING_CHANGED_KEY".equals(key)) {

				reload();
			} else if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				float factor = getActivity()
						.getOtherTextFontSizeFactor();

				progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize3 * factor);
				counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
						* factor);
				scoreView
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
								* factor);

				settingButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSizeButtonDefault * factor);
				tvLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3
						* factor);
				tvRef.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor
						* textSize3);
			} else if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				sizeNative = textSize3
						* getActivity()
								.getNativeLangFontSizeFactor();
				tvNative1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				tvNative2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				tvNative3.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				tvNative4.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
			} else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				sizeLearning = textSize3
						* getActivity()
								.getLearningLangFontSizeFactor();
				tvLearning1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						sizeLearning);
				tvLearning2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						sizeLearning);
				tvLearning3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						sizeLearning);
				tvLearning4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						sizeLearning);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The score is the rounded percentage of right answers; for example, 7 right and 3 wrong gives
	 * "70 %". It is only reached after ten answers, so the divisor is never zero. The lesson index
	 * comes from args, defaulting to 0, and the timestamp key records when score data last
	 * changed.
	 */
	public final void saveData(String userName) {
		getActivity()
				.getDatabaseAccessor()
				.saveScore(
						userName,
						Integer.toString(Math.round(successCount * 100f
								/ (successCount + errorCount)))
								+ " %",
						Utils.getLearingLanguageCode(),
						Integer.toString(args.getInt(
								"LESSON_INDEX", 0)));
		Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME,
				System.currentTimeMillis());
	}

	/**
	 * One word row. The constructor arguments follow the column order of the database rows built
	 * in loadImages.
	 */
	public class ListItem {
		public String wordId;
		public String imageFileName;
		public String targetLable;
		public String nativeLable;

		public ListItem(String wordId, String imageFileName,
				String targetLable, String nativeLable) {
			this.wordId = wordId;
			this.imageFileName = imageFileName;
			this.targetLable = targetLable;
			this.nativeLable = nativeLable;
		}
	}
}
