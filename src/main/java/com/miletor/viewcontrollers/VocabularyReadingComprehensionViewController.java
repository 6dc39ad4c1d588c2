/*
 * Runs a multiple-choice vocabulary quiz for one topic: a prompt word in one language is shown
 * beside four candidate words in the other, one correct and three drawn as distractors. loadData
 * asks the database for ten random prompt words on a background task and resets the counters.
 * showWords fills the four slots and moves the correct word into a random one. onClick judges a
 * tap and hands off to animate, which shows the word's image, waits, and then either advances to
 * the next word or ends with a percentage score. The isBusy flag blocks taps while an answer is on
 * screen, and the items vector doubles as a session token, so tasks from a session replaced by
 * switchLanguage drop their results.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DialogUtils.OnDialogButtonClickListener;
import com.android.utils.DialogUtils.SpinnerProgressDialog;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Serves as the click listener for the four answer slots; the language switch and sound buttons
 * get their own anonymous listeners.
 */
public class VocabularyReadingComprehensionViewController extends AbstractViewController implements OnClickListener {

	/**
	 * Topic read from the constructor bundle; every database query in this class is scoped to it.
	 */
	public String topicId;

	/**
	 * One prompt word of the current session, built from a database row as (row[2], row[1],
	 * row[0]): lable is the text shown in wordView, and id is passed to the database to fetch that
	 * word's answer and distractors.
	 */
	public class ListItem {

		public String imageFileName;
		public String lable;
		public String id;

		public ListItem(String imageFileName, String lable, String id) {
			super();
			this.imageFileName = imageFileName;
			this.lable = lable;
			this.id = id;
		}
	}

	public float textSize2;
	public float textSize3;
	public float textSize4;
	public float textSize5;
	public float factorNative;
	public float factorLearning;

	public RelativeLayout relativeLayout1;
	public RelativeLayout relativeLayout2;
	public RelativeLayout relativeLayout3;
	public RelativeLayout relativeLayout4;

	public ImageView imageView1;
	public ImageView imageView2;
	public ImageView imageView3;
	public ImageView imageView4;

	public ImageView indImgView1;
	public ImageView indImgView2;
	public ImageView indImgView3;
	public ImageView indImgView4;

	public TextView textView1;
	public TextView textView2;
	public TextView textView3;
	public TextView textView4;

	public Button soundToggleButton;

	public String languageCode1;
	public String languageCode2;
	public Bundle args;

	/**
	 * Row for the right answer to the current prompt in languageCode2: [0] is the word id, [1] the
	 * text shown in a slot, and [2] the image name stored as that slot's image tag.
	 */
	public String[] correctData;
	/**
	 * Distractor rows with the same layout; showWords reads indexes 0 to 2, so three rows are
	 * expected.
	 */
	public List<String[]> incorrectData;

	public TextView titleTextView = null;
	public TextView wordView = null;

	/**
	 * Word id behind each slot, with slot 1 at index 0. It is kept in step with the slot texts and
	 * image tags, so the sound played on a tap matches the word in that slot.
	 */
	public final String[] ids = new String[4];

	/**
	 * Position of the current prompt in items; loadData resets it to 0, and only a correct answer
	 * advances it.
	 */
	public int currentIndex;
	/**
	 * Tap counts for the final score; a word answered wrong twice and then right adds two to
	 * inCorrectPressed and one to correctPressed.
	 */
	public int correctPressed;
	public int inCorrectPressed;

	public View mainViewContainer;
	public View mainView;
	public View container1;
	public View container2;
	public View container3;
	public View container4;

	/**
	 * Words of the current session. loadData swaps in a new Vector, and answer tasks compare their
	 * captured reference against this field to tell whether their session is still live.
	 */
	public Vector<ListItem> items = new Vector<VocabularyReadingComprehensionViewController.ListItem>();

	/**
	 * Sound file name pattern for the answer language, completed with a word id by String.format;
	 * for code DE and id 42 it gives DEvocab_0042.mp3.
	 */
	public String soundFileFormat;
	public boolean isAudioAvailable;

	/**
	 * Whether a tap also plays the word's audio; the sound button toggles it only when audio
	 * exists for languageCode2.
	 */
	public boolean isPlayingMode;

	public Typeface typeface1;
	public Typeface typeface2;

	/**
	 * Slot index 0 to 3 that holds the correct answer. It is drawn before showWords places the
	 * words, and onClick compares each tap against it.
	 */
	public int correctWordIndex;

	/**
	 * Set by animate while an answer is on screen and cleared by showWords or after a wrong
	 * answer; onClick ignores taps while it is true.
	 */
	public boolean isBusy;

	public VocabularyReadingComprehensionViewController(AbstractTabRootManager rootController,
			Bundle bundle) {
		// All setup shares one catch: an exception at any step prints its trace and skips the
		// remaining steps, loadData included.
		super(rootController, R.layout.rd_vocabulary_reading_comrehension);
		try {
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();
			factorNative = getActivity().getNativeLangFontSizeFactor();
			factorLearning = getActivity().getLearningLangFontSizeFactor();

			args = bundle;
			topicId = args.getString(Constants.KEY_TOPICS_ID);

			relativeLayout1 = (RelativeLayout) findViewById(R.id.relative_layout_1);
			relativeLayout2 = (RelativeLayout) findViewById(R.id.relative_layout_2);
			relativeLayout3 = (RelativeLayout) findViewById(R.id.relative_layout_3);
			relativeLayout4 = (RelativeLayout) findViewById(R.id.relative_layout_4);

			container1 = findViewById(R.id.cont_inner_1);
			container2 = findViewById(R.id.cont_inner_2);
			container3 = findViewById(R.id.cont_inner_3);
			container4 = findViewById(R.id.cont_inner_4);

			imageView1 = (ImageView) findViewById(R.id.image_1);
			imageView2 = (ImageView) findViewById(R.id.image_2);
			imageView3 = (ImageView) findViewById(R.id.image_3);
			imageView4 = (ImageView) findViewById(R.id.image_4);

			indImgView1 = (ImageView) findViewById(R.id.ind_img_1);
			indImgView2 = (ImageView) findViewById(R.id.ind_img_2);
			indImgView3 = (ImageView) findViewById(R.id.ind_img_3);
			indImgView4 = (ImageView) findViewById(R.id.ind_img_4);

			textView1 = (TextView) findViewById(R.id.text_view_1);
			textView2 = (TextView) findViewById(R.id.text_view_2);
			textView3 = (TextView) findViewById(R.id.text_view_3);
			textView4 = (TextView) findViewById(R.id.text_view_4);

			soundToggleButton = (Button) findViewById(R.id.sound_button);

			mainView = findViewById(R.id.main_view);
			mainViewContainer = findViewById(R.id.main_view_container);

			relativeLayout1.setOnClickListener(this);
			relativeLayout2.setOnClickListener(this);
			relativeLayout3.setOnClickListener(this);
			relativeLayout4.setOnClickListener(this);

			// title
			titleTextView = (TextView) findViewById(R.id.title_text_view);
			wordView = (TextView) findViewById(R.id.word_view);
			titleTextView.setText(args.getString(Constants.KEY_TOPICS_NAME));
			// The title is always sized with the native factor, even after a switch;
			// onSharedPreferenceChanged reapplies this size when that factor changes.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);

			// For these native language codes the title gets the typeface from
			// Utils.getTypeface(); for any other code it keeps the layout's typeface.
			String lang = Utils.getUserNativeLanguageCode();
			if ("KA".equals(lang)
					|| "HI".equals(lang)
					|| "AR".equals(lang)
					|| "FA".equals(lang)
					|| "UR".equals(lang)
					|| "HE".equals(lang)
					|| "MR".equals(lang)
					|| "TE".equals(lang)
					|| "BN".equals(lang)
					|| "TH".equals(lang)) {
				titleTextView.setTypeface(Utils.getTypeface());
			}

			// languageCode1 is the prompt side and languageCode2 the answer side; switchLanguage
			// swaps them.
			languageCode1 = Utils.getUserNativeLanguageCode();
			languageCode2 = Utils.getLearingLanguageCode();

			soundFileFormat = languageCode2 + "vocab_%04d.mp3";
			// Audio is offered only when the answer language appears in
			// Constants.VOCABULARY_AUDIOS.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);

			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);

			findViewById(R.id.button_switch).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					VocabularyReadingComprehensionViewController.this.switchLanguage();
				}

			});

			soundToggleButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without audio the button never enters playing mode and only shows a notice.
					if (isAudioAvailable) {
						isPlayingMode = !isPlayingMode;
						handleMode();
					} else {
						DialogUtils.showAlertMessage(getActivity(),
								StringUtils.getStringSoundWillBeAvailableSoon());
					}
				}
			});

			// Playing mode starts on whenever audio exists, and handleMode then sets the matching
			// button icon.
			isPlayingMode = isAudioAvailable;

			handleMode();

			// loadData comes last because it reads the language codes, typefaces and font factors
			// set above.
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			LinearLayout.LayoutParams param;

			// containers
			param = (LinearLayout.LayoutParams) mainViewContainer.getLayoutParams();
			// Weights come from integer resources, so a configuration change can pick values from
			// a different qualifier set. Each cast assumes the view sits in a LinearLayout; any
			// other parent throws into the catch below.
			param.weight = getResources().getInteger(R.integer.vocab_comp_hori);
			mainViewContainer.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) mainView.getLayoutParams();
			param.weight = getResources().getInteger(R.integer.list_verti);
			mainView.setLayoutParams(param);

			// All four containers get the same weight from vocab_icon_verti and all four images
			// the same weight from vocab_icon_hori, which keeps the slots the same size.
			int iconVerticalSize = getResources().getInteger(R.integer.vocab_icon_verti);
			int iconHorizontalSize = getResources().getInteger(R.integer.vocab_icon_hori);

			param = (LinearLayout.LayoutParams) container1.getLayoutParams();
			param.weight = iconVerticalSize;
			container1.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) container2.getLayoutParams();
			param.weight = iconVerticalSize;
			container2.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) container3.getLayoutParams();
			param.weight = iconVerticalSize;
			container3.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) container4.getLayoutParams();
			param.weight = iconVerticalSize;
			container4.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) imageView1.getLayoutParams();
			param.weight = iconHorizontalSize;
			imageView1.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) imageView2.getLayoutParams();
			param.weight = iconHorizontalSize;
			imageView2.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) imageView3.getLayoutParams();
			param.weight = iconHorizontalSize;
			imageView3.setLayoutParams(param);

			param = (LinearLayout.LayoutParams) imageView4.getLayoutParams();
			param.weight = iconHorizontalSize;
			imageView4.setLayoutParams(param);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the prompt and answer languages and restarts the session, since the current words,
	 * distractors and counters all belong to the old direction.
	 */
	public final void switchLanguage() {

		try {
			String tmp = languageCode1;
			languageCode1 = languageCode2;
			languageCode2 = tmp;

			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);

			soundFileFormat = languageCode2 + "vocab_%04d.mp3";
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);

			// Playing mode is forced off when the new answer language has no audio, but it is not
			// turned back on when audio becomes available; that takes a press of the sound button.
			if (!isAudioAvailable) {
				isPlayingMode = false;
				handleMode();
			}

			// loadData resets the counters, so the final score covers only taps made after the
			// switch.
			loadData();

			DialogUtils.showToast(getActivity(), StringUtils.getStringLanguageSwitched(),
					Toast.LENGTH_SHORT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The prompt word uses textSize4 and the four options use textSize2, each scaled by the factor
	 * of the language it is shown in. While languageCode1 is still the native code, the prompt is
	 * native and the options are in the learning language; after a switch the two factors trade
	 * places.
	 */
	public final void handleFontSize() {
		try {
			if (languageCode1.equals(Utils.getUserNativeLanguageCode())) {
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize4);
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
			} else {
				wordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize4);
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void loadData() {
		try {

			// Runs in three stages: a UI reset on the main thread, database reads off it, and slot
			// filling back on the main thread.
			new AsyncTask<String, String, String>() {

				public SpinnerProgressDialog spinnerProgressDialog;

				@Override
				public void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();

					// Counters and texts are cleared before the fetch, so the spinner covers an
					// empty board rather than the old session's words.
					currentIndex = 0;
					correctPressed = 0;
					inCorrectPressed = 0;

					wordView.setText("");
					textView1.setText("");
					textView2.setText("");
					textView3.setText("");
					textView4.setText("");

					// The prompt text takes the prompt language's typeface, and the options take
					// the answer language's.
					wordView.setTypeface(typeface1);
					textView1.setTypeface(typeface2);
					textView2.setTypeface(typeface2);
					textView3.setTypeface(typeface2);
					textView4.setTypeface(typeface2);

					// Sizes are recomputed here because switchLanguage reaches this path after
					// swapping the codes.
					handleFontSize();

					// items is replaced here and filled from doInBackground, so it is a Vector.
					// An answer task of the previous session sees the new list and drops its
					// result. Calling loadData again while a load is still running can
					// interleave two fills.
					items = new Vector<ListItem>();
				}

				@Override
				public String doInBackground(String... params) {
					try {
						// 10 words per session
						List<String[]> randomWords = getActivity().getDatabaseAccessor()
								.getVocabularyRandomWords(topicId, languageCode1, 10);

						// Each row is [id, text, image name], and ListItem receives the three in
						// reverse order.
						for (int i = 0; i < randomWords.size(); i += 1) {
							items.add(new ListItem(randomWords.get(i)[2], randomWords.get(i)[1],
									randomWords.get(i)[0]));
						}

						// Only the first prompt's answers are fetched here; animate fetches them
						// for each later word.
						if (items.size() > 0) {
							// 3 incorrect answers
							incorrectData = getActivity()
									.getDatabaseAccessor()
									.getVocabularyRandomWords(topicId, languageCode2,
											items.get(currentIndex).id, 3);
							// the correct answer for the current word
							correctData = getActivity()
									.getDatabaseAccessor()
									.getVocabularyWord(topicId, languageCode2,
											items.get(currentIndex).id);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {
						if (items.size() > 0) {
							wordView.setText(items.get(currentIndex).lable);
							// place correct word at random position
							correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());

							showWords();
							// The slots are re-enabled because an earlier empty load may have
							// disabled them.
							relativeLayout1.setEnabled(true);
							relativeLayout2.setEnabled(true);
							relativeLayout3.setEnabled(true);
							relativeLayout4.setEnabled(true);
						}
						spinnerProgressDialog.dismiss();
						// An empty topic leaves all four slots disabled until a later load, e.g.
						// after switchLanguage, finds words.
						if (items.size() == 0) {
							// Disabling click

							relativeLayout1.setEnabled(false);
							relativeLayout2.setEnabled(false);
							relativeLayout3.setEnabled(false);
							relativeLayout4.setEnabled(false);
							DialogUtils.showAlertMessage(getActivity(),
									getString(R.string.no_word_found));

						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the four slots to the unanswered look and then fills them: the correct word goes
	 * first into slot 1 and distractors 0 to 2 into slots 2 to 4, after which the switch moves the
	 * correct word to slot correctWordIndex + 1 by swapping it with the distractor there.
	 */
	public final void showWords() {
		try {

			// The background, image and indicator resets undo what onClick and animate changed for
			// the previous word.
			relativeLayout1.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
			relativeLayout2.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
			relativeLayout3.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
			relativeLayout4.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);

			imageView1.setImageBitmap(null);
			imageView2.setImageBitmap(null);
			imageView3.setImageBitmap(null);
			imageView4.setImageBitmap(null);

			indImgView1.setVisibility(View.VISIBLE);
			indImgView2.setVisibility(View.VISIBLE);
			indImgView3.setVisibility(View.VISIBLE);
			indImgView4.setVisibility(View.VISIBLE);

			indImgView1.setImageResource(R.drawable.icon_question);
			indImgView2.setImageResource(R.drawable.icon_question);
			indImgView3.setImageResource(R.drawable.icon_question);
			indImgView4.setImageResource(R.drawable.icon_question);

			indImgView1.setVisibility(View.VISIBLE);
			indImgView2.setVisibility(View.VISIBLE);
			indImgView3.setVisibility(View.VISIBLE);
			indImgView4.setVisibility(View.VISIBLE);

			// The prompt stays red until a correct tap turns it green in onClick.
			wordView.setTextColor(Color.RED);

			textView1.setTextColor(Color.BLACK);
			textView2.setTextColor(Color.BLACK);
			textView3.setTextColor(Color.BLACK);
			textView4.setTextColor(Color.BLACK);

			textView1.setText(correctData[1]); // place correct word at index = 0
			textView2.setText(incorrectData.get(0)[1]);
			textView3.setText(incorrectData.get(1)[1]);
			textView4.setText(incorrectData.get(2)[1]);

			// Image tags carry each word's image name; animate reads the tag to load the picture
			// for the tapped slot.
			imageView1.setTag(correctData[2]);
			imageView2.setTag(incorrectData.get(0)[2]);
			imageView3.setTag(incorrectData.get(1)[2]);
			imageView4.setTag(incorrectData.get(2)[2]);

			ids[0] = correctData[0];
			ids[1] = incorrectData.get(0)[0];
			ids[2] = incorrectData.get(1)[0];
			ids[3] = incorrectData.get(2)[0];

			// swap the correct word with the one at its random position
			switch (correctWordIndex) {
			// For correctWordIndex 2, slot 1 gets distractor 1 and slot 3 gets the correct word,
			// which leaves distractor 0 in slot 2 and distractor 2 in slot 4; case 0 keeps the
			// starting layout. Text, tag and id move together, so a slot's sound and image always
			// match its text.
			case 1:
				textView1.setText(incorrectData.get(0)[1]);
				textView2.setText(correctData[1]);

				imageView1.setTag(incorrectData.get(0)[2]);
				imageView2.setTag(correctData[2]);

				ids[0] = incorrectData.get(0)[0];
				ids[1] = correctData[0];

				break;
			case 2:
				textView1.setText(incorrectData.get(1)[1]);
				textView3.setText(correctData[1]);

				imageView1.setTag(incorrectData.get(1)[2]);
				imageView3.setTag(correctData[2]);

				ids[0] = incorrectData.get(1)[0];
				ids[2] = correctData[0];

				break;
			case 3:
				textView1.setText(incorrectData.get(2)[1]);
				textView4.setText(correctData[1]);

				imageView1.setTag(incorrectData.get(2)[2]);
				imageView4.setTag(correctData[2]);

				ids[0] = incorrectData.get(2)[0];
				ids[3] = correctData[0];

				break;

			default:
				break;
			}

			// Clearing isBusy here reopens taps once the new word is on screen.
			isBusy = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the sound button's icon depends on this; playback is decided per tap in onClick.
	 */
	public final void handleMode() {
		try {
			if (isPlayingMode) {
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_on);
			} else {
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_off);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The four cases differ only in slot index: each may play the slot's word, colors the slot
	 * green or red, and hands off to animate.
	 */
	@Override
	public void onClick(View v) {
		try {
			if (!isBusy) {
				boolean isCorrectAnswer = false;
				switch (v.getId()) {

				case R.id.relative_layout_1:
					// The file is looked up for languageCode2 and named from this slot's id
					// through soundFileFormat, so id 7 fills the pattern with 0007. The completion
					// callback passed here does nothing.
					if (isAudioAvailable && isPlayingMode) { // Play sound of this word
						Utils.playFile(
								FileUtils.getFiftyLangFile(getActivity(), languageCode2,
										String.format(Locale.ENGLISH, soundFileFormat,
												Integer.parseInt(ids[0]))), getActivity(),
								new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					// Slot 1 is index 0, so it is right only when the correct word stayed in its
					// starting slot.
					if (correctWordIndex == 0) { // Correct Ans
						isCorrectAnswer = true;
					}

					if (isCorrectAnswer) {
						// 0xFF009900 is an opaque green, applied to the prompt only on a correct
						// tap.
						wordView.setTextColor(0xFF009900);

						indImgView1.setImageResource(R.drawable.icon_yes);
						relativeLayout1.setBackgroundResource(R.drawable.green_background);

					} else {
						indImgView1.setImageResource(R.drawable.icon_no);
						relativeLayout1.setBackgroundResource(R.drawable.red_background);
					}
					// White text stays readable on either the green or the red background.
					textView1.setTextColor(Color.WHITE);

					// A correct answer holds the board for about three seconds before the next
					// word. A wrong one passes 100, which the one-second indicator wait already
					// exceeds, so the slot frees after about one second.
					animate(imageView1, indImgView1, isCorrectAnswer ? 3000 : 100, isCorrectAnswer);
					break;

				case R.id.relative_layout_2:

					if (isAudioAvailable && isPlayingMode) { // Play sound of this word

						Utils.playFile(
								FileUtils.getFiftyLangFile(getActivity(), languageCode2,
										String.format(Locale.ENGLISH, soundFileFormat,
												Integer.parseInt(ids[1]))), getActivity(),
								new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					// Same test as slot 1, with slot 2 as index 1.
					if (correctWordIndex == 1) { // Correct Ans
						isCorrectAnswer = true;
					}

					if (isCorrectAnswer) {
						wordView.setTextColor(0xFF009900);

						indImgView2.setImageResource(R.drawable.icon_yes);
						relativeLayout2.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView2.setImageResource(R.drawable.icon_no);
						relativeLayout2.setBackgroundResource(R.drawable.red_background);
					}
					textView2.setTextColor(Color.WHITE);

					animate(imageView2, indImgView2, isCorrectAnswer ? 3000 : 100, isCorrectAnswer);
					break;

				case R.id.relative_layout_3:

					if (isAudioAvailable && isPlayingMode) { // Play sound of this word

						Utils.playFile(
								FileUtils.getFiftyLangFile(getActivity(), languageCode2,
										String.format(Locale.ENGLISH, soundFileFormat,
												Integer.parseInt(ids[2]))), getActivity(),
								new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					if (correctWordIndex == 2) { // Correct Ans
						isCorrectAnswer = true;
					}

					if (isCorrectAnswer) {
						wordView.setTextColor(0xFF009900);

						indImgView3.setImageResource(R.drawable.icon_yes);
						relativeLayout3.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView3.setImageResource(R.drawable.icon_no);
						relativeLayout3.setBackgroundResource(R.drawable.red_background);
					}
					textView3.setTextColor(Color.WHITE);

					animate(imageView3, indImgView3, isCorrectAnswer ? 3000 : 100, isCorrectAnswer);
					break;

				case R.id.relative_layout_4:

					if (isAudioAvailable && isPlayingMode) { // Play sound of this word

						Utils.playFile(
								FileUtils.getFiftyLangFile(getActivity(), languageCode2,
										String.format(Locale.ENGLISH, soundFileFormat,
												Integer.parseInt(ids[3]))), getActivity(),
								new OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
					}

					if (correctWordIndex == 3) { // Correct Ans
						isCorrectAnswer = true;
					}

					if (isCorrectAnswer) {
						wordView.setTextColor(0xFF009900);

						indImgView4.setImageResource(R.drawable.icon_yes);
						relativeLayout4.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView4.setImageResource(R.drawable.icon_no);
						relativeLayout4.setBackgroundResource(R.drawable.red_background);
					}
					textView4.setTextColor(Color.WHITE);

					animate(imageView4, indImgView4, isCorrectAnswer ? 3000 : 100,
							isCorrectAnswer);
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
	 * Counts the answer, shows the word's image in the tapped slot, and hides the indicator after
	 * one second. A correct answer then fetches the next word, or ends the session after the
	 * last loaded word. isBusy stays true the whole time, so no second answer can be counted.
	 */
	public final void animate(ImageView imView, ImageView indImView, final int delayTime,
			final boolean isCorrect) {
		try {

			if (isCorrect) {
				correctPressed += 1;
			} else {
				inCorrectPressed += 1;
			}

			// Set before any waiting, so a second tap during the image display is ignored; only a
			// wrong-answer finish or showWords clears it.
			isBusy = true;
			// The picture is scaled to a square that fits the slot's smaller side, read from the
			// view's current laid-out size.
			int size = Math.min(imView.getWidth(), imView.getHeight());
			// The tag set in showWords names the image, which is loaded from the VOCAB folder as
			// vocab_ plus that name. The decode runs on the main thread before the task starts.
			final Bitmap bitmap = Utils.getResizeImage(BitmapFactory.decodeFile(FileUtils
					.getFiftyLangFile(getActivity(), "VOCAB", "vocab_" + imView.getTag())
					.getAbsolutePath()), size, size);

			new AsyncTask<String, String, String>() {

				public boolean hasMoreExercise;
				// Captures the session's list at the time of the answer, for the check after the
				// wait.
				public Vector<ListItem> session = items;

				@Override
				public void onPreExecute() {
					try {

						imView.setImageBitmap(bitmap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onProgressUpdate(String... values) {
					try {
						// Runs after the first one-second sleep and hides the yes or no icon, so
						// the word's picture shows alone.
						indImView.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public String doInBackground(String... params) {
					try {
						long stampTime = System.currentTimeMillis();
						Thread.sleep(1000); // keep the answer indicator visible for a second
						publishProgress();

						// Only a correct answer in a live session advances; a wrong answer leaves
						// currentIndex on the same word for another try.
						if (isCorrect && session == items) {

							// currentIndex runs over the loaded words: 0..9 for a ten-word session,
							// fewer when the topic has fewer words.
							hasMoreExercise = currentIndex < items.size() - 1; // up to 10 words in each session
							// With ten items the last word is index 9. At currentIndex 9 the test
							// 9 < 9 fails and the session ends; at 8 it moves to 9 and fetches
							// that word's answers here, off the main thread.
							if (hasMoreExercise) {
								currentIndex += 1;
								incorrectData = getActivity()
										.getDatabaseAccessor()
										.getVocabularyRandomWords(topicId, languageCode2,
												items.get(currentIndex).id, 3);
								correctData = getActivity()
										.getDatabaseAccessor()
										.getVocabularyWord(topicId, languageCode2,
												items.get(currentIndex).id);
							}
						}

						// The wait is measured from the start, so database time counts toward it.
						// For delay 3000, with 1000 ms slept and 200 ms spent fetching, another
						// 1800 ms is slept; for delay 100 the result is negative and no sleep
						// follows.
						long pastTime = System.currentTimeMillis() - stampTime;
						pastTime = delayTime - pastTime;
						if (pastTime > 0) {
							Thread.sleep(pastTime);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {
						if (session != items) {
							return; // a language switch has started a new session
						}
						if (isCorrect) {
							// Mirrors the first load's post step for the next word: pick a slot,
							// then call showWords, which also clears isBusy.
							if (hasMoreExercise) {

								wordView.setText(items.get(currentIndex).lable);
								// place correct word at random position
								correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());

								showWords();
							} else {
								// The score is the integer percent of correct taps among all taps;
								// 10 correct and 5 wrong gives 1000 / 15 = 66, shown as 66 / 100.
								// The divisor is at least one because this branch follows a
								// correct tap, and isBusy stays set, so the board takes no more
								// taps.
								showAlertMessage(
										getActivity(),
										StringUtils.getStringSessionCompleted(),
										StringUtils.getStringYourScore(Integer
												.toString(correctPressed * 100
														/ (correctPressed + inCorrectPressed))
												+ " / 100"));
							}
						} else {

							// After a wrong answer the same word stays up with its red slot, and
							// taps are accepted again.
							isBusy = false;
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the two-line end-of-session alert; its button closes the dialog and then finishes this
	 * controller.
	 */
	public void showAlertMessage(Context context, String msg, String msg2) {
		DialogUtils.showAlertMessage(context, msg, msg2, new OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				finish();
				
			}
		});
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		try {
			// Only the two font-factor keys are handled, and other preference changes are ignored.
			// The native factor also drives the title size, so that size is reapplied here.
			if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				factorNative = getActivity().getNativeLangFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);
				handleFontSize();
			} else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				factorLearning = getActivity().getLearningLangFontSizeFactor();
				handleFontSize();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
