/*
 * Lets the user pick a pause duration from 0.0 to 4.0 in steps of 0.5 with a seek bar, and saves
 * it to shared preferences. The seek bar works in hundredths, 0 to 400. The stored value sets its
 * starting position, the label shows the value snapped to the nearest step while dragging, and the
 * thumb snaps when released. Saving parses the label text back into a float, so the stored value
 * equals what the label shows.
 */
package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.DialogUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.text.NumberFormat;
import java.util.Locale;

public class WordlistPreferencesViewController extends AbstractViewController {

    /**
     * The value is read with a default of 1.0 when nothing has been saved yet.
     */
    private static final String PAUSE_DURATION_KEY = "PAUSE_DURATION_KEY";

    public View v;
    public SeekBar seekBarPauseDuration;
    public TextView currentValuePauseDuration, minValuePauseDuration, maxValuePauseDuration;
    public float pauseDuration;
    /**
     * Snapping rounds progress to multiples of this step times 100, which is 50 progress units.
     */
    public float pauseDurationStepSize = 0.5f;

    public WordlistPreferencesViewController(AbstractTabRootManager rootManager) {
        super(rootManager, R.layout.wordlist_settings);
        try {
            v = getView();

            seekBarPauseDuration = (SeekBar) v.findViewById(R.id.seek_bar_pause_duration);
            currentValuePauseDuration = (TextView) v.findViewById(R.id.current_value_pause_duration);
            minValuePauseDuration = (TextView) v.findViewById(R.id.min_value_pause_duration);
            maxValuePauseDuration = (TextView) v.findViewById(R.id.max_value_pause_duration);

            pauseDuration = getSharedPreferences().getFloat(PAUSE_DURATION_KEY, 1.0f);

            minValuePauseDuration.setText(String.format(Locale.getDefault(), "%.1f", 0.0f));
            maxValuePauseDuration.setText(String.format(Locale.getDefault(), "%.1f", 4.0f));
            currentValuePauseDuration.setText(String.format(Locale.getDefault(), "%.1f", pauseDuration));

            // At 100 progress units per unit of duration, a maximum of 400 matches the 4.0 shown
            // as the maximum label.
            seekBarPauseDuration.setMax(Math.round(400.0f));
            // For example, a stored 1.0 gives progress 100.
            seekBarPauseDuration.setProgress(Math.round((pauseDuration - 0) * 100.0f));
            seekBarPauseDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // For example, progress 137 gives 137 / 50 = 2.74, which rounds to 3; 3 times 0.5
                // is 1.5, and times 100 gives progress 150. Setting the progress also triggers
                // onProgressChanged, which updates the label.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // snap the progress to the nearest step
                    seekBar.setProgress((int) (pauseDurationStepSize * Math.round(seekBar.getProgress() / (pauseDurationStepSize * 100.0f)) * 100.0f));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Uses the same rounding, so the label always shows a step value; for example,
                    // progress 124 gives 124 / 50 = 2.48, which rounds to 2, so the label shows
                    // 1.0.
                    float snappedDuration = pauseDurationStepSize * Math.round(progress / (pauseDurationStepSize * 100.0f));
                    currentValuePauseDuration.setText(String.format(Locale.getDefault(), "%.1f", snappedDuration));
                }
            });

            v.findViewById(R.id.button_save_pause_duration).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try
                    {
                        // Parses with the same default locale that formatted the label, so a label
                        // with a decimal comma such as "1,5" reads back as 1.5.
                        NumberFormat format = java.text.NumberFormat.getInstance(Locale.getDefault());
                        final SharedPreferences sharedPreferences = getSharedPreferences();
                        // commit writes synchronously before the toast confirms the save.
                        sharedPreferences.edit().putFloat(PAUSE_DURATION_KEY, format.parse(currentValuePauseDuration.getText().toString()).floatValue()).commit();
                        DialogUtils.showToast(getActivity(), getString(R.string.saved), Toast.LENGTH_LONG);
                    } catch (Exception ex) {
                        // A parse or write failure is reported in an alert, and nothing is stored.
                        DialogUtils.showAlertMessage(getActivity(), Utils.getException(ex));
                        ex.printStackTrace();
                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
