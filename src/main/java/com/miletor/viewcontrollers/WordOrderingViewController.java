/*
 * Runs a sentence-building exercise for the lesson given by SORT_NO, labelled with its block of
 * five lesson numbers. Sentence rows are loaded off the UI thread. Each sentence's native text is
 * shown on top, and its target-language words appear as shuffled buttons mixed with a few words
 * from a second, randomly chosen row. The learner taps words in order (onTouch applies the same
 * check to a drag and drop); stringIndexes and itemCount decide whether a word is the next one,
 * while the success and error counters run across all sentences. When a sentence is complete,
 * manageNext shows it whole, preloads the next rows and reveals the next and play buttons; after
 * the last sentence the next button stores the game value and asks for a name to save the
 * percentage score.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class WordOrderingViewController extends AbstractViewController implements OnTouchListener {
	/**
	 * totalItemsCount counts only the real words of the current sentence, not the distractors, so
	 * a sentence is finished when itemCount reaches it. testIndex is the row that supplies
	 * distractors, and currentIndex is the row on screen.
	 */
	public int totalItemsCount, testIndex, currentIndex;
	public String sortNo;
	public View v;
	
	/**
	 * Base text sizes from the activity, scaled by the per-language font factors in the
	 * constructor.
	 */
	public float textSize3, textSize5;
	/**
	 * initialX and initialY hold the offset between the raw touch point and the button's margins
	 * at ACTION_DOWN, so the dragged image keeps its grip point as it moves.
	 */
	public float spaceHorizontal, spaceVertical, marginMiddelLayout, initialX, initialY;
	public int itemWidth, itemHeight;
	/**
	 * status is 0 while a drag is in progress and 1 after release; ACTION_MOVE only repositions
	 * the image while it is 0.
	 */
	public int errorCount, successCount, status, layoutHeight, layoutWidth, bottomLayoutHeight;
	public RelativeLayout layout, bottomLayout;
	public TextView titleTextView, topTextView, bottomTextView, successCountView, errorCountVirew, notice1, progressTextView, lessonNumbers;
	public Button prevButton, nextButton, playButton;
	/**
	 * One String[] row per sentence; index 3 holds the native text, 8 the target text, and 2 and 4
	 * feed the audio file index in playSound.
	 */
	public Vector<String[]> wordlists;
	public String nativeLanguageId;
	public String targetLanguageId;
	public String nativeLanguageCode;
	public String targetLanguageCode;
	public ImageView image;
	/**
	 * Layout params used only for the drag image; its position comes from padding, not margins.
	 */
	public RelativeLayout.LayoutParams params;
	public String currentText, targetText;
	/**
	 * Number of words placed correctly in the current sentence, which is also the position of the
	 * word expected next.
	 */
	public int itemCount;
	/**
	 * Maps each word of the current sentence to every position it occupies. For a repeated word,
	 * such as "a b a" giving a -> [0, 2], either "a" button is accepted at position 0 or 2.
	 */
	public Map<String, List<Integer>> stringIndexes;
	public ViewAnimator mainViewAnimator;
	public float buttonTextSize, lowerTextViewTextSize;
	public Bundle args;
	public Typeface bottomTypeface;
	public int bottomGravity;
	
	/**
	 * Builds the screen, then starts a background load whose completion triggers the first
	 * processString; any exception leaves construction partly done, since it is only printed.
	 */
	public WordOrderingViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.word_ordering);
		try {
			getActivity().hideTabWidget();
			// Portrait is locked here and released in onDestroy.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float fontSizeFactor = getActivity().getOtherTextFontSizeFactor();
			float learningLangFontSizeFactor = getActivity().getLearningLangFontSizeFactor();
			float nativeLangFontSizeFactor = getActivity().getNativeLangFontSizeFactor();
			this.args= args;
			v					= getView();
			mainViewAnimator	= (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			buttonTextSize		= textSize3*learningLangFontSizeFactor;
			lowerTextViewTextSize= textSize3*learningLangFontSizeFactor;
			nativeLanguageCode = Utils.getUserNativeLanguageCode();
			targetLanguageCode = Utils.getLearingLanguageCode();
			nativeLanguageId = getActivity().getDatabaseAccessor().getLanguageId(nativeLanguageCode);
			targetLanguageId	= getActivity().getDatabaseAccessor().getLanguageId(targetLanguageCode);
			
			layout		= (RelativeLayout)	v.findViewById(R.id.relative_layout);
			bottomLayout= (RelativeLayout)	v.findViewById(R.id.bottom_layout);
			titleTextView= (TextView)		v.findViewById(R.id.title_text_view);
			topTextView = (TextView) 		v.findViewById(R.id.top_text_view);
			bottomTextView= (TextView)		v.findViewById(R.id.bottom_text_view);
			successCountView= (TextView)	v.findViewById(R.id.success_count);
			errorCountVirew= (TextView)		v.findViewById(R.id.error_count);
			notice1		= (TextView)		v.findViewById(R.id.notice_1);
			progressTextView = (TextView)	v.findViewById(R.id.progress_text_view);
			lessonNumbers = (TextView)		v.findViewById(R.id.lesson_numbers);
			
			prevButton	= (Button)			v.findViewById(R.id.previous_button);
			nextButton	= (Button)			v.findViewById(R.id.next_button);
			playButton	= (Button)			v.findViewById(R.id.play_button);
			
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*fontSizeFactor);
			progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*fontSizeFactor);
			successCountView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*fontSizeFactor);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*fontSizeFactor);
			notice1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*fontSizeFactor);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5*nativeLangFontSizeFactor);

			// Both buttons stay hidden until manageNext's onPostExecute reveals them after a
			// sentence is finished.
			nextButton.setEnabled(true);
			playButton.setEnabled(true);
			nextButton.setVisibility(Button.GONE);
			playButton.setVisibility(Button.GONE);
			prevButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					showPreviousString();
				}
			});
			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stops any audio and hides both buttons again, so they cannot be pressed
					// before the next sentence is finished.
					try {
						Utils.stopPlaying();
						nextButton.setVisibility(Button.GONE);
						playButton.setVisibility(Button.GONE);
						// Before the last sentence, this advances; on the last sentence, it ends
						// the game instead.
						if(currentIndex < wordlists.size()-1) {
							showNextString();
						} else {
							// save word order game score
							getActivity().getDatabaseAccessor().setWordOrderValue(Utils.getLearingLanguageCode(),
									WordOrderingViewController.this.args.getString("SORT_NO"), 20);
							
							// The first listener saves; the second closes the screen without
							// saving the score, though the game value above is already stored.
							DialogUtils.popForName(getActivity(), new DialogUtils.OnNameInputButtonClickListener() {
								
								@Override
								public void onClick(Dialog dialog, String name) {
									// With an empty or null name the dialog stays open and a toast
									// asks for the name.
									if(name != null && name.length() > 0) {
										dialog.dismiss();
										saveData(name);
										WordOrderingViewController.this.finish();
										// The tab switch comes after finish, so the score screen
										// is shown once this controller is closed.
										getActivity().setCurrentTabIndex(2);
									} else {
										DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
									}
								}
							}, new DialogUtils.OnNameInputButtonClickListener() {
								
								@Override
								public void onClick(Dialog dialog, String name) {
									dialog.dismiss();
									WordOrderingViewController.this.finish();
								}
							});
						}
					} catch(Exception e) {}
				}
			});
			playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					playSound();
				}
			});
			topTextView.setTypeface(Utils.getTypeface());
			topTextView.setGravity(Utils.getGravity());
			
			// Pads to exactly three digits, so 6 formats as "006". A number above 999 loses its
			// leading digits, because NumberFormat truncates to the maximum integer digits.
			NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setMinimumIntegerDigits(3);
			numberFormat.setMaximumIntegerDigits(3);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
			
			sortNo = this.args.getString("SORT_NO");
			
			// Rounds down to the first lesson of its block of five: SORT_NO "7" gives (6/5)*5+1 =
			// 6, labelled "006-010"; "5" gives 1, labelled "001-005". A non-numeric value throws
			// and is caught by the outer catch.
			int startIndex = ((Integer.parseInt(sortNo)-1)/5)*5 + 1;
			lessonNumbers.setText(StringUtils.getStringLessonIndexes( 
					numberFormat.format(startIndex) + 
					"-" + 
					numberFormat.format(startIndex+5-1)));
			
			currentIndex = 0;
			
			// The learning-language typeface and gravity are kept in fields because every word
			// button reuses them.
			bottomTypeface = Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode());
			bottomGravity = Utils.getGravity(getActivity(), Utils.getLearingLanguageCode());
			bottomTextView.setTypeface(bottomTypeface);
			bottomTextView.setGravity(bottomGravity);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
			
			image = new ImageView(getActivity());
			image.setVisibility(ImageView.GONE);
			// WRAP_CONTENT with no margins, so the image sits at the layout's top-left and is
			// moved by padding.
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Pixel spacing scales with screen density: a factor of 1.5 gives 30 px between words,
			// 40.5 px between rows and 6 px margin.
			float  dpiF = Utils.getDPIFactor(getActivity());
			stringIndexes = new HashMap<String, List<Integer>>();
			
			int tabContentWidth = getActivity().getTabContentWidth();
			
			// Only an estimate; the post runnable below replaces it with the measured layout width
			// before any buttons are placed.
			layoutWidth = tabContentWidth - Math.round(20f*dpiF);
			spaceHorizontal = 20f*dpiF;
			spaceVertical = 27f*dpiF;
			marginMiddelLayout = 4f*dpiF;
			
			errorCount	= 0;
			successCount = 0;
			
			// The database reads run in doInBackground. Child 0 of the animator is shown during
			// the load and child 1 once it finishes.
			new AsyncTask<String, String, String>() {
				@Override
				protected void onPreExecute() {
					try {
						mainViewAnimator.setDisplayedChild(0);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				protected String doInBackground(String... params) {
					try {
						wordlists = getActivity().getDatabaseAccessor().getWordOrderData(
								nativeLanguageId, 
								sortNo,
								nativeLanguageCode,
								getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
						// Chooses the sentence that supplies distractors. If it equals the current
						// one it is moved by one; a single sentence is its own, giving no
						// distractors.
						testIndex	= (int) (Math.random() * wordlists.size());
						
						try {
							// currentIndex is 0 here, so with four rows a random 0 becomes 1, and
							// a random 3 is left as it is.
							if(testIndex == currentIndex && wordlists.size() > 1) {
								if(testIndex >= wordlists.size()-1) {
									testIndex -- ;
								} else {
									testIndex ++ ;
								}
							}
							
							// Both rows are passed to loadCorrespondingString before processString
							// reads their index 8 entries.
							getActivity().getDatabaseAccessor().loadCorrespondingString(
									wordlists.get(currentIndex), 
									targetLanguageId, 
									targetLanguageCode,
									getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
							getActivity().getDatabaseAccessor().loadCorrespondingString(
									wordlists.get(testIndex), 
									targetLanguageId, 
									targetLanguageCode,
									getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
						} catch(Exception e) {
							e.printStackTrace();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(String result) {
					try {
						mainViewAnimator.setDisplayedChild(1);
						
						// Posting defers the size reads until after the newly shown child has had
						// a chance to be laid out; read earlier, the widths and heights could
						// still be zero.
						layout.post(new Runnable() {	
								@Override
								public void run() {
									try {
										layoutWidth = layout.getWidth();
										layoutHeight= layout.getHeight();
									
										bottomLayoutHeight = bottomLayout.getHeight();
										
										processString();
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
							});
						
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
			
			// Shown right away, so the message appears while the sentences are still loading.
			DialogUtils.showAlertMessage(getActivity(), null, String.format(getString(R.string.test_base), numberFormat.format(startIndex)+"-"+numberFormat.format(startIndex+5-1)));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		try {
			getActivity().showTabWidget();
			// Restores the user's orientation after the portrait lock set in the constructor.
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Fills the title as "position/total", for example "3/10", the native sentence, and the word
	 * buttons for currentIndex, using testIndex's row for distractors.
	 */
	public final void processString() {
		try {
			titleTextView.setText((currentIndex+1)+"/"+wordlists.size());
			
			topTextView.setText(StringUtils.getFormattedString(wordlists.get(currentIndex)[3], nativeLanguageCode));
			
			// Kept so manageNext can show the whole sentence once every word is placed.
			targetText = wordlists.get(currentIndex)[8];
			setString(wordlists.get(currentIndex)[8], wordlists.get(testIndex)[8]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Plays the current sentence's audio from a local file, downloading it first when it is
	 * missing or empty and the device is online.
	 */
	public final void playSound() {
		try {
			final OnCompletionListener	completionListener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
				}
			};
			Utils.stopPlaying();
			
			// Turns the row's columns 4 and 2 into a zero-based index with 20 entries per column-4
			// value: values 2 and 5 give (2-1)*20 + 5 - 1 = 24.
			final int lessonIndex = (Integer.parseInt(wordlists.get(currentIndex)[4])-1)*20+Integer.parseInt(wordlists.get(currentIndex)[2])-1;
			final File file = FileUtils.getLocalFile(getActivity(), lessonIndex);
			if(file.exists() && file.length() > 0) {
				Utils.playFile(file, getActivity(), completionListener);
			} else {
				if(Utils.isDeviceOnline(getActivity())) {
					DialogUtils.showToast(getActivity(), 
							String.format(Locale.ENGLISH, getString(R.string.downloading), getString(R.string.audio_file)), 
							Toast.LENGTH_SHORT);
					final String url = Constants.getLessonFileURL(lessonIndex);
					
					final DownloadCompleteListener listener = new DownloadCompleteListener() {
						@Override
						public void success() {
							Utils.playFile(file, getActivity(), completionListener);
						}
						@Override
						public void exception(Exception e) {
							DialogUtils.showToast(getActivity(),
									StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
						}
					};
					
					// The download's success callback plays the same File object, so playback
					// starts only once the download reports success.
					FileUtils.downloadFile(getActivity(), file, listener, url);
				} else {
					DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	public final void showNextString() {
		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
		// The clamp keeps the index in range; the next button only calls this while currentIndex
		// is below the last index.
		currentIndex = Math.min(wordlists.size()-1, currentIndex+1);
		processString();
	}
	public final void showPreviousString() {
		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
		// testIndex is not changed here, so going back reuses the current distractor row.
		currentIndex = Math.max(0, currentIndex-1);
		processString();
	}
	/**
	 * Rebuilds stringIndexes from the sentence, then shuffles the words together with the
	 * distractors and hands them to setButtons.
	 */
	public final void setString(String currentString, String otherString) {
		try {
			stringIndexes.clear();
			String[] strings = StringUtils.getSplittedStrings(currentString, targetLanguageCode);
			List<String> buttons = new ArrayList<String>();
			int i;
			List<Integer> indexes;
			for (i = 0; i < strings.length; i++) {
				indexes = stringIndexes.get(strings[i]);
				if(indexes == null) {
					indexes = new ArrayList<Integer>();
				}
				indexes.add(i);
				stringIndexes.put(strings[i], indexes);
				
				// Inserting at a random position among the existing buttons shuffles the words as
				// they are added: the third word goes to slot 0, 1 or 2.
				int index = (int) (Math.random() * (buttons.size()+1));
				buttons.add(index, strings[i]);
			}
			// Set before distractors are added, so completion counts only the sentence's own
			// words.
			totalItemsCount = buttons.size();
			// mix in a few extra words from the other sentence as distractors
			int rWords = (buttons.size() < 8 ? (int) (Math.random() * 5.0)+1 : 1);
			int addedWords = 0;
			strings = StringUtils.getSplittedStrings(otherString, targetLanguageCode);
			for (i = 0; i < strings.length; i++) {
				// Only words absent from the current sentence qualify, taken in their order in the
				// other sentence. With a single row the other sentence is the same one, so none
				// are added. A word repeated in the other sentence can be added more than once,
				// since only the current sentence's map is checked.
				if(!stringIndexes.containsKey(strings[i])) {
					if(addedWords < rWords) {
						addedWords ++ ;
						int index = (int) (Math.random() * (buttons.size()+1));
						buttons.add(index, strings[i]);
					} else {
						break;
					}
				}
			}

			strings = new String[buttons.size()];
			buttons.toArray(strings);
			setButtons(strings);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Clears the buttons and the built-up sentence, refreshes the counters and restarts at word 0;
	 * the counters themselves carry over between sentences.
	 */
	public final void reset() {
		try {
			// This also removes the drag image, which addImageView adds back after the buttons.
			layout.removeAllViews();
			bottomTextView.setText("");
			
			successCountView.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));
			
			itemCount	= 0;
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Added last, so the drag image is drawn above all word buttons.
	 */
	public final void addImageView() {
		try {
			layout.addView(image, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Places buttons left to right and wraps to a new row when the next word would pass the usable
	 * width of layoutWidth minus two margins.
	 */
	public final void setButtons(String[] strings) {
		try {
			reset();
			
			float currentLeft, currentTop, sWidth = 0;
			
			currentLeft = marginMiddelLayout;
			currentTop	= marginMiddelLayout;
			
			for (int i = 0; i < strings.length; i++) {
				final Button button = new Button(getActivity());
				
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
				button.setTypeface(bottomTypeface);
				button.setBackgroundResource(R.drawable.button_word_ordering_background);
				button.setTextColor(Color.WHITE);
				// The drawing cache is what onTouch copies into the drag image.
				button.setDrawingCacheEnabled(true);
				final String text = strings[i];
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						try {
							currentText = text;
							
							int result = -1;
							// A distractor has no entry, so result stays -1 and never equals
							// itemCount, which is at least 0.
							List<Integer> indexes = stringIndexes.get(currentText);
							if(indexes != null) {
								for (int j = 0; j < indexes.size(); j++) {
									// The Integer is unboxed for the comparison, so this compares
									// numbers, not object identity.
									if(indexes.get(j) == itemCount) {
										result = itemCount;
										break;
									}
								}
							}
							if(result == itemCount) {
								v.setVisibility(Button.INVISIBLE);
								
								notice1.setVisibility(TextView.GONE);
								
								bottomTextView.setVisibility(TextView.VISIBLE);
								itemCount++;
								successCount++;
								
								// The last word is not appended here; manageNext replaces the
								// whole text with targetText.
								if(itemCount == totalItemsCount) {
									manageNext();
								} else {
									if(itemCount != 1) {
										bottomTextView.setText(bottomTextView.getText().toString()+" "+currentText);
									} else {
										bottomTextView.setText(currentText);
									}
								}
							} else {
								// A wrong tap turns the button red for 1000 ms and then restores
								// the normal background; the button stays in place.
								v.setBackgroundResource(R.drawable.button_word_ordering_background_red);
								v.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											v.setBackgroundResource(R.drawable.button_word_ordering_background);
										} catch(Exception e) {
											e.printStackTrace();
										}
									}
								}, 1000);
								errorCount++;
							}
							successCountView.setText(Integer.toString(successCount));
							errorCountVirew.setText(Integer.toString(errorCount));
							
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				button.setText(text);
				
				// Row space is the text width plus the horizontal gap. With a 300 px layout and 4
				// px margin the limit is 292; from left 4, two 110 px words reach 224, and a third
				// would reach 334, so it starts a new row.
				sWidth = button.getPaint().measureText(strings[i]) + spaceHorizontal;
				
				if(currentLeft+sWidth <= layoutWidth - marginMiddelLayout*2) {
					addButton(button, currentLeft, currentTop);
					currentLeft += sWidth;
				} else {
					// The row step uses the text size plus the vertical gap, not the button's
					// measured height.
					currentTop += button.getPaint().getTextSize() + spaceVertical;
					currentLeft = marginMiddelLayout;
					addButton(button, currentLeft, currentTop);
					currentLeft += sWidth;
				}
			}
			addImageView();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Positions are rounded to whole pixels for the top and left margins of the RelativeLayout
	 * params.
	 */
	public final void addButton(Button button, float currentLeft, float currentTop) {
		try {
			ViewGroup.MarginLayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(Math.round(currentLeft), Math.round(currentTop), 0, 0);
			layout.addView(button, params);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			status = 0;
			currentText = (((Button)view).getText().toString());
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
			itemWidth = view.getWidth();
			itemHeight = view.getHeight();
			initialX = event.getRawX() - layoutParams.leftMargin;
			initialY = event.getRawY() - layoutParams.topMargin;
			// Copies the button's drawing cache into the shared image and places it over the
			// button with padding.
			image.setImageBitmap(view.getDrawingCache());
			image.setPadding(layoutParams.leftMargin, layoutParams.topMargin, 0, 0);
			view.setVisibility(Button.INVISIBLE);
			image.setVisibility(ImageView.VISIBLE);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			image.setVisibility(ImageView.GONE);
			
			int result = -1;
			List<Integer> indexes = stringIndexes.get(currentText); 
			if(indexes != null) {
				for (int j = 0; j < indexes.size(); j++) {
					if(indexes.get(j) == itemCount) {
						result = itemCount;
						break;
					}
				}
			}
			// Compares the release point against the layout height minus the bottom area and one
			// button height; a drop above that line just restores the button without counting
			// anything.
			if(event.getY() >= layoutHeight - bottomLayoutHeight - view.getHeight()) {
				if(result == itemCount) {
					notice1.setVisibility(TextView.GONE);
					
					bottomTextView.setVisibility(TextView.VISIBLE);
					itemCount++;
					successCount++;

					if(itemCount == totalItemsCount) {
						manageNext();
					} else {
						if(itemCount != 1) {
							bottomTextView.setText(bottomTextView.getText().toString()+" "+currentText);
						} else {
							bottomTextView.setText(currentText);
						}
					}
				} else {
					errorCount++;
					// On a wrong drop the button reappears; on a correct one it stays hidden, as
					// with a tap.
					view.setVisibility(Button.VISIBLE);
				}
				
				successCountView.setText(Integer.toString(successCount));
				errorCountVirew.setText(Integer.toString(errorCount));
			} else {
				view.setVisibility(Button.VISIBLE);
			}
			status = 1;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if(status == 0) {
				// Keeps the image inside the layout: x is clamped to 0 .. layoutWidth-itemWidth
				// and y to 0 .. layoutHeight-itemHeight.
				image.setPadding(
							Math.min(layoutWidth-itemWidth, Math.max(0, (int)(event.getRawX() - initialX))),
							Math.min(layoutHeight-itemHeight, Math.max(0, (int)(event.getRawY() - initialY))),
							0, 
							0
						);
				image.invalidate();
			}
		}
		return false;
	}
	/**
	 * Called when the current sentence is complete. It shows that sentence whole, chooses and
	 * preloads the next sentence and distractor rows in the background, then reveals the next and
	 * play buttons.
	 */
	public final void manageNext() {
		try {
			new AsyncTask<String, String, String>() {
				// Taken on the UI thread, so a previous-button tap during the preload changes
				// neither; testIndex takes the new value in onPostExecute, once it is loaded.
				int nextIndex = currentIndex+1, nextTestIndex = testIndex;
				@Override
				protected void onPreExecute() {
					try {
						layout.removeAllViews();
						// The finished sentence is shown 1.3 times larger; showNextString and
						// showPreviousString set the size back.
						bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize*1.3f);
						bottomTextView.setText(targetText);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				protected String doInBackground(String... params) {
					try {
						// After the last sentence nothing is loaded, and onPostExecute assigns
						// testIndex its unchanged value. The revealed next button then takes the
						// end-of-game path.
						if(nextIndex > wordlists.size()-1) {
							return null;
						}
						// With a single row, nextIndex is past the end and the return above is
						// taken, so this needs at least two rows.
						nextTestIndex	= (int) (Math.random() * wordlists.size());
						// Same rule as at start-up, but against the sentence about to be shown
						// (nextIndex), since currentIndex has not advanced yet.
						if(nextTestIndex == nextIndex) {
							if(nextTestIndex >= wordlists.size()-1) {
								nextTestIndex-- ;
							} else {
								nextTestIndex++ ;
							}
						}

						getActivity().getDatabaseAccessor().loadCorrespondingString(
								wordlists.get(nextIndex), 
								targetLanguageId, 
								targetLanguageCode,
								getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
						getActivity().getDatabaseAccessor().loadCorrespondingString(
								wordlists.get(nextTestIndex), 
								targetLanguageId, 
								targetLanguageCode,
								getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
					} catch(Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				protected void onPostExecute(String result) {
					try {
						testIndex = nextTestIndex;
						nextButton.setVisibility(Button.VISIBLE);
						playButton.setVisibility(Button.VISIBLE);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The percentage counts every wrong tap or drop across all sentences, and the score is stored
	 * under LESSON_INDEX, or 0 when it is absent. If both counters are 0, 0/0 is NaN and
	 * Math.round gives 0, so "0 %" is saved.
	 */
	public final void saveData(String name) {
		// Rounded to the nearest percent: 7 right, 3 wrong gives 70; 2 right, 1 wrong gives 67.
		getActivity().getDatabaseAccessor().saveScore(name, 
				Integer.toString(Math.round((successCount*100f) / (successCount+errorCount))) + " %", 
					targetLanguageCode, Integer.toString(
						args.getInt("LESSON_INDEX", 0)));
		Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
	}
}
