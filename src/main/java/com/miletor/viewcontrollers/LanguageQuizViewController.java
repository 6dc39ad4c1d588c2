/*
 * Runs a four-choice quiz over rows from the database: a prompt taken from one column of the right
 * row must be matched to answers shown as text from another column or as flags. The constructor
 * picks one of thirteen modes (state) from two menu indexes in the Bundle, binds the views, and
 * loads the questions and first distractors on a background task before showData draws them. Each
 * click goes from optionClicked to processNext, which shows the row's details, pauses, then
 * advances, repeats the question, or asks for a name to save the score. isBusy blocks clicks while
 * a question loads or is judged.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LanguageQuizViewController extends AbstractViewController {

    /**
     * Indexed by selectedIndex, which is read from the Bundle with a default of 0; the chosen
     * entry is passed to every database query. An index outside 0..6 throws inside the load task,
     * where it is only printed.
     */
    public static final String[] CONTINENTS = {
            "Africa",
            "Asia",
            "Oceania",
            "Europe",
            "North America",
            "South America",
            "ALL"
    };

    public ViewAnimator mainViewAnimator;
    public TextView titleTextView;
    public TextView lessonTypeView;
    public TextView topTextView;
    public TextView bottomCountryView;
    public TextView bottomCapitalView;
    public TextView bottomLanguageView;
    public ImageView bottomFlagView;
    public TextView successCountVirew;
    public TextView errorCountVirew;
    /**
     * showData uses flipper child 0 for the text answers and child 1 for the flag images of the
     * same slot.
     */
    public ViewFlipper vf1, vf2, vf3, vf4;
    public TextView option1, option2, option3, option4;
    public ImageView iv1, iv2, iv3, iv4;
    public RelativeLayout rl1, rl2, rl3, rl4;
    public LinearLayout bottomContainer;
    public TextView progressTextView;
    /**
     * Flag resource ids of the four image answers, refilled by showData only in states 0 to 2.
     */
    public int ids[];
    /**
     * Mode 0..12 chosen in the constructor from the two menu indexes; an unmatched pair assigns
     * nothing, so it stays at the default 0 while the lesson title is left unset.
     */
    public int state;
    /**
     * Click guard: set before the first load and on every accepted click, cleared by showData and
     * by processNext after a wrong answer. After the last correct answer it stays set, so further
     * clicks are ignored.
     */
    public boolean isBusy;
    public int successCount, errorCount;
    /**
     * count is the testData position of the current question; correctIndex is the slot, 0..3,
     * holding the right row among the four answers; selectedIndex picks the entry of CONTINENTS.
     */
    public int count, correctIndex, selectedIndex;
    /**
     * Columns as this code reads them: 0 names the flag resource, 1 fills the country field, 2
     * keys the distractor query, sentence text and typeface, 3 goes to Utils.getLanguages, 4 fills
     * the capital field, 5 the language field, and 6 holds the sentence shown in state 12.
     */
    public List<String[]> testData;
    /**
     * Distractor rows for the current question; getCurrentData reads only its first three entries,
     * so it must hold at least three.
     */
    public List<String[]> inCorrectData;
    /**
     * Loaded only when isGroupBy is true; otherwise it stays null and is passed as null to
     * Utils.getLanguages.
     */
    public Map<String, String> lanCodes;
    /**
     * True for states 2, 5, 8 and 9 to 12; passed to the distractor query and decides whether
     * lanCodes is loaded.
     */
    public boolean isGroupBy;
    public View v;
    /**
     * Base sizes from the activity, each multiplied by the activity's font factor and applied in
     * pixels.
     */
    public float textSize3;
    public float textSize4;
    public float textSize5;
    public Bundle args;

    /**
     * Builds the screen and starts the first load; the activity's tab widget is hidden and
     * portrait forced here, and onDestroy undoes both.
     */
    public LanguageQuizViewController(AbstractTabRootManager abstractTabRootManager, Bundle args) {
        super(abstractTabRootManager, R.layout.lan_quiz);
        try {
            getActivity().hideTabWidget();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            this.textSize3 = getActivity().getTextSize3();
            this.textSize4 = getActivity().getTextSize4();
            this.textSize5 = getActivity().getTextSize5();
            float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
            this.args = args;
            v = getView();
            mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            lessonTypeView = (TextView) v.findViewById(R.id.lesson_title);
            topTextView = (TextView) v.findViewById(R.id.top_text_view);
            bottomCountryView = (TextView) v.findViewById(R.id.bottom_country_view);
            bottomCapitalView = (TextView) v.findViewById(R.id.bottom_capital_view);
            bottomLanguageView = (TextView) v.findViewById(R.id.bottom_language_view);
            bottomFlagView = (ImageView) v.findViewById(R.id.bottom_flag_view);
            successCountVirew = (TextView) v.findViewById(R.id.success_count);
            errorCountVirew = (TextView) v.findViewById(R.id.error_count);
            option1 = (TextView) v.findViewById(R.id.text_view1);
            option2 = (TextView) v.findViewById(R.id.text_view2);
            option3 = (TextView) v.findViewById(R.id.text_view3);
            option4 = (TextView) v.findViewById(R.id.text_view4);
            vf1 = (ViewFlipper) v.findViewById(R.id.vf1);
            vf2 = (ViewFlipper) v.findViewById(R.id.vf2);
            vf3 = (ViewFlipper) v.findViewById(R.id.vf3);
            vf4 = (ViewFlipper) v.findViewById(R.id.vf4);
            iv1 = (ImageView) v.findViewById(R.id.iv1);
            iv2 = (ImageView) v.findViewById(R.id.iv2);
            iv3 = (ImageView) v.findViewById(R.id.iv3);
            iv4 = (ImageView) v.findViewById(R.id.iv4);
            rl1 = (RelativeLayout) v.findViewById(R.id.relative_layout1);
            rl2 = (RelativeLayout) v.findViewById(R.id.relative_layout2);
            rl3 = (RelativeLayout) v.findViewById(R.id.relative_layout3);
            rl4 = (RelativeLayout) v.findViewById(R.id.relative_layout4);
            bottomContainer = (LinearLayout) v.findViewById(R.id.bottom_container);
            progressTextView = (TextView) v.findViewById(R.id.progress_text_view);
            // Header texts use textSize3, the prompt textSize5 and the four answers textSize4, all
            // scaled by the same factor; for example a base of 40 px with a factor of 1.5 gives 60
            // px.
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
            progressTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
            successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
            errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);
            topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize5 * otherTextFontSizeFactor);
            option1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
            option2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
            option3.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
            option4.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * otherTextFontSizeFactor);
            lessonTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * otherTextFontSizeFactor);

            // The -1 defaults match no branch below, so a missing key leaves state at 0 and
            // isGroupBy false.
            int menu1SelectedIndex = this.args.getInt(Constants.KEY_LAN_QUIZ_MENU1_SELECTED_INDEX, -1);
            int menu2SelectedIndex = this.args.getInt(Constants.KEY_LAN_QUIZ_MENU2_SELECTED_INDEX, -1);
            this.selectedIndex = this.args.getInt(Constants.KEY_CONTINENT_INDEX, 0);
            this.isGroupBy = false;

            // The pair (menu1, menu2) selects state: menu1 0 gives the image-answer states 0 to 2,
            // menu1 1 to 3 give the text-answer states 3 to 12, and any pair with index 3 on
            // either menu also sets isGroupBy.
            if (menu1SelectedIndex == 0 && menu2SelectedIndex == 1) {
                lessonTypeView.setText(StringUtils.getStringFlagsToCountries());
                this.state = 0;
            } else if (menu1SelectedIndex == 0 && menu2SelectedIndex == 2) {
                lessonTypeView.setText(StringUtils.getStringFlagsToCapitals());
                this.state = 1;
            } else if (menu1SelectedIndex == 0 && menu2SelectedIndex == 3) {
                lessonTypeView.setText(StringUtils.getStringFlagsToLanguages());
                this.isGroupBy = true;
                this.state = 2;
            } else if (menu1SelectedIndex == 1 && menu2SelectedIndex == 0) {
                lessonTypeView.setText(StringUtils.getStringCountriesToFlags());
                this.state = 3;
            } else if (menu1SelectedIndex == 1 && menu2SelectedIndex == 2) {
                lessonTypeView.setText(StringUtils.getStringCountriesToCapitals());
                this.state = 4;
            } else if (menu1SelectedIndex == 1 && menu2SelectedIndex == 3) {
                lessonTypeView.setText(StringUtils.getStringCountriesToLanguages());
                this.isGroupBy = true;
                this.state = 5;
            } else if (menu1SelectedIndex == 2 && menu2SelectedIndex == 0) {
                lessonTypeView.setText(StringUtils.getStringCapitalsToFlags());
                this.state = 6;
            } else if (menu1SelectedIndex == 2 && menu2SelectedIndex == 1) {
                lessonTypeView.setText(StringUtils.getStringCapitalsToCountries());
                this.state = 7;
            } else if (menu1SelectedIndex == 2 && menu2SelectedIndex == 3) {
                lessonTypeView.setText(StringUtils.getStringCapitalsToLanguages());
                this.isGroupBy = true;
                this.state = 8;
            } else if (menu1SelectedIndex == 3 && menu2SelectedIndex == 0) {
                lessonTypeView.setText(StringUtils.getStringLanguagesToFlags());
                this.isGroupBy = true;
                this.state = 9;
            } else if (menu1SelectedIndex == 3 && menu2SelectedIndex == 1) {
                lessonTypeView.setText(StringUtils.getStringLanguagesToCountries());
                this.isGroupBy = true;
                this.state = 10;
            } else if (menu1SelectedIndex == 3 && menu2SelectedIndex == 2) {
                lessonTypeView.setText(StringUtils.getStringLanguagesToCapitals());
                this.isGroupBy = true;
                this.state = 11;
            } else if (menu1SelectedIndex == 3 && menu2SelectedIndex == 4) {
                lessonTypeView.setText(StringUtils.getStringLanguagesToText());
                this.isGroupBy = true;
                this.state = 12;
            }

            // One slot per answer position.
            this.ids = new int[4];

            // Only text-answer states show the option TextViews, so they are stretched to full
            // width; in states 0 to 2 the flippers show the images instead.
            if (menu1SelectedIndex != 0) {
                option1.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                option2.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                option3.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                option4.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            // Each slot's TextView and ImageView report the same index, so a click maps to the
            // same position in getCurrentData whichever flipper child is showing.
            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(0, v);
                }
            });

            option2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(1, v);
                }
            });

            option3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(2, v);
                }
            });

            option4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(3, v);
                }
            });

            iv1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(0, v);
                }
            });

            iv2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(1, v);
                }
            });

            iv3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(2, v);
                }
            });

            iv4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    optionClicked(3, v);
                }
            });

            // Reset before loading so the first question is testData row 0 and both counters start
            // at zero.
            this.count = 0;
            this.errorCount = 0;
            this.successCount = 0;

            // Set before the task starts so no click is scored until showData has drawn the first
            // question.
            this.isBusy = true;
            new AsyncTask<String, String, String>() {
                @Override
                public void onPreExecute() {
                    try {
                        // Child 0 of the main animator is shown while loading and child 1 once
                        // data is ready.
                        mainViewAnimator.setDisplayedChild(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public String doInBackground(String... params) {
                    try {
                        if (isGroupBy) {
                            lanCodes = getActivity().getDatabaseAccessor().getLanKey();
                        }

                        // In state 12 only the first row's sentence is fetched here; later rows
                        // get theirs in processNext when count advances, so column 6 is filled
                        // only for rows that become current.
                        if (state == 12) {
                            testData = getActivity().getDatabaseAccessor().getLanguageQuizDataWithSentence(CONTINENTS[selectedIndex]);
                            testData.get(count)[6] = getActivity().getDatabaseAccessor().getTextOfLanguage(testData.get(count)[2]);
                        } else {
                            testData = getActivity().getDatabaseAccessor().getLanguageQuizData(CONTINENTS[selectedIndex]);
                        }

                        // Distractors are chosen by the current row's columns 0 and 2 together
                        // with isGroupBy and the continent. Any exception in this block is printed
                        // and leaves the remaining fields unset.
                        inCorrectData = getActivity().getDatabaseAccessor().getLanguageQuizTestData(isGroupBy, testData.get(count)[0], testData.get(count)[2], CONTINENTS[selectedIndex]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void onPostExecute(String s) {
                    try {
                        // Runs on the UI thread; showData clears isBusy once the answers are
                        // drawn.
                        showData();
                        mainViewAnimator.setDisplayedChild(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Restores the tab widget and lets the user's orientation setting apply again,
            // reversing the constructor.
            getActivity().showTabWidget();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // Flag images are raw resources named "f" followed by the country code.
    public final int getResourceID(String name) {
        // Resolved against the package of the activity's class; Resources.getIdentifier returns 0
        // when no resource matches.
        int resourceId = getActivity().getResources().getIdentifier("f" + name,
                "raw", getActivity().getClass().getPackage().getName());
        return resourceId;
    }

    public final Bitmap getBitmapFromResourceID(int id) {
        Bitmap bmp = null;
        try {
            Resources res = getActivity().getResources();
            // The result stays null if decoding throws; BitmapFactory can also return null itself
            // when the resource cannot be decoded.
            bmp = BitmapFactory.decodeResource(res, id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Shows details of the answer at the clicked position. It rebuilds the list from count and
     * inCorrectData, so it must run before processNext advances count.
     */
    public final void fillBottomFields(int index) throws Exception {
        List<String[]> data = getCurrentData();
        bottomFlagView.setImageBitmap(getBitmapFromResourceID(getResourceID(data.get(index)[0])));
        bottomCountryView.setText(data.get(index)[1]);
        bottomCapitalView.setText(data.get(index)[4]);
        // The language line is column 5, followed by a space and the text from Utils.getLanguages
        // when that is not null.
        String languageText = data.get(index)[5];
        String languages = Utils.getLanguages(data.get(index)[3], lanCodes);
        if (languages != null) {
            languageText += (" " + languages);
        }

        bottomLanguageView.setText(languageText);
        // Translucent green behind the panel for the right answer, translucent red for a wrong
        // one.
        if (index == correctIndex) {
            bottomContainer.setBackgroundColor(0x33007F00);
        } else {
            bottomContainer.setBackgroundColor(0x337F0000);
        }
    }

    /**
     * Empties the detail panel before the next question or the retry.
     */
    public final void clearBottomFields() throws Exception {
        bottomFlagView.setImageBitmap(null);
        bottomCountryView.setText("");
        bottomCapitalView.setText("");
        bottomLanguageView.setText("");
        bottomContainer.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Scores a click at position index, 0..3; option is the view that was clicked.
     */
    public final void optionClicked(final int index, View option) {
        try {
            // Drops clicks while a load or a previous answer is in progress, so a double tap
            // counts once.
            if (isBusy) return;
            isBusy = true;
            if (correctIndex == index) {
                successCount++;
                successCountVirew.setText(Integer.toString(successCount));
                // Text-answer states tint the clicked button; image states 0 to 2 instead tint the
                // slot's RelativeLayout in processNext.
                if (state != 0 && state != 1 && state != 2) {
                    option.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_success);
                }
            } else {
                errorCount++;
                errorCountVirew.setText(Integer.toString(errorCount));
                if (state != 0 && state != 1 && state != 2) {
                    option.setBackgroundResource(R.drawable.button_fill_in_the_blank_background_error);
                }
            }

            // processNext gets the result, the position and the view so it can show details, reset
            // the button and decide whether to advance.
            processNext(correctIndex == index, index, option);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs one answer cycle: details are shown on the UI thread, the next question is fetched and
     * a pause taken in the background, then the screen is reset on the UI thread.
     */
    public final void processNext(final boolean isCorrect, final int index, final View option) {
        new AsyncTask<String, String, String>() {
            // Set in the background only after a correct answer that is not the last; read in
            // onPostExecute to choose between the next question and ending the quiz.
            public boolean showNextData;

            @Override
            public void onPreExecute() {
                try {
                    // Runs before doInBackground changes count and inCorrectData, so the panel
                    // describes the question that was just answered.
                    fillBottomFields(index);

                    // In image states the container of the clicked flag is tinted half-transparent
                    // green or red.
                    if (state == 0 || state == 1|| state == 2) {
                        if (isCorrect) {
                            switch (index) {
                                case 0:
                                    rl1.setBackgroundColor(0x7F007F00);
                                    break;
                                case 1:
                                    rl2.setBackgroundColor(0x7F007F00);
                                    break;
                                case 2:
                                    rl3.setBackgroundColor(0x7F007F00);
                                    break;
                                case 3:
                                    rl4.setBackgroundColor(0x7F007F00);
                                    break;
                            }
                        } else {
                            switch (index) {
                                case 0:
                                    rl1.setBackgroundColor(0x7F7F0000);
                                    break;
                                case 1:
                                    rl2.setBackgroundColor(0x7F7F0000);
                                    break;
                                case 2:
                                    rl3.setBackgroundColor(0x7F7F0000);
                                    break;
                                case 3:
                                    rl4.setBackgroundColor(0x7F7F0000);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String doInBackground(String... params) {
                try {
                    long start = System.currentTimeMillis();

                    // Only a correct answer advances, and never past the last row: with 20 rows
                    // count stops at 19 and the next correct answer ends the quiz.
                    if (isCorrect && count < testData.size() - 1) {
                        count++;
                        showNextData = true;
                        // The next question's distractors and, in state 12, its sentence are
                        // fetched here off the UI thread, before showData reads them.
                        inCorrectData = getActivity().getDatabaseAccessor().getLanguageQuizTestData(isGroupBy, testData.get(count)[0], testData.get(count)[2], CONTINENTS[selectedIndex]);
                        if (state == 12) {
                            testData.get(count)[6] = getActivity().getDatabaseAccessor().getTextOfLanguage(testData.get(count)[2]);
                        }
                    } else {
                        showNextData = false;
                    }

                    // Keep the result visible for a while before moving on
                    long time = 0;
                    // The pause is measured from start, so fetch time counts towards it: a correct
                    // answer whose fetch takes 400 ms sleeps 2600 ms, a wrong one is held 1000 ms,
                    // and a fetch longer than the target adds no sleep.
                    if (isCorrect) {
                        time = start + 3000 - System.currentTimeMillis();
                    } else {
                        time = start + 1000 - System.currentTimeMillis();
                    }

                    if (time > 0) {
                        Thread.sleep(time);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(String s) {
                try {
                    // Clears the panel and the image tints before deciding what comes next.
                    clearBottomFields();
                    if (state == 0 || state == 1|| state == 2) {
                        rl1.setBackgroundColor(Color.TRANSPARENT);
                        rl2.setBackgroundColor(Color.TRANSPARENT);
                        rl3.setBackgroundColor(Color.TRANSPARENT);
                        rl4.setBackgroundColor(Color.TRANSPARENT);
                    }
                    if (isCorrect) {
                        if (showNextData) {
                            // showData picks a new correctIndex, draws the next question and
                            // clears isBusy.
                            showData();
                        } else {
                            // After the last correct answer the name dialog is shown; isBusy stays
                            // true, so the answers no longer respond.
                            DialogUtils.popForName(getActivity(),
                                    new DialogUtils.OnNameInputButtonClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, String name) {
                                            // An empty or null name keeps the dialog open with a
                                            // toast; a given name is saved, the screen finished
                                            // and tab 2 selected.
                                            if (name != null && name.length() > 0) {
                                                dialog.dismiss();
                                                saveData(name);
                                                finish();
                                                getActivity().setCurrentTabIndex(2);
                                            } else {
                                                DialogUtils.showToast(getActivity(), getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }, new DialogUtils.OnNameInputButtonClickListener() {
                                        @Override
                                        public void onClick(Dialog dialog, String name) {
                                            // This second listener closes without saving a score.
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                        }
                    } else {
                        // After a wrong answer the text button returns to its normal background.
                        // count and correctIndex are unchanged, so the same question stays until
                        // answered correctly and errorCount can exceed the number of questions.
                        if (state == 3
                                || state == 4
                                || state == 5
                                || state == 6
                                || state == 7
                                || state == 8
                                || state == 9
                                || state == 10
                                || state == 11
                                || state == 12) {
                            option.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                        }
                        // Re-enables clicks for the retry.
                        isBusy = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    // Three wrong answers with the correct one inserted at correctIndex
    public final List<String[]> getCurrentData() {
        List<String[]> data = new ArrayList<String[]>();
        data.add(inCorrectData.get(0));
        data.add(inCorrectData.get(1));
        data.add(inCorrectData.get(2));
        // Example: with correctIndex 2 the list becomes wrong0, wrong1, the current row, wrong2.
        data.add(correctIndex, testData.get(count));
        return data;
    }

    public final void showData() {
        try {
            // Math.random() is below 1, so the product truncates to 0..3; for example 0.8 gives
            // 3.2 and slot 3.
            this.correctIndex = (int) (Math.random() * 4);
            List<String[]> data = getCurrentData();

            // Shows the one-based question number; count 4 with 20 rows gives 5/20.
            titleTextView.setText((count + 1) + "/" + testData.size());

            // States 0 to 2 show four flags through flipper child 1 and put the right row's column
            // 1, 4 or 5 in the prompt.
            if (state == 0 || state == 1|| state == 2) {
                ids[0] = getResourceID(data.get(0)[0]);
                ids[1] = getResourceID(data.get(1)[0]);
                ids[2] = getResourceID(data.get(2)[0]);
                ids[3] = getResourceID(data.get(3)[0]);

                iv1.setImageResource(ids[0]);
                iv2.setImageResource(ids[1]);
                iv3.setImageResource(ids[2]);
                iv4.setImageResource(ids[3]);

                if (state == 0) {
                    topTextView.setText(data.get(correctIndex)[1]);
                } else if (state == 1) {
                    topTextView.setText(data.get(correctIndex)[4]);
                } else {
                    topTextView.setText(data.get(correctIndex)[5]);
                }

                vf1.setDisplayedChild(1);
                vf2.setDisplayedChild(1);
                vf3.setDisplayedChild(1);
                vf4.setDisplayedChild(1);

                isBusy = false;
            } else if (state == 3 || state == 4 || state == 5) {
                option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option1.setText(data.get(0)[1]);
                option2.setText(data.get(1)[1]);
                option3.setText(data.get(2)[1]);
                option4.setText(data.get(3)[1]);

                if (state == 3) {
                    topTextView.setBackgroundResource(getResourceID(data.get(correctIndex)[0]));
                } else if (state == 4) {
                    topTextView.setText(data.get(correctIndex)[4]);
                } else {
                    topTextView.setText(data.get(correctIndex)[5]);
                }

                // Flipper child 0 shows the text buttons.
                vf1.setDisplayedChild(0);
                vf2.setDisplayedChild(0);
                vf3.setDisplayedChild(0);
                vf4.setDisplayedChild(0);

                isBusy = false;
            } else if (state == 6 || state == 7 || state == 8) {
                option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

                option1.setText(data.get(0)[4]);
                option2.setText(data.get(1)[4]);
                option3.setText(data.get(2)[4]);
                option4.setText(data.get(3)[4]);

                if (state == 6) {
                    topTextView.setBackgroundResource(getResourceID(data.get(correctIndex)[0]));
                } else if (state == 7) {
                    topTextView.setText(data.get(correctIndex)[1]);
                } else {
                    topTextView.setText(data.get(correctIndex)[5]);
                }

                vf1.setDisplayedChild(0);
                vf2.setDisplayedChild(0);
                vf3.setDisplayedChild(0);
                vf4.setDisplayedChild(0);
                isBusy = false;
            } else if (state == 9 || state == 10 || state == 11 || state == 12) {
                option1.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option2.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option3.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);
                option4.setBackgroundResource(R.drawable.button_fill_in_the_blank_background);

                option1.setText(data.get(0)[5]);
                option2.setText(data.get(1)[5]);
                option3.setText(data.get(2)[5]);
                option4.setText(data.get(3)[5]);

                if (state == 9) {
                    topTextView.setBackgroundResource(getResourceID(data.get(correctIndex)[0]));
                } else if (state == 10) {
                    topTextView.setText(data.get(correctIndex)[1]);
                } else if (state == 11) {
                    topTextView.setText(data.get(correctIndex)[4]);
                } else if (state == 12) {
                    // testData.get(count) is the same row as data.get(correctIndex), since
                    // getCurrentData inserts it at that slot.
                    topTextView.setTypeface(Utils.getTypeface(getActivity(), testData.get(count)[2]));
                    topTextView.setText(data.get(correctIndex)[6]);
                }

                vf1.setDisplayedChild(0);
                vf2.setDisplayedChild(0);
                vf3.setDisplayedChild(0);
                vf4.setDisplayedChild(0);

                isBusy = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Score is the integer percentage of correct answers. Example: 7 successes and 3 errors give
     * 7*100/10 = 70, saved as "70 %"; 2 of 3 gives 67. This must only run after at least one
     * click has been counted.
     */
    public final void saveData(String name) {
        // Called only from the name dialog after a final correct answer, so successCount is at
        // least one here. The score is stored as text together with the learning language code and
        // the Bundle's LESSON_INDEX, default 0.
        getActivity().getDatabaseAccessor().saveScore(
                name,
                Integer.toString(Math.round(successCount * 100f / (successCount + errorCount))) + " %",
                Utils.getLearingLanguageCode(),
                Integer.toString(args.getInt("LESSON_INDEX", 0)));
        // Timestamp of this save in milliseconds.
        Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
    }
}
