/*
 * Runs a fill-in-the-blank quiz over the sentences of one lesson. For each sentence it hides one
 * target-language word behind "___", shows the native sentence above it, and lays out four word
 * buttons, one of which holds the hidden word. The constructor loads sentences and wrong-answer
 * words on a background task and shows the first question. A tap goes to onClick, which scores it
 * and calls changeButtonColor, then manageNext, which reveals the full sentence; the next button
 * then calls onNextClick, which advances through showNextString or, after the last sentence, asks
 * for a name and saves the score. These steps share state through fields that generateData writes
 * and the UI methods read, such as currentIndex, correctString, buttonLabels, modifiedTargetText
 * and answered.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DialogUtils.OnDialogButtonClickListener;
import com.android.utils.DialogUtils.OnNameInputButtonClickListener;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.zalnotor.db.DatabaseAccessor;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnClickListener so that the answer buttons built in setButtons all report to this
 * class's onClick; the next and play buttons have their own listeners.
 */
public class FillInTheBlankViewController extends AbstractViewController implements OnClickListener{
	public TextView titleTextView;
	public TextView topTextView; // for native text
	public TextView bottomTextView; // for target text
	public RelativeLayout layout;
	public TextView successCountVirew;
	public TextView errorCountVirew;
	public TextView lessonNumbers;
	public Button nextButton;
	public Button playButton;
	
	public RelativeLayout.LayoutParams params;
	/**
	 * Width available for wrapping answer buttons: first estimated from the tab content width
	 * minus 20 DPI-scaled pixels, then replaced by the layout's measured width once it has been
	 * laid out.
	 */
	public int layoutWidth;
	/**
	 * All three spacings are DPI-scaled: spaceHorizontal is added to each label's measured text
	 * width, spaceVertical to the text height between rows, and marginMiddelLayout is the left and
	 * top inset.
	 */
	public float spaceHorizontal;
	public float spaceVertical;
	public float marginMiddelLayout;

	/**
	 * Index into wordlists of the sentence on screen; the constructor's load loop and
	 * showNextString advance it.
	 */
	public int currentIndex;
	/**
	 * Four labels built by generateData, with the correct word in one randomly chosen slot.
	 */
	public String[] buttonLabels;
	public int errorCount;
	public int successCount;
	/**
	 * Sentence rows: entry 3 is read as the native text and entry 8 as the target text, while
	 * entries 4 and 2 give the audio file number in playSound.
	 */
	public Vector<String[]> wordlists;
	public String targetText;
	public String nativeText;
	/**
	 * The word blanked out of targetText; onClick compares the tapped label against it.
	 */
	public String correctString;
	public String modifiedTargetText;
	public String currentText;
	
	public View v;
	public ViewAnimator mainViewAnimator;
	
	public float buttonTextSize;
	public Bundle args;
	public float textSize2, textSize3, textSize5;
	public String sortNo;
	
	public String nativeLanguageCode;
	public String targetLanguageCode;
	
	public String nativeLanguageId;
	public String targetLanguageId;
	
	public TextView messageTitleTextView,messageBodyTextView;
	public ImageView image;
	/**
	 * Rows of target-language words from which loadTextStrings draws the wrong answers.
	 */
	public Vector<String[]> testData;
	public float lowerTextViewTextSize;
	public Typeface bottomTypeface;
	public int bottomGravity;
	/**
	 * Set by the first tap on a question and cleared by setButtons, so each question is scored
	 * once.
	 */
	public boolean answered;
	
	public FillInTheBlankViewController(final AbstractTabRootManager manager, final Bundle args) {
		super(manager, R.layout.fill_in_the_blank);
		try {
			// Hides the tabs and locks portrait orientation; onDestroy undoes both.
			getActivity().hideTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float otherTextSizeFactor = getActivity().getOtherTextFontSizeFactor();
			float targetLanguageFontSizeFactor = getActivity().getLearningLangFontSizeFactor();
			float nativeLanguageFontSizeFactor = getActivity().getNativeLangFontSizeFactor();
			this.args = args;
			this.v = getView(); 
			mainViewAnimator = ((ViewAnimator) v.findViewById(R.id.main_view_flipper));
			messageTitleTextView = (TextView) v.findViewById(R.id.info_title_text_view);
			messageBodyTextView = (TextView) v.findViewById(R.id.message_text_view);
			// Answer buttons and the lower sentence share one size, scaled by the
			// learning-language factor.
			buttonTextSize = textSize3*targetLanguageFontSizeFactor;
			lowerTextViewTextSize = textSize3*targetLanguageFontSizeFactor;
			nativeLanguageCode = Utils.getUserNativeLanguageCode();
			targetLanguageCode = Utils.getLearingLanguageCode();
			
			nativeLanguageId = getActivity().getDatabaseAccessor().getLanguageId(nativeLanguageCode);
			targetLanguageId = getActivity().getDatabaseAccessor().getLanguageId(targetLanguageCode);
			
			layout = ((RelativeLayout) v.findViewById(R.id.relative_layout));
			titleTextView = ((TextView) v.findViewById(R.id.title_text_view));
			topTextView = ((TextView) v.findViewById(R.id.top_text_view));
			bottomTextView = ((TextView) v.findViewById(R.id.bottom_text_view));
			successCountVirew = ((TextView) v.findViewById(R.id.success_count));
			errorCountVirew = ((TextView) v.findViewById(R.id.error_count));
			lessonNumbers = ((TextView) v.findViewById(R.id.lesson_numbers));
			nextButton = ((Button)v.findViewById(R.id.next_button));
			playButton = ((Button)v.findViewById(R.id.play_button));
			nextButton.setEnabled(true);
			playButton.setEnabled(true);
			nextButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			nextButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					onNextClick();
				}
			});
			playButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					playSound();
				}
			});
			
			topTextView.setTypeface(Utils.getTypeface());
			topTextView.setGravity(Utils.getGravity());
			

			// Lesson numbers are printed with exactly three integer digits, so 7 shows as "007".
			final NumberFormat numberFormat = NumberFormat.getNumberInstance();
			numberFormat.setMinimumIntegerDigits(3);
			numberFormat.setMaximumIntegerDigits(3);
			numberFormat.setMinimumFractionDigits(0);
			numberFormat.setMaximumFractionDigits(0);
			
			sortNo = args.getString("SORT_NO");
			// Lessons are grouped in blocks of five: SORT_NO "7" gives index 6, start (6/5)*5+1 =
			// 6 and end 10, shown as "006-010". A missing or non-numeric SORT_NO throws here, and
			// the outer catch only logs it.
			final int currentLessonIndex = (Integer.parseInt(sortNo) - 1); 
			final int start = (currentLessonIndex/5)*5 + 1;
			final int end = start + 5 - 1;
			lessonNumbers.setText(StringUtils.getStringLessonIndexes(numberFormat.format(start)+"-"+numberFormat.format(end)));

			currentIndex = 0;
			bottomTypeface = Utils.getTypeface(getActivity(), Utils.getLearingLanguageCode()); 
			bottomGravity = Utils.getGravity(getActivity(), Utils.getLearingLanguageCode());
			bottomTextView.setTypeface(bottomTypeface);
			bottomTextView.setGravity(bottomGravity);
			bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
			topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5*nativeLanguageFontSizeFactor);
			
			image = new ImageView(getActivity());
			image.setVisibility(View.GONE);
			params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			float dpiFactor = Utils.getDPIFactor(getActivity());
			// Provisional width; the posted runnable below overwrites it with the real layout
			// width.
			layoutWidth = getActivity().getTabContentWidth() - Math.round(20*dpiFactor);
			spaceHorizontal = 20*dpiFactor;
			spaceVertical = 27*dpiFactor;		
			marginMiddelLayout = 4*dpiFactor;

			errorCount = 0;
			successCount = 0;
			
			messageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextSizeFactor);
			messageBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextSizeFactor);
			lessonNumbers.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2*otherTextSizeFactor);
			successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextSizeFactor);
			errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextSizeFactor);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextSizeFactor);
			
			
			// Child 0 of the animator holds the instructions while loading runs off the UI thread;
			// onPostExecute switches to child 1, the quiz.
			new AsyncTask<String, String, String>(){
				@Override
				public void onPreExecute() {
					try{
						mainViewAnimator.setDisplayedChild(0);
						messageTitleTextView.setText(getString(R.string.fill_in_the_blank_instrunction_title));
						messageBodyTextView.setText(StringUtils.getStringFillInTheBlankInstruction());
					} catch(Exception e){
						Log.i("DREG",Utils.getException(e));
					}
				};
				@Override
				public String doInBackground(String... arg0) {
					try{
						// The sentences are fetched again until generateData can make a question
						// from the one at currentIndex; each failure moves on to the next index, so
						// the loop ends once the list is walked.
						do {
							wordlists = getActivity().getDatabaseAccessor().getFillInTheBlankData(nativeLanguageId, sortNo, nativeLanguageCode, getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
							if(wordlists.size()<=currentIndex){
								break; // not enough material
							}
							testData = getActivity().getDatabaseAccessor().getTargetLanguageData(targetLanguageId, sortNo, targetLanguageCode, getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
							// Called on the row at currentIndex before generateData reads that
							// row's text.
							getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(currentIndex), targetLanguageId, targetLanguageCode, getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
						} while(!generateData(currentIndex) && ++currentIndex < wordlists.size());
					} catch (Exception e1) {
						Log.i("DREG",Utils.getException(e1));
					}
					return null;
				}
				@Override
				public void onPostExecute(String result) {
					try{
						mainViewAnimator.setDisplayedChild(1);
						// The not-enough-material dialog is shown when the list failed to load
						// or no sentence in it gave a question.
						if(FillInTheBlankViewController.this.wordlists != null && FillInTheBlankViewController.this.wordlists.size() > currentIndex){
							// Posting defers this until the layout has been measured, so getWidth
							// gives the real width that setButtons wraps against.
							layout.post(new Runnable(){
								public void run(){
									try{
										layoutWidth = layout.getWidth();
										bottomTextView.setText(modifiedTargetText);
										titleTextView.setText((currentIndex+1)+"/"+ FillInTheBlankViewController.this.wordlists.size());
										topTextView.setText(nativeText);
										setButtons(buttonLabels);
										DialogUtils.showAlertMessage(FillInTheBlankViewController.this.getActivity(), null, String.format(getString(R.string.test_base),numberFormat.format(start)+"-"+numberFormat.format(end)));
									} catch(Exception e){
										Log.i("DREG",Utils.getException(e));
									}
								};
							});
						} else {
							DialogUtils.showAlertMessage(getActivity(), getString(R.string.not_enough_material), new OnDialogButtonClickListener(){
								@Override
								public void onClick(Dialog dialog) {
									dialog.dismiss();
									finish();
								}
							});
						}
					} 
					catch(Exception e){
						Log.i("DREG",Utils.getException(e));
					}
				};
			}.execute();
			
		}
		catch(Exception e){
			Log.i("DREG",Utils.getException(e));
		}
	}
	
	/**
	 * Stops any playing audio and hides the next and play buttons, then moves on or ends the quiz.
	 * With 10 sentences, indexes 0 to 8 go to showNextString, and index 9 opens the name dialog.
	 */
	public final void onNextClick(){
		try{
			Utils.stopPlaying();
			nextButton.setVisibility(View.GONE);
			playButton.setVisibility(View.GONE);
			if(currentIndex<wordlists.size()-1)
				showNextString();	
			else
			{
				DialogUtils.popForName(getActivity(), new OnNameInputButtonClickListener(){
					@Override
					public void onClick(Dialog dialog, String name) {
						// An empty name keeps the dialog open with a toast. A non-empty one saves
						// the score, closes this screen and switches to tab 2. The second listener
						// closes without saving.
						if(name!=null && name.length()>0){
							dialog.dismiss();
							saveData(name);
							finish();
							getActivity().setCurrentTabIndex(2);
						} else {
							DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
						}
						
					}
				}, new OnNameInputButtonClickListener(){
					@Override
					public void onClick(Dialog dialog, String name) {
						dialog.dismiss();
						finish();
					}
				});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    }
	
	/**
	 * Restores the tab widget and user-chosen orientation that the constructor changed, before the
	 * base teardown runs.
	 */
	@Override
	public void onDestroy() {
		
		try{
			getActivity().showTabWidget();
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Loads the sentence pair at the given index into nativeText and targetText and splits the
	 * target text into words. It then makes up to four attempts to pick a word, blank it and
	 * gather three wrong answers. It returns true only when modifiedTargetText and buttonLabels
	 * have been set; nativeText and targetText are overwritten even on failure.
	 */
	public final boolean generateData(int currentIndex){
		try{
			nativeText = wordlists.get(currentIndex)[3];
			targetText = wordlists.get(currentIndex)[8];
			String[] wordArray = StringUtils.getSplittedStrings(targetText,nativeLanguageCode);
			int tryCount = 0;
			do {
				tryCount++;
				correctString = chooseRandomWord(wordArray);
				// A null word means chooseRandomWord already spent its picks, so this gives up
				// without further attempts.
				if(correctString == null){
					return false;
				}
				StringBuffer temp = new StringBuffer(targetText);
				// The first occurrence that is not part of a longer word is replaced by "___".
				String letter = "[\\p{L}\\p{M}\\p{N}]", edge = "(?!(?<=" + letter + ")" + letter + ")";
				// Pattern.quote makes regex characters in the word match literally. In "scat cat",
				// the "cat" at 1 fails the leading check because 's' and 'c' are both letters, so
				// index 5 is blanked.
				Matcher matcher = Pattern.compile(edge + Pattern.quote(correctString) + edge).matcher(targetText);
				if(!matcher.find()){
					// In a do-while loop, continue jumps to the condition, so a word with no
					// whole-word occurrence uses up one attempt.
					continue;
				}
				int index = matcher.start();
				// Replaces exactly the matched word's length with three underscores, whatever that
				// length is.
				temp.replace(index, index+correctString.length(), "___");
				List<String> labels = new ArrayList<String>();
				labels.add(correctString);
				// Wrong answers are first sought with the same length and the same first-letter
				// case as the hidden word, so they look alike in the blank.
				if(loadTextStrings(labels, correctString.length(),4,Character.isUpperCase(correctString.charAt(0)))){
					modifiedTargetText = temp.toString();
					// The switch swaps the correct word at list slot 0 with slot correctIndex and
					// keeps the others in order: for 2, [c, d1, d2, d3] becomes [d2, d1, c, d3].
					int correctIndex = (int) (Math.random()*4) ;
					buttonLabels = new String[4];
					switch (correctIndex) {
					case 0:
						buttonLabels[0] = labels.get(0);
						buttonLabels[1] = labels.get(1);
						buttonLabels[2] = labels.get(2);
						buttonLabels[3] = labels.get(3);
						break;
					case 1:
						buttonLabels[0] = labels.get(1);
						buttonLabels[1] = labels.get(0);
						buttonLabels[2] = labels.get(2);
						buttonLabels[3] = labels.get(3);
						break;
					case 2:
						buttonLabels[0] = labels.get(2);
						buttonLabels[1] = labels.get(1);
						buttonLabels[2] = labels.get(0);
						buttonLabels[3] = labels.get(3);
						break;
					case 3:
						buttonLabels[0] = labels.get(3);
						buttonLabels[1] = labels.get(1);
						buttonLabels[2] = labels.get(2);
						buttonLabels[3] = labels.get(0);
						break;
					}
					return true;
				}
			} while(tryCount<=3);
		} catch(Exception e){
			e.printStackTrace();
			// Any exception, such as a row with fewer than nine entries, counts as no question for
			// this sentence.
			return false;
		}
		return false;
	}
	
	/**
	 * Makes up to six random picks from wordArray and returns the first word that occurs in
	 * targetText but not in nativeText; otherwise it returns null.
	 */
	public final String chooseRandomWord(String[] wordArray) throws Exception{
		String correctString;
		
		// For these four codes, index 0 is never picked, because randIndex ranges over 1 to
		// length-1.
		boolean isRtlLang = "AR".equals(targetLanguageCode) || "FA".equals(targetLanguageCode) || "UR".equals(targetLanguageCode)||"HE".equals(targetLanguageCode);
		int tryCount = 0;
		do {
			tryCount++;
			int randIndex;
			if(!isRtlLang){
				randIndex = (int) (Math.random()*wordArray.length);			
			} else {
				randIndex = (int) (Math.random()*(wordArray.length-1))+1;
			}
			correctString = wordArray[randIndex];
			// indexOf matches substrings, so a word that appears anywhere inside the native
			// sentence, even within a longer word, is rejected.
			if(nativeText.indexOf(correctString) == -1 && targetText.indexOf(correctString) != -1){ // ensure word is part of sentence
				break;
			}
			correctString = null;
		} while(tryCount<=5);
		return correctString;
	}
	
	/**
	 * Each pass draws one random row of testData and adds words until labels holds size entries,
	 * relaxing the filter as draws pile up. Draws 0 to 20 need the same length and first-letter
	 * case, draws 21 to 40 the same length only, and later draws accept any word. It gives up with
	 * false after 61 draws, and an empty or null testData throws inside and ends in false.
	 */
	public final boolean loadTextStrings(List<String> labels, int length,int size, boolean upper){
		try{
			int tryCount = 0;
			while(labels.size()<size){
				String[] array = testData.get((int) (testData.size()*Math.random()));
				for(int i=0;i<array.length;i++){
					if(labels.size() >= size)
						break;
					// The contains check keeps duplicates out, including the correct word already
					// at slot 0, so the four buttons differ.
					if(!labels.contains(array[i])){
						if(tryCount>40){
							labels.add(array[i]);
						} else if(tryCount>20 && array[i].length() == length){
							labels.add(array[i]);
						} else if(array[i].length() == length && Character.isUpperCase(array[i].charAt(0)) == upper){
							labels.add(array[i]);
						} 
					}
				}		
				tryCount++;
				if(tryCount > 60){
					return false;
				}
			}
			return true;
		} catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Removes every child of the button layout, old buttons and the image alike, and refreshes
	 * both counters.
	 */
	public final void reset(){
		try{
			layout.removeAllViews();
			successCountVirew.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public final void addImageView(){
		try{
			layout.addView(image, params);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Lays out one button per label left to right, wrapping to a new row when the next one would
	 * pass layoutWidth minus twice the margin. With width 700, margin 4 and labels 300 wide plus
	 * 20, the first goes at 4 and the second at 324, ending at 644. The third would end at 964 >
	 * 692, so it starts a new row at 4.
	 */
	public final void setButtons(String[] labels){
		try{
			// Re-arms scoring for the new question before its buttons appear.
			answered = false;
			reset();
			float left = marginMiddelLayout;
			float top = marginMiddelLayout;
			for(int i=0;i<labels.length;i++){
				Button button = new Button(getActivity());
				button.setTypeface(bottomTypeface);
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
				button.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
				button.setTextColor(Color.WHITE);
				button.setDrawingCacheEnabled(true);
				button.setOnClickListener(this);
				button.setText(labels[i]);
				float newWidth = button.getPaint().measureText(labels[i]) + spaceHorizontal;
				if(left + newWidth <= layoutWidth - marginMiddelLayout*2){
					addButton(button, left, top);
					left = left + newWidth;
				} else {
					// Row height is estimated from the text size, since the new button has not
					// been measured yet; a label wider than a row still gets a row of its own.
					top = top + button.getPaint().getTextSize() + spaceVertical;
					addButton(button, marginMiddelLayout, top);
					left = marginMiddelLayout + newWidth;
				}
			}
			addImageView();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Places the button by its left and top margins inside the RelativeLayout, with float
	 * positions rounded to whole pixels.
	 */
	public final void addButton(Button button, float left, float top){
		try{
			LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT);
			params.setMargins(Math.round(left), Math.round(top), 0, 0);
			layout.addView(button, params);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs after an answer: it clears the buttons and shows the whole sentence at 1.3 times the
	 * normal size. In the background it prepares the next row, or on the last sentence records the
	 * fill-in-the-blank value 20 for this lesson. Only then does it show the next and play
	 * buttons.
	 */
	public final void manageNext(){
		try{
			new AsyncTask<String, String, String>(){
				@Override
				public void onPreExecute() {
					try{
						layout.removeAllViews();
						bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize*1.3F);
						bottomTextView.setText(targetText);
					} catch(Exception e){
						e.printStackTrace();
					}
				};
				@Override
				public String doInBackground(String... arg0) {
					try {
						long startTime = System.currentTimeMillis();
						// Same last-sentence test as onNextClick, so the value is recorded only
						// once the final sentence has been answered.
						if(currentIndex < wordlists.size() - 1)
							getActivity().getDatabaseAccessor().loadCorrespondingString(wordlists.get(currentIndex+1), targetLanguageId, targetLanguageCode, getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
						else{
							getActivity().getDatabaseAccessor().setFillInTheBlankValue(Utils.getLearingLanguageCode(), args.getString("SORT_NO"),20);
						}
						long delay = startTime - System.currentTimeMillis();
						if(delay>0){
							Thread.sleep(delay);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				public void onPostExecute(String result) {
					try{
						nextButton.setVisibility(View.VISIBLE);
						playButton.setVisibility(View.VISIBLE);
					} 
					catch(Exception e){
						e.printStackTrace();
					}
				};
			}.execute();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Audio file number is (entry 4 − 1) × 20 + entry 2 − 1; entry 4 = 2 and entry 2 = 5 give 24.
	 * A non-empty local file plays at once; otherwise the file is downloaded if the device is
	 * online and played on success, and offline only a toast is shown.
	 */
	public final void playSound() {
		try {
			final int lessonNo = (Integer.parseInt(wordlists.get(currentIndex)[4])-1)*20+Integer.parseInt(wordlists.get(currentIndex)[2])-1;
			final File file = FileUtils.getLocalFile(getActivity(), lessonNo);
			final OnCompletionListener listener = new OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer mp) {}
			};
			if(file.exists() && file.length()>0){
				Utils.playFile(file, getActivity(), listener);
			} else if(Utils.isDeviceOnline(getActivity())){
				DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading),getString(R.string.audio_file)),Toast.LENGTH_SHORT);
				final String url = Constants.getLessonFileURL(lessonNo);
				DownloadCompleteListener listener2 = new DownloadCompleteListener(){
					@Override
					public void success() {
						Utils.playFile(file, getActivity(), listener);
					}
					@Override
					public void exception(Exception e) {
						DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
					}
				};
				FileUtils.downloadFile(getActivity(), file, listener2, url);
			} else {
				DialogUtils.showToast(getActivity(), getString(R.string.message_go_online),Toast.LENGTH_LONG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Advances to the next sentence and tries generateData up to four times. If none of them
	 * succeeds, it calls onNextClick, which tries the following sentence or, after the last one,
	 * opens the name dialog.
	 */
	public final void showNextString(){
		try{
			currentIndex++;
			int tryCount = 0;
			do {
				tryCount++;
				if(generateData(currentIndex)){
					bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lowerTextViewTextSize);
					bottomTextView.setText(modifiedTargetText);
					titleTextView.setText((currentIndex+1)+"/"+wordlists.size());
					topTextView.setText(nativeText);
					setButtons(buttonLabels);
					return;
				}
			} while(tryCount<=3);
			// no usable data for this sentence, move on
			onNextClick();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	public final void saveData(String name) {
		final DatabaseAccessor dbAccessor = getActivity().getDatabaseAccessor();
		// Rounded to the nearest percent, so 2 right out of 3 gives 67.
		final int percentage = (int) Math.round(successCount*100.0/(successCount+errorCount));
		// The score is stored as text such as "67 %" against the LESSON_INDEX argument, which
		// defaults to 0.
		dbAccessor.saveScore(name,""+percentage+" %",targetLanguageCode,Integer.toString(args.getInt("LESSON_INDEX", 0)));
		Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
	}
	
	
	
	/**
	 * Shows the success or error background for 500 ms, sleeping off the UI thread, then restores
	 * the normal background and calls manageNext.
	 */
	public final void changeButtonColor(final View view, final boolean isCorrect){
		try{
			new AsyncTask<String, String, String>(){
				@Override
				public void onPreExecute() {
					try{
						if(isCorrect){
							view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);
						} else {
							view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);
						}
					} catch(Exception e){
						e.printStackTrace();
					}
				};
				@Override
				public String doInBackground(String... arg0) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				public void onPostExecute(String result) {
					try{
						view.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
						manageNext();
					} 
					catch(Exception e){
						e.printStackTrace();
					}
				};
			}.execute();
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View view) {
		try{
			// Only the first tap on a question is scored; the buttons go when the next is shown.
			if(answered){
				return;
			}
			answered = true;
			currentText = ((Button)view).getText().toString();
			// Exact text comparison; because loadTextStrings allows no duplicate labels, only the
			// button holding correctString can match.
			boolean isCorrect = correctString.equals(currentText);
			if(isCorrect){
				successCount++;
			} else {
				errorCount++;
			}
			successCountVirew.setText(Integer.toString(successCount));
			errorCountVirew.setText(Integer.toString(errorCount));
			changeButtonColor(view, isCorrect);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
}
