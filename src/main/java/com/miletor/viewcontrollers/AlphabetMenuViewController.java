package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.FileUtils;
import com.android.utils.ImageUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.android.utils.animation.AnimationFactory;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.taptwo.android.widget.ViewFlow;

public class AlphabetMenuViewController extends AbstractViewController {

    /**
     * One entry per letter, numbered 1..mCount in order; both the pager adapter and the grid
     * adapter read this vector directly, so a position means the same letter in both.
     */
    public Vector<AlphabetListItem> viewFlowItems = new Vector<AlphabetListItem>();
    public ViewFlowAdapter adap;
    public GridAdapter gridAdapter;
    /**
     * Base pixel sizes taken from the activity; each one is multiplied by a font factor before it
     * is applied to a view.
     */
    public float textSize3, textSize5, textSize0;
    /**
     * Count of image variants (a, b, c) per letter; onViewFlowItemClick cycles through variants
     * only when this is greater than 1.
     */
    public int mNumberOfImages;
    /**
     * isPlayingMode decides whether taps play sound and is flipped by the mute menu item;
     * isAllPlaying is true while the play-all chain runs, and every delayed step checks it before
     * continuing.
     */
    public boolean isPlayingMode, isAllPlaying;
    /**
     * Multiplier for non-native text sizes, refreshed in onSharedPreferenceChanged.
     */
    public float factor;
    public TextView titleTextView;
    public TextView tvSerial;
    /**
     * Child 0 is the pager container and child 1 is the grid; toggleView flips between them.
     */
    public ViewAnimator alphabetViewAnimator;
    public ViewFlow viewFlow;
    public GridView gridView;
    /**
     * view1 is the pager container and view2 is the grid; they are the pair handed to the flip
     * animation in toggleView.
     */
    public View view1, view2;
    /**
     * Image variant shown by the last tapped pager page (0 = imageFileName1); a page switch or a
     * toggle sets it back to 0 and rebinds the pager, so pages show their first image again.
     */
    public int mode;
    /**
     * Pause between tracks during play all, in milliseconds.
     */
    public long pauseDuratio;
    /**
     * Number of letters; letter numbers run from 1 to mCount.
     */
    public int mCount;
    public View tab1;
    public View tab2;
    /**
     * Outer switcher: child 0 is the browsing tab and child 1 is the quiz tab.
     */
    public ViewAnimator mainViewAnimator;
    /**
     * Phonetic labels indexed by pager position; a position past the end of this list hides the
     * label.
     */
    public List<String> mPhonetics;
    /**
     * Makes loadData run only on the first opening of the quiz tab, so switching tabs keeps the
     * current round.
     */
    public boolean hasInitilized;
    public String learningLanguageCode;

    public RelativeLayout relativeLayout1, relativeLayout2, relativeLayout3, relativeLayout4;
    public ImageView imageView1, imageView2, imageView3, imageView4;
    /**
     * Set by animate while an answer is processed; tile clicks are ignored until onPostExecute or
     * showWords clears it.
     */
    public boolean isBusy;
    /**
     * The ten letters of the current quiz round, in the order they are asked.
     */
    public Vector<ListItem> items = new Vector<ListItem>();
    /**
     * Zero-based index into items of the question on screen.
     */
    public int currentIndex;
    /**
     * Turns true only when the question sound finishes playing; showWords clears it for every new
     * question, so each question has to be heard first.
     */
    public boolean isListened;
    /**
     * Tile slot (0..3) that holds the correct image for the current question.
     */
    public int correctWordIndex;
    /**
     * Image file name at [0] and sound file name at [1] of the correct letter.
     */
    public String[] correctData;
    public List<String[]> incorrectData;// contains 3 wrong words
    /**
     * Side length in pixels of the square tile images; loadData replaces it with the smaller
     * dimension of imageView1 once the view is laid out.
     */
    public int ivWidth = 100;
    /**
     * Correct and wrong answer counts for the round; they feed the final percentage score.
     */
    public int correctPressed;
    public int inCorrectPressed;
    public Button topPlayButton = null;
    /**
     * Sound file names for tiles 1..4, kept in the same slot order as the images placed by
     * showWords; playButtonClicked plays ids[correctWordIndex].
     */
    public final String[] ids = new String[4];

    /**
     * Builds the whole screen up front: the browsing items and both adapters, the tab and menu
     * wiring, and the quiz tile listeners. The quiz data itself is created later by loadData. Any
     * exception is printed, and the controller keeps whatever was wired before it.
     */
    public AlphabetMenuViewController(AbstractTabRootManager manager, int count, int numberOfImages, boolean isAudiosAvailable, List<String> phonetics) {
        super(manager, R.layout.rd_alphabet_menu);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            textSize0 = getActivity().getTextSize0();

            factor = getActivity().getOtherTextFontSizeFactor();

            // The preference holds seconds as a float; 1.5 becomes 1500 ms, and the default 1f
            // becomes 1000 ms.
            pauseDuratio = (long) (getSharedPreferences().getFloat("PAUSE_DURATION_KEY", 1f) * 1000);

            mCount = count;
            mNumberOfImages = numberOfImages;
            mPhonetics = phonetics;

            hasInitilized = false;

            mainViewAnimator = (ViewAnimator) findViewById(R.id.view_flipper);
            // Without audio the tab strip is hidden and, further down, the quiz tab is disabled,
            // because the quiz is driven by sound.
            if (!isAudiosAvailable) {
                findViewById(R.id.inner_tab_container).setVisibility(View.GONE);
            }
            tab1 = findViewById(R.id.tab_1);
            tab2 = findViewById(R.id.tab_2);

            titleTextView = (TextView) findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize3);
            tvSerial = (TextView) findViewById(R.id.tv_serial);
            tvSerial.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize5);

            alphabetViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);
            viewFlow = (ViewFlow) findViewById(R.id.viewflow);
            gridView = (GridView) findViewById(R.id.gridview);
            view1 = findViewById(R.id.list_container);
            view2 = gridView;

            // The title takes the native-language factor here; the lookup further down resizes it
            // again with the other-text factor.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getNativeLangFontSizeFactor() * textSize3);

            // This code is part of every asset file name built in this class.
            learningLanguageCode = Utils.getLearingLanguageCode();

            //initilize them here
            relativeLayout1 = (RelativeLayout) findViewById(R.id.relative_layout_1);
            relativeLayout2 = (RelativeLayout) findViewById(R.id.relative_layout_2);
            relativeLayout3 = (RelativeLayout) findViewById(R.id.relative_layout_3);
            relativeLayout4 = (RelativeLayout) findViewById(R.id.relative_layout_4);


            imageView1 = (ImageView) findViewById(R.id.image_1);
            imageView2 = (ImageView) findViewById(R.id.image_2);
            imageView3 = (ImageView) findViewById(R.id.image_3);
            imageView4 = (ImageView) findViewById(R.id.image_4);

            topPlayButton = (Button) findViewById(R.id.top_image_button);

            // The title is looked up again and set to factor * textSize3, which is the size it
            // keeps after construction and the same one onSharedPreferenceChanged applies.
            titleTextView = (TextView) findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize3);

            // Tab 1 shows the browsing pages.
            tab1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tab1.setSelected(true);
                    tab2.setSelected(false);
                    mainViewAnimator.setDisplayedChild(0);
                }
            });
            // Tab 2 shows the quiz; the first opening builds the round through loadData, and later
            // openings keep the existing state.
            tab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The captured constructor argument blocks the quiz tab entirely when no audio
                    // is available.
                    if (!isAudiosAvailable) {
                        return;
                    }
                    tab2.setSelected(true);
                    tab1.setSelected(false);
                    mainViewAnimator.setDisplayedChild(1);
                    if (!hasInitilized) {
                        hasInitilized = true;
                        loadData();
                    }
                }
            });
            tab1.setSelected(true);
            tab2.setSelected(false);
            if (!isAudiosAvailable) {
                tab2.setEnabled(false);
            }
            mainViewAnimator.setDisplayedChild(0);
            mode = 0;

            // Kept invisible until the posted runnable below switches to the grid, so the initial
            // child 0 is never shown.
            alphabetViewAnimator.setVisibility(View.INVISIBLE);

            // The switch button opens a full-screen dialog with a transparent background that
            // works as a popup menu anchored under the button.
            findViewById(R.id.button_switch).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                    dialog.setContentView(LayoutInflater.from(getActivity()).inflate(R.layout.rd_alphabet_option_menu, null));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCancelable(true);

                    final View mainContainer = dialog.findViewById(R.id.main_container);
                    View visibleContainer = dialog.findViewById(R.id.visible_container);
                    Button buttonMute = (Button) dialog.findViewById(R.id.button_toggle_mute);

                    Button buttonToggle = (Button) dialog.findViewById(R.id.button_toggle_view);
                    Button buttonPlayAll = (Button) dialog.findViewById(R.id.button_play_all);

                    // The view toggle is offered only on the browsing tab, where the pager and the
                    // grid live.
                    if(mainViewAnimator.getDisplayedChild() == 0){
                        buttonToggle.setVisibility(View.VISIBLE);
                    } else {
                        buttonToggle.setVisibility(View.GONE);
                    }

                    // The label names the action: when sound is on, the button offers to turn it
                    // off.
                    if(isPlayingMode) {
                        buttonMute.setText(getString(R.string.sound_off));
                    } else {
                        buttonMute.setText(getString(R.string.sound_on));
                    }

                    Drawable dPlayAll = null, dStop = null;
                    // Icons are square, with a side of twice the default button text size in
                    // pixels.
                    int measuredHeight = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_button_default) * 2;
                    dPlayAll = new BitmapDrawable(AlphabetMenuViewController.this.getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_playall), measuredHeight, measuredHeight));
                    dStop = new BitmapDrawable(AlphabetMenuViewController.this.getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_stop), measuredHeight, measuredHeight));

                    // While play all runs, the same button offers stop with a stop icon; pressing
                    // it always dismisses the dialog and calls startStopPlayAll, which reads the
                    // flag to decide.
                    if(isAllPlaying) {
                        buttonPlayAll.setCompoundDrawablesWithIntrinsicBounds(dStop, null, null, null);
                    } else {
                        buttonPlayAll.setCompoundDrawablesWithIntrinsicBounds(dPlayAll, null, null, null);
                    }
                    if(isAllPlaying) {
                        buttonPlayAll.setText(getString(R.string.stop));
                    } else {
                        buttonPlayAll.setText(getString(R.string.play_all));
                    }


                    buttonPlayAll.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            startStopPlayAll();
                        }
                    });

                    // Muting is meaningless without audio, so the item is hidden.
                    buttonMute.setVisibility(isAudiosAvailable ? View.VISIBLE : View.GONE);
                    buttonMute.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isPlayingMode = !isPlayingMode;
                            dialog.dismiss();
                        }
                    });

                    buttonToggle.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleView();
                            dialog.dismiss();
                        }
                    });

                    ((LinearLayout.LayoutParams) visibleContainer.getLayoutParams()).topMargin = v.getTop() + v.getHeight();
                    ((LinearLayout.LayoutParams) visibleContainer.getLayoutParams()).leftMargin = v.getLeft();
                    // The margins set just above put the menu box directly under the switch button
                    // (its top plus its height) and aligned with its left edge; the arrow is
                    // centred over the button, so a 120 px button with a 20 px arrow gives a left
                    // margin of 50.
                    View ivArrow = dialog.findViewById(R.id.iv_arrow);
                    ((LinearLayout.LayoutParams) ivArrow.getLayoutParams()).leftMargin = (v.getWidth() - getActivity().getResources().getDimensionPixelSize(R.dimen.popupmenu_arrow_size)) / 2;

                    // The container fills the screen, so a tap outside the visible box closes the
                    // menu.
                    mainContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            // prepare all alphabet items
            for (int index = 0; index < mCount; ) {
                // The index is increased first, so numbering is 1-based: for a code xx and index 3
                // the names are alphabet_xx03a.png, alphabet_xx03b.png, alphabet_xx03c.png and
                // alphabet_xx03.mp3.
                index = index + 1;
                AlphabetListItem item = new AlphabetListItem(
                        String.format(Locale.ENGLISH, "alphabet_%s%02da.png", learningLanguageCode, index),
                        String.format(Locale.ENGLISH, "alphabet_%s%02db.png", learningLanguageCode, index),
                        String.format(Locale.ENGLISH, "alphabet_%s%02dc.png", learningLanguageCode, index),
                        String.format(Locale.ENGLISH, "alphabet_%s%02d.mp3", learningLanguageCode, index));
                viewFlowItems.add(item);
            }

            adap = new ViewFlowAdapter(getActivity());
            viewFlow.setAdapter(adap);
            viewFlow.setSelection(0);
            // The pager stops at both ends; wrap-around happens only through the next and previous
            // buttons (moveNext and movePrevious).
            viewFlow.setCyclic(false);

            // After leaving a page that showed another variant, mode is reset and the pager
            // rebound so every page starts on its first image; when mode is already 0 nothing is
            // rebound.
            viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

                @Override
                public void onSwitched(View view, int position) {
                    if (mode == 0) {
                        // consider no change
                        return;
                    }
                    mode = 0;
                    adap.notifyDataSetChanged();
                }
            });

            gridAdapter = new GridAdapter(getActivity());
            gridView.setAdapter(gridAdapter);
            // Starts on the pager; after the first layout pass the posted runnable switches to the
            // grid and makes it visible, so the screen opens on the grid.
            alphabetViewAnimator.setDisplayedChild(0);

            alphabetViewAnimator.post(new Runnable() {

                @Override
                public void run() {
                    alphabetViewAnimator.setDisplayedChild(1);
                    alphabetViewAnimator.setVisibility(View.VISIBLE);
                }
            });

            topPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playButtonClicked();

                }
            });

            // One listener serves all four answer tiles; the clicked tile's id picks the slot 0..3
            // that is compared with correctWordIndex.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {

                    try {
                        // Ignores clicks while an earlier answer is still being processed.
                        if (isBusy) {
                            return;
                        }

                        // Requires that the question sound has been played to the end; isListened
                        // is set in playButtonClicked's completion callback.
                        if (isListened == false) {
                            DialogUtils.showToast(getActivity(), StringUtils.getStringListenSoundFirst(), Toast.LENGTH_SHORT);
                            return;
                        }

                        int id = v.getId();

                        boolean isCorrect = false;
                        switch (id) {
                            case R.id.relative_layout_1:

                                // Plays the sound of the letter on the tapped tile as feedback for
                                // the choice; its completion does nothing.
                                if (isPlayingMode) {
                                    Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, ids[0]), getActivity(), new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {

                                        }
                                    });
                                }

                                isCorrect = correctWordIndex == 0;

                                // A green or red border marks the answer, and animate then scores
                                // it; a correct answer goes on to the next question.
                                if (isCorrect) {
                                    //  Success
                                    relativeLayout1.setBackgroundResource(R.drawable.green_bordered_background_gray);

                                } else {
                                    relativeLayout1.setBackgroundResource(R.drawable.red_bordered_background_gray);

                                }
                                animate(imageView1, isCorrect ? 3000 : 100, isCorrect);

                                break;

                            case R.id.relative_layout_2:

                                if (isPlayingMode) {
                                    Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, ids[1]), getActivity(), new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {

                                        }
                                    });
                                }
                                isCorrect = correctWordIndex == 1;

                                if (isCorrect) {
                                    //  Success
                                    relativeLayout2.setBackgroundResource(R.drawable.green_bordered_background_gray);

                                } else {
                                    relativeLayout2.setBackgroundResource(R.drawable.red_bordered_background_gray);

                                }
                                animate(imageView2, isCorrect ? 3000 : 100, isCorrect);

                                break;

                            case R.id.relative_layout_3:

                                if (isPlayingMode) {
                                    Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, ids[2]), getActivity(), new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {

                                        }
                                    });
                                }
                                isCorrect = correctWordIndex == 2;

                                if (isCorrect) {
                                    //  Success
                                    relativeLayout3.setBackgroundResource(R.drawable.green_bordered_background_gray);

                                } else {
                                    relativeLayout3.setBackgroundResource(R.drawable.red_bordered_background_gray);

                                }

                                animate(imageView3, isCorrect ? 3000 : 100, isCorrect);

                                break;

                            case R.id.relative_layout_4:
                                if (isPlayingMode) {
                                    Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, ids[3]), getActivity(), new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {

                                        }
                                    });
                                }
                                isCorrect = correctWordIndex == 3;

                                if (isCorrect) {
                                    //  Success
                                    relativeLayout4.setBackgroundResource(R.drawable.green_bordered_background_gray);

                                } else {
                                    relativeLayout4.setBackgroundResource(R.drawable.red_bordered_background_gray);

                                }

                                animate(imageView4, isCorrect ? 3000 : 100, isCorrect);

                                break;

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };


            relativeLayout1.setOnClickListener(clickListener);
            relativeLayout2.setOnClickListener(clickListener);
            relativeLayout3.setOnClickListener(clickListener);
            relativeLayout4.setOnClickListener(clickListener);

            // Sound starts on, and the quiz starts locked until the first question sound has been
            // heard.
            isPlayingMode = true;
            isListened = false;

            // Shows 1/10 before any answer is given.
            showSerial();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles play all. Stopping clears the flag, returns the pager to page 0 and stops playback;
     * any step already posted checks the flag and does nothing. Starting also forces sound on.
     */
    public final void startStopPlayAll() {
        try {
            if (isAllPlaying) {
                // stop
                isAllPlaying = false;
                viewFlow.setSelection(0);
                Utils.stopPlaying();
            } else {
                isAllPlaying = true;
                isPlayingMode = true;

                // When the grid is showing, the pager is flipped in first and playback waits 1000
                // ms, longer than the 500 ms flip; otherwise it waits 500 ms.
                if (alphabetViewAnimator.getDisplayedChild() == 1) {
                    toggleView();
                    viewFlow.postDelayed(new Runnable() {
                        public void run() {
                            // Checked again because the user may stop play all during the delay.
                            if (isAllPlaying)
                                autoPlay(0);
                        }
                    }, 1000);
                } else {
                    viewFlow.postDelayed(new Runnable() {
                        public void run() {
                            if (isAllPlaying)
                                autoPlay(0);
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the item at position and, once playback completes and pauseDuratio has passed, calls
     * itself with position + 1, so the chain has a single active step at a time. With 26 items,
     * positions 0..25 are played and the call with 26 ends play all and returns to page 0.
     */
    public void autoPlay(final int position) {
        try {
            if (position < viewFlowItems.size()) {
                viewFlow.setSelection(position);
                AlphabetListItem item = viewFlowItems.get(position);
                Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, item.soundFileName), getActivity(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        try {
                            viewFlow.postDelayed(new Runnable() {
                                public void run() {
                                    // Stopping during the pause cancels the next step here.
                                    if (isAllPlaying)
                                        autoPlay(position + 1);
                                }
                            }, pauseDuratio);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                });
            } else {
                isAllPlaying = false;
                viewFlow.setSelection(0);
                Utils.stopPlaying();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The column count comes from an integer resource that can differ per configuration, so the
     * grid is updated in place without rebuilding the screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            gridView.setNumColumns(getResources().getInteger(R.integer.alphabet_grid_view_column));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Flips between the pager (child 0) and the grid (child 1) with a 500 ms left-right flip.
     * Resetting mode first makes sure the pager shows first images when it appears.
     */
    public final void toggleView() {
        try {
            if (mode != 0) {
                mode = 0;
                adap.notifyDataSetChanged();
            }
            Animation[] flipAnimation = AnimationFactory.flipAnimation(view1, view2, AnimationFactory.FlipDirection.LEFT_RIGHT, 500, null);
            alphabetViewAnimator.setOutAnimation(flipAnimation[0]);
            alphabetViewAnimator.setInAnimation(flipAnimation[1]);

            // Once the incoming view has finished animating, both animations are cleared, so other
            // setDisplayedChild calls switch instantly unless toggleView sets them again.
            flipAnimation[1].setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        alphabetViewAnimator.setOutAnimation(null);
                        alphabetViewAnimator.setInAnimation(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (alphabetViewAnimator.getDisplayedChild() == 0) {
                alphabetViewAnimator.setDisplayedChild(1);
            } else {
                alphabetViewAnimator.setDisplayedChild(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles a tap on a pager image: it moves mode to the next variant, draws that image into the
     * tapped view, and plays the letter's sound when sound is on. With three variants mode goes
     * 0→1→2→0 (b, c, then a); with two it goes 0→1→0, and any mode above 2 falls back to the first
     * image.
     */
    public void onViewFlowItemClick(View view, final int position) {
        try {
            AlphabetListItem item = null;
            if (viewFlowItems != null && viewFlowItems.size() > position) {
                item = viewFlowItems.get(position);
            }
            if (mNumberOfImages > 1) {
                mode = (mode + 1) % mNumberOfImages;
                String fileName;
                switch (mode) {
                    case 0:
                        fileName = item.imageFileName1;
                        break;
                    case 1:
                        fileName = item.imageFileName2;
                        break;
                    case 2:
                        fileName = item.imageFileName3;
                        break;
                    default:
                        fileName = item.imageFileName1;
                        break;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, fileName).getAbsolutePath());
                ((ImageView) view).setImageBitmap(bitmap);
            }

            if (isPlayingMode) {
                Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, item.soundFileName), getActivity(), new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // If play all is running when the sound finishes, the pager advances and
                        // the next item is handled the same way; the chain stops after the last
                        // item.
                        if (isAllPlaying) {// need to continue
                            if (position + 1 < viewFlowItems.size()) {
                                moveNext(position);
                                onViewFlowItemClick(view, position + 1);
                            }
                        }
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the page before flipping, so the flip reveals the tapped letter.
     */
    public void onGridItemClick(int position) {
        try {
            viewFlow.setSelection(position);
            toggleView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds each pager page from viewFlowItems and reuses inflated pages through a ViewHolder
     * stored in the view's tag.
     */
    public class ViewFlowAdapter extends BaseAdapter {

        public Context context;
        public LayoutInflater mInflater;

        public ViewFlowAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return viewFlowItems != null ? viewFlowItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an empty list instead of indexing into it.
            return viewFlowItems != null && viewFlowItems.size() > 0 ? viewFlowItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0; items are addressed only by position.
            return 0;
        }

        public class ViewHolder {

            public ImageView imageView;
            public TextView phoneticsView;
            public View nextView;
            public View prevView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {

                ViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.rd_alphabet_content, null);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
                    holder.phoneticsView = (TextView) convertView.findViewById(R.id.tv_phonetics);
                    holder.nextView = convertView.findViewById(R.id.button_next);
                    holder.prevView = convertView.findViewById(R.id.button_prev);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Applied on every bind, so a new font factor shows up after notifyDataSetChanged.
                holder.phoneticsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize0 * factor);


                final AlphabetListItem item = (AlphabetListItem) getItem(position);
                // Binding always loads the first variant; other variants appear only after a tap,
                // and resetting mode plus a rebind brings pages back to this image.
                Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(context, learningLanguageCode, item.imageFileName1)
                        .getAbsolutePath());
                holder.imageView.setImageBitmap(bitmap);


                // Pages bound during play all have their arrows hidden and a tap listener that
                // does nothing, so manual navigation cannot run alongside the chain.
                if (isAllPlaying) {
                    // allow no touch when auto play in progress
                    holder.nextView.setVisibility(View.INVISIBLE);
                    holder.prevView.setVisibility(View.INVISIBLE);
                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                        }
                    });
                } else {
                    holder.nextView.setVisibility(View.VISIBLE);
                    holder.prevView.setVisibility(View.VISIBLE);

                    holder.imageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            onViewFlowItemClick(v, position);
                        }
                    });


                    // Next and previous wrap around at the ends through moveNext and movePrevious.
                    holder.nextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            moveNext(position);
                        }
                    });

                    holder.prevView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            movePrevious(position);
                        }
                    });

                }

                // Shows the phonetic label for this position when one exists and otherwise hides
                // it, while still keeping its space.
                if (mPhonetics.size() > position) {
                    holder.phoneticsView.setText(mPhonetics.get(position));
                    holder.phoneticsView.setVisibility(View.VISIBLE);
                } else {
                    holder.phoneticsView.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Wraps past the end: with 26 items, position 25 gives 26, which is at least the count, so the
     * pager goes to 0.
     */
    public final void moveNext(final int position) {
        int toPos = position + 1;
        try {
            if (toPos >= adap.getCount()) {
                toPos = 0;
            }
            viewFlow.setSelection(toPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps before the start: position 0 gives -1, so the pager goes to the last item (count - 1).
     */
    public final void movePrevious(final int position) {
        int toPos = position - 1;
        try {
            if (toPos < 0) {
                toPos = adap.getCount() - 1;
            }
            viewFlow.setSelection(toPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Grid cells show each letter's first image; tapping a cell opens that letter in the pager
     * through onGridItemClick.
     */
    public class GridAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater mInflater;

        public GridAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return viewFlowItems != null ? viewFlowItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return viewFlowItems != null ? viewFlowItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public class ViewHolder {

            public ImageView imageView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rd_alphabet_gridview_content, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
                // The whole cell is made clickable, so taps anywhere on it reach the listener
                // below.
                convertView.setClickable(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AlphabetListItem item = (AlphabetListItem) getItem(position);

            Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(context, learningLanguageCode, item.imageFileName1)
                    .getAbsolutePath());
            holder.imageView.setImageBitmap(bitmap);
            // Set again on every bind because a recycled cell can represent a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onGridItemClick(position);
                }
            });
            return convertView;
        }

    }

    /**
     * Reacts only to the other-text font factor: it reloads the factor, resizes the title and the
     * serial, and rebinds the pager so the phonetic labels pick up the new size.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                factor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize3);
                tvSerial.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize5);
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the 1-based question number out of a ten-question round; currentIndex 0 shows "1/10".
     */
    public final void showSerial() throws Exception {
        int index = currentIndex + 1;
        tvSerial.setText(String.format(Locale.ENGLISH, "%d/%d", index, 10));
    }

    /**
     * Counts the answer, shows the serial for the question just answered, and locks the tiles. A
     * background task then takes at least about one second, so the coloured border stays visible,
     * and on a correct answer it prepares the next question's data. The millis argument is not
     * read in this method.
     */
    public final void animate(final ImageView img, final int millis, final boolean isCorrect) {
        try {
            if (isCorrect) {
                correctPressed++;
            } else {
                inCorrectPressed++;
            }
            showSerial();
            isBusy = true;
            new AsyncTask<String, String, String>() {
                public boolean hasMoreExercise;

                @Override
                public String doInBackground(String... params) {
                    try {

                        long start = System.currentTimeMillis();

                        // Only a correct answer moves the round forward; a wrong one just waits
                        // and unlocks.
                        if (isCorrect) {
                            // check if this is last exercise or not
                            hasMoreExercise = currentIndex < 9;
                            // The round has questions 0..9, so a correct answer on index 9 ends
                            // the session instead of advancing.
                            if (hasMoreExercise) {
                                currentIndex++;
                                final String index = items.get(currentIndex).index;
                                correctData = new String[]{items.get(currentIndex).imageFileName, items.get(currentIndex).soundFileName};

                                //generate 3 incorrect ids
                                List<String> incorrectIndexList = new ArrayList<String>();
                                // (int)(Math.random() * mCount + 1) gives 1..mCount; numbers are
                                // compared as decimal strings against the correct letter and each
                                // other, and the loop ends only once three distinct other numbers
                                // have turned up, which needs mCount of at least 4.
                                while (incorrectIndexList.size() < 3) {

                                    String newIndex = Integer.toString((int) (Math.random() * mCount + 1));
                                    if (!newIndex.equals(index) && !incorrectIndexList.contains(newIndex)) {
                                        incorrectIndexList.add(newIndex);
                                    }
                                }
                                List<String[]> incorrectIds = new ArrayList<String[]>();
                                for (int i = 0; i < incorrectIndexList.size(); i++) {
                                    int alphabetNumber = Integer.parseInt(incorrectIndexList.get(i));
                                    incorrectIds.add(new String[]{
                                            String.format(Locale.ENGLISH, "alphabet_%s%02da.png", learningLanguageCode, alphabetNumber),
                                            String.format(Locale.ENGLISH, "alphabet_%s%02d.mp3", learningLanguageCode, alphabetNumber)});
                                }
                                incorrectData = incorrectIds;
                            }
                        }
                        // Pads the task to one second: if the work took 40 ms, it sleeps 960 ms.
                        long duration = System.currentTimeMillis() - start;
                        long sleepTime = 1000 - duration;
                        if (sleepTime > 0) {
                            Thread.sleep(sleepTime);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(String result) {
                    try {
                        // After a wrong answer the same question stays with its red border;
                        // isListened is still true, so the user can pick again without replaying
                        // the sound.
                        if (!isCorrect) {
                            isBusy = false;
                            return;
                        }

                        // Score is a truncated percentage: 10 correct and 5 wrong gives 1000 / 15
                        // = 66.
                        if (!hasMoreExercise) {

                            //show message
                            showAlertMessage(getActivity(), StringUtils.getStringSessionCompleted(), StringUtils.getStringYourScore(Integer.toString(correctPressed * 100 / (correctPressed + inCorrectPressed)) + " / 100"));
                        } else {
                            // With three wrong options, (3 + 1) * random truncates to a slot from
                            // 0 to 3.
                            correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());
                            showWords();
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
     * Resets all borders, puts the correct option in slot 0 and the wrong ones in slots 1..3, then
     * swaps slot 0 with slot correctWordIndex. For correctWordIndex 2, tile 1 gets the second
     * wrong option and tile 3 the correct one, while tiles 2 and 4 keep the first and third wrong
     * options. Each tag holds an image name, and ids holds the matching sound.
     */
    public final void showWords() {
        try {
            relativeLayout1.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
            relativeLayout2.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
            relativeLayout3.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);
            relativeLayout4.setBackgroundResource(R.drawable.dark_gray_bordered_background_white);

            imageView1.setTag(correctData[0]);
            imageView2.setTag(incorrectData.get(0)[0]);
            imageView3.setTag(incorrectData.get(1)[0]);
            imageView4.setTag(incorrectData.get(2)[0]);

            ids[0] = correctData[1];
            ids[1] = incorrectData.get(0)[1];
            ids[2] = incorrectData.get(1)[1];
            ids[3] = incorrectData.get(2)[1];

            //set the data according to the correct word index
            switch (correctWordIndex) {
                case 0:

                    break;
                case 1:
                    imageView1.setTag(incorrectData.get(0)[0]);
                    imageView2.setTag(correctData[0]);

                    ids[0] = incorrectData.get(0)[1];
                    ids[1] = correctData[1];
                    break;
                case 2:
                    imageView1.setTag(incorrectData.get(1)[0]);
                    imageView3.setTag(correctData[0]);

                    ids[0] = incorrectData.get(1)[1];
                    ids[2] = correctData[1];

                    break;
                case 3:

                    imageView1.setTag(incorrectData.get(2)[0]);
                    imageView4.setTag(correctData[0]);

                    ids[0] = incorrectData.get(2)[1];
                    ids[3] = correctData[1];
                    break;
            }

            // Each tile image is decoded from its file and scaled to an ivWidth square without
            // filtering.
            imageView1.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, (String) imageView1.getTag()).getAbsolutePath()),
                    ivWidth, ivWidth, false));

            imageView2.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, (String) imageView2.getTag()).getAbsolutePath()),
                    ivWidth, ivWidth, false));


            imageView3.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, (String) imageView3.getTag()).getAbsolutePath()),
                    ivWidth, ivWidth, false));


            imageView4.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, (String) imageView4.getTag()).getAbsolutePath()),
                    ivWidth, ivWidth, false));


            // Unlocks the tiles and requires the new question's sound to be heard before an answer
            // counts.
            isBusy = false;
            isListened = false;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the session result; dismissing it also calls finish(), leaving the screen.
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
     * Plays the correct slot's sound; only when playback completes does isListened become true and
     * the tiles accept answers.
     */
    public final void playButtonClicked() {
        try {
            Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), learningLanguageCode, ids[correctWordIndex]), getActivity(), new MediaPlayer.OnCompletionListener() {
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
     * One quiz question: the letter number as text, plus that letter's first image and its sound.
     */
    public class ListItem {
        /**
         * Kept as text so it can be compared directly with the string numbers drawn for wrong
         * options.
         */
        public String index;// alphabet number as text, e.g. 1, 2
        public String imageFileName;
        public String soundFileName;

        public ListItem(String index, String imageFileName, String soundFileName) {
            this.index = index;
            this.imageFileName = imageFileName;
            this.soundFileName = soundFileName;
        }

    }


    /**
     * One letter in browsing mode: its three image variants and its sound.
     */
    public class AlphabetListItem {

        public String imageFileName1;
        public String imageFileName2;
        public String imageFileName3;
        public String soundFileName;

        public AlphabetListItem(String imageFileName1, String imageFileName2, String imageFileName3, String soundFileName) {
            this.imageFileName1 = imageFileName1;
            this.imageFileName2 = imageFileName2;
            this.imageFileName3 = imageFileName3;
            this.soundFileName = soundFileName;
        }
    }

    /**
     * Posted to imageView1 so it runs after layout, when the view's size is known. It resets the
     * score and builds a round of ten distinct letters drawn from 1..mCount, which needs mCount of
     * at least 10, and then sets up the first question the same way animate sets up later ones.
     */
    public final void loadData() {
        imageView1.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The smaller side keeps the scaled tile square inside the view: a 180 x 150
                    // view gives 150.
                    ivWidth = Math.min(imageView1.getWidth(), imageView1.getHeight());
                    currentIndex = 0;
                    correctPressed = 0;
                    inCorrectPressed = 0;
                    items.clear();
                    List<String> selectedIndices = new ArrayList<String>();
                    while (selectedIndices.size() < 10) {
                        String newIndex = Integer.toString((int) (Math.random() * mCount + 1));
                        if (!selectedIndices.contains(newIndex)) {
                            selectedIndices.add(newIndex);
                        }
                    }
                    for (int index = 0; index < selectedIndices.size(); index++) {
                        String alphabetNumber = selectedIndices.get(index);
                       items.add(new ListItem(alphabetNumber,
                                String.format(Locale.ENGLISH, "alphabet_%s%02da.png", learningLanguageCode, Integer.parseInt(alphabetNumber)),
                                String.format(Locale.ENGLISH, "alphabet_%s%02d.mp3", learningLanguageCode, Integer.parseInt(alphabetNumber))));
                    }

                    // With no items the tiles are disabled and a notice is shown instead of a
                    // question.
                    if (items.size() <= 0) {
                        relativeLayout1.setEnabled(false);
                        relativeLayout2.setEnabled(false);
                        relativeLayout3.setEnabled(false);
                        relativeLayout4.setEnabled(false);
                        DialogUtils.showAlertMessage(getActivity(), getString(R.string.no_word_found));

                        return;
                    }

                    // The first question's correct letter and its three distinct wrong letters are
                    // chosen exactly as animate does for later questions.
                    final String index = items.get(currentIndex).index;
                    correctData = new String[]{items.get(currentIndex).imageFileName, items.get(currentIndex).soundFileName};

                    //generate 3 incorrect ids
                    List<String> incorrectIndexList = new ArrayList<String>();
                    while (incorrectIndexList.size() < 3) {
                        final String newIndex = Integer.toString((int) (Math.random() * mCount + 1));
                        if (!newIndex.equals(index) && !incorrectIndexList.contains(newIndex)) {
                            incorrectIndexList.add(newIndex);
                        }
                    }
                    List<String[]> incorrectIds = new ArrayList<String[]>();
                    for (int i = 0; i < incorrectIndexList.size(); i++) {
                        int alphabetNumber = Integer.parseInt(incorrectIndexList.get(i));
                        incorrectIds.add(new String[]{
                                String.format(Locale.ENGLISH, "alphabet_%s%02da.png", learningLanguageCode, alphabetNumber),
                                String.format(Locale.ENGLISH, "alphabet_%s%02d.mp3", learningLanguageCode, alphabetNumber)});
                    }
                    incorrectData = incorrectIds;

                    // Show New Words
                    correctWordIndex = (int) ((incorrectData.size() + 1) * Math.random());
                    // The correct tile's slot is drawn from 0..3 before showWords lays the options
                    // out.
                    showWords();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

}
