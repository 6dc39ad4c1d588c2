/*
 * Reads four catch-the-word settings from shared preferences into controls and writes them back.
 * The rounds count goes through a seek bar whose steps of ten map onto 2..5 and is stored only by
 * a save button. The other three go through radio groups whose listeners commit on each change.
 * Text sizes scale by the other-text font factor and are reapplied when that preference changes,
 * and destroying the screen calls reset on the game controller passed in.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.utils.Constants;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

/**
 * Settings of the catch-the-word game: number of rounds (2-5), what the falling view shows, sound
 * effects and the language of the words. They are the four values the game's loadSettings()
 * reads; on leaving, the game is reset so that it starts again with them.
 */
public class CatchTheWordPreferencesViewController extends AbstractViewController {

    /**
     * The same object as getView(), kept to look up the child views.
     */
    public View v;

    /**
     * The game whose reset() runs when this screen is destroyed.
     */
    public CatchTheWordViewController controller;

    public TextView titleTextView;
    public TextView labelNumberOfRounds;
    public TextView labelTopView;
    public TextView labelSound;
    public TextView labelLanguage;

    public SeekBar seekBarNumberOfRounds;
    public TextView currentValueNumberOfRounds;
    public TextView minValueNumberOfRounds;
    public TextView maxValueNumberOfRounds;
    public Button buttonNumberOfRounds;

    public RadioGroup rgTopView;
    public RadioGroup rgSound;
    public RadioGroup rgLanguage;

    /**
     * The stored rounds after clamping; only sets the first label and thumb position and is not
     * updated while dragging.
     */
    public int numberOfRounds;

    /**
     * Base pixel sizes read once from the activity's dimensions; setTextSizes multiplies them by
     * the current factor.
     */
    public float textSize3;
    public float textSize4;
    public float textSize6;
    public float textSizeButtonDefault;
    public float textSizeTextViewDefault;

    /**
     * Binds the stored rounds to a seek bar saved by its button, and the three options to radio
     * groups saved at once.
     */
    public CatchTheWordPreferencesViewController(AbstractTabRootManager tabRootManager,
            CatchTheWordViewController controller) {
        // The super constructor inflates the layout, so every lookup below searches the new view.
        super(tabRootManager, R.layout.rd_catch_the_word_settings);

        // An exception stops the setup where it occurs and is only printed.
        try {
            this.controller = controller;

            textSize3 = getActivity().getTextSize3();
            textSize4 = getActivity().getTextSize4();
            textSize6 = getActivity().getTextSize6();
            textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
            textSizeTextViewDefault = getActivity().getTextSizeTextViewDefault();

            v = getView();

            titleTextView = v.findViewById(R.id.title_text_view);
            labelNumberOfRounds = v.findViewById(R.id.label_number_of_rounds);
            labelTopView = v.findViewById(R.id.label_top_view);
            labelSound = v.findViewById(R.id.label_sound);
            labelLanguage = v.findViewById(R.id.label_language);

            seekBarNumberOfRounds = v.findViewById(R.id.seek_bar_number_of_rounds);
            currentValueNumberOfRounds = v.findViewById(R.id.current_value_number_of_rounds);
            minValueNumberOfRounds = v.findViewById(R.id.min_value_number_of_rounds);
            maxValueNumberOfRounds = v.findViewById(R.id.max_value_number_of_rounds);
            buttonNumberOfRounds = v.findViewById(R.id.button_save_number_of_rounds);

            // Clamped to 2..5 as the game does.
            numberOfRounds = Math.min(5, Math.max(2,
                    getSharedPreferences().getInt("KEY_CATCH_THE_WORD_NUMBER_OF_ROUNDS_KEY", 3)));
            // The end labels show the fixed range, not values read from the preferences.
            minValueNumberOfRounds.setText(Integer.toString(2));
            maxValueNumberOfRounds.setText(Integer.toString(5));
            currentValueNumberOfRounds.setText(Integer.toString(numberOfRounds));

            // Each round spans 10 progress units: 2 is at 0, 5 at 30.
            seekBarNumberOfRounds.setMax((5 - 2) * 10);
            // For example, a stored 4 puts the thumb at (4 - 2) * 10 = 20.
            seekBarNumberOfRounds.setProgress((numberOfRounds - 2) * 10);
            seekBarNumberOfRounds.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Rounds to the nearest step: progress 14 gives round(1.4) + 2 = 3, and 15
                    // gives round(1.5) + 2 = 4.
                    currentValueNumberOfRounds.setText(Integer.toString(Math.round(progress / 10f) + 2));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // snaps the thumb to the value the label shows
                    seekBar.setProgress(10 * Math.round(seekBar.getProgress() / 10f));
                }
            });

            // Only this button stores the rounds; dragging alone changes nothing in the
            // preferences.
            buttonNumberOfRounds.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value is parsed back from the label, which the listener keeps in 2..5.
                    getSharedPreferences().edit().putInt("KEY_CATCH_THE_WORD_NUMBER_OF_ROUNDS_KEY",
                            Integer.parseInt(currentValueNumberOfRounds.getText().toString())).commit();
                }
            });

            // 0 image and text, 1 image only, 2 text only
            rgTopView = v.findViewById(R.id.rg_top_view);
            int topView = getSharedPreferences().getInt("KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS", 0);
            // Any stored value other than 1 or 2 selects image and text.
            rgTopView.check(topView == 1 ? R.id.rb_image_only : topView == 2 ? R.id.rb_text_only : R.id.rb_image_and_text);
            rgTopView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int option) {
                    // The reverse of the mapping above, so a stored value is always 0, 1 or 2
                    // after a change.
                    int value = option == R.id.rb_image_only ? 1 : option == R.id.rb_text_only ? 2 : 0;
                    getSharedPreferences().edit().putInt("KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS", value).commit();
                }
            });

            rgSound = v.findViewById(R.id.rg_sound);
            // Sound counts as on when the key is absent.
            rgSound.check(getSharedPreferences().getBoolean("KEY_CATCH_THE_WORD_SOUND_OPTION", true) ? R.id.rb_sound_on : R.id.rb_sound_off);
            rgSound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int option) {
                    getSharedPreferences().edit().putBoolean("KEY_CATCH_THE_WORD_SOUND_OPTION", option == R.id.rb_sound_on).commit();
                }
            });

            // 0 the learning language, any other value the native language
            rgLanguage = v.findViewById(R.id.rg_language);
            rgLanguage.check(getSharedPreferences().getInt("KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS", 0) == 0 ? R.id.rb_learning_language : R.id.rb_native_language);
            rgLanguage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int option) {
                    // Writes 1 for the native choice, so after a change the stored value is always
                    // 0 or 1.
                    getSharedPreferences().edit().putInt("KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS", option == R.id.rb_learning_language ? 0 : 1).commit();
                }
            });

            // Applied last, once every view above has been found.
            setTextSizes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Base sizes (pixels) times the other-text factor.
     */
    public final void setTextSizes() {
        // Read on each call, so a changed factor takes effect without rebuilding the screen; for
        // example a 20 px base with factor 1.5 gives 30 px.
        float factor = getActivity().getOtherTextFontSizeFactor();
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
        labelNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
        labelTopView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
        labelSound.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
        labelLanguage.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
        buttonNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
        currentValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * factor);
        minValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
        maxValueNumberOfRounds.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
    }

    /**
     * Leaving the screen restarts the game with the stored settings.
     */
    @Override
    public void onDestroy() {
        try {
            // Runs before the base hook; a failing reset is printed and does not stop
            // super.onDestroy.
            controller.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // Only the other-text factor is watched; the game settings themselves are not reloaded
            // here.
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                setTextSizes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
