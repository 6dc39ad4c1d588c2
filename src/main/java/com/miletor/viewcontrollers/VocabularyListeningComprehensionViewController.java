/*
 * A listening vocabulary quiz: the app plays a word's audio in the question language
 * (languageCode1), and the user picks its meaning from four tiles in the answer language
 * (languageCode2). The constructor binds views and listeners, then calls loadData, which fetches
 * up to ten random topic words in the background, along with the correct row and three distractor
 * rows for the current word. showWords fills the tiles and moves the correct answer to a random
 * slot. A tap counts only after the question audio has finished (isListened) and while no answer
 * animation runs (isBusy); animate then scores the tap and, on a correct answer, loads the next
 * word. switchLanguage swaps the two codes and restarts the session, and answer tasks compare
 * their captured list with items to drop stale results.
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
import com.android.utils.DialogUtils.SpinnerProgressDialog;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class VocabularyListeningComprehensionViewController extends AbstractViewController implements OnClickListener{

	/**
	 * Arguments passed to the constructor; they supply the topic id and the topic name shown as
	 * the title.
	 */
	public Bundle args;

	public String topicId;

	public RelativeLayout relativeLayout1;
	public RelativeLayout relativeLayout2;
	public RelativeLayout relativeLayout3;
	public RelativeLayout relativeLayout4;

	public View mainView;
	public View mainViewContainer;
	public View container1;
	public View container2;
	public View container3;
	public View container4;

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

	/**
	 * Row for the current word in the answer language: [0] id, [1] label text, [2] image name used
	 * as a tile tag.
	 */
	public String[] correctData;
	/**
	 * Distractor rows with the same layout as correctData; showWords reads exactly indices 0 to 2.
	 */
	public List<String[]> incorrectData;

	/**
	 * The current session's words; its identity doubles as a session token, because loadData
	 * replaces it and animate compares against it.
	 */
	public Vector<ListItem> items = new Vector<VocabularyListeningComprehensionViewController.ListItem>();

	/**
	 * Position in items of the word being asked; reset to 0 by loadData and advanced only after a
	 * correct answer.
	 */
	public int currentIndex;
	/**
	 * Tap counters for the score; each tap counts once, so retries after a wrong tap add to
	 * inCorrectPressed.
	 */
	public int correctPressed;
	public int inCorrectPressed;
	/**
	 * True from a tile tap until its animation task unlocks it or showWords runs again; taps are
	 * ignored meanwhile.
	 */
	public boolean isBusy;

	public Button topPlayButton = null;
	public Button soundToggleButton;

	public TextView titleTextView = null;

	/**
	 * Tile slot (0 to 3) that holds the correct word; ids[correctWordIndex] is also the id whose
	 * question audio is played.
	 */
	public int correctWordIndex;

	/**
	 * Word id per tile slot in display order; used to build the audio file names for the question
	 * and the tapped answer.
	 */
	public final String[] ids = new String[4];
	/**
	 * When true, tapping a tile also plays that word's audio in the answer language.
	 */
	public boolean isPlayingMode;
	/**
	 * Set by the question audio's completion callback; showWords clears it, so each new question
	 * must be heard first.
	 */
	public boolean isListened;

	/**
	 * Answer language; starts as the user's native code, and switchLanguage exchanges it with
	 * languageCode1.
	 */
	public String languageCode2;
	public String languageCode1;

	/**
	 * Language prefix plus a four-digit zero-padded id, so id 37 gives the code followed by
	 * vocab_0037.mp3.
	 */
	public String answerSoundFileFormat;
	public String questionSoundFileFormat;
	/**
	 * Whether the answer language appears in Constants.VOCABULARY_AUDIOS; recomputed on every
	 * language switch.
	 */
	public boolean isAudioAvailable;
	public Typeface typeface1;
	public Typeface typeface2;

	/**
	 * Pixel text sizes from the activity; the font factors multiply them before use.
	 */
	public float textSize2;
	public float textSize3;
	public float textSize4;
	public float textSize5;

	public float factorNative;
	public float factorLearning;

	/**
	 * All setup runs inside one try, so an exception partway through leaves the remaining views
	 * unbound and is only printed.
	 */
	public VocabularyListeningComprehensionViewController(
			AbstractTabRootManager rootMgr, Bundle args) {
		super(rootMgr, R.layout.rd_vocabulary_listening_comrehension);

		try{
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();

			factorNative = getActivity().getNativeLangFontSizeFactor();
			factorLearning = getActivity().getLearningLangFontSizeFactor();

			this.args = args;

			topicId = this.args.getString(Constants.KEY_TOPICS_ID);

			mainView = findViewById(R.id.main_view);
			mainViewContainer  = findViewById(R.id.main_view_container);

			relativeLayout1 = (RelativeLayout)findViewById(R.id.relative_layout_1);
			relativeLayout2 = (RelativeLayout)findViewById(R.id.relative_layout_2);
			relativeLayout3 = (RelativeLayout)findViewById(R.id.relative_layout_3);
			relativeLayout4 = (RelativeLayout)findViewById(R.id.relative_layout_4);

			container1 = findViewById(R.id.cont_inner_1);
			container2 = findViewById(R.id.cont_inner_2);
			container3 = findViewById(R.id.cont_inner_3);
			container4 = findViewById(R.id.cont_inner_4);

			imageView1 = (ImageView)findViewById(R.id.image_1);
			imageView2 = (ImageView)findViewById(R.id.image_2);
			imageView3 = (ImageView)findViewById(R.id.image_3);
			imageView4 = (ImageView)findViewById(R.id.image_4);

			indImgView1 = (ImageView)findViewById(R.id.ind_img_1);
			indImgView2 = (ImageView)findViewById(R.id.ind_img_2);
			indImgView3 = (ImageView)findViewById(R.id.ind_img_3);
			indImgView4 = (ImageView)findViewById(R.id.ind_img_4);

			textView1 = (TextView)findViewById(R.id.text_view_1);
			textView2 = (TextView)findViewById(R.id.text_view_2);
			textView3 = (TextView)findViewById(R.id.text_view_3);
			textView4 = (TextView)findViewById(R.id.text_view_4);

			soundToggleButton = (Button)findViewById(R.id.sound_button);
			topPlayButton = (Button)findViewById(R.id.top_image_button);
			titleTextView = (TextView)findViewById(R.id.title_text_view);

			titleTextView.setText(this.args.getString(Constants.KEY_TOPICS_NAME));

			// Sizes are applied in pixels, since the activity's sizes are used unconverted; the
			// title always uses the native factor.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);

			topPlayButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					playButtonClicked();
				}
			});

			relativeLayout1.setOnClickListener(this);
			relativeLayout2.setOnClickListener(this);
			relativeLayout3.setOnClickListener(this);
			relativeLayout4.setOnClickListener(this);

			String code = Utils.getUserNativeLanguageCode();

			// For these native codes only, the title gets the typeface from Utils.getTypeface()
			// rather than the layout default.
			if("KA".equals(code) || "HI".equals(code) || "AR".equals(code) || "FA".equals(code) || "UR".equals(code)
					|| "HE".equals(code) || "MR".equals(code) || "TE".equals(code) || "BN".equals(code)
					|| "TH".equals(code)) {
				titleTextView.setTypeface(Utils.getTypeface());
			}

			languageCode2 = Utils.getUserNativeLanguageCode();
			languageCode1 = Utils.getLearingLanguageCode();
			answerSoundFileFormat = languageCode2 + "vocab_%04d.mp3";
			questionSoundFileFormat = languageCode1 + "vocab_%04d.mp3";
			// Availability depends on the answer language, because only answer audio is gated by
			// this flag in the tap handler.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);

			findViewById(R.id.button_switch).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					switchLanguage();
				}
			});

			soundToggleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The mode can only be toggled while answer audio exists; otherwise it stays
					// as it is and an alert is shown.
					if(isAudioAvailable) {
						isPlayingMode = !isPlayingMode;
						handleMode();	
					} else {
						DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
					}
				}

			});

			// Playing mode starts on exactly when audio is available; handleMode runs before the
			// load, so the icon matches from the start.
			isPlayingMode = isAudioAvailable;
			isListened = false;
			handleMode();
			loadData();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-reads the layout weights from integer resources, which resolve per configuration, and
	 * reapplies them. Each setLayoutParams call makes the view lay out again after its params were
	 * changed in place. The casts require LinearLayout parents.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			((LinearLayout.LayoutParams) mainViewContainer.getLayoutParams()).weight = getResources().getInteger(R.integer.vocab_comp_hori);
			mainViewContainer.setLayoutParams(mainViewContainer.getLayoutParams());

			((LinearLayout.LayoutParams) mainView.getLayoutParams()).weight = getResources().getInteger(R.integer.list_verti);
			mainView.setLayoutParams(mainView.getLayoutParams());

			int vertical = getResources().getInteger(R.integer.vocab_icon_verti);
			int hontal = getResources().getInteger(R.integer.vocab_icon_hori);

			((LinearLayout.LayoutParams) container1.getLayoutParams()).weight = vertical;
			container1.setLayoutParams(container1.getLayoutParams());

			((LinearLayout.LayoutParams) container2.getLayoutParams()).weight = vertical;
			container2.setLayoutParams(container2.getLayoutParams());

			((LinearLayout.LayoutParams) container3.getLayoutParams()).weight = vertical;
			container3.setLayoutParams(container3.getLayoutParams());

			((LinearLayout.LayoutParams) container4.getLayoutParams()).weight = vertical;
			container4.setLayoutParams(container4.getLayoutParams());

			((LinearLayout.LayoutParams) imageView1.getLayoutParams()).weight = hontal;
			imageView1.setLayoutParams(imageView1.getLayoutParams());

			((LinearLayout.LayoutParams) imageView2.getLayoutParams()).weight = hontal;
			imageView2.setLayoutParams(imageView2.getLayoutParams());

			((LinearLayout.LayoutParams) imageView3.getLayoutParams()).weight = hontal;
			imageView3.setLayoutParams(imageView3.getLayoutParams());

			((LinearLayout.LayoutParams) imageView4.getLayoutParams()).weight = hontal;
			imageView4.setLayoutParams(imageView4.getLayoutParams());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the question-language audio for the word in the correct slot; only its completion sets
	 * isListened, which unlocks the tiles. Before the first load the ids are null, so parseInt
	 * throws and the exception is printed.
	 */
	public final void playButtonClicked() {
		try {
			File file = FileUtils.getFiftyLangFile(getActivity(),languageCode1, String.format(Locale.ENGLISH, questionSoundFileFormat,
					Integer.parseInt(ids[correctWordIndex])));

			Utils.playFile(file, getActivity(), new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					isListened = true;
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Swaps the question and answer languages and recomputes everything derived from them. Missing
	 * audio forces playing mode off, but available audio leaves the mode unchanged. loadData then
	 * restarts from the first word with zeroed scores.
	 */
	public final void switchLanguage() {
		try {
			String temp = languageCode1;
			languageCode1 = languageCode2;
			languageCode2 = temp;
			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);
			answerSoundFileFormat = languageCode2 + "vocab_%04d.mp3";
			questionSoundFileFormat = languageCode1 + "vocab_%04d.mp3";
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode2);
			if(!isAudioAvailable) {
				isPlayingMode = false;
				handleMode();
			}
			loadData();

			DialogUtils.showToast(getActivity(), StringUtils.getStringLanguageSwitched(), Toast.LENGTH_SHORT);

		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tiles show the answer language, so when the question language is the native one, the tiles
	 * are in the learning language and use factorLearning; otherwise they use factorNative.
	 */
	public final void handleFontSize() {
		try {
			if(languageCode1.equals(Utils.getUserNativeLanguageCode())) {
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorLearning * textSize2);
			} else {
				textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
				textView4.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize2);
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Starts a new session. onPreExecute resets state on the UI thread, doInBackground runs the
	 * database queries, and onPostExecute shows the first question or, if no words were found, an
	 * alert.
	 */
	public final void loadData() {
		try {
			new AsyncTask<String, String, String>() {
				private SpinnerProgressDialog spinnerProgressDialog;

				protected void onPreExecute() {
					try {
						spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
						spinnerProgressDialog.show();

						currentIndex = 0;
						correctPressed = 0;
						inCorrectPressed = 0;

						textView1.setText("");
						textView2.setText("");
						textView3.setText("");
						textView4.setText("");

						textView1.setTypeface(typeface2);
						textView2.setTypeface(typeface2);
						textView3.setTypeface(typeface2);
						textView4.setTypeface(typeface2);

						handleFontSize();
						// A new list, so an answer task of the previous session drops its result.
						items = new Vector<ListItem>();
					} catch (Exception e) {e.printStackTrace();}
				};

				// The background query fills items from this thread; onPreExecute replaced it on
				// the UI thread beforehand, so the list is empty at start.
				protected String doInBackground(String... args) {
					try 
					{
						// Asks for ten random words in the question language; each row is [0] id,
						// [1] label, [2] image name, so the ListItem arguments are passed in
						// reverse order.
						List<String[]> localItems = getActivity().getDatabaseAccessor()
								.getVocabularyRandomWords(topicId, languageCode1, 10);

						for (int i = 0; i < localItems.size(); i++) {
							items.add(new ListItem(localItems.get(i)[2], 
									localItems.get(i)[1],
									localItems.get(i)[0]));
						}

						if(items.size() > 0){
							// Only the first word's options are fetched here; animate fetches the
							// options for each later word.
							incorrectData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode2, 
									items.get(currentIndex).id, 3);
							correctData = getActivity().getDatabaseAccessor().getVocabularyWord(topicId, languageCode2,
									items.get(currentIndex).id);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				};

				protected void onPostExecute(String result) {
					try {
						if(items.size() > 0) {
							// With three distractors, 4 * random() lies in [0, 4) and truncates to
							// a slot 0 to 3; for example, 0.6 gives 2.4, which becomes slot 2.
							correctWordIndex = (int)((incorrectData.size() + 1) * Math.random());
							showWords();
							relativeLayout1.setEnabled(true);
							relativeLayout2.setEnabled(true);
							relativeLayout3.setEnabled(true);
							relativeLayout4.setEnabled(true);
						}
						// The spinner is dismissed whether or not words were found.
						spinnerProgressDialog.dismiss();

						// With no words found the tiles are disabled until a later load finds
						// words, and the spinner is already dismissed, leaving only the alert.
						if(items.size() == 0) {
							relativeLayout1.setEnabled(false);
							relativeLayout2.setEnabled(false);
							relativeLayout3.setEnabled(false);
							relativeLayout4.setEnabled(false);

							DialogUtils.showAlertMessage(getActivity(), getString(R.string.no_word_found));
						}
					} catch (Exception e) {e.printStackTrace();}
				};

			}.execute();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets all four tiles to the unanswered look (white border, no picture, question icon, black
	 * text). It then loads the texts, image tags and ids with the correct word in slot 0 and the
	 * distractors in slots 1 to 3. Needs at least three distractor rows.
	 */
	public final void showWords() {
		try {
			relativeLayout1.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
			relativeLayout2.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
			relativeLayout3.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
			relativeLayout4.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);

			imageView1.setImageBitmap(null);
			imageView2.setImageBitmap(null);
			imageView3.setImageBitmap(null);
			imageView4.setImageBitmap(null);

			indImgView1.setImageResource(R.drawable.icon_question);
			indImgView2.setImageResource(R.drawable.icon_question);
			indImgView3.setImageResource(R.drawable.icon_question);
			indImgView4.setImageResource(R.drawable.icon_question);

			indImgView1.setVisibility(View.VISIBLE);
			indImgView2.setVisibility(View.VISIBLE);
			indImgView3.setVisibility(View.VISIBLE);
			indImgView4.setVisibility(View.VISIBLE);

			textView1.setTextColor(Color.BLACK);
			textView2.setTextColor(Color.BLACK);
			textView3.setTextColor(Color.BLACK);
			textView4.setTextColor(Color.BLACK);

			textView1.setText(correctData[1]);
			textView2.setText(incorrectData.get(0)[1]);
			textView3.setText(incorrectData.get(1)[1]);
			textView4.setText(incorrectData.get(2)[1]);

			// Tags carry each word's image name; animate uses the tapped tile's tag to load the
			// picture.
			imageView1.setTag(correctData[2]);
			imageView2.setTag(incorrectData.get(0)[2]);
			imageView3.setTag(incorrectData.get(1)[2]);
			imageView4.setTag(incorrectData.get(2)[2]);

			ids[0] = correctData[0];
			ids[1] = incorrectData.get(0)[0];
			ids[2] = incorrectData.get(1)[0];
			ids[3] = incorrectData.get(2)[0];

			// Slot 1 always receives the correct word first, then the chosen slot swaps with slot
			// 1. Example: correctWordIndex 2 puts the second wrong word in slot 1 and the correct
			// word in slot 3, keeping all four words distinct.
			switch (correctWordIndex) {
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
			// Slot 0 already holds the correct word, so no swap is needed.
			default:
				break;
			}

			// Unlocks taps for the new question but requires the question audio to be played
			// again.
			isBusy = false;
			isListened = false;
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Makes the sound button icon match isPlayingMode; call it after every change to that flag.
	 */
	public final void handleMode() {
		try {
			if(isPlayingMode) {
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_on);
			} else {				
				soundToggleButton.setBackgroundResource(R.drawable.icon_sound_off);
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Handles tile taps. A busy tap is ignored silently, and a tap before listening shows a toast.
	 * Otherwise the tapped tile optionally plays its answer audio, is marked correct or wrong, and
	 * starts animate.
	 */
	@Override
	public void onClick(View v) {
		try {
			if(!isBusy) {
				
				if(!isListened) {
					
					DialogUtils.showToast(getActivity(), StringUtils.getStringListenSoundFirst(), Toast.LENGTH_SHORT);
					return;
				}
				
				int vId = v.getId();
				boolean isCorrect = false;

				switch (vId) {
				case R.id.relative_layout_1:
					// Plays the tapped word in the answer language; the empty listener means
					// completion changes no state.
					if(isAudioAvailable && isPlayingMode) {
						File file = FileUtils.getFiftyLangFile(getActivity(), languageCode2,
								String.format(Locale.ENGLISH, answerSoundFileFormat, Integer.parseInt(ids[0])));

						Utils.playFile(file, getActivity(), new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}

					// A tap is correct only when its slot matches correctWordIndex.
					isCorrect = correctWordIndex == 0;

					if(isCorrect) {
						indImgView1.setImageResource(R.drawable.icon_yes);
						relativeLayout1.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView1.setImageResource(R.drawable.icon_no);
						relativeLayout1.setBackgroundResource(R.drawable.red_background);
					}

					textView1.setTextColor(Color.WHITE);

					// The animation always waits 1000 ms before its work, so a wrong answer
					// unlocks after about 1 s, while a correct one moves on after about 3 s.
					animate(imageView1, indImgView1, (isCorrect ? 3000 : 100), isCorrect);

					break;
				// Slots 2 to 4 repeat the slot 1 steps with their own views, ids entry and
				// expected correctWordIndex.
				case R.id.relative_layout_2:
					if(isAudioAvailable && isPlayingMode) {
						File file = FileUtils.getFiftyLangFile(getActivity(), languageCode2,
								String.format(Locale.ENGLISH, answerSoundFileFormat, Integer.parseInt(ids[1])));

						Utils.playFile(file, getActivity(), new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}

					isCorrect = correctWordIndex == 1;

					if(isCorrect) {
						indImgView2.setImageResource(R.drawable.icon_yes);
						relativeLayout2.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView2.setImageResource(R.drawable.icon_no);
						relativeLayout2.setBackgroundResource(R.drawable.red_background);
					}

					textView2.setTextColor(Color.WHITE);

					animate(imageView2, indImgView2, (isCorrect ? 3000 : 100), isCorrect);

					break;
				case R.id.relative_layout_3:
					if(isAudioAvailable && isPlayingMode) {
						File file = FileUtils.getFiftyLangFile(getActivity(), languageCode2,
								String.format(Locale.ENGLISH, answerSoundFileFormat, Integer.parseInt(ids[2])));

						Utils.playFile(file, getActivity(), new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}

					isCorrect = correctWordIndex == 2;

					if(isCorrect) {
						indImgView3.setImageResource(R.drawable.icon_yes);
						relativeLayout3.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView3.setImageResource(R.drawable.icon_no);
						relativeLayout3.setBackgroundResource(R.drawable.red_background);
					}

					textView3.setTextColor(Color.WHITE);

					animate(imageView3, indImgView3, (isCorrect ? 3000 : 100), isCorrect);

					break;
				case R.id.relative_layout_4:
					if(isAudioAvailable && isPlayingMode) {
						File file = FileUtils.getFiftyLangFile(getActivity(), languageCode2,
								String.format(Locale.ENGLISH, answerSoundFileFormat, Integer.parseInt(ids[3])));

						Utils.playFile(file, getActivity(), new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}

					isCorrect = correctWordIndex == 3;

					if(isCorrect) {
						indImgView4.setImageResource(R.drawable.icon_yes);
						relativeLayout4.setBackgroundResource(R.drawable.green_background);
					} else {
						indImgView4.setImageResource(R.drawable.icon_no);
						relativeLayout4.setBackgroundResource(R.drawable.red_background);
					}

					textView4.setTextColor(Color.WHITE);

					animate(imageView4, indImgView4, (isCorrect ? 3000 : 100), isCorrect);

					break;
				default:
					break;
				}
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Counts the tap toward the score and locks taps. It decodes the word picture from the VOCAB
	 * folder as "vocab_" plus the tile tag and scales it to a square of the view's shorter side. A
	 * background task then reveals the picture, hides the indicator after one second and, on a
	 * correct answer, loads the next word's data.
	 */
	public final void animate(final ImageView imView, final ImageView indImView, final int delayTime, final boolean isCorrect) {
		try {
			if(isCorrect) {
				correctPressed++;
			} else {
				inCorrectPressed++;
			}

			isBusy = true;
			final int minLen = Math.min(imView.getWidth(), imView.getHeight());
			final Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(getActivity(),
					"VOCAB", "vocab_" + imView.getTag()).getAbsolutePath());

			// Resize image to fit image View
			final Bitmap b = Utils.getResizeImage(bitmap, minLen, minLen);

			new AsyncTask<String, String, String>() {
				private boolean hasMoreExercise;
				// Captured when the task is created; if loadData has since replaced items, this
				// task neither advances the index nor touches the screen.
				private Vector<ListItem> session = items;

				protected void onPreExecute() {
					try {
						imView.setImageBitmap(b);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};

				// Runs on the UI thread after the first one-second pause and hides the yes/no
				// indicator.
				protected void onProgressUpdate(String... values) {
					try {
						indImView.setVisibility(View.INVISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};

				protected String doInBackground(String... params) {
					try 
					{
						long startTime = System.currentTimeMillis();

						Thread.sleep(1000);

						publishProgress();

						if(isCorrect && session == items) {
							// A session runs over the loaded words: up to ten, fewer when the
							// topic has fewer.
							hasMoreExercise = currentIndex < items.size() - 1;

							if(hasMoreExercise) {
								currentIndex++;
								// Fetched on the background thread into the shared fields that
								// showWords later reads on the UI thread.
								incorrectData = getActivity().getDatabaseAccessor().getVocabularyRandomWords(topicId, languageCode2, 
										items.get(currentIndex).id, 3);
								correctData = getActivity().getDatabaseAccessor().getVocabularyWord(topicId, languageCode2, 
										items.get(currentIndex).id);
							}
						}

						// Pads the total run to delayTime: with 3000 ms and 1200 ms taken, it
						// sleeps 1800 ms more; with 100 ms the difference is negative, so there is
						// no extra sleep.
						long timeTaken = System.currentTimeMillis() - startTime;

						if((delayTime-timeTaken) > 0){
							Thread.sleep(delayTime-timeTaken);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				};

				protected void onPostExecute(String result) {
					try {
						if(session != items) {
							return; // a language switch has started a new session
						}
						// A wrong answer only unlocks taps; the red tile stays so the user can try
						// another. A correct answer stays locked until showWords or the final
						// dialog.
						if(!isCorrect) {
							isBusy = false;
						} else {
							if(!hasMoreExercise) {
								// Score uses integer division; for example, 10 correct and 3 wrong
								// give 1000 / 13 = 76. The divisor is at least 1, because this tap
								// was counted.
								showAlertMessage(getActivity(),
										StringUtils.getStringSessionCompleted(), 
										StringUtils.getStringYourScore(Integer.toString(correctPressed * 100/(correctPressed + inCorrectPressed)) + " / 100" ));
							} else {
								// Picks a fresh random slot for the next word, in the same way as
								// the first load.
								correctWordIndex = (int)((incorrectData.size() + 1) * Math.random());
								showWords();
							}
						}
					} catch (Exception e) {e.printStackTrace();}
				};

			}.execute();
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * Shows a titled alert whose button closes the dialog and then finishes this view controller;
	 * it is used for the final score.
	 */
	public void showAlertMessage(Context context, String title, String message) {
		DialogUtils.showAlertMessage(context, title, message, new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				finish();
			}
		});
	}

	/**
	 * A native-factor change resizes the title and the tiles, while a learning-factor change only
	 * affects the tiles; handleFontSize picks the right factor for the current direction.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			if(Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				factorNative = getActivity().getNativeLangFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factorNative * textSize3);
				handleFontSize();
			} else if(Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				factorLearning = getActivity().getLearningLangFontSizeFactor();
				handleFontSize();
			}
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	 * One session word from the question-language query; only id is read in this class, to fetch
	 * each word's options.
	 */
	public class ListItem {
		public ListItem(String imageFileName, String lable, String id) {
			this.imageFileName = imageFileName;
			this.lable = lable;
			this.id = id;
		}

		public String imageFileName;
		public String lable;
		public String id;
	}
}
