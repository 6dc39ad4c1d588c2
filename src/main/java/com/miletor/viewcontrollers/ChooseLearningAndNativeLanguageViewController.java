/*
 * Lets the user pick the language they speak and the language they want to learn, then saves the
 * choice and moves on to the extras menu. The constructor sets up the views and starts a
 * background task that loads the language list from the database. When that task finishes, both
 * spinners are bound to one shared adapter. Each spinner's selection listener stores a position
 * that the save button later uses as an index into the same list. In the monolingual build the
 * learning spinner is hidden and its language comes from the fixed entry taken out of the list.
 * Changes to the font factor preference resize the labels and the spinner rows.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.ImageUtils;
import com.android.utils.Utils;
import com.android.utils.lang.ArabicHandler;
import com.android.utils.lang.BanglaHandler;
import com.android.utils.lang.HebrewHandler;
import com.android.utils.lang.HindiHandler;
import com.android.utils.lang.MarathiHandler;
import com.android.utils.lang.TeluguHandler;
import com.android.utils.lang.UrduHandler;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChooseLearningAndNativeLanguageViewController extends AbstractViewController  {

    public Spinner spinnerNativeLanguage;
    public Spinner spinnerLearnigLanguage;
    public TextView tvWantToLeanr;
    public TextView tvISpeak;
    public Button buttonSave;
    /**
     * Each entry is used as [0] an id, [1] a display name and [2] an upper-case language code; the
     * list is replaced as a whole by the background load.
     */
    public List<String[]> languages = new ArrayList<String[]>();
    /**
     * Spinner positions, which index languages directly because both spinners use the same adapter
     * over this list.
     */
    public int learningLanguageIndex, speakingLanguageIndex;
    public EfficientAdapter adap;
    /**
     * languageCode and languageName are set only in the monolingual build, from the removed fixed
     * entry; userSelectedLanguageId is set on save and handed to the next screen.
     */
    public String languageCode, languageName, userSelectedLanguageId;
    public TextView titleTextView;
    /**
     * size is the pixel text size for adapter rows (textSize5 times the font factor); getView
     * reads it every time a row is bound.
     */
    public float textSize3, textSize5, size;
    public ImageView ivSpinnerArrowNL, ivSpinnerArrowLL, ivBannerLogo;
    public View mainView, mainViewContainer;

    public ChooseLearningAndNativeLanguageViewController(AbstractTabRootManager tabRootManager) {
        // The super call inflates the layout, so every findViewById below depends on it running
        // first.
        super(tabRootManager, R.layout.rd_choose_learning_and_native_language);

        try {
            // Portrait is requested up front, but the banner weight below still checks the current
            // orientation, because the request may not have taken effect yet.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            float fontFactor = getActivity().getOtherTextFontSizeFactor();
            size = (textSize5 * fontFactor);

            mainView = findViewById(R.id.main_view);
            mainViewContainer = findViewById(R.id.main_view_container);
            spinnerNativeLanguage = (Spinner) findViewById(R.id.spinner_native_language);
            spinnerLearnigLanguage = (Spinner) findViewById(R.id.spinner_learning_language);
            ivSpinnerArrowLL = (ImageView) findViewById(R.id.iv_learning_language);
            ivSpinnerArrowNL = (ImageView) findViewById(R.id.iv_native_language);
            ivBannerLogo = (ImageView) findViewById(R.id.iv_banner_logo);

            if (Constants.IS_MONOLINGUAL) {
                findViewById(R.id.tv_i_want_to_learn).setVisibility(View.GONE);
                findViewById(R.id.container_ll).setVisibility(View.GONE);
            }

            // Failures here are swallowed, so a banner whose layout params are not LinearLayout
            // params keeps its XML weight instead of aborting the constructor.
            try {
                Configuration newConfig = getActivity().getResources().getConfiguration();
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivBannerLogo.getLayoutParams();
                if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.weight = 35.0f;
                    ivBannerLogo.setLayoutParams(layoutParams);

                } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams.weight = 70.0f;
                    ivBannerLogo.setLayoutParams(layoutParams);
                }
            }catch (Exception e){}

            titleTextView = (TextView) findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fontFactor);

            tvWantToLeanr = (TextView) findViewById(R.id.tv_i_want_to_learn);
            tvISpeak = (TextView) findViewById(R.id.tv_i_speak);
            tvWantToLeanr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fontFactor);
            tvISpeak.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fontFactor);

            buttonSave = (Button) findViewById(R.id.button_save);
            // The adapter is built before any data exists; it reads the outer languages field on
            // every call, so it shows the list that the background task assigns later.
            adap = new EfficientAdapter(getActivity());

            buttonSave.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (Constants.IS_MONOLINGUAL) {
                            String learningLanguage = languageCode;
                            // Native language is taken from the spinner position, and the learning
                            // language is the fixed code found during loading.
                            String nativeLanguage = languages.get(speakingLanguageIndex)[2];
                            Utils.setLearingLanguageCode(learningLanguage);
                            Utils.setLearingLanguageName(languageName);
                            Utils.setTypeface(Utils.getTypeface(getActivity(), nativeLanguage));
                            Utils.setGravity(getActivity(), nativeLanguage);
                            Utils.setUserNativeLanguageCode(nativeLanguage);

                            userSelectedLanguageId = languages.get(speakingLanguageIndex)[0];

                            // Saved progress is kept per learning language under the base key plus
                            // the code, for example the lesson key with "ES" appended; it is
                            // copied into the active key, defaulting to 0 when that language was
                            // never studied.
                            int old_lang_lesson_progress = getSharedPreferences().getInt(
                                    Constants.KEY_LESSON_PROGRESS_LW.concat(learningLanguage),
                                    0);
                            getSharedPreferences().edit()
                                    .putInt(Constants.KEY_LESSON_PROGRESS, old_lang_lesson_progress)
                                    .commit();

                            int old_lang_steps_progress = getSharedPreferences().getInt(
                                    Constants.KEY_STEPS_PROGRESS_LW.concat(learningLanguage),
                                    0);
                            getSharedPreferences().edit()
                                    .putInt(Constants.KEY_STEPS_PROGRESS, old_lang_steps_progress)
                                    .commit();

                            // The lesson files for the learning language are requested before the
                            // confirmation alert, whose OK button leaves this screen.
                            getActivity().downloadAndUnzipRequiredLessonFiles(learningLanguage);
                            showLanguageSavedAlert();

                        } else {

                            // Equal positions mean the same language in both spinners, since both
                            // index the same list; that case is refused with an alert and nothing
                            // is saved.
                            if (learningLanguageIndex != speakingLanguageIndex) {
                                String learningLanguage = languages.get(learningLanguageIndex)[2];
                                String nativeLanguage = languages.get(speakingLanguageIndex)[2];
                                Utils.setLearingLanguageCode(learningLanguage);
                                Utils.setLearingLanguageName(languages.get(learningLanguageIndex)[1]);
                                Utils.setTypeface(Utils.getTypeface(getActivity(), nativeLanguage));
                                Utils.setGravity(getActivity(), nativeLanguage);
                                Utils.setUserNativeLanguageCode(nativeLanguage);

                                userSelectedLanguageId = languages.get(speakingLanguageIndex)[0];

                                int old_lang_lesson_progress = getSharedPreferences().getInt(
                                        Constants.KEY_LESSON_PROGRESS_LW.concat(learningLanguage),
                                        0);
                                getSharedPreferences().edit()
                                        .putInt(Constants.KEY_LESSON_PROGRESS, old_lang_lesson_progress)
                                        .commit();

                                int old_lang_steps_progress = getSharedPreferences().getInt(
                                        Constants.KEY_STEPS_PROGRESS_LW.concat(learningLanguage),
                                        0);
                                getSharedPreferences().edit()
                                        .putInt(Constants.KEY_STEPS_PROGRESS, old_lang_steps_progress)
                                        .commit();

                                getActivity().downloadAndUnzipRequiredLessonFiles(learningLanguage);
                                showLanguageSavedAlert();

                            } else {
                                DialogUtils.showAlertMessage(getActivity(), getString(R.string.message_same_spleaking_and_learning_languages), new DialogUtils.OnDialogButtonClickListener() {
                                    @Override
                                    public void onClick(Dialog di) {
                                        di.dismiss();
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Icons are scaled to 1.5 times the text_size_3 dimension; for example a 24 px text
            // size gives 36 by 36 px icons.
            int iconDimension = (int) (getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_3) * 1.5f);

            Bitmap save_icon = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.icon_save_language);
            save_icon = ImageUtils.getResizeImage(save_icon, iconDimension, iconDimension);
            BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), save_icon);
            buttonSave.setCompoundDrawablesWithIntrinsicBounds(bmpDrawable, null, null, null);

            // One decoded and resized bitmap is shared by both arrow views.
            Bitmap bimg = BitmapFactory.decodeResource(getActivity().getResources(),
                    R.drawable.spinner_arrow);
            bimg = ImageUtils.getResizeImage(bimg, iconDimension, iconDimension);
            ivSpinnerArrowNL.setImageBitmap(bimg);
            ivSpinnerArrowLL.setImageBitmap(bimg);


            // onPreExecute and onPostExecute run on the UI thread around doInBackground, so the
            // progress dialog is up for the whole database read and the spinners are bound only
            // after the list exists.
            new AsyncTask<String, String, String>() {
                public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
                public Exception exception;

                @Override
                public void onPreExecute() {
                    spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                    spinnerProgressDialog.show();
                }

                @Override
                public String doInBackground(String... params) {
                    try {
                        // The field is reassigned, not filled in, so the adapter picks up the new
                        // list the next time it is asked for data.
                        languages = getActivity().getDatabaseAccessor().
                                getLanguageList();

                        // Display names for these seven codes are passed through script-specific
                        // formatters before display; names for all other codes are left unchanged.
                        for (int n=0; n < languages.size(); n++) {
                            if("AR".equals(languages.get(n)[2])){
                                languages.get(n)[1] = ArabicHandler.formatArabic(languages.get(n)[1]);
                            }else if("UR".equals(languages.get(n)[2])){
                                languages.get(n)[1] = UrduHandler.formatUrdu2(languages.get(n)[1]);
                            }else if("HE".equals(languages.get(n)[2])){
                                languages.get(n)[1] = HebrewHandler.formatHebrew(languages.get(n)[1]);
                            }else if("HI".equals(languages.get(n)[2])){
                                languages.get(n)[1] = HindiHandler.formatHindi(languages.get(n)[1]);
                            }else if("BN".equals(languages.get(n)[2])){
                                languages.get(n)[1] = BanglaHandler.formatBangla(languages.get(n)[1]);
                            }else if("MR".equals(languages.get(n)[2])){
                                languages.get(n)[1] = MarathiHandler.formatMarathi(languages.get(n)[1]);
                            }else if("TE".equals(languages.get(n)[2])){
                                languages.get(n)[1] = TeluguHandler.format(languages.get(n)[1]);
                            }
                        }

                        // In the monolingual build the learning language is fixed and not offered as a native language
                        if (Constants.IS_MONOLINGUAL) {
                            // Only the first entry with that code is removed; the break stops the
                            // loop at once, since the removal shifts every later index down by
                            // one.
                            for (int n=0; n < languages.size(); n++) {
                                if("EL".equals(languages.get(n)[2])){
                                    languageCode = languages.get(n)[2];
                                    languageName = languages.get(n)[1];
                                    languages.remove(n);
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The error is kept, and onPostExecute still runs on whatever list is
                        // present, then reports the error after binding.
                        exception = e;
                    }
                    return null;
                }

                @Override
                public void onPostExecute(String result) {
                    try {
                        spinnerNativeLanguage.setAdapter(adap);
                        spinnerNativeLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long type) {
                                try {
                                    // Only the position is stored; nothing is saved until the
                                    // button is pressed.
                                    speakingLanguageIndex = position;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }

                        });

                        spinnerLearnigLanguage.setAdapter(adap);
                        spinnerLearnigLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long type) {
                                try {
                                    learningLanguageIndex = position;
                                    // The banner follows the learning language. In the monolingual
                                    // build this spinner is hidden, yet it still receives an
                                    // adapter and a selection, so the fixed learning language is shown.
                                    String lang = Constants.IS_MONOLINGUAL ? languageCode : languages.get(learningLanguageIndex)[2];
                                    ivBannerLogo.setImageResource(Utils.getBannerResourceID(lang));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Default selection: the native spinner gets the entry matching the device
                        // language, otherwise English; the learning spinner gets English, or
                        // Spanish when English is already the native choice. With EN at 0, ES at 1
                        // and FR at 3, a French device gives native 3 and learning 0, while an
                        // English device gives native 0 and learning 1.
                        int selectedItem = -1;
                        // These default to 0, so when EN or ES is missing from the list, position
                        // 0 is used in its place.
                        int selectedItemEnglish = 0;
                        int selectedItemSpanish = 0;
                        String systemLanguage = Locale.getDefault().getLanguage();
                        // Locale language codes are lower case, and list codes are upper case, so
                        // the device code is raised to match.
                        systemLanguage = systemLanguage.toUpperCase();
                        for (int i = 0, size = languages.size(); i < size; i++) {
                            if (languages.get(i)[2].equals("EN")) {
                                selectedItemEnglish = i;
                            } else if (languages.get(i)[2].equals("ES")) {
                                selectedItemSpanish = i;
                            }

                            if (languages.get(i)[2].equals(systemLanguage)) {
                                selectedItem = i;
                            }
                        }

                        if (selectedItem == -1) {
                            selectedItem = selectedItemEnglish;
                        }

                        spinnerNativeLanguage.setSelection(selectedItem);

                        if (selectedItem != selectedItemEnglish) {
                            spinnerLearnigLanguage.setSelection(selectedItemEnglish);
                        } else {

                            spinnerLearnigLanguage.setSelection(selectedItemSpanish);
                        }

                        // The progress dialog is dismissed only on this success path.
                        spinnerProgressDialog.dismiss();

                    } catch (Exception e) {
                        e.printStackTrace();
                        exception = e;
                    }

                    // One alert reports an error from either the background load or the binding
                    // above.
                    if (exception != null) {
                        DialogUtils.showAlertMessage(getActivity(), Utils.getException(exception));
                    }
                }
            }.execute();

        } catch (Exception e) {
            e.printStackTrace();
            // A failure anywhere in setup is shown to the user; views not yet looked up stay null
            // for the other callbacks.
            DialogUtils.showAlertMessage(getActivity(), Utils.getException(e));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivBannerLogo.getLayoutParams();
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.weight = 35.0f;
                ivBannerLogo.setLayoutParams(layoutParams);

            } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.weight = 70.0f;
                ivBannerLogo.setLayoutParams(layoutParams);
            }

            LinearLayout.LayoutParams layoutParamsMainViewContainer = (LinearLayout.LayoutParams) mainViewContainer.getLayoutParams();
            layoutParamsMainViewContainer.weight = getResources().getInteger(R.integer.choose_language_hori);
            mainViewContainer.setLayoutParams(layoutParamsMainViewContainer);

            LinearLayout.LayoutParams layoutParamsMainView = (LinearLayout.LayoutParams) mainView.getLayoutParams();
            layoutParamsMainView.weight = getResources().getInteger(R.integer.choose_language_verti);
            mainView.setLayoutParams(layoutParamsMainView);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        try {
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                float fontFactor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fontFactor);
                tvWantToLeanr.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fontFactor);
                tvISpeak.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * fontFactor);
                size = (textSize5 * fontFactor);
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Confirms the save. On OK it dismisses the dialog and replaces the whole view controller
     * stack with the extras menu, passing the id of the chosen native-language entry, not the
     * learning one.
     */
    public final void showLanguageSavedAlert() {
        try {
            DialogUtils.showAlertMessage(getActivity(),
                    getString(R.string.language_selection_saved),
                    new DialogUtils.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(Dialog dia) {
                            dia.dismiss();
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID, userSelectedLanguageId);
                                pushViewControllerClearingAll(new ExtrasMenuViewController(getTabRootManager(), bundle));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Serves rows for both spinners from the outer languages field, so both always show the same
     * entries in the same order.
     */
    public class EfficientAdapter extends BaseAdapter {

        public LayoutInflater mInflater;
        public Context context;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            // A null list counts as empty rather than throwing.
            return languages != null ? languages.size() : 0;
        }

        @Override
        public Object getItem(int n) {
            // The item is the display name only; callers that need the code or id read languages
            // by position instead.
            return languages != null ? languages.get(n)[1] : null;
        }

        @Override
        public long getItemId(int n) {
            // Every row returns id 0, so the selection listeners rely on position and ignore this
            // value.
            return 0;
        }

        @Override
        public View getView(int n, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflated rows are tagged with their holder so that recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.rd_lan_list_content, null);
                holder = new ViewHolder();

                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.flag_image);
                holder.languageCode = (TextView) convertView
                        .findViewById(R.id.language_code_label);
                holder.languageName = (TextView) convertView
                        .findViewById(R.id.language_label);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Flag images are raw resources named after the lower-case language code
            String code = languages.get(n)[2].toLowerCase(Locale.ENGLISH);
            // The lookup uses the package of the context's class as the resource package. If no
            // raw resource matches, id is 0 and the row shows no flag.
            int id = context.getResources().getIdentifier(code, "raw",
                    context.getClass().getPackage().getName());
            // A missing flag gives id 0, and the image is cleared so a recycled row does not keep
            // another language's flag.
            if (id != 0) {
                Bitmap bimg = BitmapFactory.decodeResource(context.getResources(), id);
                holder.imageView.setImageBitmap(bimg);
            } else {
                holder.imageView.setImageDrawable(null);
            }

            // The typeface is chosen per row from its language code, so each name is drawn in a
            // font suited to its own script.
            holder.languageName.setTypeface(Utils.getTypeface(context, languages.get(n)[2]));

            holder.languageCode.setText(languages.get(n)[2]);
            holder.languageName.setText(languages.get(n)[1]);
            // The background depends on the row position and the total count, so a change in list
            // size changes how rows are styled.
            Utils.initListItemBackground(convertView, n, languages.size(), false);

            // Size is read from the outer field at bind time, which is how font-factor changes
            // reach rows that are already showing.
            holder.languageCode.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

            return convertView;
        }

        /**
         * Holds the three child views of a row, stored as the row's tag.
         */
        public class ViewHolder {
            public ImageView imageView;
            public TextView languageCode;
            public TextView languageName;
        }

    }
}
