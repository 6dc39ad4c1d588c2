/*
 * Runs a ten-question multiple-choice quiz for one lesson list. The constructor loads the list's
 * rows and the first question's four answers on a background task, then showData lays those
 * answers on four buttons with the correct one at a random position. The user must reveal the
 * prompt text (showText) or play its audio (playFile) before optionPressed accepts an answer. An
 * answer colours the buttons and updates the counters, and a second background task fetches the
 * next question's answers while holding the result on screen for two or four seconds. After the
 * tenth answer the test is registered, a name is asked for and the score is saved as a percentage,
 * with the flags questionGiven, answerGiven and isEnabled and the counter currentIndex deciding
 * which calls take effect.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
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
import java.util.Vector;

public class McqViewController extends AbstractViewController implements View.OnClickListener {

    /**
     * Expects args to hold the selected language id as a numeric string, since it is later parsed
     * with Integer.parseInt, plus LESSON_INDEX and LIST_INDEX (each defaults to 0) and SORT_NO for
     * the final step. Any failure while building the view is shown as an alert instead of being
     * thrown.
     */
    public McqViewController(AbstractTabRootManager tabRootManager, Bundle args) {
        super(tabRootManager, R.layout.rd_mcq_mode);
        try {
            // Locked to portrait here; onDestroy hands orientation back to the user setting.
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            textSize3 = getActivity().getTextSize3();
            final float factorOfOthers = getActivity().getOtherTextFontSizeFactor();
            final float factorLearning =getActivity().getLearningLangFontSizeFactor();
            final float factorNative =getActivity().getNativeLangFontSizeFactor();
            this.args = args;
            v = this.getView();
            nativeLanguageId = this.args.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID);
            lessonIndex = this.args.getInt("LESSON_INDEX", 0);
            listIndex = this.args.getInt("LIST_INDEX", 0);
            // Base number for this list's audio files, 200 per lesson and 20 per list: lesson 1,
            // list 2 gives 240, and playFile adds each row's id minus one.
            fileIndex = lessonIndex * 200
                    + listIndex * 20;

            currentIndex = 0;
            showTextButton = (Button) v.findViewById(R.id.show_text_button);
            playButton = (Button) v.findViewById(R.id.play_button);
            topTextView = (TextView) v.findViewById(R.id.top_text_view);
            hintsTextView = (TextView) v.findViewById(R.id.hints_text);
            mcq1 = (Button) v.findViewById(R.id.option_one);
            mcq2 = (Button) v.findViewById(R.id.option_two);
            mcq3 = (Button) v.findViewById(R.id.option_three);
            mcq4 = (Button) v.findViewById(R.id.option_four);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            successCountVirew = (TextView) v.findViewById(R.id.success_count);
            errorCountVirew = (TextView) v.findViewById(R.id.error_count);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factorOfOthers);
            successCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factorOfOthers);
            errorCountVirew.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factorOfOthers);
            hintsTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getActivity().getTextSize2() * factorOfOthers);
            // Options are shown in the native language and the prompt in the learning language, so
            // each gets its own scale factor on the same base size.
            float sizeNative = textSize3*factorNative;
            float sizeLearning = textSize3*factorLearning;
            topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
            mcq1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
            mcq2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
            mcq3.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
            mcq4.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
            showTextButton.setOnClickListener(this);
            playButton.setOnClickListener(this);
            mcq1.setOnClickListener(this);
            mcq2.setOnClickListener(this);
            mcq3.setOnClickListener(this);
            mcq4.setOnClickListener(this);
            // Only the prompt gets a typeface chosen for the learning language; the option buttons
            // use the default typeface from Utils.
            topTextView.setTypeface(Utils.getTypeface(
                    getActivity(), Utils.getLearingLanguageCode()));
            mcq1.setTypeface(Utils.getTypeface());
            mcq2.setTypeface(Utils.getTypeface());
            mcq3.setTypeface(Utils.getTypeface());
            mcq4.setTypeface(Utils.getTypeface());


            // Loading runs off the UI thread behind a spinner; onPreExecute and onPostExecute run
            // on the UI thread, so only they touch views.
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

                DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

                @Override
                protected void onPreExecute() {
                    spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                    spinnerProgressDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        // Fills the whole list of rows, then fetches the answer options for row
                        // currentIndex, which is 0 at this point. Exceptions here are only
                        // printed, and the UI steps in onPostExecute still run.
                        wordlists = getActivity().getDatabaseAccessor().getTestData(
                                args.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID),
                                getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),
                                lessonIndex, listIndex, Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());
                        // The third argument is the parsed language id plus 600 per lesson and 60
                        // per list: id "3", lesson 1, list 2 gives "723". optionPressed rebuilds
                        // the same expression for each later question.
                        mcqData = getActivity().getDatabaseAccessor().getTestMCQ(nativeLanguageId, wordlists.get(currentIndex)[0],
                                "" + (Integer.parseInt(nativeLanguageId) + lessonIndex * 600
                                        + listIndex * 60), Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(String result) {
                    try {
                        // show Data And AlertDialog Only Once For each Activity
                        showData();
                        spinnerProgressDialog.dismiss();
                        DialogUtils.showAlertMessage(getActivity(), getString(R.string.answers_from_different_lessons));

                    } catch (Exception e) {
                        DialogUtils.showAlertMessage(getActivity(),
                                Utils.getException(e));
                    }
                }

            };

            task.execute();

        } catch (Exception e) {
            DialogUtils.showAlertMessage(getActivity(),
                    Utils.getException(e));
        }
    }

    /**
     * Undoes the constructor's portrait lock and brings back the tab widget before the base class
     * tears down. Errors here are only printed, so super.onDestroy still runs.
     */
    public void onDestroy() {
        try {
            getActivity().showTabWidget();
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_USER);

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();

    }

    /**
     * Strips every digit and square bracket, trims, then drops one trailing '.', '!', '?' or ':',
     * so "[2] house." becomes "house". When nothing is left, charAt(-1) throws and the original
     * input is returned unchanged, as it is for null input.
     */
    public final String removeIllegalChars(String input) {
        try {
            char[] data = input.toCharArray();
            String output = "";

            for (int i = 0; i < data.length; i++) {
                switch (data[i]) {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '[':
                    case ']': {
                        break;
                    }
                    default: {
                        output += data[i];
                        break;
                    }
                }
            }

            output = output.trim();
            // Only one trailing mark is removed: "Why?!" ends as "Why?".
            char lastChar = output.charAt(output.length() - 1);
            if (lastChar == '.' || lastChar == '!' || lastChar == '?'
                    || lastChar == ':') {
                output = output.substring(0, output.length() - 1);
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return input;
        }
    }

    /**
     * Resets the screen and flags for question currentIndex and lays out its four options; mcqData
     * must already hold the options fetched for that same index.
     */
    public final void showData() {
        try {
            mcq1.setTextColor(Color.BLACK);
            mcq2.setTextColor(Color.BLACK);
            mcq3.setTextColor(Color.BLACK);
            mcq4.setTextColor(Color.BLACK);
            topTextView.setText("");
            // The counter is 1-based, so index 0 shows "1/10"; the total is fixed at 10.
            titleTextView.setText((currentIndex + 1) + "/" + 10);

            // Clearing questionGiven makes the user reveal or play the new prompt before
            // optionPressed accepts an answer.
            questionGiven = false;
            answerGiven = false;
            isEnabled = true;

            // Each of the four positions is equally likely.
            correctIndex = (int) (Math.random() * 4);

            // Row slots 2 to 5 take the fetched options, and slot 2 is always treated as the
            // correct answer.
            wordlists.get(currentIndex)[2] = mcqData[0];
            wordlists.get(currentIndex)[3] = mcqData[1];
            wordlists.get(currentIndex)[4] = mcqData[2];
            wordlists.get(currentIndex)[5] = mcqData[3];

            // Slot 2 goes to the button at correctIndex, and the option that would sit there moves
            // to the first button. With correctIndex 2, button three shows slot 2 and button one
            // shows slot 4.
            switch (correctIndex) {
                case 0: {
                    mcq1.setText(removeIllegalChars(wordlists.get(currentIndex)[2]));
                    mcq2.setText(removeIllegalChars(wordlists.get(currentIndex)[3]));
                    mcq3.setText(removeIllegalChars(wordlists.get(currentIndex)[4]));
                    mcq4.setText(removeIllegalChars(wordlists.get(currentIndex)[5]));
                    break;
                }
                case 1: {
                    mcq1.setText(removeIllegalChars(wordlists.get(currentIndex)[3]));
                    mcq2.setText(removeIllegalChars(wordlists.get(currentIndex)[2]));
                    mcq3.setText(removeIllegalChars(wordlists.get(currentIndex)[4]));
                    mcq4.setText(removeIllegalChars(wordlists.get(currentIndex)[5]));
                    break;
                }
                case 2: {
                    mcq1.setText(removeIllegalChars(wordlists.get(currentIndex)[4]));
                    mcq2.setText(removeIllegalChars(wordlists.get(currentIndex)[3]));
                    mcq3.setText(removeIllegalChars(wordlists.get(currentIndex)[2]));
                    mcq4.setText(removeIllegalChars(wordlists.get(currentIndex)[5]));
                    break;
                }
                case 3: {
                    mcq1.setText(removeIllegalChars(wordlists.get(currentIndex)[5]));
                    mcq2.setText(removeIllegalChars(wordlists.get(currentIndex)[3]));
                    mcq3.setText(removeIllegalChars(wordlists.get(currentIndex)[4]));
                    mcq4.setText(removeIllegalChars(wordlists.get(currentIndex)[2]));
                    break;
                }

                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        // While an answer is shown and the next question loads, isEnabled is false, so every
        // button, including play and show text, is ignored.
        if (!isEnabled) {
            return;
        }
        switch (v.getId()) {
            case R.id.play_button:
                playFile(v);
                break;
            case R.id.show_text_button:
                showText();
                break;
            // Button positions map to 0 to 3, the same numbering correctIndex uses.
            case R.id.option_one:
                optionPressed(0);
                break;
            case R.id.option_two:
                optionPressed(1);
                break;
            case R.id.option_three:
                optionPressed(2);
                break;
            case R.id.option_four:
                optionPressed(3);
                break;
            default:
                break;
        }
    }

    /**
     * Each correct answer is worth ten points out of ten questions, so 7 correct is stored as "70
     * %". The current time is then stored under the score-changed key.
     */
    public final void saveData(String name) {
        getActivity().getDatabaseAccessor().saveScore(
                name, (answerCorrectlyGiven * 10) + " %", Utils.getLearingLanguageCode(), "" + lessonIndex);
        Utils.putValue(Constants.KEY_SCORE_DATA_CHANGED_TIME, System.currentTimeMillis());
    }

    /**
     * An answer counts only once per question and only after the prompt was revealed or played;
     * otherwise a toast asks for that first and nothing changes.
     */
    public final void optionPressed(int answerGivenIndex) {
        if (!questionGiven) {
            DialogUtils.showToast(
                    getActivity(), StringUtils.getStringPressTextOrSound(), Toast.LENGTH_SHORT);
            return;
        } else if (answerGiven) {
            return;
        } else {
            // Set before any background work so repeated taps during the pause are ignored.
            answerGiven = true;
            isEnabled = false;
        }

        // The correct button is always turned green; a wrong pick is also turned red.
        switch (correctIndex) {
            case 0: {
                mcq1.setTextColor(Color.rgb(0, 127, 0));
                break;
            }
            case 1: {
                mcq2.setTextColor(Color.rgb(0, 127, 0));
                break;
            }
            case 2: {
                mcq3.setTextColor(Color.rgb(0, 127, 0));
                break;
            }
            case 3: {
                mcq4.setTextColor(Color.rgb(0, 127, 0));
                break;
            }
            default: {
                break;
            }
        }

        final boolean isCorrect = (correctIndex == answerGivenIndex);
        if (isCorrect) {
            answerCorrectlyGiven++;
        } else {
            switch (answerGivenIndex) {
                case 0: {
                    mcq1.setTextColor(Color.RED);
                    break;
                }
                case 1: {
                    mcq2.setTextColor(Color.RED);
                    break;
                }
                case 2: {
                    mcq3.setTextColor(Color.RED);
                    break;
                }
                case 3: {
                    mcq4.setTextColor(Color.RED);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // onPreExecute runs at once on the UI thread when execute is called, so currentIndex is
        // already advanced before doInBackground reads it.
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

            boolean showNextQuestion;

            @Override
            protected void onPreExecute() {
                try {
                    // currentIndex stops at 9, the tenth question; answering it leaves
                    // showNextQuestion false and ends the test.
                    if (currentIndex < 9) {
                        currentIndex++;
                        showNextQuestion = true;
                    } else {
                        showNextQuestion = false;
                    }
                    successCountVirew.setText(Integer.toString(answerCorrectlyGiven));
                    // on the last question currentIndex is not advanced, so count it as answered
                    int answeredCount = showNextQuestion ? currentIndex : currentIndex + 1;
                    // Errors are the answered count minus correct answers: answering index 2 moves
                    // currentIndex to 3, so with 2 correct the error count is 1.
                    errorCountVirew.setText(Integer.toString(answeredCount - answerCorrectlyGiven));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                try {
                    final long startTime = System.currentTimeMillis();
                    if (showNextQuestion) {
                        mcqData = getActivity().getDatabaseAccessor().getTestMCQ(nativeLanguageId, wordlists.get(currentIndex)[0],
                                "" + (Integer.parseInt(nativeLanguageId) + lessonIndex * 600
                                        + listIndex * 60), Utils.getUserNativeLanguageCode(), Utils.getLearingLanguageCode());
                    }
                    // The pause is measured from before the fetch, so a slow fetch shortens it. A
                    // correct answer stays visible about 2000 ms in total and a wrong one 4000 ms,
                    // and a fetch taking longer adds no sleep.
                    long sleepTime = (isCorrect ? 2000 : 4000) + startTime
                            - System.currentTimeMillis();
                    if (sleepTime > 0) {
                        Thread.sleep(sleepTime);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    if (showNextQuestion) {
                        showData();
                    } else {
                        // Register for Multiple Choice Test
                        getActivity().getDatabaseAccessor().setMultipleChoiceValue(
                                Utils.getLearingLanguageCode(),
                                args.getString("SORT_NO"), 20);
                        // The first listener rejects a null or empty name with a toast and keeps
                        // the dialog open; with a name it saves the score, closes this screen and
                        // switches to tab index 2. The second listener closes without saving.
                        DialogUtils.popForName(
                                getActivity(),
                                new DialogUtils.OnNameInputButtonClickListener() {
                                    public void onClick(Dialog dialog,
                                                        String name) {
                                        if (name == null || name.length() <= 0) {
                                            DialogUtils.showToast(getActivity(),
                                                    getString(R.string.please_enter_your_name), Toast.LENGTH_SHORT);
                                        } else {
                                            dialog.dismiss();
                                            saveData(name);
                                            finish();
                                            getActivity().setCurrentTabIndex(2);
                                        }
                                    }
                                },
                                new DialogUtils.OnNameInputButtonClickListener() {
                                    public void onClick(Dialog dialog,
                                                        String name) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                    }
                    // Re-enables input after both the next question and the final dialog.
                    isEnabled = true;
                } catch (Exception e) {
                    DialogUtils.showToast(getActivity(),
                            e.getMessage(), Toast.LENGTH_LONG);
                }
            }

        };
        task.execute();
    }

    public final void showText() {
        try {
            // Shows row slot 1 as the prompt and counts the question as presented.
            topTextView.setText(wordlists.get(currentIndex)[1]);
            questionGiven = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts as presenting the question even if playback later fails. The button stays disabled
     * until playback ends, the device is found offline or the download or playback fails.
     */
    public final void playFile(final View v) {
        questionGiven = true;
        try {
            // Stops any playback still running before starting this one.
            Utils.stopPlaying();
            v.setEnabled(false);
            final MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    try {
                        v.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // The file number is the list base plus the row's id minus one: base 240 and id "5"
            // give 244. The same number picks both the local file and the download URL.
            final int i = fileIndex
                    + Integer.parseInt(wordlists.get(currentIndex)[0]) - 1;
            final File f = FileUtils.getLocalFile(getActivity(), i);
            // A zero-length file is treated as absent and downloaded again.
            if (f.exists() && f.length() > 0) {
                Utils.playFile(f, getActivity(), ocl);
            } else if (Utils.isDeviceOnline(getActivity())) {
                DialogUtils.showToast(getActivity(), String.format(
                        getString(R.string.downloading),
                        getString(R.string.audio_file)),
                        Toast.LENGTH_SHORT
                );
                String url = Constants.getLessonFileURL(i);
                // On success, the file passed to downloadFile is played with the same completion
                // listener that re-enables the button.
                DownloadCompleteListener onCompletionListener = new DownloadCompleteListener() {
                    public void success() {
                        Utils.playFile(f, getActivity(), ocl);
                    }

                    public void exception(Exception e) {
                        v.setEnabled(true);
                        DialogUtils.showToast(getActivity(),
                                StringUtils.getStringServerDown()
                                , Toast.LENGTH_LONG);
                    }
                };
                FileUtils.downloadFile(getActivity(), f, onCompletionListener, url);
            } else {
                v.setEnabled(true);
                DialogUtils.showToast(getActivity(), getString(R.string.message_go_online),
                        Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            v.setEnabled(true);
            e.printStackTrace();
        }
    }

    public TextView topTextView;

    public Button playButton, showTextButton;
    public Button mcq1;
    public Button mcq2;
    public Button mcq3;
    public Button mcq4;
    public TextView titleTextView;

    public TextView successCountVirew;
    public TextView errorCountVirew;

    public View v;
    /**
     * currentIndex is the 0-based question number, 0 to 9; fileIndex is fixed in the constructor.
     */
    public int currentIndex, fileIndex;
    public float textSize3;
    /**
     * Each row holds an id at slot 0 (parsed as an integer), the prompt text at slot 1 and, once
     * showData has run for it, the four options at slots 2 to 5.
     */
    public Vector<String[]> wordlists = new Vector<String[]>();
    /**
     * The four options for the current question, correct one first.
     */
    public String[] mcqData;

    /**
     * questionGiven means the prompt was revealed or played; answerGiven means an option was
     * picked for this question. showData resets both.
     */
    public boolean questionGiven = false, answerGiven = false;
    /**
     * Gates every click in onClick; false from an answer until the next question is shown.
     */
    public boolean isEnabled = true;
    /**
     * answerCorrectlyGiven accumulates over the whole test and is not reset per question.
     */
    public int lessonIndex = 0, listIndex = 0, answerCorrectlyGiven = 0;
    /**
     * Button position, 0 to 3, of the correct option, drawn anew in showData.
     */
    public int correctIndex = 0;
    public Bundle args;
    public String nativeLanguageId;

    public TextView hintsTextView;

}
