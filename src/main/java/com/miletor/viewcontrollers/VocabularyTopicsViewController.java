/*
 * Shows the vocabulary topics of the user's learning language as a list of picture rows, plays
 * each topic's audio clip when a row is tapped, and then opens a menu for that topic. The
 * constructor reads font sizes and language codes, then an AsyncTask loads the rows from the
 * database accessor in the background and hands them to items on the UI thread, where
 * EfficientAdapter renders them. Row taps go through onListItemClick, which plays a cached MP3 or
 * downloads it first, uses isBusy to refuse taps while a clip is pending, and ends in showMenu.
 * The other-languages button opens a full-screen dialog through OtherLanguagesClickListener, with
 * six language slots that can be played, read or reassigned through LanguageListAdapter; the slot
 * choice is stored as JSON in shared preferences. Preference changes resize text or refresh the
 * list after a licence change.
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
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every nested class is an inner class, so the list adapter, the popup listener and the audio
 * handler all read and write this controller's fields directly; items, popupFileIndex, OTHER_CODES
 * and isBusy are the state they share.
 */
public class VocabularyTopicsViewController extends AbstractViewController {

    /**
     * Filled on the UI thread in onPostExecute of the constructor's AsyncTask from the rows loaded
     * in the background, and read on the UI thread by both adapters and the popup.
     */
    public Vector<ListItem> items = new Vector<VocabularyTopicsViewController.ListItem>();
    /**
     * Stays null until the load task's onPostExecute creates it, and is replaced again on each
     * configuration change; a font or licence preference change that arrives before loading ends
     * throws at notifyDataSetChanged and is caught in onSharedPreferenceChanged, though any size
     * field assigned before that call is already updated.
     */
    public EfficientAdapter adap;
    public ListView listView;
    public TextView titleTextView;

    /**
     * Pixel sizes: textSize3 and textSize5 are the unscaled base sizes from the activity, and the
     * other values are those bases times a user factor, so onSharedPreferenceChanged can reapply a
     * changed factor to the same base instead of compounding it.
     */
    public float sizeNative, sizeLearning, textSize3, textSize5;
    public float transFontSize;

    /**
     * Rows from getLanguageCodes, where index 1 is the language code and index 2 the display name
     * as LanguageListAdapter shows them; the field is reassigned by the background load, so it is
     * empty until that load finishes.
     */
    public List<String[]> languages = new ArrayList<String[]>();

    public Typeface targetTypeface;
    public Typeface nativeTypeface;

    public String targetLanguageCode;
    public String nativeLanguageCode;

    /**
     * Decided once in the constructor; getView applies it both when a row is inflated and on every
     * bind.
     */
    public boolean showTransliteration;

    public Button soundToggleButton;
    /**
     * Reflects only the learning language; onListItemClick checks availability again for whichever
     * code it is given.
     */
    public boolean isAudioAvailable;
    /**
     * Current state of the sound toggle: when true a tap plays audio first, when false a list tap
     * goes straight to the menu.
     */
    public boolean isPlayingMode;

    /**
     * Format taking the language code and the numeric topic id; see onListItemClick for a worked
     * file name.
     */
    public String soundFileFormat;
    /**
     * Set while a clip is being played or downloaded; onListItemClick returns at once while it is
     * true, so overlapping taps never start a second clip.
     */
    public boolean isBusy;
    /**
     * Read once from the activity and updated only through onSharedPreferenceChanged.
     */
    public boolean isLicensed;

    public boolean isActivated;
    public View v;

    /**
     * Index into items of the topic shown in the popup; the prev and next buttons move it, and the
     * play, flag and mic listeners read it at click time.
     */
    public int popupFileIndex;

    /**
     * Six language codes from Utils.getOtherLanguagesCodes, indexed 0 to 5 by the popup slots;
     * reloaded after each slot reassignment.
     */
    public String[] OTHER_CODES;

    /**
     * One topic row; the load task fills it from a database row, taking the id from column 0,
     * lableTop from 1, lableBottom from 2, the image name from 3, nativeTransliteration from 4 and
     * targetTransliteration from 5.
     */
    public class ListItem {
        public String id;
        public String lableTop;
        public String lableBottom;
        public String imageFileName;
        public String targetTransliteration;
        public String nativeTransliteration;

        public ListItem(String imageFileName, String id, String lableTop, String lableBottom, String targetTransliteration, String nativeTransliteration) {
            this.imageFileName = imageFileName;
            this.id = id;
            this.lableTop = lableTop;
            this.lableBottom = lableBottom;
            this.nativeTransliteration = nativeTransliteration;
            this.targetTransliteration = targetTransliteration;
        }
    }

    /**
     * List adapter over the shared items vector, reading it at call time, so a fresh instance is
     * all that is needed to show newly added rows.
     */
    public class EfficientAdapter extends BaseAdapter implements Filterable {

        public LayoutInflater mInflater;
        public Context context;

        public EfficientAdapter(Context context) {

            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Uses the view-holder pattern: a recycled row keeps its holder in the tag, so only new
         * rows pay for findViewById, and every bind resets text, image, colours, sizes and
         * listeners because a recycled row still carries the previous position's values.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder;
                if (convertView == null) {
                    // Typefaces and the initial hiding of the transliteration line are set only
                    // here, on first inflation, since they do not vary per position.
                    convertView = mInflater.inflate(R.layout.rd_vocabulary_topics_content, null);
                    holder = new ViewHolder();
                    holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
                    holder.buttonPlay = (Button) convertView.findViewById(R.id.play_sound_button);
                    holder.buttonOtherLanguages = (Button) convertView.findViewById(R.id.other_languages_button);
                    holder.listLableTop = (TextView) convertView.findViewById(R.id.list_label_top);
                    holder.listLableTop.setTypeface(targetTypeface);
                    holder.listLableBottom = (TextView) convertView.findViewById(R.id.list_label_bottom);
                    holder.listTransTop = (TextView) convertView.findViewById(R.id.list_trans_top);
                    if (!showTransliteration) {
                        holder.listTransTop.setVisibility(View.GONE);
                    }
                    holder.listLableBottom.setTypeface(nativeTypeface);
                    holder.clickableView = convertView.findViewById(R.id.clickable_view);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The picture is read from the downloaded VOCAB folder under "vocab_" plus the
                // item's image name; if decodeFile cannot read it, it returns null and the image
                // view is cleared rather than showing a recycled row's picture.
                File file = FileUtils.getFiftyLangFile(context, "VOCAB", "vocab_" + items.get(position).imageFileName);
                holder.imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));

                // The top label, styled with the learning-language typeface and size, gets
                // lableBottom, and the bottom label, styled with the native typeface, gets
                // lableTop; showMenu and the popup use lableTop as the topic name.
                holder.listLableTop.setText(items.get(position).lableBottom);
                holder.listLableBottom.setText(items.get(position).lableTop);

                // A per-item null check is still needed when transliteration is on, because rows
                // without a target transliteration must hide the line that a recycled row may have
                // made visible.
                if (showTransliteration) {
                    if (items.get(position).targetTransliteration != null) {
                        holder.listTransTop.setText(items.get(position).targetTransliteration);
                        holder.listTransTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, transFontSize);
                        holder.listTransTop.setVisibility(View.VISIBLE);
                    } else {
                        holder.listTransTop.setVisibility(View.GONE);
                    }
                }

                // Locked-row styling: with both isLicensed and isActivated false, rows at index 25
                // and beyond, that is from the 26th row on, get a grey top label; the bottom label
                // is grey in both branches, so only the top colour differs.
                if (!isLicensed && !isActivated && position >= 25) {
                    holder.listLableTop.setTextColor(Color.rgb(153, 153, 153));
                    holder.listLableBottom.setTextColor(Color.rgb(153, 153, 153));
                } else {
                    holder.listLableTop.setTextColor(Color.BLACK);
                    holder.listLableBottom.setTextColor(Color.rgb(153, 153, 153));
                }

                // A new listener is built for each bind so it captures this bind's position;
                // tapping the row or its play button plays in the learning language and then opens
                // the menu.
                OnClickListener clickListener = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onListItemClick(position, targetLanguageCode, true);
                    }
                };
                holder.listLableTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
                holder.listLableBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

                holder.clickableView.setOnClickListener(clickListener);
                holder.buttonPlay.setOnClickListener(clickListener);
                // The other-languages listener is also rebuilt per bind, carrying the position as
                // the popup's starting index.
                holder.buttonOtherLanguages.setOnClickListener(new OtherLanguagesClickListener(position));

            } catch (Exception e) {
                // A failure is only printed, and the row is returned as far as it was bound.
                e.printStackTrace();

            }
            return convertView;

        }

        public class ViewHolder {

            public ImageView imageView;
            public TextView listLableBottom, listLableTop, listTransTop;
            public Button buttonOtherLanguages, buttonPlay;
            public View clickableView;

        }

        @Override
        public Filter getFilter() {

            // Returns null, so no filtering is provided despite the Filterable interface.
            return null;
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0; positions, not ids, identify rows everywhere in this
            // controller.
            return 0;
        }

        @Override
        public int getCount() {

            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                // Returns the topic name (lableTop) for the position, not the ListItem itself.
                return items.get(position).lableTop;
            }
            return null;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {

            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public VocabularyTopicsViewController(AbstractTabRootManager tabRootManager) {
        // The superclass inflates R.layout.rd_vocabulary_topics, which getView then returns for
        // the findViewById calls below; any failure in this constructor is printed and leaves
        // later fields unset.
        super(tabRootManager, R.layout.rd_vocabulary_topics);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            // The title uses the base textSize3 scaled by the "other text" factor, while list
            // labels use textSize5 scaled by the per-language factors.
            float titleTextSize = getActivity().getOtherTextFontSizeFactor() * textSize3;
            sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize5;
            sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
            transFontSize = getActivity().getLearningLangFontSizeFactor() * textSize3;

            v = getView();
            listView = (ListView) v.findViewById(R.id.listview);
            soundToggleButton = (Button) v.findViewById(R.id.sound_button);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);

            nativeLanguageCode = Utils.getUserNativeLanguageCode();
            nativeTypeface = Utils.getTypeface(getActivity(), nativeLanguageCode);

            targetLanguageCode = Utils.getLearingLanguageCode();

            List<String> cirullicCodes = Arrays.asList(Constants.CIRULLIC);
            // Transliteration is hidden only when both the native and the learning codes are
            // listed in Constants.CIRULLIC; if either one is missing from that list, it is shown.
            showTransliteration = !cirullicCodes.contains(nativeLanguageCode) || !cirullicCodes.contains(targetLanguageCode);

            String audios[] = Constants.VOCABULARY_AUDIOS;
            isAudioAvailable = Arrays.asList(audios).contains(targetLanguageCode);
            // Example: code "XX" and id 7 give "XXvocab_x07.mp3"; %02d pads to at least two
            // digits, so id 123 gives "XXvocab_x123.mp3".
            soundFileFormat = "%svocab_x%02d.mp3";

            targetTypeface = Utils.getTypeface(getActivity(), targetLanguageCode);

            isLicensed = getActivity().isLicensed();
            // Set to true here and never changed in this class, which keeps the greyed-row branch
            // in getView from ever applying.
            isActivated = true;

            // The toggle only flips when the learning language has audio; otherwise it shows the
            // "available soon" alert and the mode stays as it is.
            soundToggleButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isAudioAvailable) {
                        isPlayingMode = !isPlayingMode;
                        handleMode();
                    } else {
                        DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
                    }
                }
            });

            isBusy = false;
            // Sound starts on exactly when audio exists for the learning language, and handleMode
            // makes the icon match before the list appears.
            isPlayingMode = isAudioAvailable;
            handleMode();

            // Loads the topic rows off the UI thread while a spinner is shown; onPreExecute and
            // onPostExecute run on the UI thread and doInBackground on a worker.
            new AsyncTask<String, String, String>() {

                DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
                // Rows are collected here rather than in items, so the worker never touches the
                // vector the adapter is reading; onPostExecute copies them over on the UI thread.
                Vector<ListItem> loaded = new Vector<ListItem>();

                protected void onPreExecute() {
                    spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                    spinnerProgressDialog.show();
                };

                @Override
                protected String doInBackground(String... params) {
                    try {

                        // The transliteration flag passed to the query comes from
                        // KEY_SHOW_TRANSLITERATION, defaulting to true when the preference is not
                        // set.
                        List<String[]> list = getActivity().getDatabaseAccessor().getVocabularyTopics(nativeLanguageCode, targetLanguageCode, getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));

                        for (int i = 0; i < list.size(); i++) {
                            loaded.add(new ListItem(list.get(i)[3], list.get(i)[0], list.get(i)[1], list.get(i)[2], list.get(i)[5], list.get(i)[4]));
                        }

                        languages = getActivity().getDatabaseAccessor().getLanguageCodes();

                    } catch (Exception e) {
                        // On a failure the rows collected up to that point are still shown, and
                        // languages may remain empty.
                        e.printStackTrace();
                    }

                    return null;
                }

                protected void onPostExecute(String result) {
                    try {
                        // Rows are appended rather than replacing the list, and a new adapter is
                        // set so the ListView picks them up.
                        items.addAll(loaded);
                        adap = new EfficientAdapter(getActivity());
                        listView.setAdapter(adap);
                        spinnerProgressDialog.dismiss();
                        // For unlicensed users the purchase dialog appears when the start count
                        // plus updateCounter() is a multiple of three, for example 4 + 5 = 9 shows
                        // it and 4 + 6 = 10 does not; the || short-circuit means updateCounter()
                        // is called only for unlicensed users.
                        if (!getActivity().isLicensed() && (getActivity().getStartCount() + getActivity().updateCounter()) % 3 == 0) {
                            getActivity().showPurchaseDialog(VocabularyTopicsViewController.this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                };

            }.execute();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the toggle's icon depends on isPlayingMode; callers change the flag first and then call
     * this.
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
     * Handles taps from list rows (code is the learning language, executeNext true) and from the
     * popup (another language, executeNext false). With sound off a list-row tap opens the menu
     * directly and a popup tap does nothing.
     * Otherwise it plays or downloads the clip, and isBusy blocks further taps until the clip
     * completes or fails.
     */
    public void onListItemClick(final int position, String code, final boolean executeNext) {
        // A pending clip blocks every tap, from the list and from the popup, until its completion,
        // its download failure or the offline branch clears the flag.
        if (isBusy) {
            return;
        }

        if (isPlayingMode) {
            String audios[] = Constants.VOCABULARY_AUDIOS;
            // Checked per call because popup taps pass other languages; an unsupported code shows
            // the alert without setting isBusy and never reaches the menu.
            boolean isAudioAvailable = Arrays.asList(audios).contains(code);
            if (isAudioAvailable) {

                // The topic id must be numeric; a non-numeric id throws NumberFormatException out
                // of this method before isBusy is set.
                final int id = Integer.parseInt(items.get(position).id);
                // Locale.ENGLISH keeps the zero-padded id in ASCII digits whatever the device
                // locale, so the name matches the file the download writes.
                final File file = FileUtils.getFiftyLangFile(getActivity(), code, String.format(Locale.ENGLISH, soundFileFormat, code, id));
                // Set before playing or downloading so that a second tap during either is ignored.
                isBusy = true;

                OnCompletionListener completionListener = new OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // List taps (executeNext true) open the menu after the clip; popup taps
                        // only release the busy flag.
                        if (executeNext) {
                            new AsyncTask<String, String, String>() {

                                @Override
                                protected String doInBackground(String... params) {
                                    try {
                                        // Sleeps on a worker for one second so the menu opens a
                                        // moment after the clip ends, without blocking the UI
                                        // thread.
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    showMenu(position);
                                    // Cleared only after showMenu, so taps stay blocked until the
                                    // new controller has been pushed.
                                    isBusy = false;
                                };

                            }.execute();
                        } else {
                            isBusy = false;
                        }
                    }
                };

                // A clip already on disk plays at once; otherwise it is downloaded to the same
                // path and then played.
                if (file.exists()) {
                    Utils.playFile(file, getActivity(), completionListener);
                } else {
                    // With no connection the busy flag is released right away so the user can try
                    // again once online.
                    if (Utils.isDeviceOnline(getActivity())) {
                        DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
                        // The URL is built from the same code and id that named the local file.
                        String url = Constants.getVocabTopicsSingleAudioUrl(code, id);

                        DownloadCompleteListener listener = new DownloadCompleteListener() {

                            @Override
                            public void success() {
                                // Plays only if the download actually produced the file at the
                                // expected path.
                                if (file.exists()) {
                                    Utils.playFile(file, getActivity(), completionListener);
                                }

                            }

                            @Override
                            public void exception(Exception e) {
                                // Releases the busy flag before the toast, so a failing toast
                                // cannot leave taps blocked.
                                isBusy = false;
                                try {
                                    DialogUtils.showToast(getActivity(), getString(R.string.file_not_found), Toast.LENGTH_LONG);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        };
                        FileUtils.downloadFile(getActivity(), file, listener, url);
                    } else {
                        isBusy = false;
                        DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
                    }
                }

            } else {
                DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
            }
        } else if (executeNext) {
            showMenu(position);
        }
    }

    /**
     * Pushes VocabularyMenuViewController with the topic's id and its lableTop name; position must
     * be a valid index into items.
     */
    public final void showMenu(int position) {
        Bundle bundle = new Bundle();
        bundle.putString(Constants.KEY_TOPICS_ID, items.get(position).id);
        bundle.putString(Constants.KEY_TOPICS_NAME, items.get(position).lableTop);
        pushViewController(new VocabularyMenuViewController(getTabRootManager(), bundle));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // This key signals a possible purchase change, so the licence is read again and
            // compared with the cached value.
            if ("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)) {
                boolean newLicensed = getActivity().isLicensed();
                if (newLicensed != isLicensed) {
                    isLicensed = newLicensed;
                    // The list is refreshed only when the user becomes licensed, which lets
                    // getView restyle the rows that were greyed.
                    if (isLicensed) {
                        adap.notifyDataSetChanged();
                    }
                }
            } else if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                // Recomputed from the unscaled textSize3, so repeated changes never compound.
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getOtherTextFontSizeFactor() * textSize3);
            } else if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
                // Only the size field changes; notifyDataSetChanged makes the visible rows rebind
                // and pick it up.
                sizeNative = getActivity().getNativeLangFontSizeFactor() * textSize5;
                adap.notifyDataSetChanged();
            } else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {

                // The learning factor drives both the label size and the transliteration size, so
                // both are recomputed together.
                sizeLearning = getActivity().getLearningLangFontSizeFactor() * textSize5;
                transFontSize = getActivity().getLearningLangFontSizeFactor() * textSize3;
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the other-languages popup for one topic, starting at fIndex, with six language slots
     * that can be played, read in full or reassigned.
     */
    public class OtherLanguagesClickListener implements OnClickListener {

        /**
         * Row position captured when the row was bound; copied into the shared popupFileIndex each
         * time the popup opens.
         */
        public int fIndex;

        public OtherLanguagesClickListener(int fIndex) {
            this.fIndex = fIndex;
        }

        /**
         * View references are looked up again on every onClick, so they always point into the
         * dialog most recently opened from this listener.
         */
        public TextView tvText, tvOtherLanguage, tvOthertransliteration;
        public TextView tvCode1, tvCode2, tvCode3, tvCode4, tvCode5, tvCode6;
        public View mainLayout, secondaryLayout;
        public View viewEdit1, viewEdit2, viewEdit3, viewEdit4, viewEdit5, viewEdit6;
        public View viewMic1, viewMic2, viewMic3, viewMic4, viewMic5, viewMic6;
        public ImageView viewFlag1, viewFlag2, viewFlag3, viewFlag4, viewFlag5, viewFlag6, viewFlag;
        public View viewPre, viewNext;
        public Dialog dialog;
        public Button buttonPlay;

        @Override
        public void onClick(View v) {
            try {

                // The shared index is reset to this row on each open, discarding any prev or next
                // moves from an earlier popup.
                popupFileIndex = fIndex;

                // Full-screen, transparent and not cancelable, so the back key does not close it
                // and the close button is the way out.
                dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.play_sound_language_selection, null);

                dialog.setContentView(view);
                dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.setCancelable(false);

                mainLayout = dialog.findViewById(R.id.layout_main);
                secondaryLayout = dialog.findViewById(R.id.layout_secondary);
                tvText = (TextView) dialog.findViewById(R.id.tv_text);
                tvText.setTypeface(nativeTypeface);
                tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
                // The popup header shows the topic's lableTop in the native typeface and size.
                tvText.setText(items.get(popupFileIndex).lableTop);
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

                // Prev is hidden at index 0 and next at the last index; with 10 items, index 9
                // hides next and index 0 hides prev.
                viewPre.setVisibility(popupFileIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                viewNext.setVisibility(popupFileIndex < items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
                viewPre.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            // The clamp keeps the index in range even if the hidden button were
                            // still tapped; only the header text is refreshed here, while the six
                            // slots read the new index at their next tap.
                            popupFileIndex = Math.max(0, popupFileIndex - 1);
                            viewPre.setVisibility(popupFileIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                            viewNext.setVisibility(popupFileIndex < items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
                            tvText.setText(items.get(popupFileIndex).lableTop);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                viewNext.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            popupFileIndex = Math.min(items.size() - 1, popupFileIndex + 1);
                            viewPre.setVisibility(popupFileIndex > 0 ? View.VISIBLE : View.INVISIBLE);
                            viewNext.setVisibility(popupFileIndex < items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
                            tvText.setText(items.get(popupFileIndex).lableTop);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Slots are filled from the stored preference each time the popup opens; setCodes
                // reads indices 0 to 5.
                OTHER_CODES = Utils.getOtherLanguagesCodes(getSharedPreferences());
                setCodes(OTHER_CODES);

                // Close acts as back: from the secondary detail view it returns to the main slot
                // view, and from the main view it dismisses the dialog.
                dialog.findViewById(R.id.button_close).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            if (mainLayout.getVisibility() == View.VISIBLE) {
                                dialog.dismiss();
                            } else {
                                secondaryLayout.setVisibility(View.INVISIBLE);
                                mainLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The cross button always returns to the main slot view without closing the
                // dialog.
                dialog.findViewById(R.id.button_cross).setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            secondaryLayout.setVisibility(View.INVISIBLE);
                            mainLayout.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The dialog is shown before the edit buttons get their listeners; those listeners
                // are attached right after, within the same call.
                dialog.show();

                // Each edit button reads OTHER_CODES at click time, so after a reassignment it
                // passes the slot's new code, not the one shown at open.
                viewEdit1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLanguageSelectionPopup(OTHER_CODES[0]);
                    }
                });

                viewEdit2.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLanguageSelectionPopup(OTHER_CODES[1]);
                    }
                });
                viewEdit3.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLanguageSelectionPopup(OTHER_CODES[2]);
                    }
                });
                viewEdit4.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLanguageSelectionPopup(OTHER_CODES[3]);
                    }
                });
                viewEdit5.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLanguageSelectionPopup(OTHER_CODES[4]);
                    }
                });
                viewEdit6.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        showLanguageSelectionPopup(OTHER_CODES[5]);
                    }
                });

            } catch (Exception e) {

                // Any failure while building the popup is shown to the user as a toast with the
                // exception message.
                DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            }

        }

        /**
         * Lets the user replace the language in the slot currently showing rCode: it offers every
         * language not already in a slot and not the native or learning one, and saves the choice
         * as a JSON mapping in preferences.
         */
        public final void showLanguageSelectionPopup(final String rCode) {

            try {

                final List<String[]> filteredLanguages = new ArrayList<String[]>();
                // Excluding current slot codes and the user's two languages means a pick can never
                // duplicate a slot or repeat the list's own languages.
                List<String> excludedLanguages = new ArrayList<String>();
                excludedLanguages.addAll(Arrays.asList(OTHER_CODES));
                excludedLanguages.add(Utils.getUserNativeLanguageCode());
                excludedLanguages.add(Utils.getLearingLanguageCode());
                int size = languages.size();

                for (int i = 0; i < size; i++) {
                    String lang[] = languages.get(i);
                    // Index 1 of each language row is the code, matched exactly against the
                    // excluded codes.
                    if (!excludedLanguages.contains(lang[1])) {
                        filteredLanguages.add(lang);
                    }

                }

                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.select)).setAdapter(new LanguageListAdapter(getActivity(), filteredLanguages), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // which is the position in the filtered list, so the code is taken
                            // from filteredLanguages, not languages.
                            String newValue = filteredLanguages.get(which)[1];

                            // The stored value is a JSON array of objects with "k" and "v" string
                            // fields; a missing preference starts an empty array.
                            String ssaved = getSharedPreferences().getString("KEY_OTHER_LANG_PREF", null);
                            JSONArray array = null;
                            if (ssaved != null) {
                                array = new JSONArray(ssaved);
                            } else {
                                array = new JSONArray();
                            }
                            Map<String, String> map = new HashMap<String, String>();
                            boolean found = false;

                            // Point the entry currently showing rCode at the new language, or add one keyed by rCode
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String key = object.optString("k");
                                String val = object.optString("v");

                                // Values are compared ignoring case; every other entry is copied
                                // through unchanged. Example: stored [{"k":"AA","v":"BB"}], rCode
                                // "BB", new "CC" gives AA to CC; with rCode "DD" instead, nothing
                                // matches and DD to CC is added below.
                                if (rCode.equalsIgnoreCase(val)) {
                                    found = true;
                                    map.put(key, newValue);
                                } else {
                                    map.put(key, val);
                                }

                            }

                            if (!found) {
                                map.put(rCode, newValue);
                            }

                            // The map is a HashMap, so the rewritten array's order need not match
                            // the stored order, and duplicate "k" values collapse to the last one
                            // read.
                            List<String> keys = new ArrayList<String>(map.keySet());

                            JSONArray newArray = new JSONArray();

                            for (int i = 0, n = keys.size(); i < n; i++) {
                                String key = keys.get(i);
                                String val = map.get(key);
                                // entries mapping a code to itself are not stored
                                if (key.equalsIgnoreCase(val)) {
                                    // Example: stored AA to BB, and the user sets the slot showing
                                    // BB to "AA"; the entry AA to AA is dropped, so nothing is
                                    // saved for that key.
                                    continue;
                                }
                                JSONObject object = new JSONObject();
                                object.put("k", key);
                                object.put("v", val);
                                newArray.put(object);
                            }

                            // commit() writes synchronously, so the getOtherLanguagesCodes call
                            // below already sees the new mapping.
                            getSharedPreferences().edit().putString("KEY_OTHER_LANG_PREF", newArray.toString()).commit();

                            // The codes are read back through the same helper that filled the
                            // popup, and all six slots are redrawn from them.
                            OTHER_CODES = Utils.getOtherLanguagesCodes(getSharedPreferences());
                            setCodes(OTHER_CODES);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }).setCancelable(false).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    // Does nothing itself; the dialog closes and the stored mapping stays
                    // unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
            } catch (Exception e) {
                // Failures here are only logged, under the "DREG" tag.
                Log.i("DREG", Utils.getException(e));
            }
        }

        /**
         * Fills the six popup slots from codes[0] to codes[5]: each slot gets its code text, a
         * flag image, a mic listener that plays the clip, and a flag listener that opens the
         * detail view. An array with fewer than six codes throws, and the catch at the end then
         * leaves the remaining slots untouched.
         */
        public final void setCodes(String codes[]) {
            try {

                // Final so the listeners below can capture the code for this slot.
                final String code1 = codes[0];
                tvCode1.setText(code1);
                String drawableName = code1.toLowerCase();
                // The flag is a raw resource in the package of the activity's class, named by the
                // lower-cased code with every "pt" replaced by "px", so "PT" looks up "px".
                int flagid = getActivity().getResources().getIdentifier(drawableName.replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                // getIdentifier returns 0 when no such resource exists; the slot then shows its
                // code text but gets no image or listeners from this call.
                if (flagid != 0) {
                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), flagid);
                    viewFlag1.setImageBitmap(bitmap);

                    // Reads popupFileIndex when tapped, not when set, so after prev or next moves
                    // the slot plays the clip of the topic now showing; executeNext false keeps
                    // the menu from opening.
                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListItemClick(popupFileIndex, code1, false);

                        }
                    };
                    viewMic1.setOnClickListener(onClickListener);

                    // Tapping the flag switches to the detail view with this language's text for
                    // the current topic.
                    viewFlag1.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap);
                                // The lookup passes this slot's code and popupFileIndex; texts[0]
                                // is the text and texts[1] a transliteration that may be null.
                                String texts[] = getActivity().getDatabaseAccessor().getAVocabularyTopic(code1, popupFileIndex);

                                tvOtherLanguage.setText(texts[0]);
                                // A null transliteration hides its line instead of leaving the
                                // previous language's text on screen.
                                if (texts[1] != null) {
                                    tvOthertransliteration.setText(texts[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else {
                                    tvOthertransliteration.setVisibility(View.GONE);
                                }
                                // The shared detail play button is rebound to this slot's
                                // listener, so it plays the language whose flag was tapped last.
                                buttonPlay.setOnClickListener(onClickListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

                // Slot 2 repeats the slot 1 steps with codes[1] and the second set of views.
                final String code2 = codes[1];
                tvCode2.setText(code2);
                drawableName = code2.toLowerCase();
                flagid = getActivity().getResources().getIdentifier(drawableName.replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                // As in slot 1, a code with no flag resource gets no image or listeners.
                if (flagid != 0) {

                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), flagid);

                    viewFlag2.setImageBitmap(bitmap);

                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListItemClick(popupFileIndex, code2, false);

                        }
                    };
                    viewMic2.setOnClickListener(onClickListener);

                    viewFlag2.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap);
                                // Detail text for codes[1] at the popup's current topic index.
                                String texts[] = getActivity().getDatabaseAccessor().getAVocabularyTopic(code2, popupFileIndex);
                                tvOtherLanguage.setText(texts[0]);
                                if (texts[1] != null) {
                                    tvOthertransliteration.setText(texts[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else {
                                    tvOthertransliteration.setVisibility(View.GONE);
                                }
                                // The shared play button now plays codes[1].
                                buttonPlay.setOnClickListener(onClickListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

                // Slot 3 repeats the same steps with codes[2].
                final String code3 = codes[2];
                tvCode3.setText(code3);
                drawableName = code3.toLowerCase();
                flagid = getActivity().getResources().getIdentifier(drawableName.replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (flagid != 0) {
                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), flagid);

                    viewFlag3.setImageBitmap(bitmap);

                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListItemClick(popupFileIndex, code3, false);

                        }
                    };
                    viewMic3.setOnClickListener(onClickListener);

                    viewFlag3.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap);

                                // Detail text for codes[2] at the popup's current topic index.
                                String texts[] = getActivity().getDatabaseAccessor().getAVocabularyTopic(code3, popupFileIndex);
                                tvOtherLanguage.setText(texts[0]);
                                if (texts[1] != null) {
                                    tvOthertransliteration.setText(texts[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else {
                                    tvOthertransliteration.setVisibility(View.GONE);
                                }
                                buttonPlay.setOnClickListener(onClickListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }

                // Slot 4 repeats the same steps with codes[3].
                final String code4 = codes[3];
                tvCode4.setText(code4);
                drawableName = code4.toLowerCase();
                flagid = getActivity().getResources().getIdentifier(drawableName.replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (flagid != 0) {
                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), flagid);
                    viewFlag4.setImageBitmap(bitmap);

                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListItemClick(popupFileIndex, code4, false);

                        }
                    };
                    viewMic4.setOnClickListener(onClickListener);

                    viewFlag4.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);

                                viewFlag.setImageBitmap(bitmap);

                                // Detail text for codes[3] at the popup's current topic index.
                                String texts[] = getActivity().getDatabaseAccessor().getAVocabularyTopic(code4, popupFileIndex);
                                tvOtherLanguage.setText(texts[0]);
                                if (texts[1] != null) {
                                    tvOthertransliteration.setText(texts[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else {
                                    tvOthertransliteration.setVisibility(View.GONE);
                                }
                                buttonPlay.setOnClickListener(onClickListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
                // Slot 5 repeats the same steps with codes[4].
                final String code5 = codes[4];
                tvCode5.setText(code5);
                drawableName = code5.toLowerCase();
                flagid = getActivity().getResources().getIdentifier(drawableName.replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (flagid != 0) {
                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), flagid);

                    viewFlag5.setImageBitmap(bitmap);

                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListItemClick(popupFileIndex, code5, false);

                        }
                    };
                    viewMic5.setOnClickListener(onClickListener);

                    viewFlag5.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap);

                                // Detail text for codes[4] at the popup's current topic index.
                                String texts[] = getActivity().getDatabaseAccessor().getAVocabularyTopic(code5, popupFileIndex);
                                tvOtherLanguage.setText(texts[0]);
                                if (texts[1] != null) {
                                    tvOthertransliteration.setText(texts[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else {
                                    tvOthertransliteration.setVisibility(View.GONE);
                                }
                                buttonPlay.setOnClickListener(onClickListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

                // Slot 6 repeats the same steps with codes[5], the last index the edit buttons and
                // this method use.
                final String code6 = codes[5];
                tvCode6.setText(code6);
                drawableName = code6.toLowerCase();
                flagid = getActivity().getResources().getIdentifier(drawableName.replace("pt", "px"), "raw", getActivity().getClass().getPackage().getName());
                if (flagid != 0) {
                    final Bitmap bitmap = BitmapFactory.decodeResource(getActivity().getResources(), flagid);

                    viewFlag6.setImageBitmap(bitmap);

                    OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            onListItemClick(popupFileIndex, code6, false);

                        }
                    };
                    viewMic6.setOnClickListener(onClickListener);

                    viewFlag6.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {

                                mainLayout.setVisibility(View.INVISIBLE);
                                secondaryLayout.setVisibility(View.VISIBLE);
                                viewFlag.setImageBitmap(bitmap);

                                // Detail text for codes[5] at the popup's current topic index.
                                String texts[] = getActivity().getDatabaseAccessor().getAVocabularyTopic(code6, popupFileIndex);
                                tvOtherLanguage.setText(texts[0]);
                                if (texts[1] != null) {
                                    tvOthertransliteration.setText(texts[1]);
                                    tvOthertransliteration.setVisibility(View.VISIBLE);
                                } else {
                                    tvOthertransliteration.setVisibility(View.GONE);
                                }
                                buttonPlay.setOnClickListener(onClickListener);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }

            } catch (Exception e) {
                // One catch covers all six slots, so an exception in one slot skips every slot
                // after it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapter for the language picker in showLanguageSelectionPopup; each entry is a language row
     * whose index 1 is the code and index 2 the display name.
     */
    public class LanguageListAdapter extends BaseAdapter {

        public LayoutInflater mInflater;
        public Context context;
        public List<String[]> langs;

        public LanguageListAdapter(Context context, List<String[]> langs) {

            mInflater = LayoutInflater.from(context);
            this.context = context;
            this.langs = langs;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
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

            // The flag name here is just the lower-cased code, without the "pt" to "px" swap that
            // setCodes applies.
            String drawableName = langs.get(position)[1].toLowerCase();
            int flagid = context.getResources().getIdentifier(drawableName, "raw", context.getClass().getPackage().getName());
            // With no matching resource the image is not set, so a recycled row keeps whatever
            // image it had.
            if (flagid != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), flagid);
                holder.imageView.setImageBitmap(bitmap);
            }

            // The name is drawn in that language's own typeface so its script renders correctly.
            holder.languageName.setTypeface(Utils.getTypeface(context, langs.get(position)[1]));
            holder.languageCode.setText(langs.get(position)[1]);
            holder.languageName.setText(langs.get(position)[2]);
            // Background styling depends on the position and the list length.
            Utils.initListItemBackground(convertView, position, langs.size(), false);

            // Both labels use the learning-language size, so they follow that font factor.
            holder.languageCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
            holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);

            return convertView;

        }

        public class ViewHolder {

            public ImageView imageView;
            public TextView languageCode, languageName;

        }

        @Override
        public long getItemId(int position) {

            // Every entry reports id 0; the picker's click handler uses the position, not the id.
            return 0;
        }

        @Override
        public int getCount() {

            if (langs != null) {
                return langs.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (langs != null) {
                // Returns the language code rather than the whole row.
                return langs.get(position)[1];
            }
            return null;
        }

    }
}
