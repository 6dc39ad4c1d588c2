package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.utils.Constants;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

/**
 * Turns the transliteration shown under learning-language texts on or off. The choice is saved at
 * once under KEY_SHOW_TRANSLITERATION (default on) and shows in the next screen that loads texts.
 */
public class TransliterationSettingsViewController extends AbstractViewController {

    /**
     * VocabularyWordsViewController spells out the same key string with the same default of true;
     * the two must stay equal or this switch has no effect there.
     */
    public static final String KEY_SHOW_TRANSLITERATION = "KEY_SHOW_TRANSLITERATION";

    public View v;
    public TextView titleTextView;
    public CheckBox showTransliteration;
    public float textSize3;
    public float textSize4;

    public TransliterationSettingsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.rd_transliteration_settings);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize4 = getActivity().getTextSize4();
            v = getView();
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            showTransliteration = (CheckBox) v.findViewById(R.id.check_box_show_transliteration);
            // Needs both views found and both base sizes read first.
            applyTextSizes();

            // The box is set before the listener is attached, so the initial state is not written
            // back.
            showTransliteration.setChecked(getSharedPreferences().getBoolean(KEY_SHOW_TRANSLITERATION, true));
            showTransliteration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Written at once with commit(), so a screen that loads texts right after this
                    // reads the new value.
                    getSharedPreferences().edit().putBoolean(KEY_SHOW_TRANSLITERATION, isChecked).commit();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the title and the switch with the factor for other texts.
     */
    public final void applyTextSizes() {
        float factor = getActivity().getOtherTextFontSizeFactor();
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
        showTransliteration.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        try {
            // Only the other-texts factor sizes this screen; the language factors are ignored
            // here.
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                applyTextSizes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
