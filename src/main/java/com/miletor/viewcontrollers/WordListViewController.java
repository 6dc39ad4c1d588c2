/*
 * Shows one word list of a lesson as a scrolling list, with a header row (the lesson picture and
 * title) followed by one row per word pair, and plays the audio for each word. loadData reads the
 * list in the background and installs a fresh EfficientAdapter. The row click listeners call
 * playfile, which plays a local audio file or downloads it first. Each clip's completion goes to
 * onFilePlayed, which in play-all mode starts the next word after a pause, then moves to the next
 * list or lesson. The controller's fields are shared by every inner class: wordlists, fileIndex,
 * lessonIndex, listIndex, isAllPlaying, adap, and popupFileIndex for the other-languages popup,
 * whose six language slots are kept as JSON in shared preferences.
 */
package com.miletor.viewcontrollers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.ImageUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.AudioListener;
import com.miletor.el.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class WordListViewController extends AbstractViewController implements AudioListener {
    /**
     * Language rows from the database accessor: index 1 holds the language code and index 2 its
     * display name. It is filled by loadData and filtered by showLanguageSelectionPopup.
     */
    public List<String[]> languages = new ArrayList<>();
    /**
     * Adapter for listView. loadData and onConfigurationChanged replace it with a new instance,
     * which starts with selectedIndex 0.
     */
    public EfficientAdapter adap;
    /**
     * Lesson picture loaded in onPreExecute. Each word-list row puts it into its header image when
     * the row is inflated.
     */
    public Bitmap bm = null;
    public ListView listView;
    public TextView titleTextView;
    /**
     * One String[] per word. Index 0 is shown as native-language text, index 1 as
     * learning-language text, and index 2 as an optional middle line. Index 3 becomes "S" once the
     * word's audio has played.
     */
    public Vector<String[]> wordlists;
    public Bundle args;
    /**
     * Number of the first audio file of this list. A word's file number is fileIndex plus its
     * 0-based word index.
     */
    public int fileIndex = 0;
    /**
     * Lesson and list position, taken from the arguments. Play-all advances them when a list or a
     * lesson is finished.
     */
    public int lessonIndex = 0;
    public int listIndex = 0;
    public String lessonTitle;
    /**
     * Pause between words in play-all, in milliseconds, converted from a float preference in
     * seconds.
     */
    public long pauseDuratio;
    /**
     * True while play-all is chaining clips. Any single-word play, stop or popup clears it, which
     * breaks the chain in onFilePlayed and in the delayed runnable.
     */
    public boolean isAllPlaying;
    /**
     * Sort key returned with the lesson name. It selects the word list and the per-word rows shown
     * in the other-languages popup.
     */
    public String sortNo;
    /**
     * Highest adapter position seen on screen so far, header row included. It is saved when
     * leaving with back.
     */
    public int maxVisibleItem = 0;
    public View v;
    public int maxImageHeight;
    public float textSize3, textSizeButtonDefault;
    /**
     * Pixel text sizes for native-language and learning-language text: a per-language factor times
     * textSize3.
     */
    public float sizeNative, sizeLearning;
    public Drawable settingsDrawable, playAllDrawable, stopPlayingDrawable, backLessonDrawable, backContentDrawable;
    /**
     * Codes of the other-language slots, read from preferences. setCodes and the edit buttons use
     * indexes 0 to 5.
     */
    public String[] OTHER_CODES;
    /**
     * Word index (0 to 19) shown in the other-languages popup. The prev/next arrows change it, and
     * the play and lookup handlers read it when they are tapped.
     */
    public int popupFileIndex;

    /**
     * Sets up the whole screen and then starts the first loadData. The font-size fields must be
     * set before any adapter is built, because getView reads them.
     */
    public WordListViewController(AbstractTabRootManager tabRootManager, Bundle args) {
        super(tabRootManager, R.layout.rd_word_list);
        try {
            // Keeps the display on while this list is shown. onDestroy turns this off again.
            Utils.keepScreenOn(getActivity(), true);

            textSize3 = getActivity().getTextSize3();
            textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
            // Factor for text that is neither native nor learning language: the title and the menu
            // buttons.
            final float factor = getActivity().getOtherTextFontSizeFactor();
            sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize3;
            sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize3;

            this.args = args;
            v = getView();
            listView = v.findViewById(R.id.list_view);
            titleTextView = v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);

            wordlists = new Vector<>();
            // Stored in seconds with a default of 1, so 1 becomes 1000 ms and 1.5 becomes 1500 ms.
            pauseDuratio = (long) (getSharedPreferences().getFloat("PAUSE_DURATION_KEY", 1F) * 1000);

            // Missing keys give 0, so with no arguments this is the first list of the first
            // lesson.
            lessonIndex = this.args.getInt("LESSON_INDEX");
            listIndex = this.args.getInt("LIST_INDEX");

            // Each tap builds a new full-screen transparent dialog that acts as a popup menu
            // anchored under the menu button.
            findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View btnMenu) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(LayoutInflater.from(getActivity()).inflate(R.layout.rd_lesson_option_menu, null));
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    dialog.setCancelable(true);

                    final View mainContainer = dialog.findViewById(R.id.main_container);
                    final View visibleContainer = dialog.findViewById(R.id.visible_container);
                    final Button buttonRef = (Button) dialog.findViewById(R.id.button_ref);
                    final Button buttonGoToLessonIndex = (Button) dialog.findViewById(R.id.button_go_to_lseeon_index);
                    final Button buttonPlayAll = (Button) dialog.findViewById(R.id.button_play_all);
                    final Button buttonGoToContents = (Button) dialog.findViewById(R.id.button_go_to_contents);
                    final Button buttonSettings = (Button) dialog.findViewById(R.id.button_settings);

                    // Dismisses the menu before toggling, so the driving-warning dialog from
                    // startStopPlayAll is not stacked under it.
                    buttonPlayAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View btnYes) {
                            dialog.dismiss();
                            startStopPlayAll();
                        }
                    });
                    // The lesson-index and contents buttons differ only in the count passed to
                    // back: 3 and 2.
                    buttonGoToLessonIndex.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            back(3);

                        }
                    });
                    buttonGoToContents.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            back(2);

                        }
                    });
                    // Opens the word-list preferences screen. Changes made there come back through
                    // onSharedPreferenceChanged.
                    buttonSettings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View btnYes) {
                            dialog.dismiss();
                            pushViewController(new WordlistPreferencesViewController(getTabRootManager()));
                        }
                    });
                    buttonPlayAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSizeButtonDefault);
                    buttonGoToLessonIndex.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSizeButtonDefault);
                    buttonGoToContents.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSizeButtonDefault);
                    buttonSettings.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSizeButtonDefault);

                    // The label shows the action a tap would take now: stop while play-all runs,
                    // play-all otherwise.
                    if (isAllPlaying) {
                        buttonPlayAll.setText(getString(R.string.stop));
                    } else {
                        buttonPlayAll.setText(getString(R.string.play_all));
                    }
                    // Icons are square at twice the default button text size; with a 16 px
                    // dimension each icon is decoded and resized to 32 x 32 px.
                    final int dimensionPixelSize = 2 * getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_button_default);
                    settingsDrawable = new BitmapDrawable(getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_settings), dimensionPixelSize, dimensionPixelSize));
                    buttonSettings.setCompoundDrawablesWithIntrinsicBounds(settingsDrawable, null, null, null);
                    playAllDrawable = new BitmapDrawable(getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_playall), dimensionPixelSize, dimensionPixelSize));
                    stopPlayingDrawable = new BitmapDrawable(getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_stop), dimensionPixelSize, dimensionPixelSize));
                    // The icon follows the same play/stop state as the label above.
                    if (isAllPlaying) {
                        buttonPlayAll.setCompoundDrawablesWithIntrinsicBounds(stopPlayingDrawable, null, null, null);
                    } else {
                        buttonPlayAll.setCompoundDrawablesWithIntrinsicBounds(playAllDrawable, null, null, null);
                    }

                    buttonRef.setCompoundDrawablesWithIntrinsicBounds(playAllDrawable, null, null, null);

                    backContentDrawable = new BitmapDrawable(getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_back_to_content), dimensionPixelSize, dimensionPixelSize));
                    backLessonDrawable = new BitmapDrawable(getResources(), ImageUtils.getResizeImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon_back_to_lessons), dimensionPixelSize, dimensionPixelSize));
                    buttonGoToLessonIndex.setCompoundDrawablesWithIntrinsicBounds(backLessonDrawable, null, null, null);
                    buttonGoToContents.setCompoundDrawablesWithIntrinsicBounds(backContentDrawable, null, null, null);

                    ((LinearLayout.LayoutParams) visibleContainer.getLayoutParams()).topMargin = btnMenu.getTop() + btnMenu.getHeight();
                    ((LinearLayout.LayoutParams) visibleContainer.getLayoutParams()).leftMargin = btnMenu.getLeft();
                    ((LinearLayout.LayoutParams) dialog.findViewById(R.id.iv_arrow).getLayoutParams()).leftMargin = (btnMenu.getWidth() - getActivity().getResources().getDimensionPixelSize(R.dimen.popupmenu_arrow_size)) / 2;

                    // The main container fills the dialog, so a tap on it dismisses the menu
                    // without choosing anything.
                    mainContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            });

            // Only scrolling is tracked here. The result is persisted in onBackPressed.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // With firstVisibleItem 5 and 4 rows visible, the last visible position is 8.
                    // The maximum only grows during the screen's life.
                    maxVisibleItem = Math.max(maxVisibleItem, firstVisibleItem + visibleItemCount - 1);
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
            // Runs last, after the listeners are attached and the font sizes are known.
            loadData();
        } catch (Exception e) {
            // Any exception here is only printed, and every step after the failing one, loadData
            // included, is skipped.
            e.printStackTrace();
        }
    }

    /**
     * Reads the current lessonIndex and listIndex: first it computes file numbers and the picture
     * on the UI thread, then queries the database in the background, then installs a new adapter.
     * Play-all calls it again after changing the indexes to load the next list.
     */
    public final void loadData() {
        try {
            new AsyncTask<String, String, String>() {
                // Shown in onPreExecute and dismissed in onPostExecute, so it spans the database
                // queries.
                public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

                @Override
                public void onPreExecute() {
                    try {
                        // Progress spinner shown before any work starts.
                        spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                        spinnerProgressDialog.show();

                        // There are 20 audio files per list and 10 lists per lesson, so 200 per
                        // lesson. Lesson 2, list 3 gives 400 + 60 = 460, and its words use files
                        // 460 to 479.
                        fileIndex = lessonIndex * 200 + listIndex * 20;
                        // The 1-based list number, padded to three digits. Lesson 2, list 3 gives
                        // 24, which becomes "024.jpg"; lesson 0, list 0 gives "001.jpg". A number
                        // with three or more digits is left as is.
                        String fileNo = Integer.toString(lessonIndex * 10 + listIndex + 1);
                        if (fileNo.length() == 1)
                            fileNo = "00" + fileNo;
                        else if (fileNo.length() == 2)
                            fileNo = "0" + fileNo;
                        String lessonFile = fileNo + ".jpg";
                        bm = Utils.getBitmapFromAsset(getActivity(), "lesson/" + lessonFile);
                        // The picture height is first scaled to fit the tab width, then capped at
                        // a quarter of the tab height. For example, an 800 x 400 picture in a 400
                        // x 1000 tab gives 400 * 400 / 800 = 200, and min(250, 200) keeps 200.
                        maxImageHeight = bm.getHeight();
                        final int tabContentWidth = getActivity().getTabContentWidth();
                        final int tabContentHeight = getActivity().getTabContentHeight();
                        if (tabContentWidth < bm.getWidth())
                            maxImageHeight = tabContentWidth * maxImageHeight / bm.getWidth();
                        maxImageHeight = Math.min(tabContentHeight / 4, maxImageHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public String doInBackground(String... strings) {
                    try {
                        // Runs off the UI thread, so it only reads the arguments and the database
                        // and assigns fields. The views are touched in onPostExecute.
                        String lid = args.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID);
                        // Uses the same 1-based list number as the picture name; lesson 2, list 3
                        // asks for lesson 24.
                        String[] lname = getActivity().getDatabaseAccessor().getLessonName(lid,
                                Utils.getUserNativeLanguageCode(), lessonIndex * 10 + 1 + listIndex);
                        // Index 0 of the result is the title for the header row. Index 1 is the
                        // sort key used by the next query and by the popup lookups.
                        lessonTitle = lname[0];
                        sortNo = lname[1];

                        // Rows for this sort key in the native and learning languages. The
                        // transliteration preference defaults to true.
                        wordlists = getActivity().getDatabaseAccessor().getWordListData(lid,
                                getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()), sortNo,
                                Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode(),
                                getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
                        languages = getActivity().getDatabaseAccessor().getLanguageCodes();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The result is not used; the work is passed back through fields.
                    return null;
                }

                @Override
                public void onPostExecute(String s) {
                    try {
                        // A new adapter for every load, so the highlighted row resets and every
                        // row is rebuilt from the freshly loaded wordlists.
                        adap = new EfficientAdapter(getActivity());
                        listView.setAdapter(adap);
                        spinnerProgressDialog.dismiss();
                        // True only when play-all has just moved to a new list. It resumes at word
                        // 0 and highlights adapter position 1, because position 0 is the header
                        // row.
                        if (isAllPlaying) {
                            adap.setSelectedIndex(1);
                            adap.notifyDataSetChanged();
                            listView.setSelection(1);
                            playfile(0);
                        }
                    } catch (Exception e) {
                        // Errors while showing the list are reported to the user as a toast, not
                        // just printed.
                        DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the furthest scrolled position, keyed by learning language and the SORT_NO argument,
     * before leaving. A failure is only printed, and the screen is still left.
     */
    @Override
    public boolean onBackPressed() {
        try {
            getActivity().getDatabaseAccessor().setWorldListValue(Utils.getLearingLanguageCode(),
                    this.args.getString("SORT_NO"), maxVisibleItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onBackPressed();
    }

    /**
     * Rebuilding the adapter makes every row re-inflate with the current sizes after rotation or
     * other configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Releases the keep-screen-on flag, ends play-all and stops any clip, so audio does
            // not outlive the screen.
            Utils.keepScreenOn(getActivity(), false);
            isAllPlaying = false;
            Utils.stopPlaying();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Stopping happens at once. Starting waits for the user to confirm a driving warning, then
     * plays word 0 with its row (position 1) highlighted and scrolled into view.
     */
    public final void startStopPlayAll() {
        if (isAllPlaying) {
            isAllPlaying = false;
            // Clears the highlight and returns to the top before stopping the current clip.
            adap.setSelectedIndex(0);
            listView.setSelection(0);
            adap.notifyDataSetChanged();

            Utils.stopPlaying();
        } else {
            DialogUtils.showAlertMessage(getActivity(), getString(R.string.warning)
                    , getString(R.string.driving_warning), new DialogUtils.OnDialogButtonClickListener() {
                @Override
                public void onClick(Dialog dialog) {
                    try {
                        dialog.dismiss();

                        // The flag must be set before playfile, because onFilePlayed checks it
                        // when the clip ends to decide whether to chain.
                        isAllPlaying = true;
                        adap.setSelectedIndex(1);
                        adap.notifyDataSetChanged();
                        listView.setSelection(1);

                        playfile(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Completion callback for every clip played through playfile. Outside play-all it only
     * refreshes the rows, so the "S" marker set in playExistingFile becomes visible. In play-all
     * it schedules the next word, or advances the list or lesson.
     */
    public final void onFilePlayed(final int index) {
        try {
            if (isAllPlaying) {
                // Word indexes 0 to 18 go on to the next word. Index 19 is the last of a 20-word
                // list.
                if (index < 19) {
                    if (isAllPlaying) {
                        // Waits pauseDuratio milliseconds between words before starting the next
                        // one, unless play-all was stopped in the pause.
                        listView.postDelayed(new Runnable() {
                            public void run() {
                                if (isAllPlaying) {
                                    playfile(index + 1);
                                }
                            }
                        }, pauseDuratio);
                    } else {
                        listView.setSelection(0);
                        adap.notifyDataSetChanged();
                    }
                } else {
                    // Lists 0 to 8 move on to the next list in the same lesson. For example,
                    // lesson 1, list 4 becomes list 5, and loadData then sets fileIndex to 200 +
                    // 100 = 300.
                    if (listIndex < 9) {
                        listIndex += 1;
                        adap.setSelectedIndex(0);
                        listView.setSelection(0);
                        adap.notifyDataSetChanged();

                        // The chime is copied from the raw resources on first use, then played
                        // from local storage.
                        final File klang = FileUtils.getFiftyLangFile("klang.mp3", getActivity());
                        if (!klang.exists()) {
                            FileUtils.copyRAWtoSDCard(getActivity(), R.raw.klang, klang);
                        }
                        // loadData runs only after the chime finishes. Because isAllPlaying is
                        // still true, its onPostExecute starts word 0 of the new list.
                        Utils.playFile(klang, getActivity(), new MediaPlayer.OnCompletionListener() {

                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                try {
                                    loadData();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // After list 9, lessons 0 to 8 move on to list 0 of the next lesson.
                        // Lesson 3, list 9 becomes lesson 4, list 0, with fileIndex 800.
                        if (lessonIndex < 9) {
                            listIndex = 0;
                            lessonIndex += 1;
                            adap.setSelectedIndex(0);
                            listView.setSelection(0);
                            adap.notifyDataSetChanged();
                            final File klang = FileUtils.getFiftyLangFile("klang.mp3", getActivity());
                            if (!klang.exists()) {
                                FileUtils.copyRAWtoSDCard(getActivity(), R.raw.klang, klang);
                            }
                            Utils.playFile(klang, getActivity(), new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    try {
                                        loadData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Word 19 of list 9 of lesson 9 ends play-all and returns to the top.
                            isAllPlaying = false;
                            adap.setSelectedIndex(0);
                            listView.setSelection(0);
                            adap.notifyDataSetChanged();
                        }
                    }
                }
            } else
                adap.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays word index of the current list. It stops any clip, takes the local file for fileIndex
     * + index (downloading it first if missing or empty), and hands playback to playExistingFile.
     * The completion listener sends index back to onFilePlayed.
     */
    public final void playfile(final int index) {
        try {
            // Stopping first means that quick taps on several rows never overlap their audio.
            Utils.stopPlaying();

            final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    onFilePlayed(index);
                }
            };

            // For example, fileIndex 460 and index 5 give file 465.
            final int fileNo = fileIndex + index;
            final File file = FileUtils.getLocalFile(getActivity(), fileNo);
            // A zero-length file counts as missing, so it is downloaded again.
            if (file.exists() && file.length() > 0)
                playExistingFile(index, file, ocl);
            else {
                // Offline with no local file, only a toast appears. No completion callback fires,
                // so a play-all chain stops here.
                if (Utils.isDeviceOnline(getActivity())) {
                    DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
                    final String lessonFileURL = Constants.getLessonFileURL(fileNo);
                    final DownloadCompleteListener listener = new DownloadCompleteListener() {
                        @Override
                        public void success() {
                            // The download writes to the same File object that is then played,
                            // with the same completion listener.
                            playExistingFile(index, file, ocl);
                        }

                        @Override
                        public void exception(Exception e) {
                            try {
                                listView.setSelection(0);
                                adap.notifyDataSetChanged();
                                DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    };
                    FileUtils.downloadFile(getActivity(), file, listener, lessonFileURL);
                } else {
                    DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as playfile(int), but the local file and the download URL also depend on the
     * language code. The other-languages popup uses it. The completion still calls onFilePlayed
     * with the word index, which refreshes the rows when play-all is off.
     */
    public final void playfile(final String lan, final int index) {
        try {
            Utils.stopPlaying();

            final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    onFilePlayed(index);
                }
            };

            // The file number is the same as for the learning language; only the language code
            // makes the file different.
            final int fileNo = fileIndex + index;
            final File file = FileUtils.getLocalFile(getActivity(), lan, fileNo);
            if (file.exists() && file.length() > 0)
                playExistingFile(index, file, ocl);
            else {
                if (Utils.isDeviceOnline(getActivity())) {
                    DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
                    final String lessonFileURL = Constants.getLessonFileURL(lan, fileNo);
                    final DownloadCompleteListener listener = new DownloadCompleteListener() {
                        @Override
                        public void success() {
                            playExistingFile(index, file, ocl);
                        }

                        @Override
                        public void exception(Exception e) {
                            try {
                                listView.setSelection(0);
                                adap.notifyDataSetChanged();
                                DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    };
                    FileUtils.downloadFile(getActivity(), file, listener, lessonFileURL);
                } else {
                    DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first parameter is a word index, not a file number. It highlights that word's adapter
     * position (index + 1, after the header), scrolls only in play-all, marks the word as played,
     * and starts the audio.
     */
    public final void playExistingFile(int fileNo, File filepath, MediaPlayer.OnCompletionListener ocl) {
        try {
            adap.setSelectedIndex(fileNo + 1);
            adap.notifyDataSetChanged();
            if (isAllPlaying) {
                listView.setSelection(fileNo + 1);
            }

            // The "S" marker enables the word's record button and shows its middle line the next
            // time getView binds the row.
            wordlists.get(fileNo)[3] = "S";

            Utils.playFile(filepath, getActivity(), ocl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    /**
     * Applies preference changes live. Text sizes are recomputed and the rows refreshed. A new
     * pause takes effect from the next scheduled word; a runnable already posted keeps the old
     * delay.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                float factor = getActivity().getOtherTextFontSizeFactor();
                // Uses the same factor times textSize3 formula as the constructor.
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize3);
            } else if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
                sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize3;
                adap.notifyDataSetChanged();
            } else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
                sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize3;
                adap.notifyDataSetChanged();
            } else if ("PAUSE_DURATION_KEY".equals(key)) {
                pauseDuratio = (long) (getSharedPreferences().getFloat("PAUSE_DURATION_KEY", 1F) * 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows for the language picker dialog. Each row shows a flag, the code and the name, at
     * learning-language size.
     */
    public class LanguageListAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater mInflater;
        public List<String[]> langs;

        public LanguageListAdapter(Context c, List<String[]> languages) {
            mInflater = LayoutInflater.from(c);
            context = c;
            langs = languages;
        }

        public int getCount() {
            return langs != null ? langs.size() : 0;
        }

        public Object getItem(int position) {
            // The item is the language code (index 1), not the whole row.
            return langs != null ? langs.get(position)[1] : null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder pattern: views are looked up once per inflated row and reused
            // through the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rd_lan_list_content, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.flag_image);
                holder.languageCode = (TextView) convertView.findViewById(R.id.language_code_label);
                holder.languageName = (TextView) convertView.findViewById(R.id.language_label);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String lang = langs.get(position)[1];
            lang = lang.toLowerCase();
            final Context context = LanguageListAdapter.this.context;
            // The flag is a raw resource named after the lower-case code. getIdentifier returns 0
            // when there is no such resource.
            final int resourceID = context.getResources().getIdentifier(lang, "raw", context.getClass().getPackage().getName());
            // The flag image is set only when a resource was found.
            if (resourceID != 0) {
                holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resourceID));
            }

            // The name is drawn with the typeface chosen for that language's code, so its script
            // renders correctly.
            holder.languageName.setTypeface(Utils.getTypeface(context, langs.get(position)[1]));
            holder.languageCode.setText(langs.get(position)[1]);
            holder.languageName.setText(langs.get(position)[2]);
            // The row background depends on the position and the total count.
            Utils.initListItemBackground(convertView, position, langs.size(), false);
            holder.languageCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
            holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
            return convertView;
        }

        public class ViewHolder {
            public ImageView imageView;
            public TextView languageCode;
            public TextView languageName;
        }
    }

    /**
     * Adapter for the word list. Position 0 is the header row (picture and title) and positions
     * 1..n are words, so word index = position - 1 everywhere.
     */
    public class EfficientAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater mInflater;
        public int selectedIndex;

        public EfficientAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            context = c;
            selectedIndex = 0;
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;

        }

        public int getCount() {
            // One extra row for the header. An empty list gives 0 rows, so not even the header is
            // shown; with 20 words the count is 21.
            return wordlists.size() > 0 ? wordlists.size() + 1 : 0;
        }

        public Object getItem(int position) {
            return wordlists.get(position - 1)[0];
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The picture is set only when the row is inflated. Recycled rows keep the image
            // already in them.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rd_word_list_content, null);
                holder = new ViewHolder();
                holder.viewFlipper = (ViewFlipper) convertView.findViewById(R.id.view_flipper);
                holder.clickableView = convertView.findViewById(R.id.clickable_view);
                holder.buttonsLayout = (LinearLayout) convertView.findViewById(R.id.buttons_layout);
                holder.playSoundButton = convertView.findViewById(R.id.play_sound_button);
                holder.playOtherSoundButton = convertView.findViewById(R.id.other_languages_button);
                holder.recordSoundButton = convertView.findViewById(R.id.record_sound_button);

                holder.topWord = (TextView) convertView.findViewById(R.id.top_word_text);
                holder.middleWord = (TextView) convertView.findViewById(R.id.middle_word_text);
                holder.bottomWord = (TextView) convertView.findViewById(R.id.bottom_word_text);
                holder.tvCategory = (TextView) convertView.findViewById(R.id.tv_category);
                holder.tvCategory.setTypeface(Utils.getTypeface());
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.image.setImageBitmap(bm);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The header row shows the second flipper child. Tapping its picture or the row plays
            // word 0.
            if (position == 0) {
                holder.viewFlipper.setDisplayedChild(1);
                holder.tvCategory.setText(lessonTitle);
                holder.tvCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

                final View.OnClickListener lsn = new PlayClickListener(0);
                holder.image.setOnClickListener(lsn);
                holder.clickableView.setOnClickListener(lsn);
            } else {
                // A word row shows the first flipper child: the learning-language text on top and
                // the native text below, each with its own typeface, size and gravity.
                holder.viewFlipper.setDisplayedChild(0);
                holder.topWord.setText(StringUtils.getFormattedString(wordlists.get(position - 1)[1], Utils.getLearingLanguageCode()));
                holder.topWord.setTypeface(Utils.getTypeface(context, Utils.getLearingLanguageCode()));
                holder.topWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
                holder.topWord.setGravity(Utils.getGravity(context, Utils.getLearingLanguageCode()));
                holder.bottomWord.setText(StringUtils.getFormattedString(wordlists.get(position - 1)[0], Utils.getUserNativeLanguageCode()));
                holder.bottomWord.setTypeface(Utils.getTypeface(context, Utils.getUserNativeLanguageCode()));
                holder.bottomWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
                holder.bottomWord.setGravity(Utils.getGravity(context, Utils.getUserNativeLanguageCode()));

                // Play, other-languages and row taps all work on word index position - 1.
                View.OnClickListener listener = new PlayClickListener(position - 1);
                holder.playSoundButton.setOnClickListener(listener);
                holder.playOtherSoundButton.setOnClickListener(new OtherLanguagesClickListener(position - 1));
                holder.clickableView.setOnClickListener(listener);

                // Recording and the middle line are available only after the word's audio has
                // played, which marks index 3 as "S".
                if ("S".equals(wordlists.get(position - 1)[3])) {
                    holder.recordSoundButton.setEnabled(true);
                    // The file number is passed as text; fileIndex 460 and position 3 give "462".
                    View.OnClickListener l = new RecordClickListener(Integer.toString(fileIndex + position - 1)
                            , wordlists.get(position - 1)[1], wordlists.get(position - 1)[0]);
                    holder.recordSoundButton.setOnClickListener(l);

                    String mWord = wordlists.get(position - 1)[2];
                    // An empty or null middle line is hidden rather than shown blank.
                    if (mWord != null && mWord.length() > 0) {
                        holder.middleWord.setText(mWord);
                        holder.middleWord.setVisibility(View.VISIBLE);
                    } else
                        holder.middleWord.setVisibility(View.GONE);
                } else {
                    holder.recordSoundButton.setEnabled(false);
                    holder.middleWord.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        public class ViewHolder {
            public ViewFlipper viewFlipper;
            public View clickableView;
            public LinearLayout buttonsLayout;
            public View playSoundButton;
            public View playOtherSoundButton;
            public View recordSoundButton;
            public TextView tvCategory;
            public TextView topWord;
            public TextView middleWord;
            public TextView bottomWord;
            public ImageView image;
        }
    }

    /**
     * Click handler for one word (fIndex is 0-based). It ends play-all first so that onFilePlayed
     * does not chain after this clip.
     */
    public class PlayClickListener implements View.OnClickListener {
        public int fIndex;

        public PlayClickListener(int fIndex) {
            this.fIndex = fIndex;
        }

        public void onClick(View btnCSetting) {
            try {
                // Clearing isAllPlaying before playfile matters: the new clip's completion then
                // only refreshes the rows.
                if (isAllPlaying) {
                    adap.setSelectedIndex(0);
                    adap.notifyDataSetChanged();
                    isAllPlaying = false;
                }
                playfile(fIndex);
            } catch (Exception e) {
                DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Opens the pronunciation check for one word. fIndex is the file number as text; it is parsed
     * back to find the local file and download URL.
     */
    public class RecordClickListener implements View.OnClickListener {
        public String fIndex, topText, bottomText;

        public RecordClickListener(String fIndex, String topText, String bottomText) {
            this.fIndex = fIndex;
            this.topText = topText;
            this.bottomText = bottomText;
        }

        public void onClick(View btnCSetting) {
            // Stops any clip so it does not play over the recording.
            Utils.stopPlaying();

            // If the permission call returns true the tap ends here, and the user has to tap again
            // once the permission is handled.
            if (getActivity().isPermissionRequiredAndRequestRecordAudio())
                return;

            int i = Integer.parseInt(fIndex);
            File ff = FileUtils.getLocalFile(getActivity(), i);
            String url = Constants.getLessonFileURL(i);
            new CheckPronunciationDialog(getTabRootManager(), WordListViewController.this, ff, url, topText, null, bottomText, null).show();
        }
    }

    /**
     * Opens a popup for one word that offers its audio and text in six other languages. It keeps
     * references to the popup's views so that setCodes and showLanguageSelectionPopup can rebind
     * the slots while the popup stays open.
     */
    public class OtherLanguagesClickListener implements View.OnClickListener {
        public int fIndex;

        public Dialog dialog;
        public View mainLayout, secondaryLayout, viewNext, viewPre;
        public ImageView viewFlag, viewFlag1, viewFlag2, viewFlag3, viewFlag4, viewFlag5, viewFlag6;
        public TextView tvCode1, tvCode2, tvCode3, tvCode4, tvCode5, tvCode6;
        public View viewEdit1, viewEdit2, viewEdit3, viewEdit4, viewEdit5, viewEdit6;
        public View viewMic1, viewMic2, viewMic3, viewMic4, viewMic5, viewMic6;
        public TextView tvText, tvOtherLanguage, tvOthertransliteration;
        public Button buttonPlay;

        public OtherLanguagesClickListener(int fIndex) {
            this.fIndex = fIndex;
        }

        public void onClick(View btn) {
            try {
                if (isAllPlaying) {
                    adap.setSelectedIndex(0);
                    adap.notifyDataSetChanged();
                    isAllPlaying = false;
                }

                // Stored on the controller, not here, so the slot handlers built in setCodes
                // always read the word the arrows have moved to.
                popupFileIndex = fIndex;
                dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.play_sound_language_selection, null);
                dialog.setContentView(dialogView);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // Back or an outside tap does not close it; only the close button does, and only
                // from the main layout.
                dialog.setCancelable(false);

                mainLayout = dialog.findViewById(R.id.layout_main);
                secondaryLayout = dialog.findViewById(R.id.layout_secondary);
                tvText = (TextView) dialog.findViewById(R.id.tv_text);
                tvText.setTypeface(Utils.getTypeface(getActivity(), Utils.getUserNativeLanguageCode()));
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
                // The popup title is the native text of the chosen word.
                tvText.setText(StringUtils.getFormattedString(wordlists.get(popupFileIndex)[0], Utils.getUserNativeLanguageCode()));

                viewEdit1 = dialog.findViewById(R.id.button_change_1);
                viewFlag1 = (ImageView) dialog.findViewById(R.id.view_flag_1);
                tvCode1 = (TextView) dialog.findViewById(R.id.tv_code_1);
                viewMic1 = dialog.findViewById(R.id.button_mic_1);

                viewEdit2 = dialog.findViewById(R.id.button_change_2);
                viewFlag2 = (ImageView) dialog.findViewById(R.id.view_flag_2);
                tvCode2 = (TextView) dialog.findViewById(R.id.tv_code_2);
                viewMic2 = dialog.findViewById(R.id.button_mic_2);

                viewEdit3 = dialog.findViewById(R.id.button_change_3);
                viewFlag3 = (ImageView) dialog.findViewById(R.id.view_flag_3);
                tvCode3 = (TextView) dialog.findViewById(R.id.tv_code_3);
                viewMic3 = dialog.findViewById(R.id.button_mic_3);

                viewEdit4 = dialog.findViewById(R.id.button_change_4);
                viewFlag4 = (ImageView) dialog.findViewById(R.id.view_flag_4);
                tvCode4 = (TextView) dialog.findViewById(R.id.tv_code_4);
                viewMic4 = dialog.findViewById(R.id.button_mic_4);

                viewEdit5 = dialog.findViewById(R.id.button_change_5);
                viewFlag5 = (ImageView) dialog.findViewById(R.id.view_flag_5);
                tvCode5 = (TextView) dialog.findViewById(R.id.tv_code_5);
                viewMic5 = dialog.findViewById(R.id.button_mic_5);

                viewEdit6 = dialog.findViewById(R.id.button_change_6);
                viewFlag6 = (ImageView) dialog.findViewById(R.id.view_flag_6);
                tvCode6 = (TextView) dialog.findViewById(R.id.tv_code_6);
                viewMic6 = dialog.findViewById(R.id.button_mic_6);

                viewPre = dialog.findViewById(R.id.button_prev);
                viewNext = dialog.findViewById(R.id.button_next);
                viewFlag = (ImageView) dialog.findViewById(R.id.view_flag);
                tvOtherLanguage = (TextView) dialog.findViewById(R.id.tv_other_language);
                tvOthertransliteration = (TextView) dialog.findViewById(R.id.tv_other_transliteration);
                buttonPlay = (Button) dialog.findViewById(R.id.play_sound_button);

                // The arrows hide at the ends of the 0-to-19 range. Word 0 hides prev and word 19
                // hides next.
                viewPre.setVisibility(popupFileIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                viewNext.setVisibility(popupFileIndex < 19 ? View.VISIBLE : View.INVISIBLE);
                viewPre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Clamped, so an extra tap at the end stays on word 0.
                            popupFileIndex = Math.max(0, popupFileIndex - 1);
                            viewPre.setVisibility(popupFileIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                            viewNext.setVisibility(popupFileIndex < 19 ? View.VISIBLE : View.INVISIBLE);
                            tvText.setText(StringUtils.getFormattedString(wordlists.get(popupFileIndex)[0], Utils.getUserNativeLanguageCode()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Clamped at 19, the last word of a 20-word list.
                            popupFileIndex = Math.min(19, popupFileIndex + 1);
                            viewPre.setVisibility(popupFileIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                            viewNext.setVisibility(popupFileIndex < 19 ? View.VISIBLE : View.INVISIBLE);
                            tvText.setText(StringUtils.getFormattedString(wordlists.get(popupFileIndex)[0], Utils.getUserNativeLanguageCode()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Re-read on every popup, so a slot change made earlier is shown.
                OTHER_CODES = Utils.getOtherLanguagesCodes(getSharedPreferences());

                setCodes(OTHER_CODES);

                // Close first returns from the detail layout to the slot list, and dismisses only
                // from the slot list.
                dialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (mainLayout.getVisibility() == View.VISIBLE)
                                dialog.dismiss();
                            else {
                                secondaryLayout.setVisibility(View.INVISIBLE);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Cross always returns to the slot list without dismissing.
                dialog.findViewById(R.id.button_cross).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            secondaryLayout.setVisibility(View.INVISIBLE);
                            mainLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                dialog.show();

                // OTHER_CODES is read on each tap, not when the listener is built, so after a slot
                // is replaced the edit button passes the new code.
                viewEdit1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelectionPopup(OTHER_CODES[0]);
                    }
                });
                viewEdit2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelectionPopup(OTHER_CODES[1]);
                    }
                });
                viewEdit3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelectionPopup(OTHER_CODES[2]);
                    }
                });
                viewEdit4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelectionPopup(OTHER_CODES[3]);
                    }
                });
                viewEdit5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelectionPopup(OTHER_CODES[4]);
                    }
                });
                viewEdit6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLanguageSelectionPopup(OTHER_CODES[5]);
                    }
                });
            } catch (Exception e) {
                DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            }
        }

        /**
         * rCode is the code currently in the slot being edited. The picker lists every language
         * except the slot codes, the native language and the learning language. Picking one
         * rewrites the slot mapping in preferences and rebinds the slots.
         */
        public final void showLanguageSelectionPopup(final String rCode) {
            try {
                final List<String[]> filteredLanguages = new ArrayList<>();
                List<String> codeNotToShow = new ArrayList<>();
                codeNotToShow.addAll(Arrays.asList(OTHER_CODES));
                codeNotToShow.add(Utils.getUserNativeLanguageCode());
                codeNotToShow.add(Utils.getLearingLanguageCode());

                int size = languages.size();
                for (int i = 0; i < size; i++) {
                    final String[] language = languages.get(i);
                    // Languages already shown in a slot are excluded, so no two slots get the same
                    // language from this picker.
                    if (!codeNotToShow.contains(language[1]))
                        filteredLanguages.add(language);
                }

                AlertDialog languageSelectionDialog = new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.select)).setAdapter(new LanguageListAdapter(getActivity(), filteredLanguages), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            final String code = filteredLanguages.get(which)[1];
                            // The preference is a JSON array of {"k","v"} objects. A missing
                            // preference starts an empty array.
                            String othersLanguagePreferencesJsonString = getSharedPreferences().getString("KEY_OTHER_LANG_PREF", null);
                            JSONArray jsonArray;
                            if (othersLanguagePreferencesJsonString != null) {
                                jsonArray = new JSONArray(othersLanguagePreferencesJsonString);
                            } else {
                                jsonArray = new JSONArray();
                            }
                            Map<String, String> othersLangPrefHashMap = new HashMap<>();
                            boolean replaced = false;
                            int length = jsonArray.length();
                            for (int i = 0; i < length; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String k = jsonObject.optString("k");
                                String v = jsonObject.optString("v");
                                // Any entry whose value is the edited slot's code now maps to the
                                // new code. With [{k:"fr",v:"it"}], editing the "it" slot and
                                // choosing "es" gives fr -> es.
                                if (rCode.equalsIgnoreCase(v)) {
                                    othersLangPrefHashMap.put(k, code);
                                    replaced = true;
                                } else
                                    othersLangPrefHashMap.put(k, v);
                            }
                            // Without a matching entry, the slot's own code becomes the key:
                            // editing a "de" slot and choosing "es" adds de -> es.
                            if (!replaced)
                                othersLangPrefHashMap.put(rCode, code);

                            // The map is rebuilt into a fresh array in HashMap key order, so the
                            // stored order can differ from the previous one.
                            List<String> prefKeyList = new ArrayList<>(othersLangPrefHashMap.keySet());
                            jsonArray = new JSONArray();
                            length = prefKeyList.size();
                            for (int i = 0; i < length; i++) {
                                final String k = prefKeyList.get(i);
                                final String v = othersLangPrefHashMap.get(k);
                                // A mapping from a code to itself is dropped rather than stored.
                                // Choosing "fr" again for the slot mapped fr -> es removes the
                                // entry.
                                if (!k.equalsIgnoreCase(v)) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("k", k);
                                    jsonObject.put("v", v);
                                    jsonArray.put(jsonObject);
                                }
                            }
                            // commit writes synchronously, so the re-read on the next line sees
                            // the new array.
                            getSharedPreferences().edit().putString("KEY_OTHER_LANG_PREF", jsonArray.toString()).commit();
                            OTHER_CODES = Utils.getOtherLanguagesCodes(getSharedPreferences());
                            setCodes(OTHER_CODES);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setCancelable(false).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Cancel only closes the picker; the slots stay as they were.
                    public void onClick(DialogInterface dialog, int which) { // cancel
                    }
                }).show();
            } catch (Exception e) {
                // Errors in building the picker are only logged.
                Log.i("DREG", Utils.getException(e));
            }
        }

        /**
         * Binds the six slots from codes[0..5]. Each slot gets its code label and, when a flag
         * resource exists, its flag, a mic that plays that language's audio, and a flag tap that
         * opens the detail layout. When no resource matches, that slot's image and listeners are
         * left as they were.
         */
        public final void setCodes(String[] codes) {
            try {
                final String code1 = codes[0];
                tvCode1.setText(code1);
                // The resource name is the lower-case code with "pt" replaced by "px";
                // getIdentifier gives 0 if nothing matches.
                final int resourceID1 = getActivity().getResources().getIdentifier(code1.toLowerCase().replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (resourceID1 != 0) {
                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), resourceID1);
                    viewFlag1.setImageBitmap(bitmap);

                    // Shared by the mic button and the detail play button. It reads popupFileIndex
                    // on each tap.
                    final View.OnClickListener ocl1 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playfile(code1, popupFileIndex);
                        }
                    };
                    viewMic1.setOnClickListener(ocl1);
                    // The flag tap switches to the detail layout, shows this flag large, and loads
                    // the word text for the slot language.
                    viewFlag1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap);
                                // The word number passed to the database is 1-based text, so word
                                // index 0 asks for "1".
                                String[] otherlangdata = getActivity().getDatabaseAccessor().getAWordListData(code1
                                        , sortNo, Integer.toString(popupFileIndex + 1));
                                tvOtherLanguage.setText(otherlangdata[0]);
                                // The transliteration line appears only when the database returns
                                // one.
                                if (otherlangdata[1] != null) {
                                    tvOthertransliteration.setText(otherlangdata[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else tvOthertransliteration.setVisibility(View.GONE);
                                // Rebinding the detail play button on each flag tap makes it play
                                // the slot that was opened last.
                                buttonPlay.setOnClickListener(ocl1);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }
                // Slot 2 repeats the slot 1 binding with codes[1].
                final String code2 = codes[1];
                tvCode2.setText(code2);
                final int resourceID2 = getActivity().getResources().getIdentifier(code2.toLowerCase().replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (resourceID2 != 0) {
                    final Bitmap bitmap2 = BitmapFactory.decodeResource(getActivity().getResources(), resourceID2);
                    viewFlag2.setImageBitmap(bitmap2);

                    // Plays codes[1] audio for the word the popup currently shows.
                    final View.OnClickListener ocl2 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playfile(code2, popupFileIndex);
                        }
                    };
                    viewMic2.setOnClickListener(ocl2);
                    // Detail view for slot 2, looked up with codes[1] and the current word.
                    viewFlag2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap2);
                                String[] otherlangdata = getActivity().getDatabaseAccessor().getAWordListData(code2
                                        , sortNo, Integer.toString(popupFileIndex + 1));
                                tvOtherLanguage.setText(otherlangdata[0]);
                                if (otherlangdata[1] != null) {
                                    tvOthertransliteration.setText(otherlangdata[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else tvOthertransliteration.setVisibility(View.GONE);
                                buttonPlay.setOnClickListener(ocl2);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }

                // Slot 3 uses codes[2] with the same binding.
                final String code3 = codes[2];
                tvCode3.setText(code3);
                final int resourceID3 = getActivity().getResources().getIdentifier(code3.toLowerCase().replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (resourceID3 != 0) {
                    final Bitmap bitmap3 = BitmapFactory.decodeResource(getActivity().getResources(), resourceID3);
                    viewFlag3.setImageBitmap(bitmap3);

                    final View.OnClickListener ocl3 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playfile(code3, popupFileIndex);
                        }
                    };
                    viewMic3.setOnClickListener(ocl3);
                    // Detail view for slot 3, with its flag bitmap and codes[2] text.
                    viewFlag3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap3);
                                String[] otherlangdata = getActivity().getDatabaseAccessor().getAWordListData(code3
                                        , sortNo, Integer.toString(popupFileIndex + 1));
                                tvOtherLanguage.setText(otherlangdata[0]);
                                if (otherlangdata[1] != null) {
                                    tvOthertransliteration.setText(otherlangdata[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else tvOthertransliteration.setVisibility(View.GONE);
                                buttonPlay.setOnClickListener(ocl3);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }
                // Slot 4 uses codes[3].
                final String code4 = codes[3];
                tvCode4.setText(code4);
                final int resourceID4 = getActivity().getResources().getIdentifier(code4.toLowerCase().replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (resourceID4 != 0) {
                    final Bitmap bitmap4 = BitmapFactory.decodeResource(getActivity().getResources(), resourceID4);
                    viewFlag4.setImageBitmap(bitmap4);

                    final View.OnClickListener ocl4 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playfile(code4, popupFileIndex);
                        }
                    };
                    viewMic4.setOnClickListener(ocl4);
                    // Detail view for slot 4; the play button is rebound to codes[3].
                    viewFlag4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap4);
                                String[] otherlangdata = getActivity().getDatabaseAccessor().getAWordListData(code4
                                        , sortNo, Integer.toString(popupFileIndex + 1));
                                tvOtherLanguage.setText(otherlangdata[0]);
                                if (otherlangdata[1] != null) {
                                    tvOthertransliteration.setText(otherlangdata[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else tvOthertransliteration.setVisibility(View.GONE);
                                buttonPlay.setOnClickListener(ocl4);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }

                // Slot 5 uses codes[4].
                final String code5 = codes[4];
                tvCode5.setText(code5);
                final int resourceID5 = getActivity().getResources().getIdentifier(code5.toLowerCase().replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (resourceID5 != 0) {
                    final Bitmap bitmap5 = BitmapFactory.decodeResource(getActivity().getResources(), resourceID5);
                    viewFlag5.setImageBitmap(bitmap5);

                    final View.OnClickListener ocl5 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playfile(code5, popupFileIndex);
                        }
                    };
                    viewMic5.setOnClickListener(ocl5);
                    // Detail view for slot 5, looked up with codes[4].
                    viewFlag5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap5);
                                String[] otherlangdata = getActivity().getDatabaseAccessor().getAWordListData(code5
                                        , sortNo, Integer.toString(popupFileIndex + 1));
                                tvOtherLanguage.setText(otherlangdata[0]);
                                if (otherlangdata[1] != null) {
                                    tvOthertransliteration.setText(otherlangdata[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else tvOthertransliteration.setVisibility(View.GONE);
                                buttonPlay.setOnClickListener(ocl5);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }

                // Slot 6 uses codes[5], the last index read. A codes array shorter than six
                // throws, and the catch below only prints it, leaving later slots unbound.
                final String code6 = codes[5];
                tvCode6.setText(code6);
                final int resourceID6 = getActivity().getResources().getIdentifier(code6.toLowerCase().replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (resourceID6 != 0) {
                    final Bitmap bitmap6 = BitmapFactory.decodeResource(getActivity().getResources(), resourceID6);
                    viewFlag6.setImageBitmap(bitmap6);

                    final View.OnClickListener ocl6 = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playfile(code6, popupFileIndex);
                        }
                    };
                    viewMic6.setOnClickListener(ocl6);
                    // Detail view for slot 6; the play button is rebound to codes[5].
                    viewFlag6.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap6);
                                String[] otherlangdata = getActivity().getDatabaseAccessor().getAWordListData(code6
                                        , sortNo, Integer.toString(popupFileIndex + 1));
                                tvOtherLanguage.setText(otherlangdata[0]);
                                if (otherlangdata[1] != null) {
                                    tvOthertransliteration.setText(otherlangdata[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else tvOthertransliteration.setVisibility(View.GONE);
                                buttonPlay.setOnClickListener(ocl6);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure while binding stops the remaining slots and is only printed.
                e.printStackTrace();
            }
        }
    }
}
