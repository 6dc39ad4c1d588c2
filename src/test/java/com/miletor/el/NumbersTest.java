/*
 * Robolectric tests for learning numbers, the numbers reading and listening tests and the
 * alphabet, driving the app's controllers and reading their fields directly. Some sound files are
 * fetched on a background thread, so the waiting loops sleep in real time between looper idles.
 * tap, click and back move between screens and then advance the looper by one sound length. answer
 * clicks an option and waits until the controller is not busy or the name dialog shows, and
 * assertPlayed maps a number n to sentence audio n × 20.
 */
package com.miletor.el;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.utils.Constants;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractViewController;
import com.miletor.viewcontrollers.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: learn numbers, the numbers reading and listening tests and the alphabet, from the main menu (EN speaker learning EL). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.miletor.viewcontrollers")
public class NumbersTest {

	/**
	 * Set in start(); top() and the resource strings read through it.
	 */
	FiftyLanguagesActivity a;

	/** Starts the app with the content server and waits for its downloads; tasks run at once; every sound lasts 3 s of the looper clock, which the app classes read (instrumented), so the tests' pauses pass without waiting. */
	@Before
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		TestApp.startContentServer();
		a = TestApp.startWithLanguages();
		StartTest.finishDownloads(a);
	}

	@Test
	public void learnNumbersListsTheNumbersPlaysOneAndPlaysAll() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putFloat("PAUSE_DURATION_KEY", 0f).commit(); // the pause setting's minimum
		tap(StringUtils.getStringLearnNumbers());
		LearnNumberViewController n = (LearnNumberViewController) top();
		ListView list = n.listView;
		// 101 rows, one for each number 0 to 100.
		assertEquals(101, list.getAdapter().getCount());
		// Row 7 shows the Greek word, its transliteration, the English word and a Play button.
		View row = list.getAdapter().getView(7, null, list);
		assertEquals("επτά\neptá\nseven\nPlay\n", TestApp.texts(row));
		row.findViewById(R.id.play_sound_button).performClick();
		// Number 7 plays sentence audio 7 × 20 = 140.
		assertPlayed(140);
		click(R.id.button_menu);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_play_all).performClick();
		assertTrue(n.isAllPlaying);
		Set<DataSource> played = new HashSet<>();
		// Each pass advances one 3 s sound and records the player's source, capped at 1000 passes;
		// the sleep gives the background download of 100's file real time.
		for (int i = 0; i < 1000 && n.isAllPlaying; i++) {
			if (Utils.mediaPlayer != null) // null while 100's file (in no zip) downloads on a thread
				played.add(shadowOf(Utils.mediaPlayer).getDataSource());
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
			Thread.sleep(2);
		}
		assertFalse(n.isAllPlaying);
		// The last sound is recorded after the loop, which stops as soon as play-all ends.
		played.add(shadowOf(Utils.mediaPlayer).getDataSource());
		// 101 distinct sources, one for each number, ending with 100 × 20 = 2000.
		assertEquals(101, played.size());
		assertPlayed(2000);
	}

	/** Play-all waits its 1 s pause after each sound with the screen live; a stop pressed in the pause ends it. */
	@Test
	public void learnNumbersPlayAllPausesBetweenItemsAndAStopInThePauseHolds() throws Exception {
		tap(StringUtils.getStringLearnNumbers());
		LearnNumberViewController n = (LearnNumberViewController) top();
		top().getView().findViewById(R.id.button_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_play_all).performClick();
		// After 0's sound, the 1 s pause passes before 1 plays sentence audio 20.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000)); // the sound of 0 ends
		assertPlayed(0);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertPlayed(20);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		// Stopped during the pause after 1's sound, so when the pause ends nothing plays and the
		// player is gone.
		n.startStopPlayAll();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(Utils.mediaPlayer);
	}

	/** The same for the letters: play-all from the grid flips to the letters, then pauses 1 s after each sound. */
	@Test
	public void alphabetPlayAllPausesBetweenLettersAndAStopInThePauseHolds() throws Exception {
		tap(a.getString(R.string.menu_alphabet));
		AlphabetMenuViewController m = (AlphabetMenuViewController) top();
		top().getView().findViewById(R.id.button_switch).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_play_all).performClick();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000)); // the flip
		assertEquals(elFile("alphabet_EL01.mp3"), shadowOf(Utils.mediaPlayer).getDataSource());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000)); // the sound ends
		// During the pause after the sound, the player still holds letter 01.
		assertEquals(elFile("alphabet_EL01.mp3"), shadowOf(Utils.mediaPlayer).getDataSource());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(elFile("alphabet_EL02.mp3"), shadowOf(Utils.mediaPlayer).getDataSource());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
		m.startStopPlayAll();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(Utils.mediaPlayer);
	}

	@Test
	public void readingTestRunsToItsEndMarksAnswersAndSavesTheScore() throws Exception {
		tap(a.getString(R.string.menu_numbers_reading));
		ReadingComprehensionViewController r = (ReadingComprehensionViewController) top();
		TextView[] options = {r.option1, r.option2, r.option3, r.option4};
		for (int q = 0; q < 10; q++) {
			// Question q shows q+1 of 10 in the title and the row's third column on top.
			assertEquals((q + 1) + "/10", r.titleTextView.getText().toString());
			assertEquals(r.testData.get(q)[2], r.topTextView.getText().toString());
			// Only the first question also gets a wrong answer; the next place modulo 4 is never
			// the right one.
			if (q == 0)
				answer(options[(r.correctIndex + 1) % 4], R.drawable.button_fill_in_the_blank_background_error, () -> r.isBusy);
			answer(options[r.correctIndex], R.drawable.button_fill_in_the_blank_background_success, () -> r.isBusy);
		}
		// 10 right and 1 wrong: 10 / 11 is 90.9, saved as 91 %.
		assertEquals("10", r.successCountVirew.getText().toString());
		assertEquals("1", r.errorCountVirew.getText().toString());
		saveScore("Reader", "91 %");
	}

	@Test
	public void listeningTestAsksToListenFirstThenRunsToItsEndAndSavesTheScore() throws Exception {
		tap(a.getString(R.string.menu_numbers_listening));
		ListeningComprehensionViewController l = (ListeningComprehensionViewController) top();
		TextView[] options = {l.option1, l.option2, l.option3, l.option4};
		// Answering before listening only shows a toast.
		options[0].performClick();
		assertEquals("Listen to the sound first.", ShadowToast.getTextOfLatestToast());
		for (int q = 0; q < 10; q++) {
			l.topImageButton.performClick();
			// Waits up to 500 × 10 ms for the player, since number 100's file comes from the
			// server.
			for (int i = 0; i < 500 && Utils.mediaPlayer == null; i++) { // 100's file (in no zip) downloads on a thread
				Thread.sleep(10);
				shadowOf(getMainLooper()).idle();
			}
			// The question's number, from column 0, times 20 gives the file that plays.
			assertPlayed(Integer.parseInt(l.testData.get(q)[0]) * 20);
			idle();
			if (q == 0)
				answer(options[(l.correctIndex + 1) % 4], R.drawable.button_fill_in_the_blank_background_error, () -> l.isBusy);
			answer(options[l.correctIndex], R.drawable.button_fill_in_the_blank_background_success, () -> l.isBusy);
		}
		saveScore("Listener", "91 %");
	}

	/** A short feedback sound: the answer stays shown for the rest of its 3 s, then the next question; after an offline prompt answers still count. */
	@Test
	public void listeningAnswerStaysItsPauseAndAnswersCountAfterAnOfflinePrompt() throws Exception {
		// Feedback sounds last 500 ms here, shorter than the answer's 3 s pause.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		tap(a.getString(R.string.menu_numbers_listening));
		ListeningComprehensionViewController l = (ListeningComprehensionViewController) top();
		TextView[] options = {l.option1, l.option2, l.option3, l.option4};
		l.topImageButton.performClick();
		// Waits until the controller marks the sound as heard.
		for (int i = 0; i < 500 && !l.isListened; i++) { // 100's file (in no zip) downloads on a thread
			Thread.sleep(10);
			idle();
		}
		options[l.correctIndex].performClick();
		// At 500 ms the feedback has ended but the answer is still shown; at 3000 ms question 2
		// appears with an empty bottom line.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); // the feedback sound ends
		assertEquals("1/10 " + l.testData.get(0)[1], l.titleTextView.getText() + " " + l.bottomTextView.getText());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("2/10 ", l.titleTextView.getText() + " " + l.bottomTextView.getText());
		offline();
		// Offline and with the next question's file deleted, its sound cannot play, so a go-online
		// toast shows instead.
		FileUtils.getLocalFile(a, Integer.parseInt(l.testData.get(1)[0]) * 20).delete();
		l.topImageButton.performClick();
		assertEquals(a.getString(R.string.message_go_online), ShadowToast.getTextOfLatestToast());
		// The answer after that prompt still counts and moves on to question 3.
		options[l.correctIndex].performClick();
		idle();
		assertEquals("3/10", l.titleTextView.getText().toString());
	}

	/** Answered offline without its sound file: the answer stays shown for 3 s, then the next question; later answers still count. */
	@Test
	public void readingAnswerOfflineStaysItsPauseAndLaterAnswersCount() throws Exception {
		tap(a.getString(R.string.menu_numbers_reading));
		ReadingComprehensionViewController r = (ReadingComprehensionViewController) top();
		TextView[] options = {r.option1, r.option2, r.option3, r.option4};
		offline();
		// Question 1's sound file is removed while offline, so the answer plays nothing yet stays
		// shown for 3 s.
		FileUtils.getLocalFile(a, Integer.parseInt(r.testData.get(0)[0]) * 20).delete();
		options[r.correctIndex].performClick();
		shadowOf(getMainLooper()).idle();
		assertEquals("1/10 " + r.testData.get(0)[1], r.titleTextView.getText() + " " + r.bottomTextView.getText());
		idle();
		assertEquals("2/10 ", r.titleTextView.getText() + " " + r.bottomTextView.getText());
		options[r.correctIndex].performClick();
		idle();
		assertEquals("3/10", r.titleTextView.getText().toString());
	}

	void offline() {
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void alphabetShowsTheLettersPlaysOneFlipsToTheGridAndItsQuizMarksPicks() throws Exception {
		tap(a.getString(R.string.menu_alphabet));
		AlphabetMenuViewController m = (AlphabetMenuViewController) top();
		// The screen opens on child 1, the grid of 24 letters; tapping letter index 1 flips to
		// child 0, the card of beta.
		assertEquals(1, m.alphabetViewAnimator.getDisplayedChild());
		assertEquals(24, m.gridView.getAdapter().getCount());
		m.gridView.getAdapter().getView(1, null, m.gridView).performClick();
		idle();
		assertEquals(0, m.alphabetViewAnimator.getDisplayedChild());
		View card = m.viewFlow.getSelectedView();
		// Only the card text before "Previous" is compared.
		assertEquals("Β β - Beta [v]\n", TestApp.texts(card).split("Previous")[0]);
		ImageView picture = card.findViewById(R.id.list_image);
		assertTrue(FileUtils.getFiftyLangFile(a, "EL", "alphabet_EL24c.png").exists());
		// The bitmap width shows the downloaded picture is the one shown.
		assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()); // the downloaded 64 px picture
		// Clicking the picture plays letter 2's sound.
		picture.performClick();
		assertEquals(elFile("alphabet_EL02.mp3"), shadowOf(Utils.mediaPlayer).getDataSource());
		click(R.id.button_switch);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_toggle_view).performClick();
		idle();
		assertEquals(1, m.alphabetViewAnimator.getDisplayedChild());

		// The quiz on tab 2 refuses a tile until the sound is heard.
		click(R.id.tab_2);
		click(R.id.relative_layout_1);
		assertEquals("Listen to the sound first.", ShadowToast.getTextOfLatestToast());
		click(R.id.top_image_button);
		View[] tiles = {m.relativeLayout1, m.relativeLayout2, m.relativeLayout3, m.relativeLayout4};
		int right = m.correctWordIndex;
		ImageView[] pictures = {m.imageView1, m.imageView2, m.imageView3, m.imageView4};
		assertEquals(elFile(m.ids[right]), shadowOf(Utils.mediaPlayer).getDataSource()); // the letter heard is the right tile's
		// The right tile's picture tag is the letter's file name with .mp3 replaced by a.png.
		assertEquals(m.ids[right].replace(".mp3", "a.png"), pictures[right].getTag());
		// A wrong tile turns red, the right one green, and each counter ends at 1.
		tiles[(right + 1) % 4].performClick();
		assertEquals(R.drawable.red_bordered_background_gray, shadowOf(tiles[(right + 1) % 4].getBackground()).getCreatedFromResId());
		idle();
		tiles[right].performClick();
		assertEquals(R.drawable.green_bordered_background_gray, shadowOf(tiles[right].getBackground()).getCreatedFromResId());
		assertEquals(1, m.correctPressed);
		assertEquals(1, m.inCorrectPressed);
	}

	@Test
	public void ruleNumberNPlaysSentenceAudioNTimes20() throws Exception {
		tap(StringUtils.getStringLearnNumbers());
		LearnNumberViewController n = (LearnNumberViewController) top();
		// Column 0 holds 0 to 100 in row order.
		for (int i = 0; i <= 100; i++) // play all walks the rows as numbers 0..100
			assertEquals(Integer.toString(i), n.wordlists.get(i)[0]);
		// A listener built for "13" plays 13 × 20 = 260.
		n.new PlayClickListener("13").onClick(null);
		assertPlayed(260);
		// Number 100 maps to file 2000 and so to sentences/EL/EL2000.mp3 on the server.
		assertEquals(Constants.BASE_URL + "sentences/EL/EL2000.mp3", Constants.getLessonFileURL(100 * 20));
		back();
		tap(a.getString(R.string.menu_numbers_reading));
		((ReadingComprehensionViewController) top()).playNumberFile(42, null);
		assertPlayed(840);
		back();
		tap(a.getString(R.string.menu_numbers_listening));
		((ListeningComprehensionViewController) top()).playNumberFile(99, null);
		assertPlayed(1980);
	}

	@Test
	public void ruleAQuestionShowsItsNumberAtTheDrawnPlaceAndRows10_20_30LaterAsTheOthers() {
		tap(a.getString(R.string.menu_numbers_reading));
		ReadingComprehensionViewController r = (ReadingComprehensionViewController) top();
		TextView[] options = {r.option1, r.option2, r.option3, r.option4};
		// The reading question shows the answer's digits on top and its word at the correct place.
		assertEquals(r.testData.get(0)[0], r.topTextView.getText().toString()); // the digits of the answer
		assertEquals(r.testData.get(0)[1], options[r.correctIndex].getText().toString());
		// Each call sets question c and answer place p, then reads the options the controller
		// builds.
		assertChoice(r.testData, (count, place) -> {
			r.count = count;
			r.correctIndex = place;
			return r.getCurrentData();
		});
		back();
		tap(a.getString(R.string.menu_numbers_listening));
		ListeningComprehensionViewController l = (ListeningComprehensionViewController) top();
		assertChoice(l.testData, (count, place) -> {
			l.count = count;
			l.correctIndex = place;
			return l.getCurrentData();
		});
	}

	/** 40 different numbers; question c with the answer at place p shows row c there and rows c+10, c+20, c+30 in order around it. */
	static void assertChoice(List<String[]> data, BiFunction<Integer, Integer, List<String[]>> options) {
		Set<String> numbers = new HashSet<>();
		for (String[] row : data)
			numbers.add(row[0]);
		// 40 distinct numbers in column 0 means the 40 rows differ.
		assertEquals(40, numbers.size());
		for (int c = 0; c < 10; c++)
			for (int p = 0; p < 4; p++) {
				// Copied so removing place p leaves the other three; for c = 3, p = 2 the options
				// are rows 13, 23, 3, 33.
				List<String[]> shown = new ArrayList<>(options.apply(c, p));
				assertSame(data.get(c), shown.remove(p));
				assertEquals(Arrays.asList(data.get(c + 10), data.get(c + 20), data.get(c + 30)), shown);
			}
	}

	/** Clicks an option, checks its mark, then lets its sound and pause run out. */
	void answer(View option, int mark, BooleanSupplier busy) throws Exception {
		option.performClick();
		assertEquals(mark, shadowOf(option.getBackground()).getCreatedFromResId());
		// Up to 500 passes of one 3 s idle each, stopping once not busy or when the name dialog
		// shows.
		for (int i = 0; i < 500 && busy.getAsBoolean() && !nameAsked(); i++) {
			idle();
			Thread.sleep(10); // for 100's file
		}
	}

	boolean nameAsked() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The name dialog is the showing alert whose view is an EditText.
		return d != null && d.isShowing() && shadowOf(d).getView() instanceof EditText;
	}

	/** The name dialog refuses an empty name, then saves the score under a name. */
	void saveScore(String name, String score) {
		assertTrue(nameAsked());
		AlertDialog d = TestApp.enterName(a, name);
		// Saving closes the dialog; the score is read from the scores table by that name.
		assertFalse(d.isShowing());
		assertEquals(score, a.getDatabaseAccessor().queryString("SELECT score FROM scores WHERE name = ?", name));
	}

	/** The player plays sentence audio fileNo of EL, downloaded. */
	void assertPlayed(int fileNo) {
		// The file for fileNo must be downloaded and non-empty, and be the player's current
		// source.
		File file = FileUtils.getLocalFile(a, fileNo);
		assertTrue(file.length() > 0);
		assertEquals(elFile(file.getName()), shadowOf(Utils.mediaPlayer).getDataSource());
	}

	DataSource elFile(String name) {
		// The absolute path in the EL folder, in the form the shadow player reports its source.
		return DataSource.toDataSource(FileUtils.getFiftyLangFile(a, "EL", name).getAbsolutePath());
	}

	AbstractViewController top() {
		return TestApp.top(a);
	}

	void tap(String label) {
		TestApp.tapRow((ListView) top().getView().findViewById(R.id.list_view), label);
		idle();
	}

	void back() {
		a.onBackPressed();
		idle();
	}

	void click(int id) {
		top().getView().findViewById(id).performClick();
		idle();
	}

	static void idle() {
		// 3000 ms is one sound's length under start()'s media info.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
	}
}
