/*
 * A landscape word-sorting game. Four topic boxes fade in one after another, then a word (text,
 * image or both) falls in a sine-wave path, and the player taps the box of the topic the word
 * belongs to. A correct tap slides the word into its box; a wrong tap, or a word reaching the
 * bottom, makes it explode and raises the failure count. Data for each round is fetched on a
 * background task, and rounds repeat until totalNumbeOfRound is reached or life hits zero, when a
 * name dialog saves a percentage score. A parallel set of example views plays a self-answering
 * demo, and it shares the answer flag, word index, margin snapshots, fall height and the single
 * MediaPlayer with the real game.
 */
package com.miletor.viewcontrollers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Screen controller for the game, whose flipper children are used as 0 loading, 1 instructions and
 * start, 2 game and 3 example. Animations chain into each other through listeners and delayed
 * posts rather than through a loop, so each step starts the next.
 */
@SuppressLint("NewApi")
public class CatchTheWordViewController extends AbstractViewController {
	/**
	 * Fall time in ms of a word in round 0; each later round shortens it linearly toward
	 * LAST_ROUND_ANIMATION_TIME using duration = 15000 - (12000 * round) / totalNumbeOfRound, so
	 * with 3 rounds the falls last 15000, 11000 and 7000 ms.
	 */
	public final int FIRST_ROUND_ANIMATION_TIME = 15000;
	public final int LAST_ROUND_ANIMATION_TIME = 3000;

	/**
	 * Flipper whose displayed child selects the screen: loadData shows 0 then 1, startGame 2,
	 * startExample 3, and the end of the example returns to 1.
	 */
	public ViewAnimator mainViewAnimator;
	public TextView messageTitleTextView;
	public TextView messageBodyTextView;
	public TextView tvSuccessCount;
	public TextView tvFailoureCount;
	public TextView tvSuccessCountExample;
	public TextView tvFailoureCountExample;
	public Button settingsButton;
	public Button exampleButton;

	public Animation cloudAnimation;
	public Animation linearAnimation;
	public Animation linearAnimationExample;
	/**
	 * Fixed top margin of the cloud, a quarter of centerY, e.g. 90 px when centerY is 360.
	 */
	public int couldMarginTop;
	/**
	 * Horizontal distance the cloud's left edge travels; cloudAnimation recomputes it each frame
	 * as the cloud width changes, so the right edge still reaches the screen edge.
	 */
	public int cloudRange;
	public RelativeLayout.LayoutParams cloudLayoutParam;
	public View cloud;

	/**
	 * Margins of the falling word as last applied by a flying animation; in right-to-left layouts
	 * the "left" values hold right margins instead.
	 */
	public int lastMarginTop;
	public int lastMarginLeft;
	/**
	 * Snapshot of the last margins taken at the moment of a correct answer; the linear slide
	 * starts from here.
	 */
	public int savedMarginTop;
	public int savedMarginLeft;
	/**
	 * Margin that centers the word over the chosen box; the linear slide ends here.
	 */
	public int targetMarginLeft;
	public Animation flyingAnimation;
	public Animation flyingAnimationExample;
	/**
	 * Height of the fall area above the boxes; 0 means not yet measured, and it is set once after
	 * layout by whichever of startGame or startExample runs first.
	 */
	public int newTopMargin = 0;

	/**
	 * Answer flag: while true the flying animation stops moving the word and further taps are
	 * ignored; showWord and showWordExample reset it for each word.
	 */
	public boolean isAnswerGiven;
	/**
	 * Vertical distance of one full sine wave, half the fall height, so each word swings twice on
	 * its way down.
	 */
	public int cycleHeight;
	public Animation explotionAnimation;
	public Animation animationFadeIn;

	public Animation animationFadeInExample;
	/**
	 * Step of the fade-in chain: 0 to 3 name the box whose fade just ended, and 4 means all boxes
	 * are shown and the word is falling.
	 */
	public int animationIndex;

	// Normal round sound
	public int topicSoundIds[] = new int[] { R.raw.topic1, R.raw.topic2,
			R.raw.topic3, R.raw.topic4 };
	/**
	 * Raw sound resources, one picked at random each time a word explodes.
	 */
	public int wrongSoundIds[] = new int[] { R.raw.wrong01, R.raw.wrong02,
			R.raw.wrong03, R.raw.wrong04, R.raw.wrong05, R.raw.wrong06,
			R.raw.wrong07, R.raw.wrong08, R.raw.wrong09, R.raw.wrong10,
			R.raw.wrong11, R.raw.wrong12, R.raw.wrong13, R.raw.wrong14,
			R.raw.wrong15, R.raw.wrong16, R.raw.wrong17, R.raw.wrong18,
			R.raw.wrong19, R.raw.wrong20, R.raw.wrong21, R.raw.wrong22,
			R.raw.wrong23, R.raw.wrong24 };

	/**
	 * Single player shared by every sound cue; each cue stops and releases the previous one before
	 * creating its own, so at most one sound plays.
	 */
	public MediaPlayer mediaPlayer;

	public boolean isSoundEnable;

	/**
	 * Topic rows as used here: index 0 is the topic id compared with words, index 1 is the text
	 * shown in a box.
	 */
	public List<String[]> topiocs;
	public List<String[]> topiocsExample;
	/**
	 * Word rows as used here: index 0 is the id of the word's topic, index 1 the word text, index
	 * 2 the suffix of its "vocab_" image file.
	 */
	public List<String[]> words;
	public List<String[]> wordsExample;
	public RelativeLayout.LayoutParams slidingViewParams;
	public RelativeLayout.LayoutParams slidingViewParamsExample;
	public RelativeLayout.LayoutParams explodingViewParams;
	public TextView tvWord;
	public TextView tvWordExample;
	public TextView tvContainer1Example;
	public TextView tvContainer2Example;
	public TextView tvContainer3Example;
	public TextView tvContainer4Example;
	public TextView tvContainerExampleRef;
	public TextView tvContainer1;
	public TextView tvContainer2;
	public TextView tvContainer3;
	public TextView tvContainer4;
	public TextView tvContainerRef;
	public ImageView ivWord;
	public ImageView ivWordExample;
	public View ivWordContainer;
	public View ivWordContainerExample;
	public View container1;
	public View container2;
	public View container3;
	public View container4;
	public View container1Example;
	public View container2Example;
	public View container3Example;
	public View container4Example;
	public View containers;
	public View layoutWord;
	public View containersExample;
	public View layoutWordExample;
	/**
	 * Index of the current word, shared by the game and the example, into words or wordsExample.
	 */
	public int currentWordIndex;

	public String languageCode;

	/**
	 * Zero-based round counter; loadData shows it to the player as round + 1.
	 */
	public int round;
	public int successCount;
	public int successCountExample;
	/**
	 * Remaining lives, starting at 10000 and lowered by one per miss; the failure label shows
	 * 10000 - life.
	 */
	public int life;
	public int lifeExample;
	public boolean isDestroyed;

	public View v;

	public float textSize2;
	public float textSize4;

	/**
	 * Rounds per game; loadSettings clamps it to the range 2 to 5.
	 */
	public int totalNumbeOfRound = 3;
	/**
	 * What the falling word shows: 1 the image only, 2 the text only, any other value both.
	 */
	public int slidingViewShowingOption;
	/**
	 * Pixel size from a dimension resource; imWidth, the square size of the decoded word image, is
	 * 11/20 of it, e.g. 200 gives 110.
	 */
	public int slidingImageDimen;
	public int imWidth;
	/**
	 * Refilled by loadData with four distinct values from 0 to 70.
	 */
	public List<Integer> imageIndexs = new ArrayList<Integer>();
	public List<Integer> imageIndexsExample = new ArrayList<Integer>();

	/**
	 * Half the longer and half the shorter side of the tab content, so the values fit landscape
	 * whichever way the sizes are reported; 1280 x 720 gives 640 and 360.
	 */
	public int centerX;
	public int centerY;

	/**
	 * Hides the tabs, forces landscape, finds and sizes the views, wires taps, reads settings and
	 * starts the first data load; any exception is printed and shown as a long toast.
	 */
	public CatchTheWordViewController(AbstractTabRootManager tabRootManager,
			Bundle savedInstanceState) {
		super(tabRootManager, R.layout.rd_catch_the_word);

		try {
			getActivity().hideTabWidget();
			// Landscape is forced for the whole game; onDestroy restores user orientation and
			// shows the tabs again.
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			v = getView();

			textSize2 = getActivity().getTextSize2();
			textSize4 = getActivity().getTextSize4();

			slidingImageDimen = getActivity().getResources()
					.getDimensionPixelSize(
							R.dimen.sliding_image_width_catch_the_word);
			imWidth = slidingImageDimen * 11 / 20;

			float otherTextFactor = getActivity().getOtherTextFontSizeFactor();

			int l = getActivity().getTabContentWidth() / 2;
			int h = getActivity().getTabContentHeight() / 2;
			centerX = Math.max(l, h);
			centerY = Math.min(l, h);

			// Main display view flipper
			mainViewAnimator = (ViewAnimator) v
					.findViewById(R.id.main_view_flipper);

			messageTitleTextView = (TextView) v
					.findViewById(R.id.info_title_text_view);
			messageBodyTextView = (TextView) v
					.findViewById(R.id.message_text_view);
			tvSuccessCount = (TextView) v.findViewById(R.id.tv_success_count);
			tvFailoureCount = (TextView) v.findViewById(R.id.tv_failour_count);
			tvSuccessCountExample = (TextView) v
					.findViewById(R.id.tv_success_count_example);
			tvFailoureCountExample = (TextView) v
					.findViewById(R.id.tv_failour_count_example);
			settingsButton = (Button) v.findViewById(R.id.button_settings);
			exampleButton = (Button) v.findViewById(R.id.button_example);

			cloud = v.findViewById(R.id.cloud);

			cloudLayoutParam = (LayoutParams) cloud.getLayoutParams();
			// The cloud sits a quarter of centerY below the top, e.g. 90 px for centerY 360.
			couldMarginTop = centerY * 1 / 4;

			// The cloud starts three quarters of centerX wide, e.g. 480 px for 640, so its travel
			// range is 1280 - 480 = 800 px and its right edge just reaches the screen edge.
			int cWith = centerX * 3 / 4;
			cloudRange = centerX * 2 - cWith;
			cloudLayoutParam.setMargins(0, couldMarginTop, 0, 0);
			cloudLayoutParam.width = cWith;
			// Height keeps a 260:458 aspect ratio, e.g. 480 * 260 / 458 = 272 px.
			cloudLayoutParam.height = cWith * 260 / 458;
			cloud.setLayoutParams(cloudLayoutParam);

			ivWord = (ImageView) v.findViewById(R.id.iv_word);
			ivWordContainer = v.findViewById(R.id.iv_word_container);
			ivWordExample = (ImageView) v.findViewById(R.id.iv_word_example);
			ivWordContainerExample = v
					.findViewById(R.id.iv_word_container_example);
			containers = v.findViewById(R.id.containers);
			layoutWord = v.findViewById(R.id.layout_word);
			containersExample = v.findViewById(R.id.containers_example);
			layoutWordExample = v.findViewById(R.id.layout_word_example);

			// Layout params are held in fields and changed in place by the animations, which then
			// reapply them; the casts require RelativeLayout parents.
			slidingViewParams = (LayoutParams) layoutWord.getLayoutParams();
			explodingViewParams = (LayoutParams) ivWord.getLayoutParams();
			slidingViewParamsExample = (LayoutParams) layoutWordExample
					.getLayoutParams();

			tvWord = (TextView) v.findViewById(R.id.tv_word);
			tvContainer1 = (TextView) v.findViewById(R.id.tv_container_1);
			tvContainer2 = (TextView) v.findViewById(R.id.tv_container_2);
			tvContainer3 = (TextView) v.findViewById(R.id.tv_container_3);
			tvContainer4 = (TextView) v.findViewById(R.id.tv_container_4);
			tvContainerRef = (TextView) v.findViewById(R.id.tv_container_ref);

			// Example
			tvWordExample = (TextView) v.findViewById(R.id.tv_word_example);
			tvContainer1Example = (TextView) v
					.findViewById(R.id.tv_container_1_example);
			tvContainer2Example = (TextView) v
					.findViewById(R.id.tv_container_2_example);
			tvContainer3Example = (TextView) v
					.findViewById(R.id.tv_container_3_example);
			tvContainer4Example = (TextView) v
					.findViewById(R.id.tv_container_4_example);
			tvContainerExampleRef = (TextView) v
					.findViewById(R.id.tv_container_ref_example);

			container1 = v.findViewById(R.id.container_1);
			container2 = v.findViewById(R.id.container_2);
			container3 = v.findViewById(R.id.container_3);
			container4 = v.findViewById(R.id.container_4);
			container1Example = v.findViewById(R.id.container_1_example);
			container2Example = v.findViewById(R.id.container_2_example);
			container3Example = v.findViewById(R.id.container_3_example);
			container4Example = v.findViewById(R.id.container_4_example);

			// Box taps are mapped to indices 0 to 3, matching the order of topiocs set into the
			// four box labels.
			container1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					containerClicked(0);
				}
			});

			container2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					containerClicked(1);
				}
			});

			container3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					containerClicked(2);
				}
			});

			container4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					containerClicked(3);
				}
			});

			// The start button only begins play; data for the round must already be loaded by
			// loadData.
			v.findViewById(R.id.tv_start).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startGame();
						}
					});

			// The preferences screen is pushed with a reference back to this controller.
			settingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pushViewController(new CatchTheWordPreferencesViewController(
							getTabRootManager(),
							CatchTheWordViewController.this));
				}
			});

			// The example button runs the self-answering demo on flipper child 3.
			exampleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startExample();
				}
			});

			messageTitleTextView
					.setText(getString(R.string.catch_the_word_instrunction_title));
			messageBodyTextView
					.setText(getString(R.string.catch_the_word_instrunction_text));

			// Sizes are set in pixels: the base text size times the user's factor for other text.
			messageTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * otherTextFactor);
			messageBodyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * otherTextFactor);
			tvSuccessCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* otherTextFactor);
			tvFailoureCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* otherTextFactor);
			tvSuccessCountExample.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * otherTextFactor);
			tvFailoureCountExample.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * otherTextFactor);
			settingsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* otherTextFactor);
			exampleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* otherTextFactor);

			// Animations are built before loadData, whose completion starts the cloud animation.
			initAnimations();
			initAnimationsExample();

			round = 0;
			successCount = 0;
			successCountExample = 0;
			// Both life counters start at 10000, so the failure labels start at 0.
			life = 10000;
			lifeExample = 10000;
			isDestroyed = false;

			tvSuccessCount.setText(Integer.toString(0));
			tvFailoureCount.setText(Integer.toString(10000 - life));
			tvSuccessCountExample.setText(Integer
					.toString(successCountExample));
			tvFailoureCountExample.setText(Integer.toString(10000
					- lifeExample));

			// loadSettings must run before loadData because it sets languageCode, which the
			// background query uses.
			loadSettings();

			displayLife();

			displayLifeExample();

			loadData(true);
		} catch (Exception e) {
			e.printStackTrace();
			DialogUtils.showToast(getActivity(), e.getMessage(),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Marks the controller destroyed, releases any sound, restores tabs and orientation and stops
	 * the cloud; super.onDestroy runs outside the try so it is reached even if cleanup throws.
	 */
	@Override
	public void onDestroy() {
		try {
			isDestroyed = true;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			getActivity().showTabWidget();

			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);

			cloud.clearAnimation();
			cloudAnimation.cancel();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * Builds the main game's animations: flying fall, linear slide to a box, cloud drift,
	 * explosion and the box fade-in chain.
	 */
	public final void initAnimations() throws Exception {

		// Custom animation that moves the word by rewriting its layout margins instead of using
		// the Transformation, so the real layout position is known when the linear slide takes
		// over.
		flyingAnimation = new Animation() {

			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (!isAnswerGiven) {
					// Vertical offset runs from 0 to the fall height; the phase maps the offset
					// within one cycle to 0 to 2 pi radians. With fall 400 and cycleHeight 200, at
					// time 0.75 the offset is 300, 300 % 200 = 100, phase pi, sine 0, so the word
					// is centered.
					int yTranslation = (int) (interpolatedTime * (newTopMargin - layoutWord
							.getHeight()));
					double tempTransformY = ((yTranslation % cycleHeight) * 6.2831853)
							/ cycleHeight;

					slidingViewParams.topMargin = yTranslation;

					// hr is the centered margin and the swing amplitude is hr / 2; with box row
					// 1000 and word 200 wide, hr is 400 and the margin swings between 200 and 600.
					int hr = (containers.getWidth() - layoutWord.getWidth()) / 2;

					if (Utils.isSystemLanguageLTR()) {
						slidingViewParams.leftMargin = hr
								+ (int) ((hr / 2) * Math.sin(tempTransformY));
					} else {
						slidingViewParams.rightMargin = hr
								+ (int) ((hr / 2) * Math.sin(tempTransformY));
					}

					layoutWord.setLayoutParams(slidingViewParams);
				}

				// The last margins are recorded even after an answer, so they keep the final
				// applied position for the slide snapshot.
				lastMarginTop = slidingViewParams.topMargin;

				if (Utils.isSystemLanguageLTR()) {
					lastMarginLeft = slidingViewParams.leftMargin;
				} else {
					lastMarginLeft = slidingViewParams.rightMargin;
				}
			}
		};

		flyingAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Reaching the bottom with no answer counts as a miss: life drops, the word turns
				// red, the right box is highlighted and the word explodes one second later.
				if (!isAnswerGiven) {
					life--;

					try {
						displayLife();
					} catch (Exception e) {
						e.printStackTrace();
					}

					layoutWord.clearAnimation();

					tvWord.setTextColor(Color.RED);
					// The right box is found by matching the word's topic id with each topic id in
					// order; if none matches, no box is highlighted.
					if (words.get(currentWordIndex)[0].equals(topiocs.get(0)[0])) {
						container1.setBackgroundResource(R.drawable.green_background);
						tvContainer1.setTextColor(Color.BLACK);
					} else if (words.get(currentWordIndex)[0]
							.equals(topiocs.get(1)[0])) {
						container2.setBackgroundResource(R.drawable.green_background);
						tvContainer2.setTextColor(Color.BLACK);
					} else if (words.get(currentWordIndex)[0]
							.equals(topiocs.get(2)[0])) {
						container3.setBackgroundResource(R.drawable.green_background);
						tvContainer3.setTextColor(Color.BLACK);
					} else if (words.get(currentWordIndex)[0]
							.equals(topiocs.get(3)[0])) {
						container4.setBackgroundResource(R.drawable.green_background);
						tvContainer4.setTextColor(Color.BLACK);
					}

					ivWord.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// In text-only mode the image container is shown for the explosion
								// and the word is moved up by slidingImageDimen to make room for
								// it.
								if (slidingViewShowingOption == 2) {
									ivWordContainer.setVisibility(View.VISIBLE);
									slidingViewParams.topMargin = slidingViewParams.topMargin
											- slidingImageDimen;
									layoutWord
											.setLayoutParams(slidingViewParams);
								}

								ivWord.startAnimation(explotionAnimation);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);
				}
			}
		});

		// Slides the word over 200 ms from its snapshot position to the center of the chosen box,
		// horizontally to targetMarginLeft and vertically to the bottom of the fall area.
		linearAnimation = new Animation() {

			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (Utils.isSystemLanguageLTR()) {

					slidingViewParams.leftMargin = (int) (savedMarginLeft + (targetMarginLeft - savedMarginLeft)
							* interpolatedTime);
				} else {
					slidingViewParams.rightMargin = (int) (savedMarginLeft + (targetMarginLeft - savedMarginLeft)
							* interpolatedTime);
				}
				slidingViewParams.topMargin = (int) (savedMarginTop + interpolatedTime
						* (newTopMargin - layoutWord.getHeight() - savedMarginTop));
				layoutWord.setLayoutParams(slidingViewParams);
			}
		};

		linearAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Waits 500 ms, and handleNext adds another 500 ms, so the next word comes about
				// one second after the slide ends.
				mainViewAnimator.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							handleNext();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 500);
			}
		});

		linearAnimation.setDuration(200);

		// Drifts the cloud across the screen while its width shrinks from three quarters to half
		// of centerX, e.g. 480 to 320 px; at the end the margin is 1280 - 320 = 960, so the right
		// edge still meets the screen edge.
		cloudAnimation = new Animation() {
			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {

				int cWith = (int) (1 * ((1f - interpolatedTime / 3f) * 3) * centerX / 4);
				cloudRange = centerX * 2 - cWith;

				cloudLayoutParam.width = cWith;
				cloudLayoutParam.height = cWith * 260 / 458;
				cloudLayoutParam.setMargins(
						(int) (interpolatedTime * cloudRange), couldMarginTop,
						0, 0);
				cloud.setLayoutParams(cloudLayoutParam);
			}
		};

		// Reverse infinite repeat makes the cloud drift back and grow again, 40 seconds each way,
		// until loadData or onDestroy cancels it.
		cloudAnimation.setRepeatMode(Animation.REVERSE);
		cloudAnimation.setRepeatCount(Animation.INFINITE);
		cloudAnimation.setDuration(40000);

		explotionAnimation = new Animation() {

			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {
				try {
					// Margins grow equally from 0 to half slidingImageDimen, shrinking the
					// explosion image toward its center over 500 ms.
					int ml = (int) (slidingImageDimen * interpolatedTime / 2);
					explodingViewParams.topMargin = ml;
					explodingViewParams.rightMargin = ml;
					explodingViewParams.bottomMargin = ml;
					explodingViewParams.leftMargin = ml;

					ivWord.setLayoutParams(explodingViewParams);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		explotionAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				try {
					// The word image is replaced with the explosion drawable; showWord loads the
					// next word's bitmap again.
					ivWord.setImageResource(R.drawable.explosion);

					explodingViewParams.leftMargin = 0;
					explodingViewParams.rightMargin = 0;
					explodingViewParams.topMargin = 0;
					explodingViewParams.bottomMargin = 0;

					ivWord.setLayoutParams(explodingViewParams);

					tvWord.setVisibility(View.GONE);
					ivWordContainer.setVisibility(View.VISIBLE);

					// The previous sound is released before the random miss sound is created; with
					// sound off the method returns after releasing.
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					if (!isSoundEnable) {
						return;
					}

					int index = (int) (Math.random() * wrongSoundIds.length);

					try {
						mediaPlayer = MediaPlayer.create(getActivity(),
								wrongSoundIds[index]);
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// After the explosion the word is hidden and the margins are reset before
					// moving on, then the sound is released, so it lasts at most as long as the
					// explosion.
					ivWord.clearAnimation();
					layoutWord.clearAnimation();
					layoutWord.setVisibility(View.INVISIBLE);

					explodingViewParams.leftMargin = 0;
					explodingViewParams.rightMargin = 0;
					explodingViewParams.topMargin = 0;
					explodingViewParams.bottomMargin = 0;

					ivWord.setLayoutParams(explodingViewParams);

					handleNext();

					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		explotionAnimation.setDuration(500);

		// One fade-in animation is reused for all four boxes, so animationIndex tells the end
		// listener which box has just finished.
		animationFadeIn = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadein);

		animationFadeIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				try {

					// Each box fade plays a random topic sound, which is released again when that
					// fade ends.
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					if (!isSoundEnable) {
						return;
					}

					int index = (int) (Math.random() * topicSoundIds.length);

					try {
						mediaPlayer = MediaPlayer.create(getActivity(),
								topicSoundIds[index]);
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {

					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					// Each end starts the next box's fade after 500 ms; after the fourth box the
					// word is made visible and starts falling after another 500 ms.
					if (animationIndex == 0) {
						animationIndex = 1;

						container1.clearAnimation();
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									container2
											.startAnimation(animationFadeIn);
									// The box is made visible right after its fade starts, since
									// loadData left all boxes invisible.
									container2.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);

					} else if (animationIndex == 1) {
						animationIndex = 2;
						container2.clearAnimation();
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									container3
											.startAnimation(animationFadeIn);
									container3.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);

					} else if (animationIndex == 2) {
						animationIndex = 3;
						container3.clearAnimation();
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									container4
											.startAnimation(animationFadeIn);
									container4.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);
					} else if (animationIndex == 3) {
						animationIndex = 4;
						container4.clearAnimation();

						layoutWord.setVisibility(View.VISIBLE);

						mainViewAnimator.postDelayed(new Runnable() {

							@Override
							public void run() {
								try {
									layoutWord.startAnimation(flyingAnimation);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Builds the demo copies of the flying, linear and fade-in animations; they drive the example
	 * views but share the answer flag, word index, margin fields and player with the game.
	 */
	public final void initAnimationsExample() throws Exception {

		flyingAnimationExample = new Animation() {

			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (!isAnswerGiven) {
					// Same sine-wave fall as the game, computed on the example views and the
					// shared cycleHeight and newTopMargin.
					int yTranslation = (int) (interpolatedTime * (newTopMargin - layoutWordExample
							.getHeight()));
					double tempTransformY = ((yTranslation % cycleHeight) * 6.2831853)
							/ cycleHeight;

					slidingViewParamsExample.topMargin = yTranslation;

					int hr = (containersExample.getWidth() - layoutWordExample
							.getWidth()) / 2;

					if (Utils.isSystemLanguageLTR()) {
						slidingViewParamsExample.leftMargin = hr
								+ (int) ((hr / 2) * Math.sin(tempTransformY));
					} else {
						slidingViewParamsExample.rightMargin = hr
								+ (int) ((hr / 2) * Math.sin(tempTransformY));
					}

					layoutWordExample.setLayoutParams(slidingViewParamsExample);
				}

				lastMarginTop = slidingViewParamsExample.topMargin;
				if (Utils.isSystemLanguageLTR()) {
					lastMarginLeft = slidingViewParamsExample.leftMargin;
				} else {
					lastMarginLeft = slidingViewParamsExample.rightMargin;
				}

				// The demo answers by itself once a quarter of the fall has passed; clearing the
				// animation stops the frames that would re-enter this block.
				if (interpolatedTime >= 0.25) {

					// So Answer is given
					isAnswerGiven = true;
					layoutWordExample.clearAnimation();
					int iid = 0;
					// Looks up the box of the word's topic; if no topic id matches, the first box
					// is used.
					for (int i = 0; i < topiocsExample.size(); i++) {
						if (wordsExample.get(currentWordIndex)[0]
								.equals(topiocsExample.get(i)[0])) {
							iid = i;
							break;
						}
					}

					successCountExample = successCountExample + 1;
					tvSuccessCountExample.setText(Integer
							.toString(successCountExample));

					savedMarginTop = lastMarginTop;
					savedMarginLeft = lastMarginLeft;

					// Centers the word over quarter iid of the box row; with a 1000 px row, iid 2
					// and a 200 px word: 500 + 125 - 100 = 525.
					targetMarginLeft = (containersExample.getWidth() * iid / 4)
							+ (containersExample.getWidth() / 8)
							- (layoutWordExample.getWidth() / 2);

					// Opaque green marks the word as answered correctly.
					tvWordExample.setTextColor(0xff009900);

					if (iid == 0) {
						container1Example
								.setBackgroundResource(R.drawable.green_background);
						tvContainer1Example.setTextColor(Color.BLACK);
					} else if (iid == 1) {
						container2Example
								.setBackgroundResource(R.drawable.green_background);
						tvContainer2Example.setTextColor(Color.BLACK);
					} else if (iid == 2) {
						container3Example
								.setBackgroundResource(R.drawable.green_background);
						tvContainer3Example.setTextColor(Color.BLACK);
					} else if (iid == 3) {
						container4Example
								.setBackgroundResource(R.drawable.green_background);
						tvContainer4Example.setTextColor(Color.BLACK);
					}

					// The slide starts 500 ms after the highlight so the choice is visible first.
					mainViewAnimator.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								layoutWordExample
										.startAnimation(linearAnimationExample);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 500);
				}
			}
		};

		// Demo copy of the 200 ms slide from the snapshot to the chosen box.
		linearAnimationExample = new Animation() {

			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (Utils.isSystemLanguageLTR()) {

					slidingViewParamsExample.leftMargin = (int) (savedMarginLeft + (targetMarginLeft - savedMarginLeft)
							* interpolatedTime);
				} else {
					slidingViewParamsExample.rightMargin = (int) (savedMarginLeft + (targetMarginLeft - savedMarginLeft)
							* interpolatedTime);
				}
				slidingViewParamsExample.topMargin = (int) (savedMarginTop + interpolatedTime
						* (newTopMargin - layoutWordExample.getHeight() - savedMarginTop));
				layoutWordExample.setLayoutParams(slidingViewParamsExample);
			}
		};

		linearAnimationExample.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After a 500 ms pause, handleNextExample moves to the next demo word.
				mainViewAnimator.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							handleNextExample();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 500);
			}
		});

		linearAnimationExample.setDuration(200);

		// Demo fade-in chain, stepping through the example boxes with the same shared
		// animationIndex.
		animationFadeInExample = AnimationUtils.loadAnimation(getActivity(),
				R.anim.fadein);

		animationFadeInExample.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				try {
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					if (!isSoundEnable) {
						return;
					}

					int index = (int) (Math.random() * topicSoundIds.length);

					try {
						mediaPlayer = MediaPlayer.create(getActivity(),
								topicSoundIds[index]);
						mediaPlayer.start();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					if (mediaPlayer != null) {
						mediaPlayer.stop();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					// Same four-step box chain as the game, ending by starting the demo word's
					// fall.
					if (animationIndex == 0) {
						animationIndex = 1;

						container1Example.clearAnimation();
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									container2Example
											.startAnimation(animationFadeInExample);
									container2Example
											.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);

					} else if (animationIndex == 1) {
						animationIndex = 2;
						container2Example.clearAnimation();
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									container3Example
											.startAnimation(animationFadeInExample);
									container3Example
											.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);

					} else if (animationIndex == 2) {
						animationIndex = 3;
						container3Example.clearAnimation();
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									container4Example
											.startAnimation(animationFadeInExample);
									container4Example
											.setVisibility(View.VISIBLE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);
					} else if (animationIndex == 3) {
						animationIndex = 4;
						container4Example.clearAnimation();

						layoutWordExample.setVisibility(View.VISIBLE);
						mainViewAnimator.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									layoutWordExample
											.startAnimation(flyingAnimationExample);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Fetches a round's data on a background thread, then fills the box labels and shows the start
	 * screen; the flag argument is not read in this method.
	 */
	public final void loadData(final boolean isFirst) {
		new AsyncTask<String, String, String>() {

			@Override
			public void onPreExecute() {
				try {
					// The loading screen is shown and the cloud stopped while the database is
					// queried.
					mainViewAnimator.setDisplayedChild(0);

					cloud.clearAnimation();
					cloudAnimation.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public String doInBackground(String... params) {
				try {
					// Picks four random topics in the chosen language and joins their ids with
					// commas, e.g. "3,8,12,20", to request five random words from those topics.
					topiocs = getActivity().getDatabaseAccessor()
							.getRandomTopics(languageCode, 4);

					String ids = null;
					for (int i = 0, size = topiocs.size(); i < size; i++) {
						if (ids == null) {
							ids = topiocs.get(i)[0];
						} else {
							ids = ids + "," + topiocs.get(i)[0];
						}
					}

					words = getActivity().getDatabaseAccessor().getRandomWords(
							ids, languageCode, 5);

					imageIndexs.clear();

					// Draws random values from 0 to 70, rejecting repeats, until four distinct
					// ones are collected.
					while (imageIndexs.size() < 4) {
						int ii = (int) (Math.random() * 71);
						if (!imageIndexs.contains(ii)) {
							imageIndexs.add(ii);
						}
					}

					// Example
					topiocsExample = getActivity().getDatabaseAccessor()
							.getRandomTopics(languageCode, 4);

					String idsExample = null;
					for (int i = 0, size = topiocsExample.size(); i < size; i++) {
						if (idsExample == null) {
							idsExample = topiocsExample.get(i)[0];
						} else {
							idsExample = idsExample + ","
									+ topiocsExample.get(i)[0];
						}
					}

					wordsExample = getActivity().getDatabaseAccessor()
							.getRandomWords(idsExample, languageCode, 5);

					imageIndexsExample.clear();

					while (imageIndexsExample.size() < 4) {
						int ii = (int) (Math.random() * 71);
						if (!imageIndexsExample.contains(ii)) {
							imageIndexsExample.add(ii);
						}
					}
				} catch (Exception e) {
					// A failed query is only printed; onPostExecute then uses whatever the list
					// fields hold.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void onPostExecute(String result) {
				try {
					tvContainer1.setText(topiocs.get(0)[1]);
					tvContainer2.setText(topiocs.get(1)[1]);
					tvContainer3.setText(topiocs.get(2)[1]);
					tvContainer4.setText(topiocs.get(3)[1]);
					tvContainerRef.setText(topiocs.get(0)[1]);

					// The first round shows the instructions; later rounds show the round number
					// one-based, e.g. round 1 shows 2, and hide the body text.
					if (round == 0) {
						messageTitleTextView
								.setText(getString(R.string.catch_the_word_instrunction_title));
						messageTitleTextView.setVisibility(View.VISIBLE);
						messageBodyTextView.setVisibility(View.VISIBLE);
					} else {
						messageTitleTextView.setText(String.format(
								getString(R.string.round_number), round + 1));

						messageTitleTextView.setVisibility(View.VISIBLE);
						messageBodyTextView.setVisibility(View.INVISIBLE);
					}

					// Boxes are hidden so the fade-in chain can reveal them one at a time.
					container1.setVisibility(View.INVISIBLE);
					container2.setVisibility(View.INVISIBLE);
					container3.setVisibility(View.INVISIBLE);
					container4.setVisibility(View.INVISIBLE);

					tvContainer1Example.setText(topiocsExample.get(0)[1]);
					tvContainer2Example.setText(topiocsExample.get(1)[1]);
					tvContainer3Example.setText(topiocsExample.get(2)[1]);
					tvContainer4Example.setText(topiocsExample.get(3)[1]);
					tvContainerExampleRef.setText(topiocsExample.get(0)[1]);

					container1Example.setVisibility(View.INVISIBLE);
					container2Example.setVisibility(View.INVISIBLE);
					container3Example.setVisibility(View.INVISIBLE);
					container4Example.setVisibility(View.INVISIBLE);

					// The start screen is shown and the cloud drift restarts.
					mainViewAnimator.setDisplayedChild(1);

					cloud.startAnimation(cloudAnimation);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Shows the game screen and starts with the first word; if the fall height is unknown,
	 * measuring is posted until after layout so view heights are real.
	 */
	public final void startGame() {
		try {
			mainViewAnimator.setDisplayedChild(2);
			if (newTopMargin == 0) {
				containers.post(new Runnable() {

					@Override
					public void run() {
						// The fall height is the flipper height minus the box row, e.g. 720 - 220
						// = 500; with a 100 px word the wave cycle is (500 - 100) / 2 = 200.
						newTopMargin = mainViewAnimator.getHeight()
								- containers.getHeight();
						cycleHeight = (newTopMargin - layoutWord.getHeight()) / 2;
						showWord(0);
					}
				});
			} else {
				showWord(0);
			}
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	/**
	 * Demo counterpart of startGame; whichever runs first measures newTopMargin, and the other
	 * reuses it.
	 */
	public final void startExample() {
		try {
			mainViewAnimator.setDisplayedChild(3);
			if (newTopMargin == 0) {
				containersExample.post(new Runnable() {

					@Override
					public void run() {
						newTopMargin = mainViewAnimator.getHeight()
								- containersExample.getHeight();
						cycleHeight = (newTopMargin - layoutWordExample
								.getHeight()) / 2;
						showWordExample(0);
					}
				});
			} else {
				showWordExample(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares a word: resets it to the top center, loads its image scaled to imWidth square, sets
	 * its text and visibility mode, clears box highlights and sets the fall time for the round.
	 */
	public final void showWord(int index) {
		try {
			slidingViewParams.topMargin = 0;

			if (Utils.isSystemLanguageLTR()) {
				slidingViewParams.leftMargin = (containers.getWidth() - layoutWord
						.getWidth()) / 2;
			} else {
				slidingViewParams.rightMargin = (containers.getWidth() - layoutWord
						.getWidth()) / 2;
			}

			currentWordIndex = index;

			tvWord.setTextColor(Color.BLACK);

			// The image comes from the "VOCAB" file store, named "vocab_" plus the word's third
			// column.
			ivWord.setImageBitmap(ImageUtils.getResizeImage(
					BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(
							getActivity(), "VOCAB",
							"vocab_" + words.get(currentWordIndex)[2])
							.getAbsolutePath()), imWidth, imWidth));

			tvWord.setText(words.get(currentWordIndex)[1]);

			lastMarginTop = slidingViewParams.topMargin;
			if (Utils.isSystemLanguageLTR()) {
				lastMarginLeft = slidingViewParams.leftMargin;
			} else {
				lastMarginLeft = slidingViewParams.rightMargin;
			}
			layoutWord.setVisibility(View.VISIBLE);

			// Mode 1 shows only the image, mode 2 only the text, and any other value both.
			if (slidingViewShowingOption == 1) {
				tvWord.setVisibility(View.GONE);
				ivWordContainer.setVisibility(View.VISIBLE);
			} else if (slidingViewShowingOption == 2) {
				tvWord.setVisibility(View.VISIBLE);
				ivWordContainer.setVisibility(View.GONE);
			} else {
				tvWord.setVisibility(View.VISIBLE);
				ivWordContainer.setVisibility(View.VISIBLE);
			}

			container1.setBackgroundColor(Color.TRANSPARENT);
			container2.setBackgroundColor(Color.TRANSPARENT);
			container3.setBackgroundColor(Color.TRANSPARENT);
			container4.setBackgroundColor(Color.TRANSPARENT);

			tvContainer1.setTextColor(Color.WHITE);
			tvContainer2.setTextColor(Color.WHITE);
			tvContainer3.setTextColor(Color.WHITE);
			tvContainer4.setTextColor(Color.WHITE);

			// E.g. with 3 rounds, round 2 gives 15000 - 12000 * 2 / 3 = 7000 ms.
			int duration = FIRST_ROUND_ANIMATION_TIME
					- ((FIRST_ROUND_ANIMATION_TIME - LAST_ROUND_ANIMATION_TIME) * round)
					/ totalNumbeOfRound;
			flyingAnimation.setDuration(duration);

			// The flag is cleared before the word starts moving so the fall animates and taps are
			// accepted.
			isAnswerGiven = false;

			// The first word of a round waits for the box fade chain, which starts the fall; later
			// words start falling after 500 ms.
			if (index == 0) {
				animationIndex = 0;

				layoutWord.clearAnimation();
				layoutWord.setVisibility(View.INVISIBLE);
				container1.startAnimation(animationFadeIn);

				container1.setVisibility(View.VISIBLE);
			} else {
				mainViewAnimator.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							layoutWord.startAnimation(flyingAnimation);
						} catch (Exception e) {
							Log.i("DREG", Utils.getException(e));
						}
					}
				}, 500);
			}
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	/**
	 * Demo copy of showWord on the example views; it uses the game's current round for the fall
	 * time.
	 */
	public final void showWordExample(int index) {
		try {
			slidingViewParamsExample.topMargin = 0;

			if (Utils.isSystemLanguageLTR()) {
				slidingViewParamsExample.leftMargin = (containersExample
						.getWidth() - layoutWordExample.getWidth()) / 2;
			} else {
				slidingViewParamsExample.rightMargin = (containersExample
						.getWidth() - layoutWordExample.getWidth()) / 2;
			}

			currentWordIndex = index;

			tvWordExample.setTextColor(Color.BLACK);

			ivWordExample
					.setImageBitmap(ImageUtils.getResizeImage(BitmapFactory
							.decodeFile(FileUtils.getFiftyLangFile(
									getActivity(), "VOCAB",
									"vocab_"
											+ wordsExample.get(currentWordIndex)[2])
									.getAbsolutePath()), imWidth, imWidth));

			tvWordExample.setText(wordsExample.get(currentWordIndex)[1]);

			lastMarginTop = slidingViewParamsExample.topMargin;
			if (Utils.isSystemLanguageLTR()) {
				lastMarginLeft = slidingViewParamsExample.leftMargin;
			} else {
				lastMarginLeft = slidingViewParamsExample.rightMargin;
			}
			layoutWordExample.setVisibility(View.VISIBLE);

			if (slidingViewShowingOption == 1) {
				tvWordExample.setVisibility(View.GONE);
				ivWordContainerExample.setVisibility(View.VISIBLE);
			} else if (slidingViewShowingOption == 2) {
				tvWordExample.setVisibility(View.VISIBLE);
				ivWordContainerExample.setVisibility(View.GONE);
			} else {
				tvWordExample.setVisibility(View.VISIBLE);
				ivWordContainerExample.setVisibility(View.VISIBLE);
			}

			container1Example.setBackgroundColor(Color.TRANSPARENT);
			container2Example.setBackgroundColor(Color.TRANSPARENT);
			container3Example.setBackgroundColor(Color.TRANSPARENT);
			container4Example.setBackgroundColor(Color.TRANSPARENT);

			tvContainer1Example.setTextColor(Color.WHITE);
			tvContainer2Example.setTextColor(Color.WHITE);
			tvContainer3Example.setTextColor(Color.WHITE);
			tvContainer4Example.setTextColor(Color.WHITE);

			int duration = FIRST_ROUND_ANIMATION_TIME
					- ((FIRST_ROUND_ANIMATION_TIME - LAST_ROUND_ANIMATION_TIME) * round)
					/ totalNumbeOfRound;
			flyingAnimationExample.setDuration(duration);

			isAnswerGiven = false;

			if (index == 0) {
				animationIndex = 0;

				layoutWordExample.clearAnimation();
				layoutWordExample.setVisibility(View.INVISIBLE);
				container1Example.startAnimation(animationFadeInExample);

				container1Example.setVisibility(View.VISIBLE);
			} else {
				mainViewAnimator.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							layoutWordExample
									.startAnimation(flyingAnimationExample);
						} catch (Exception e) {
							Log.i("DREG", Utils.getException(e));
						}
					}
				}, 500);
			}
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	/**
	 * Shows misses as 10000 - life, e.g. life 9997 shows 3.
	 */
	public final void displayLife() throws Exception {
		tvFailoureCount.setText(Integer.toString(10000 - life));
	}

	public final void displayLifeExample() throws Exception {
		tvFailoureCountExample.setText(Integer.toString(10000 - lifeExample));
	}

	/**
	 * Handles a box tap: only the first tap per word counts, the right box is always highlighted,
	 * a correct tap scores and slides the word in, a wrong one costs a life and explodes the word
	 * after one second.
	 */
	public final void containerClicked(int index) {
		try {
			if (!isAnswerGiven) {
				// The flag is set before clearing, so an end callback from the cleared flying
				// animation sees an answer and does not count a miss.
				isAnswerGiven = true;

				layoutWord.clearAnimation();

				if (words.get(currentWordIndex)[0].equals(topiocs.get(0)[0])) {
					container1.setBackgroundResource(R.drawable.green_background);
					tvContainer1.setTextColor(Color.BLACK);
				} else if (words.get(currentWordIndex)[0]
						.equals(topiocs.get(1)[0])) {
					container2.setBackgroundResource(R.drawable.green_background);
					tvContainer2.setTextColor(Color.BLACK);
				} else if (words.get(currentWordIndex)[0]
						.equals(topiocs.get(2)[0])) {
					container3.setBackgroundResource(R.drawable.green_background);
					tvContainer3.setTextColor(Color.BLACK);
				} else if (words.get(currentWordIndex)[0]
						.equals(topiocs.get(3)[0])) {
					container4.setBackgroundResource(R.drawable.green_background);
					tvContainer4.setTextColor(Color.BLACK);
				}

				// Right or wrong is decided by comparing the word's topic id with the topic of the
				// tapped box index.
				if (words.get(currentWordIndex)[0]
						.equals(topiocs.get(index)[0])) {
					successCount = successCount + 1;
					tvSuccessCount.setText(Integer.toString(successCount));

					// The last applied flying position becomes the slide's starting point.
					savedMarginTop = lastMarginTop;
					savedMarginLeft = lastMarginLeft;

					// Centers the word over the tapped quarter; row 1000, index 2, word 200 gives
					// 500 + 125 - 100 = 525.
					targetMarginLeft = (containers.getWidth() * index / 4)
							+ (containers.getWidth() / 8)
							- (layoutWord.getWidth() / 2);

					tvWord.setTextColor(0xff009900);

					mainViewAnimator.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								layoutWord.startAnimation(linearAnimation);
							} catch (Exception e) {
								Log.i("DREG", Utils.getException(e));
							}
						}
					}, 500);
				} else {
					life--;

					displayLife();

					tvWord.setTextColor(Color.RED);

					ivWord.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								// Text-only mode shows the image container and moves the word up
								// by slidingImageDimen before the explosion, as in the fall-miss
								// path.
								if (slidingViewShowingOption == 2) {
									ivWordContainer.setVisibility(View.VISIBLE);
									slidingViewParams.topMargin = slidingViewParams.topMargin
											- slidingImageDimen;
									layoutWord
											.setLayoutParams(slidingViewParams);
								}

								ivWord.startAnimation(explotionAnimation);
							} catch (Exception e) {
								Log.i("DREG", Utils.getException(e));
							}
						}
					}, 1000);
				}
			}
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	/**
	 * Waits 500 ms, then decides the next step.
	 */
	public final void handleNext() {
		mainViewAnimator.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					manageFile();
				} catch (Exception e) {
					Log.i("DREG", Utils.getException(e));
				}
			}
		}, 500);
	}

	/**
	 * Demo counterpart of handleNext.
	 */
	public final void handleNextExample() {
		mainViewAnimator.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					manageFileExample();
				} catch (Exception e) {
					Log.i("DREG", Utils.getException(e));
				}
			}
		}, 500);
	}

	/**
	 * With lives left, moves to the next of the five words, then to the next round through
	 * loadData, and ends after the last round; with no lives left the game ends at once.
	 */
	public final void manageFile() throws Exception {
		if (life > 0) {
			if (currentWordIndex < words.size() - 1) {
				showWord(currentWordIndex + 1);
			} else {
				if (round < totalNumbeOfRound - 1) {
					round = round + 1;
					loadData(false);
				} else {
					gameFinished();
				}
			}
		} else {
			gameFinished();
		}
	}

	/**
	 * Steps through the demo words once, then hides the example boxes, resets the demo score and
	 * returns to the start screen, reusing the same demo data next time.
	 */
	public final void manageFileExample() throws Exception {
		if (currentWordIndex < wordsExample.size() - 1) {
			showWordExample(currentWordIndex + 1);
		} else {
			container1Example.setVisibility(View.INVISIBLE);
			container2Example.setVisibility(View.INVISIBLE);
			container3Example.setVisibility(View.INVISIBLE);
			container4Example.setVisibility(View.INVISIBLE);

			successCountExample = 0;
			tvSuccessCountExample.setText(Integer.toString(successCountExample));

			mainViewAnimator.setDisplayedChild(1);
		}
	}

	/**
	 * Asks for a name: a non-empty name saves the score, closes this screen and switches to tab
	 * index 2; an empty name shows a toast and keeps the dialog; the other button closes without
	 * saving.
	 */
	public final void gameFinished() {
		try {

			DialogUtils.popForName(getActivity(),
					new DialogUtils.OnNameInputButtonClickListener() {

						@Override
						public void onClick(Dialog dialog, String name) {
							if (name != null && name.length() > 0) {
								dialog.dismiss();
								saveData(name);
								finish();
								getActivity().setCurrentTabIndex(2);
							} else {
								DialogUtils.showToast(getActivity(),
										getString(R.string.please_enter_your_name),
										Toast.LENGTH_SHORT);
							}
						}
					}, new DialogUtils.OnNameInputButtonClickListener() {

						@Override
						public void onClick(Dialog dialog, String input) {
							dialog.dismiss();
							finish();
						}
					});
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	public final void saveData(String name) {
		try {
			// Lives are weighted by half the round count, e.g. 1.5 for 3 rounds; the maximum
			// assumes five correct answers per round, matching the five words loaded per round.
			float lifeWeight = (float) totalNumbeOfRound * 5 / 10f;

			float total = successCount + (life * lifeWeight);
			float max = 5 * totalNumbeOfRound + (10000 * lifeWeight);

			// E.g. 3 rounds, 12 correct, 3 misses: total 12 + 9997 * 1.5 = 15007.5, max 15 + 15000
			// = 15015, 1500750 / 15015 rounds to 100, stored as "100 %".
			int percentage = Math.round((total * 100) / max);
			String score = Integer.toString(percentage) + " %";

			getActivity().getDatabaseAccessor().saveScore(name, score,
					Utils.getLearingLanguageCode(), "0");

			// The save time is written under KEY_SCORE_DATA_CHANGED_TIME.
			Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME,
					System.currentTimeMillis());
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	public final void loadSettings() {
		try {
			// Clamps the round count to 2 to 5, e.g. a stored 7 becomes 5 and 1 becomes 2.
			totalNumbeOfRound = Math.max(
					2,
					getSharedPreferences().getInt(
							"KEY_CATCH_THE_WORD_NUMBER_OF_ROUNDS_KEY", 3));

			totalNumbeOfRound = Math.min(totalNumbeOfRound, 5);

			slidingViewShowingOption = getSharedPreferences().getInt(
					"KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS", 0);

			isSoundEnable = getSharedPreferences().getBoolean(
					"KEY_CATCH_THE_WORD_SOUND_OPTION", true);

			int langs = getSharedPreferences().getInt(
					"KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS", 0);

			float factor;

			// Option 0 plays in the learning language with its font factor; any other value uses
			// the native language and its factor.
			if (langs == 0) {
				languageCode = Utils.getLearingLanguageCode();
				factor = getActivity().getLearningLangFontSizeFactor();
			} else {
				languageCode = Utils.getUserNativeLanguageCode();
				factor = getActivity().getNativeLangFontSizeFactor();
			}

			// The language's typeface and size go to both the game and the demo views, with words
			// at textSize4 and boxes at textSize2.
			Typeface typeface = Utils.getTypeface(getActivity(), languageCode);

			tvWord.setTypeface(typeface);
			tvContainer1.setTypeface(typeface);
			tvContainer2.setTypeface(typeface);
			tvContainer3.setTypeface(typeface);
			tvContainer4.setTypeface(typeface);
			tvContainerRef.setTypeface(typeface);

			tvContainer1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* factor);
			tvContainer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* factor);
			tvContainer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* factor);
			tvContainer4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* factor);
			tvContainerRef.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
					* factor);
			tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			tvWordExample.setTypeface(typeface);
			tvContainer1Example.setTypeface(typeface);
			tvContainer2Example.setTypeface(typeface);
			tvContainer3Example.setTypeface(typeface);
			tvContainer4Example.setTypeface(typeface);
			tvContainerExampleRef.setTypeface(typeface);

			tvContainer1Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * factor);
			tvContainer2Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * factor);
			tvContainer3Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * factor);
			tvContainer4Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * factor);
			tvContainerExampleRef.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					textSize2 * factor);
			tvWordExample
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	/**
	 * When the learning language font factor changes, reapplies text sizes to both the game and
	 * demo views using that factor.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				float factor = getActivity().getLearningLangFontSizeFactor();

				tvContainer1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
						* factor);
				tvContainer2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
						* factor);
				tvContainer3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
						* factor);
				tvContainer4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2
						* factor);
				tvContainerRef.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize2 * factor);
				tvWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
						* factor);

				tvContainer1Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize2 * factor);
				tvContainer2Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize2 * factor);
				tvContainer3Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize2 * factor);
				tvContainer4Example.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize2 * factor);
				tvContainerExampleRef.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						textSize2 * factor);
				tvWordExample.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4
						* factor);
			}

		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}

	/**
	 * Restarts the main game: round, score and lives go back to their start values, settings are
	 * reread and fresh data is loaded.
	 */
	public void reset() {
		try {
			round = 0;
			successCount = 0;
			life = 10000;
			isDestroyed = false;

			tvSuccessCount.setText(Integer.toString(0));
			tvFailoureCount.setText(Integer.toString(10000 - life));

			loadSettings();

			displayLife();

			loadData(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
