/*
 * Edits three saved font factors, one per section in KEYS order; the six view arrays and the six
 * id arrays are indexed the same way. For each section the constructor reads the saved factor (1.0
 * when none), sets the seek bar's range and position, and wires a listener that shows the factor
 * and snaps the thumb on release. It also wires a save button that commits the snapped factor
 * under that section's key. getFactor and getProgress convert between progress 0..150 and factors
 * 0.5..2.0. Only the other-text factor sizes this screen, through applyTextSizes, which runs once
 * at the end of setup and again when that key changes.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Locale;

/**
 * Lets the user choose the three font factors (other texts, native language, learning language)
 * between 0.5 and 2.0 in steps of 0.1. Each is saved by its own button; every open screen that
 * listens for the key resizes its texts.
 */
public class TextSizeSettingsViewController extends AbstractViewController {

    /**
     * Progress counts hundredths while steps are tenths, so a bar has 151 positions and only every
     * tenth lands exactly on a step.
     */
    public static final float MIN_FACTOR = 0.5f;
    public static final float MAX_FACTOR = 2.0f;
    public static final float STEP_SIZE = 0.1f;

    /** The keys in the order of the screen's three sections. */
    public static final String[] KEYS = {Constants.KEY_FONT_FACTOR_OTHETRS, Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE, Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE};

    public View v;
    public TextView titleTextView;
    /**
     * One view per section, indexed like KEYS.
     */
    public TextView[] labels = new TextView[3];
    public SeekBar[] seekBars = new SeekBar[3];
    public TextView[] currentValues = new TextView[3];
    public TextView[] minValues = new TextView[3];
    public TextView[] maxValues = new TextView[3];
    public Button[] saveButtons = new Button[3];

    /**
     * Base sizes in pixels, each multiplied by the other-text factor in applyTextSizes.
     */
    public float textSize3;
    public float textSize4;
    public float textSize6;
    public float textSizeButtonDefault;
    public float textSizeTextViewDefault;

    public TextSizeSettingsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.rd_text_size_settings);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize4 = getActivity().getTextSize4();
            textSize6 = getActivity().getTextSize6();
            textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
            textSizeTextViewDefault = getActivity().getTextSizeTextViewDefault();
            v = getView();
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);

            int[] labelIds = {R.id.label_others, R.id.label_native_language, R.id.label_learning_language};
            int[] seekBarIds = {R.id.seek_bar_others, R.id.seek_bar_native_language, R.id.seek_bar_learning_language};
            int[] currentIds = {R.id.current_value_others, R.id.current_value_native_language, R.id.current_value_learning_language};
            int[] minIds = {R.id.min_value_others, R.id.min_value_native_language, R.id.min_value_learning_language};
            int[] maxIds = {R.id.max_value_others, R.id.max_value_native_language, R.id.max_value_learning_language};
            int[] buttonIds = {R.id.button_save_others, R.id.button_save_native_language, R.id.button_save_learning_language};

            // The id arrays must match KEYS in length and order, or a section reads the wrong
            // views.
            for (int i = 0; i < KEYS.length; i++) {
                // The anonymous listeners need a final copy of the loop index.
                final int index = i;
                labels[i] = (TextView) v.findViewById(labelIds[i]);
                seekBars[i] = (SeekBar) v.findViewById(seekBarIds[i]);
                currentValues[i] = (TextView) v.findViewById(currentIds[i]);
                minValues[i] = (TextView) v.findViewById(minIds[i]);
                maxValues[i] = (TextView) v.findViewById(maxIds[i]);
                saveButtons[i] = (Button) v.findViewById(buttonIds[i]);

                // A factor that was never saved gives 1.0, which is progress 50.
                float factor = getSharedPreferences().getFloat(KEYS[i], 1.0f);
                minValues[i].setText(format(MIN_FACTOR));
                maxValues[i].setText(format(MAX_FACTOR));
                // Shows the saved value after clamping and snapping: a saved 2.5 shows as 2.0.
                currentValues[i].setText(format(getFactor(getProgress(factor))));

                // Progress is the factor above the minimum in hundredths: 0..150 for 0.5..2.0.
                seekBars[i].setMax(getProgress(MAX_FACTOR));
                // Set after setMax: a factor of 1.8 is progress 130, which the default maximum of
                // 100 would cut down.
                seekBars[i].setProgress(getProgress(factor));
                seekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Runs both for drags and for the snap's setProgress, so while dragging the
                    // text already shows the rounded step even if the thumb sits between steps.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        currentValues[index].setText(format(getFactor(progress)));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // snap the thumb to the nearest step
                        seekBar.setProgress(getProgress(getFactor(seekBar.getProgress())));
                    }
                });

                saveButtons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Saves the snapped factor of the bar's current position; commit
                            // writes synchronously before the toast.
                            getSharedPreferences().edit().putFloat(KEYS[index], getFactor(seekBars[index].getProgress())).commit();
                            DialogUtils.showToast(getActivity(), getString(R.string.saved), Toast.LENGTH_LONG);
                        } catch (Exception ex) {
                            // On failure the exception text is shown in an alert.
                            DialogUtils.showAlertMessage(getActivity(), Utils.getException(ex));
                            ex.printStackTrace();
                        }
                    }
                });
            }
            // Runs once at the end, when all views of all three sections have been found.
            applyTextSizes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The factor shown for a seek bar progress: snapped to a step and kept within the bounds.
     */
    public static float getFactor(int progress) {
        // Progress 4 gives 0.54, which is 5.4 steps and rounds to 5, so 0.5; progress 150 gives
        // 2.0.
        float factor = Math.round((MIN_FACTOR + progress / 100.0f) / STEP_SIZE) * STEP_SIZE;
        // Keeps the result within the bounds if rounding or an out-of-range progress would leave
        // them.
        return Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor));
    }

    /**
     * The seek bar progress of a factor; factors outside the bounds give the nearest end.
     */
    public static int getProgress(float factor) {
        // 0.3 is raised to 0.5 and gives 0; 1.25 gives 75.
        return Math.round((Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor)) - MIN_FACTOR) * 100.0f);
    }

    public static String format(float factor) {
        // Uses the device locale, so the decimal separator is a comma in locales that use one.
        return String.format(Locale.getDefault(), "%.1f", factor);
    }

    /**
     * Sizes this screen's own texts with the factor for other texts.
     */
    public final void applyTextSizes() {
        // The factor comes from the activity, not from the first seek bar, so this screen resizes
        // only after that factor is saved.
        float factor = getActivity().getOtherTextFontSizeFactor();
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
        for (int i = 0; i < KEYS.length; i++) {
            labels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
            saveButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
            currentValues[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize6 * factor);
            minValues[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
            maxValues[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextViewDefault * factor);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // The native and learning factors size nothing on this screen.
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                applyTextSizes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
