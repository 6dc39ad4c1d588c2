/*
 * Builds a settings screen with three sliders, each for a whole number in a fixed range (2 to 4, 2
 * to 4 and 3 to 30), each with its own save button, plus a radio group with three display choices.
 * The constructor reads the stored values from shared preferences and sets the sliders, labels and
 * listeners from them. It also scales every text size by the activity's font factor. Moving a
 * slider only changes its current-value label. The matching button parses that label and writes it
 * to preferences, while the radio group writes its choice as soon as it changes. onDestroy stores
 * a timestamp, and onSharedPreferenceChanged re-applies text sizes when the font factor key
 * changes.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.utils.Constants;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

public class FindMissingSettingsViewController extends AbstractViewController {

    /**
     * Root view returned by getView in the constructor; every findViewById lookup goes through it.
     */
    public View v;

    public TextView titleTextView;

    public TextView labelNumberOfImages;
    public TextView labelNumberOfOptions;
    public TextView labelNumberOfSecs;

    public TextView labelLanguageDisplayed;

    public Button buttonNumberOfImages;
    public Button buttonNumberOfOptions;
    public Button buttonNumberOfSec;
    public SeekBar seekBarNumberOfImages;

    public SeekBar seekBarNumberOfOptions;

    public SeekBar seekBarNumberOfSecs;

    /**
     * Value units per slider step; each step takes 10 progress units. With a step size of 1, the
     * images slider max is (4 - 2) * 1 * 10 = 20.
     */
    public int numberOfImagesStepSize = 1;
    public int numberOfOptionsStepSize = 1;
    public int numberOfSecsStepSize = 1;


    public TextView currentValueNumberOfImages;
    public TextView minValueNumberOfImages;
    public TextView maxValueNumberOfImages;

    public TextView currentValueNumberOfOptions;
    public TextView minValueNumberOfOptions;
    public TextView maxValueNumberOfOptions;

    public TextView currentValueNumberOfSecs;
    public TextView minValueNumberOfSecs;
    public TextView maxValueNumberOfSecs;

    public RadioGroup rgLanguages;
    public RadioButton rbLearn;
    public RadioButton rbSpeak;
    public RadioButton rbBoth;

    /**
     * Filled once from preferences in the constructor; neither slider moves nor the save buttons
     * update these fields later.
     */
    public int numberOfImages;
    public int numberOfOptions;
    public int numberOfSecs;

    /**
     * Set once in the constructor; the radio listener writes preferences but leaves this field
     * unchanged.
     */
    public int languageOption; // 0 learn, 1 speak 2 both

    /**
     * Base sizes taken from the activity before scaling. onSharedPreferenceChanged multiplies
     * these stored bases by the new factor, so repeated factor changes do not compound.
     */
    public float textSize3;
    public float textSize4;
    public float textSize6;
    public float textSizeButtonDefault;
    public float textSizeTextViewDefault;


    /**
     * Every step runs inside one try block. If a step throws, its stack trace is printed and the
     * later widgets stay null with no listeners attached.
     */
    public FindMissingSettingsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.rd_find_missing_settings);

        try {
            textSize3 = getActivity().getTextSize3();
            textSize4 = getActivity().getTextSize4();
            textSize6 = getActivity().getTextSize6();
            textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
            textSizeTextViewDefault = getActivity().getTextSizeTextViewDefault();
            // The factor is read once here; later changes arrive through
            // onSharedPreferenceChanged.
            final float factor = getActivity().getOtherTextFontSizeFactor();

            v =  getView();

            seekBarNumberOfImages = v.findViewById(R.id.seek_bar_number_of_images);
            currentValueNumberOfImages = v.findViewById(R.id.current_value_number_of_images);
            minValueNumberOfImages = v.findViewById(R.id.min_value_number_of_images);
            maxValueNumberOfImages = v.findViewById(R.id.max_value_number_of_images);

            // Defaults to 2 when the key is absent, and Math.min holds a stored value to at most
            // 4, the slider's top value.
            numberOfImages = Math.min(4,
                    getSharedPreferences().getInt("NUMBER_OF_IMAGES_KEY",
                            2));
            minValueNumberOfImages.setText(Integer.toString(2));
            maxValueNumberOfImages.setText(Integer.toString(4));
            currentValueNumberOfImages.setText(Integer.toString(numberOfImages));

            // Each step of the value spans 10 progress units on the seek bar
            seekBarNumberOfImages.setMax((4 - 2)*numberOfImagesStepSize*10);
            // Progress is offset by the minimum of 2; a stored value of 3 gives (3 - 2) * 1 * 10 =
            // 10 out of 20.
            seekBarNumberOfImages.setProgress((numberOfImages - 2)*numberOfImagesStepSize*10);
            seekBarNumberOfImages.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Rounds raw progress to the nearest whole step and reuses the parameter; the
                    // seek bar itself is untouched here. Progress 14 gives 1.4, which rounds to 1,
                    // so the label shows 3. Progress 15 gives 1.5, which rounds to 2, so the label
                    // shows 4.
                    progress = Math.round((float)progress/(numberOfImagesStepSize*10))*numberOfImagesStepSize;
                    currentValueNumberOfImages.setText(Integer.toString(progress+2));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Snaps the thumb onto the nearest step on release. Progress 14 becomes 10,
                    // and the new progress fires onProgressChanged again, so the label stays in
                    // line with the thumb.
                    seekBar.setProgress(numberOfImagesStepSize*10*((Math.round((float)seekBar.getProgress()/(10*numberOfImagesStepSize)))));
                }
            });

            seekBarNumberOfOptions = v.findViewById(R.id.seek_bar_number_of_options);
            currentValueNumberOfOptions = v.findViewById(R.id.current_value_number_of_options);
            minValueNumberOfOptions = v.findViewById(R.id.min_value_number_of_options);
            maxValueNumberOfOptions = v.findViewById(R.id.max_value_number_of_options);

            // Defaults to 3 when the key is absent; this value is not passed through Math.min as
            // the images value is.
            numberOfOptions = getSharedPreferences().getInt("NUMBER_OF_OPTIONS_KEY",
                    3);
            minValueNumberOfOptions.setText(Integer.toString(2));
            maxValueNumberOfOptions.setText(Integer.toString(4));
            currentValueNumberOfOptions.setText(Integer.toString(numberOfOptions));

            // Same scheme as the images slider: max (4 - 2) * 1 * 10 = 20, and a default of 3 sits
            // at progress 10.
            seekBarNumberOfOptions.setMax((4 - 2)*numberOfOptionsStepSize*10);
            seekBarNumberOfOptions.setProgress((numberOfOptions - 2)*numberOfOptionsStepSize*10);
            seekBarNumberOfOptions.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    progress = Math.round((float)progress/(numberOfOptionsStepSize*10))*numberOfOptionsStepSize;
                    currentValueNumberOfOptions.setText(Integer.toString(progress+2));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBar.setProgress(numberOfOptionsStepSize*10*((Math.round((float)seekBar.getProgress()/(10*numberOfOptionsStepSize)))));
                }
            });

            seekBarNumberOfSecs = v.findViewById(R.id.seek_bar_number_of_secs);
            currentValueNumberOfSecs = v.findViewById(R.id.current_value_number_of_secs);
            minValueNumberOfSecs = v.findViewById(R.id.min_value_number_of_secs);
            maxValueNumberOfSecs = v.findViewById(R.id.max_value_number_of_secs);

            // Defaults to 5 when the key is absent. The range is 3 to 30, so the max is 27 * 1 *
            // 10 = 270, and 5 sits at progress (5 - 3) * 10 = 20.
            numberOfSecs = getSharedPreferences().getInt("NUMBER_OF_SECS_KEY", 5);
            minValueNumberOfSecs.setText(Integer.toString(3));
            maxValueNumberOfSecs.setText(Integer.toString(30));
            currentValueNumberOfSecs.setText(Integer.toString(numberOfSecs));

            seekBarNumberOfSecs.setMax((30 - 3)*numberOfSecsStepSize*10);
            seekBarNumberOfSecs.setProgress((numberOfSecs - 3)*numberOfSecsStepSize*10);
            seekBarNumberOfSecs.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Offset is 3 here, not 2; progress 123 gives 12.3, which rounds to 12, so the
                    // label shows 15.
                    progress = Math.round((float)progress/(numberOfSecsStepSize*10))*numberOfSecsStepSize;
                    currentValueNumberOfSecs.setText(Integer.toString(progress+3));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    seekBar.setProgress(numberOfSecsStepSize*10*((Math.round((float)seekBar.getProgress()/(10*numberOfSecsStepSize)))));
                }
            });

            titleTextView = v.findViewById(R.id.title_text_view);
            labelNumberOfImages = v.findViewById(R.id.label_number_of_images);
            labelNumberOfOptions = v.findViewById(R.id.label_number_of_options);
            labelNumberOfSecs = v.findViewById(R.id.label_number_of_secs);
            labelLanguageDisplayed = v.findViewById(R.id.label_languages_displayed);
            buttonNumberOfImages = v.findViewById(R.id.button_save_number_of_images);
            buttonNumberOfOptions = v.findViewById(R.id.button_save_number_of_options);
            buttonNumberOfSec = v.findViewById(R.id.button_save_number_of_secs);

            // Sizes are set in raw pixels, so the base size times the factor is used as-is with no
            // density scaling on top.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*factor);
            labelNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
            labelNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
            labelNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
            labelLanguageDisplayed.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
            buttonNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault*factor);
            buttonNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault*factor);
            buttonNumberOfSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault*factor);
            currentValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6*factor);
            minValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
            maxValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
            currentValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6*factor);
            minValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
            maxValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
            currentValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6*factor);
            minValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
            maxValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor*textSizeTextViewDefault);

            // The saved value is parsed from the label text, so it is the rounded slider value and
            // not the numberOfImages field. Parsing relies on the label being set only via
            // Integer.toString. commit writes synchronously before returning.
            buttonNumberOfImages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save current value in shared prefs
                    getSharedPreferences().edit().putInt("NUMBER_OF_IMAGES_KEY",
                            Integer.parseInt(currentValueNumberOfImages.getText().toString())).commit();
                }
            });

            // Same pattern as the images button, saving the options label under its own key.
            buttonNumberOfOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save current value in shared prefs
                    getSharedPreferences().edit().putInt("NUMBER_OF_OPTIONS_KEY",
                            Integer.parseInt(currentValueNumberOfOptions.getText().toString())).commit();
                }
            });

            // Same pattern, saving the seconds label; that label already includes the offset of 3.
            buttonNumberOfSec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Save current value in shared prefs
                    getSharedPreferences().edit().putInt("NUMBER_OF_SECS_KEY",
                            Integer.parseInt(currentValueNumberOfSecs.getText().toString())).commit();
                }
            });

            // Defaults to 2 when the key is absent. A stored value outside 0 to 2 matches no
            // branch below and leaves the group with nothing checked.
            languageOption = getSharedPreferences().getInt("KEY_FIND_MISSING_LANGUAGES", 2);
            rgLanguages = v.findViewById(R.id.rg_languages);
            rbLearn = v.findViewById(R.id.rb_learn);
            rbSpeak = v.findViewById(R.id.rb_speak);
            rbBoth = v.findViewById(R.id.rb_both);

            if (languageOption == 0) {
                rgLanguages.check(R.id.rb_learn);
            } else if (languageOption == 1) {
                rgLanguages.check(R.id.rb_speak);
            } else if (languageOption == 2) {
                rgLanguages.check(R.id.rb_both);
            }

            // Registered after the initial check call, so setting the stored choice does not write
            // straight back to preferences.
            rgLanguages.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int option) {
                    if (option == R.id.rb_learn) {
                        getSharedPreferences().edit().putInt("KEY_FIND_MISSING_LANGUAGES", 0).commit();
                    } else if (option == R.id.rb_speak) {
                        getSharedPreferences().edit().putInt("KEY_FIND_MISSING_LANGUAGES", 1).commit();
                    } else {
                        // Any id other than the first two is stored as 2; this includes -1, which
                        // RadioGroup passes when the check is cleared.
                        getSharedPreferences().edit().putInt("KEY_FIND_MISSING_LANGUAGES", 2).commit();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds each time the screen is destroyed, before
     * the superclass teardown runs. A failed write is printed and does not stop super.onDestroy.
     */
    @Override
    public void onDestroy() {

        try {
            // Record when the game settings were last changed
            getSharedPreferences().edit()
                    .putLong("PLAY_GAME_SETTING_CHANGED_KEY", System.currentTimeMillis())
                    .commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Reacts only to the font factor key and ignores all other preference changes. It re-applies
     * the same size for each widget as the constructor, using the stored base sizes times the
     * fresh factor, so the two lists must match. If the constructor stopped early, the null
     * widgets throw here, and the exception is caught and printed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                float factor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*factor);
                labelNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
                labelNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
                labelNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
                labelLanguageDisplayed.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4*factor);
                buttonNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault*factor);
                buttonNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault*factor);
                buttonNumberOfSec.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault*factor);
                currentValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6*factor);
                minValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
                maxValueNumberOfImages.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
                currentValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6*factor);
                minValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
                maxValueNumberOfOptions.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
                currentValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6*factor);
                minValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault*factor);
                // The operand order is swapped here, but the product is the same as for the other
                // default-sized text views.
                maxValueNumberOfSecs.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor*textSizeTextViewDefault);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
