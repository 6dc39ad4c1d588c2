/*
 * Exercises the vocabulary screens and games through the tab stack of one activity, started as a
 * returning EN speaker learning EL once its downloads finish. tap finds the first ListView under
 * the top screen and clicks the row showing a label; click clicks one view of the top screen. Both
 * then run the main looper for 300 ms so posted steps and animations settle. rounds plays a whole
 * comprehension test. The checks read the controllers' fields, the shadow media player's data
 * source, and the latest dialogs and toasts.
 */
package com.miletor.el;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.utils.FileUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractViewController;
import com.miletor.viewcontrollers.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: vocabulary and its games, used from the main menu as a returning user (EN speaker learning EL). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VocabularyTest {

	FiftyLanguagesActivity a;

	/** Starts the app with the content server and waits for its vocabulary downloads; tasks and sounds run at once. */
	@Before
	public void start() throws Exception {
		// Running AsyncTasks inline makes each database load finish inside the click that starts
		// it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every source gets a 100 ms duration and no preparation delay, so the shadow player can
		// prepare any file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		TestApp.startContentServer();
		a = TestApp.startWithLanguages();
		// Setup fails if the queued downloads take more than 60 s; no fresh executor is installed
		// afterwards.
		a.downloadExecutor.shutdown();
		assertTrue(a.downloadExecutor.awaitTermination(60, TimeUnit.SECONDS));
	}

	@Test
	public void slidesPageThroughTheWordsWithPictureTextAndAudio() {
		topic("Slides");
		VocabularyWordsSlidesViewController s = (VocabularyWordsSlidesViewController) top();
		// Grid tile 1 is the second word, so the page must be banana and its sound
		// ELvocab_0002.mp3. Opening it shows animator child 0; button_switch later shows child 1.
		s.gridAdapter.getView(1, null, s.gridView).performClick();
		idle();
		assertEquals(0, s.mainViewAnimator.getDisplayedChild());
		View page = s.viewFlow.getSelectedView();
		// The page lists the word, its romanisation and the English meaning, one per line.
		assertTrue(TestApp.texts(page).startsWith("η μπανάνα\ni banána\nbanana\n"));
		assertNotNull(((ImageView) page.findViewById(R.id.list_image)).getDrawable());
		page.findViewById(R.id.list_image).performClick();
		assertPlayed("ELvocab_0002.mp3");
		page.findViewById(R.id.button_next).performClick();
		assertTrue(TestApp.texts(s.viewFlow.getSelectedView()).contains("orange"));
		click(R.id.button_switch);
		assertEquals(1, s.mainViewAnimator.getDisplayedChild());
	}

	@Test
	public void wordListShowsTheWordsAndPlaysThem() {
		topic("Word list");
		ListView list = list(top().getView());
		// The topic has ten rows; row 0 is word 1, whose sound is ELvocab_0001.mp3.
		assertEquals(10, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("το μήλο\nto mílo\napple\n", TestApp.texts(row));
		row.findViewById(R.id.clickable_view).performClick();
		assertPlayed("ELvocab_0001.mp3");
	}

	@Test
	public void readingTestRunsTenRoundsMarksAnswersAndScores() {
		topic("Reading comprehension");
		VocabularyReadingComprehensionViewController r = (VocabularyReadingComprehensionViewController) top();
		// Every score asserted in this class equals n right answers out of n+1 clicks, truncated:
		// 10 of 11 gives 90 here, and 4 of 5 gives 80 below.
		rounds(10, 90, () -> r.correctWordIndex, null);
	}

	@Test
	public void listeningTestAsksToListenFirstThenRunsTenRounds() {
		topic("Listening comprehension");
		VocabularyListeningComprehensionViewController l = (VocabularyListeningComprehensionViewController) top();
		click(R.id.relative_layout_1);
		assertEquals("Listen to the sound first.", ShadowToast.getTextOfLatestToast());
		// Tapping the top image button before each round plays the word; a tile tapped before any
		// listening only gives the toast checked above.
		rounds(10, 90, () -> l.correctWordIndex, () -> click(R.id.top_image_button));
	}

	/** A topic of four words: both tests end after four rounds with the score; a tile speaks its word whatever the locale's digits. */
	@Test
	public void comprehensionTestsOfAShortTopicEndAfterItsWords() {
		// Deleting the words above id 4 leaves topic 1 with four words, so both tests end after
		// four rounds.
		a.getDatabaseAccessor().db.execSQL("DELETE FROM vocab_words WHERE topic_id = ? AND id > ?", new Object[]{1, 4});
		topic("Reading comprehension");
		VocabularyReadingComprehensionViewController r = (VocabularyReadingComprehensionViewController) top();
		rounds(4, 80, () -> r.correctWordIndex, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The listening test runs under an Arabic (Egypt) default locale. The expected name is
		// formatted with Locale.ENGLISH, so its digits are always ASCII. The finally block
		// restores the old default for later tests.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ar", "EG"));
		try {
			tap("Listening comprehension");
			VocabularyListeningComprehensionViewController l = (VocabularyListeningComprehensionViewController) top();
			rounds(4, 80, () -> l.correctWordIndex, () -> click(R.id.top_image_button));
			// The id of the correct word is padded to four digits; id 3 gives ENvocab_0003.mp3 in
			// the EN folder.
			String word = String.format(Locale.ENGLISH, "ENvocab_%04d.mp3", Integer.parseInt(l.ids[l.correctWordIndex]));
			assertEquals(DataSource.toDataSource(FileUtils.getFiftyLangFile(a, "EN", word).getAbsolutePath()), shadowOf(Utils.mediaPlayer).getDataSource());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Play-all of a lesson's word list waits the pause between words on the looper, and a stop in the pause ends it. */
	@Test
	public void wordListPlayAllPausesBetweenWordsWithoutBlockingAndStopsInThePause() throws Exception {
		tap("Lessons");
		// The first lesson index row, then the first lesson of its grid, lead to that lesson's
		// word list.
		tapFirst(((LessonIndexsViewController) top()).listView);
		tapFirst(((LessonListViewController) top()).gridView);
		tap("Word list");
		WordListViewController w = (WordListViewController) top();
		// One-byte files at local indices 0 to 2 give play-all a path to set as each data source.
		for (int i = 0; i < 3; i++)
			Files.write(FileUtils.getLocalFile(a, i).toPath(), new byte[]{1});
		w.startStopPlayAll();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Timing: at 150 ms file 0 is the source, 1000 ms later file 1 is, and 150 ms after that
		// play-all is toggled off. A further 1000 ms passes with no third file set, leaving
		// Utils.mediaPlayer null.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(DataSource.toDataSource(FileUtils.getLocalFile(a, 0).getAbsolutePath()), shadowOf(Utils.mediaPlayer).getDataSource());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(DataSource.toDataSource(FileUtils.getLocalFile(a, 1).getAbsolutePath()), shadowOf(Utils.mediaPlayer).getDataSource());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
		w.startStopPlayAll();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(Utils.mediaPlayer);
	}

	/** The topics load in the background; the rows reach the list only with its adapter, even when a configuration change sets one meanwhile. */
	@Test
	public void topicsReachAnAttachedAdapterOnlyOnTheMainThread() {
		List<Runnable> background = new ArrayList<>();
		// Collecting the background runnables instead of running them keeps the topic load pending
		// while onConfigurationChanged runs.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		tap("Vocabulary");
		VocabularyTopicsViewController t = (VocabularyTopicsViewController) top();
		t.onConfigurationChanged(a.getResources().getConfiguration());
		// A copy is iterated in case a task queues another. After the background work alone the
		// adapter still has 0 rows; only idling the looper delivers the 4 topics.
		new ArrayList<>(background).forEach(Runnable::run);
		assertEquals(0, t.listView.getAdapter().getCount());
		idle();
		assertEquals(4, t.listView.getAdapter().getCount());
	}

	@Test
	public void otherLanguagePopupShowsTheTopicInThatLanguage() {
		tap("Vocabulary");
		ListView list = list(top().getView());
		// Row 0's other-languages button opens a dialog whose second flag is DE; tapping that flag
		// shows the topic in German.
		list.getAdapter().getView(0, null, list).findViewById(R.id.other_languages_button).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("DE", ((TextView) d.findViewById(R.id.tv_code_2)).getText().toString());
		d.findViewById(R.id.view_flag_2).performClick();
		assertEquals("Obst", ((TextView) d.findViewById(R.id.tv_other_language)).getText().toString());
		assertTrue(d.findViewById(R.id.tv_other_language).isShown());
	}

	@Test
	public void findTheMissingRunsRoundsWithTheSettingsSavedOnItsSettingsScreen() {
		tap("Vocabulary games");
		tap("Find the missing one");
		click(R.id.button_settings);
		FindMissingSettingsViewController s = (FindMissingSettingsViewController) top();
		// Progress 10, 0 and 0 are saved with their three buttons. Back returns to the game: three
		// items, two test items, mode 1, and no third option view. The two remaining options make
		// the correct index 0 or 1.
		s.seekBarNumberOfImages.setProgress(10);
		click(R.id.button_save_number_of_images);
		s.seekBarNumberOfOptions.setProgress(0);
		click(R.id.button_save_number_of_options);
		s.seekBarNumberOfSecs.setProgress(0);
		click(R.id.button_save_number_of_secs);
		a.onBackPressed();
		idle();
		FindMissingViewController f = (FindMissingViewController) top();
		assertEquals(3, f.items.size());
		assertEquals(2, f.testItems.size());
		assertEquals(1, f.mode);
		assertEquals(View.GONE, f.optionView3.getVisibility());
		// Three items and two test items yield four distinct word ids, so the two lists share one
		// word.
		Set<String> ids = new HashSet<>();
		for (FindMissingViewController.ListItem i : f.items) ids.add(i.wordId);
		for (FindMissingViewController.ListItem i : f.testItems) ids.add(i.wordId);
		assertEquals(4, ids.size());
		(f.listCorrectIndex == 0 ? f.optionView1 : f.optionView2).performClick();
		idle();
		assertEquals("01 00", f.scoreView.getText().toString());
	}

	@Test
	public void catchTheWordRunsItsRoundsAndItsSettingsChangeTheRoundsAndResetIt() {
		CatchTheWordViewController g = catchTheWord();
		click(R.id.button_settings);
		((CatchTheWordPreferencesViewController) top()).seekBarNumberOfRounds.setProgress(0);
		click(R.id.button_save_number_of_rounds);
		a.onBackPressed();
		idle();
		assertSame(g, top());
		assertEquals(2, g.totalNumbeOfRound);
		int[] containers = {R.id.container_1, R.id.container_2, R.id.container_3, R.id.container_4};
		// The fade-in listener is read from the animation's private mListener field. Starting it
		// twice checks that the first sound player is ended before another begins.
		Animation.AnimationListener fadeIn = ReflectionHelpers.getField(g.animationFadeIn, "mListener");
		fadeIn.onAnimationStart(g.animationFadeIn);
		MediaPlayer sound = g.mediaPlayer;
		fadeIn.onAnimationStart(g.animationFadeIn);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		boolean wrongGiven = false;
		// At most 2000 steps run, stopping once an alert dialog shows. The panel at child 1 is
		// dismissed with tv_start so play goes on.
		for (int i = 0; i < 2000 && !(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++) {
			if (g.mainViewAnimator.getDisplayedChild() == 1)
				click(R.id.tv_start);
			// In the answer phase, the first answer goes to the container after the right one and
			// every later answer to the right one. That makes exactly one failure.
			if (g.animationIndex == 4 && !g.isAnswerGiven && g.layoutWord.getVisibility() == View.VISIBLE) {
				int right = 0;
				// A word's [0] is its topic, and topiocs holds the containers' topics in order, so
				// right ends as the container index.
				while (!g.words.get(g.currentWordIndex)[0].equals(g.topiocs.get(right)[0]))
					right++;
				click(containers[wrongGiven ? right : (right + 1) % 4]);
				wrongGiven = true;
			}
			idle();
		}
		assertEquals(9, g.successCount);
		assertEquals("1", g.tvFailoureCount.getText().toString());
		assertEquals(1, g.round);
	}

	@Test
	public void ruleRandomWordsAndTopicsAreChosenWithoutRepeats() {
		topic("Reading comprehension");
		VocabularyReadingComprehensionViewController r = (VocabularyReadingComprehensionViewController) top();
		Set<String> words = new HashSet<>();
		// Ten distinct words and four distinct choices; the correct choice is the first item's id.
		for (VocabularyReadingComprehensionViewController.ListItem i : r.items) words.add(i.id);
		assertEquals(10, words.size());
		assertEquals(4, new HashSet<>(Arrays.asList(r.ids)).size());
		assertEquals(r.items.get(0).id, r.ids[r.correctWordIndex]);
		r.back(3);
		CatchTheWordViewController g = catchTheWord();
		Set<String> topics = new HashSet<>();
		// Four distinct topics; every word belongs to one of them, and the words carry five
		// distinct labels at [1].
		for (String[] t : g.topiocs) topics.add(t[0]);
		assertEquals(4, topics.size());
		Set<String> labels = new HashSet<>();
		for (String[] w : g.words) {
			assertTrue(topics.contains(w[0]));
			labels.add(w[1]);
		}
		assertEquals(5, labels.size());
	}

	@Test
	public void ruleCatchTheWordSettingsAreReadBackClamped() {
		// A stored 9 rounds reads back as 5. View option 2, sound off and language option 1 give
		// slidingViewShowingOption 2, no sound and EN.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("KEY_CATCH_THE_WORD_NUMBER_OF_ROUNDS_KEY", 9)
				.putInt("KEY_CATCH_THE_WORD_TOP_VIEW_OPTIONS", 2).putBoolean("KEY_CATCH_THE_WORD_SOUND_OPTION", false)
				.putInt("KEY_CATCH_THE_WORD_LANGUAGE_OPTIONS", 1).commit();
		CatchTheWordViewController g = catchTheWord();
		assertEquals(5, g.totalNumbeOfRound);
		assertEquals(2, g.slidingViewShowingOption);
		assertFalse(g.isSoundEnable);
		assertEquals("EN", g.languageCode);
		click(R.id.button_settings);
		CatchTheWordPreferencesViewController p = (CatchTheWordPreferencesViewController) top();
		assertEquals("5", p.currentValueNumberOfRounds.getText().toString());
		// The settings screen must show the same values as checked radio buttons.
		for (int id : new int[]{R.id.rb_text_only, R.id.rb_sound_off, R.id.rb_native_language})
			assertTrue(((RadioButton) p.getView().findViewById(id)).isChecked());
		// Choosing image only, sound on and the learning language, then going back, updates the
		// open game to 1, sound and EL.
		click(R.id.rb_image_only);
		click(R.id.rb_sound_on);
		click(R.id.rb_learning_language);
		a.onBackPressed();
		idle();
		assertEquals(1, g.slidingViewShowingOption);
		assertTrue(g.isSoundEnable);
		assertEquals("EL", g.languageCode);
	}

	/** n rounds: a wrong tile first (marked wrong), then the right one (marked right) each round; then the score. */
	void rounds(int n, int score, IntSupplier right, Runnable listen) {
		// The tiles and marks arrays are parallel: tile k shows its verdict in marks[k].
		int[] tiles = {R.id.relative_layout_1, R.id.relative_layout_2, R.id.relative_layout_3, R.id.relative_layout_4};
		int[] marks = {R.id.ind_img_1, R.id.ind_img_2, R.id.ind_img_3, R.id.ind_img_4};
		for (int round = 0; round < n; round++) {
			if (listen != null)
				listen.run();
			// The correct index is read anew each round, after listening.
			int c = right.getAsInt();
			if (round == 0) {
				// Only round 0 takes a wrong tap: for correct index 3 it goes to tile 0, since
				// (3+1)%4 = 0.
				top().getView().findViewById(tiles[(c + 1) % 4]).performClick();
				assertMark(marks[(c + 1) % 4], R.drawable.icon_no);
				idle();
			}
			top().getView().findViewById(tiles[c]).performClick();
			assertMark(marks[c], R.drawable.icon_yes);
			idle();
		}
		assertEquals("Your score: " + score + " / 100", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	CatchTheWordViewController catchTheWord() {
		tap("Vocabulary games");
		tap("Catch the word");
		return (CatchTheWordViewController) top();
	}

	void topic(String row) {
		tap("Vocabulary");
		tap("Fruit");
		tap(row);
	}

	/**
	 * Falls back to clicking the whole row when the row has no clickable_view.
	 */
	void tapFirst(AdapterView<?> list) {
		View row = list.getAdapter().getView(0, null, list);
		View c = row.findViewById(R.id.clickable_view);
		(c != null ? c : row).performClick();
		idle();
	}

	void assertMark(int id, int drawable) {
		// getCreatedFromResId gives the resource the image was set from, so icon_yes or icon_no
		// identifies the mark.
		assertEquals(drawable, shadowOf(((ImageView) top().getView().findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	void assertPlayed(String name) {
		String path = FileUtils.getFiftyLangFile(a, "EL", name).getAbsolutePath();
		assertTrue(new java.io.File(path).exists());
		assertEquals(DataSource.toDataSource(path), shadowOf(Utils.mediaPlayer).getDataSource());
	}

	AbstractViewController top() {
		return TestApp.top(a);
	}

	void tap(String label) {
		TestApp.tapRow(list(top().getView()), label);
		idle();
	}

	void click(int id) {
		top().getView().findViewById(id).performClick();
		idle();
	}

	static void idle() {
		// Advancing the clock 300 ms, not just idling, also runs posts delayed by up to that long.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static ListView list(View v) {
		// Searches depth-first and returns the first ListView, or null; tap then fails inside
		// tapRow.
		if (v instanceof ListView)
			return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null)
				return l;
		}
		return null;
	}
}
