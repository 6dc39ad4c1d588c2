/*
 * Walks the EL-for-EN lesson flow through Robolectric: the lessons menu, block and lesson lists,
 * and the six activities of lesson 1's menu, plus the study plan, progress sums and the id rules
 * behind them. Setup sets the language codes and grants recording before building the activity,
 * runs AsyncTasks inline and gives every media source a fixed duration so playback can start.
 * Helpers navigate by tapping adapter rows and draining the main looper; waitFor polls for work
 * that completes elsewhere, such as audio downloads. Each test run ends in finishWithName, which
 * checks the stored score and the lesson's progress.
 */
package com.miletor.el;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.FileUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractViewController;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.miletor.viewcontrollers.*;
import com.zalnotor.db.DatabaseAccessor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Lessons: block 1, lesson 1 and its six activities, the study plan, progress, and the id rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {
	FiftyLanguagesActivity a;

	@Before
	public void start() throws Exception {
		// Started before the activity so it is up when content is first requested.
		TestApp.startContentServer();
		Utils.init(RuntimeEnvironment.getApplication());
		// The codes are set before the activity is built so it opens on EL learned from EN.
		Utils.setLearingLanguageCode("EL");
		Utils.setUserNativeLanguageCode("EN");
		// Granted up front so the record button starts the recorder with no permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every data source reports a 100 ms duration and no preparation delay, so playback starts
		// without real audio.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		a = Robolectric.buildActivity(FiftyLanguagesActivity.class).setup().get();
		// Drains work posted during startup so the main menu is on top.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(BooleanSupplier c) throws Exception {
		// At most 500 rounds of 20 ms, about 10 seconds; the final assert makes a timeout fail the
		// test.
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(c.getAsBoolean());
	}

	boolean playing(File f) {
		// False when no player exists; otherwise the file's path, as a DataSource, must equal the
		// player's current one.
		return Utils.mediaPlayer != null && DataSource.toDataSource(f.getAbsolutePath()).equals(shadowOf(Utils.mediaPlayer).getDataSource());
	}

	DatabaseAccessor db() {
		return a.getDatabaseAccessor();
	}

	AbstractViewController top() {
		return TestApp.top(a);
	}

	void back() {
		a.onBackPressed();
		idle();
	}

	/** Taps row i of a list or grid the way its adapter wires it. */
	void tap(AdapterView<?> list, int i) {
		// Adapters may wire the click on a clickable_view child rather than on the row, so that
		// child is clicked when present.
		View row = list.getAdapter().getView(i, null, list);
		View c = row.findViewById(R.id.clickable_view);
		(c != null ? c : row).performClick();
		idle();
	}

	/** Main menu row with that label. */
	void menu(int label) {
		// Expects the main menu on top; every row whose label matches is tapped.
		ExtrasMenuViewController m = (ExtrasMenuViewController) top();
		for (int i = 0; i < m.items.size(); i++)
			if (m.items.get(i).lable.equals(a.getString(label))) tap(m.listView, i);
	}

	/** Lessons, block 001-010, lesson 1, then the lesson menu's row. */
	@SuppressWarnings("unchecked")
	<T> T open(int row) {
		// Row 0 of the index is block 001-010 and cell 0 of its grid is lesson 1.
		menu(R.string.menu_lessons);
		tap(((LessonIndexsViewController) top()).listView, 0);
		tap(((LessonListViewController) top()).gridView, 0);
		LessonOptionsViewController o = (LessonOptionsViewController) top();
		assertEquals("People", o.titleTextView.getText().toString());
		// The lesson menu row picks the activity: 0 sentence list, 1 flash cards, 2 multiple
		// choice, 3 written test, 4 fill in the blank, 5 word order.
		tap(o.listView, row);
		return (T) top();
	}

	Button button(ViewGroup g, Predicate<String> p) {
		// Hidden buttons are skipped, so only buttons still on screen can be picked.
		for (int i = 0; i < g.getChildCount(); i++)
			if (g.getChildAt(i) instanceof Button && g.getChildAt(i).getVisibility() == View.VISIBLE && p.test(((Button) g.getChildAt(i)).getText().toString()))
				return (Button) g.getChildAt(i);
		// Fails the test when no visible button's text passes the predicate.
		throw new AssertionError("no button");
	}

	/** The end of a test with one wrong answer: an empty name is refused, a name saves the rounded score; the lesson list shows the progress. */
	void finishWithName(String name, int right) {
		TestApp.enterName(a, name);
		// One wrong answer means right of right + 1: 9 right gives round(900 / 10) = 90, stored as
		// "90 %".
		assertEquals(Math.round(right * 100.0 / (right + 1)) + " %", db().queryString("SELECT score FROM scores WHERE name = ?", name));
		assertTrue(top() instanceof LessonOptionsViewController);
		back();
		// Column 5 of lesson 1 is its progress, "20" after one finished test.
		assertEquals("20", ((LessonListViewController) top()).lessons.get(0)[5]);
	}

	@Test
	public void purchaseIsOfferedOnEveryThirdCountAndStaysUnpaid() {
		menu(R.string.menu_lessons);
		// This opening shows no offer; the next one does.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		back();
		menu(R.string.menu_lessons);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the offer completes no purchase in the test, so the app stays unlicensed.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(a.isLicensed());
	}

	@Test
	public void sentenceListPlaysAndPronunciationIsRecorded() throws Exception {
		WordListViewController w = open(0);
		// 21 rows for the lesson's 20 sentences; row 1 holds the first sentence, whose audio is
		// local file 0.
		assertEquals(21, w.adap.getCount());
		View row = w.adap.getView(1, null, w.listView);
		assertEquals("Είμαι άντρας.", ((TextView) row.findViewById(R.id.top_word_text)).getText().toString());
		row.findViewById(R.id.play_sound_button).performClick();
		File f = FileUtils.getLocalFile(a, 0);
		// The file is fetched and played asynchronously, hence the wait before its length is
		// checked.
		waitFor(() -> playing(f));
		assertTrue(f.length() > 0);

		// The row is rebuilt after playback to reach a fresh record button.
		row = w.adap.getView(1, null, w.listView);
		row.findViewById(R.id.record_sound_button).performClick();
		CheckPronunciationDialog d = (CheckPronunciationDialog) ShadowDialog.getLatestDialog();
		assertEquals("Είμαι άντρας.", ((TextView) d.findViewById(R.id.learning_text_view)).getText().toString());
		d.playButton.performClick();
		assertTrue(playing(f));
		d.recordButton.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(d.recorder).getState());
		assertEquals(d.recordingFile.getAbsolutePath(), shadowOf(d.recorder).getOutputPath());
		// The second click stops recording and drops the recorder.
		d.recordButton.performClick();
		assertNull(d.recorder);
		d.playRecordingButton.performClick();
		assertTrue(playing(d.recordingFile));
	}

	@Test
	public void flashCardsFeedTheStudyPlan() throws Exception {
		FlashCardViewController c = open(1);
		// The title counts cards, starting at 1 of 20.
		assertEquals("1/20", c.titleTextView.getText().toString());
		c.showTextButton.performClick();
		assertEquals("Είμαι άντρας.", c.bottomTextView1.getText().toString());
		c.nextButton.performClick();
		c.nextButton.performClick();
		// Three toggles net to one save; the saved id "3" is the third card, reached after two
		// nexts.
		c.saveToggleButton.performClick();
		c.saveToggleButton.performClick();
		assertTrue(db().getStudyPlanLessonDataIds("EL", "EN").isEmpty());
		c.saveToggleButton.performClick();
		assertEquals(Arrays.asList("3"), db().getStudyPlanLessonDataIds("EL", "EN"));

		// Pops the first tab back to the main menu so the study plan row can be tapped.
		a.tabRootManagers.valueAt(0).back(9);
		menu(R.string.menu_study_plan);
		StudyPlanViewController p = (StudyPlanViewController) top();
		assertEquals(1, p.adap.getCount());
		View row = p.adap.getView(0, null, p.listView);
		assertEquals("Αυτός είναι παιδί.", ((TextView) row.findViewById(R.id.top_lesson)).getText().toString());
		row.findViewById(R.id.play_button).performClick();
		// The saved entry with id 3 plays local file 2.
		waitFor(() -> playing(FileUtils.getLocalFile(a, 2)));
		row.findViewById(R.id.del_button).performClick();
		// Deletion waits for the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, p.adap.getCount());
		assertTrue(db().getStudyPlanLessonDataIds("EL", "EN").isEmpty());
	}

	@Test
	public void multipleChoiceRunsToItsEnd() {
		McqViewController m = open(2);
		assertEquals(db().getAWordListData("EN", "1", m.wordlists.get(0)[0])[0], m.mcqData[0]);
		for (int q = 0; q < 10; q++) {
			m.showTextButton.performClick();
			Button[] b = { m.mcq1, m.mcq2, m.mcq3, m.mcq4 };
			// The first question is answered wrong with the next index mod 4, the rest right: 9
			// right and 1 wrong, matching finishWithName below.
			int pick = q == 0 ? (m.correctIndex + 1) % 4 : m.correctIndex;
			b[pick].performClick();
			// A wrong pick turns that button's text red.
			if (q == 0) assertEquals(Color.RED, b[pick].getCurrentTextColor());
			idle();
		}
		finishWithName("Ann", 9);
	}

	@Test
	public void writtenTestRunsToItsEnd() {
		WrittenTestViewController w = open(3);
		Button[] keys = { w.button01, w.button02, w.button03, w.button04, w.button05, w.button06, w.button07 };
		for (int card = 0; card < w.flashCardData.size(); card++) {
			while (w.currentCursorPosition < w.charReplacingPositions.length) {
				// k is the index of the character expected at the cursor; randomKeyPositions maps
				// it to the shuffled key showing it.
				int k = w.chars.indexOf(w.currentText.charAt(w.charReplacingPositions[w.currentCursorPosition]));
				if (card == 0 && w.errorCount == 0) {
					// Only once, on the first card's first position, the key for the next
					// character is pressed first to count one error.
					keys[w.randomKeyPositions[(k + 1) % w.chars.size()]].performClick();
					assertEquals("1", w.errorCountVirew.getText().toString());
				}
				keys[w.randomKeyPositions[k]].performClick();
			}
			// Next is pressed on every card but the last, which ends the test.
			if (card < w.flashCardData.size() - 1) w.nextButton.performClick();
		}
		finishWithName("Bo", w.successCount);
	}

	@Test
	public void fillInTheBlankRunsToItsEnd() {
		FillInTheBlankViewController f = open(4);
		for (boolean last = false; !last;) {
			// last is taken before answering because next advances currentIndex.
			last = f.currentIndex == f.wordlists.size() - 1;
			boolean wrong = f.currentIndex == 0;
			// When wrong is true this picks a button not holding the correct word; otherwise it
			// picks the correct one.
			button(f.layout, t -> wrong != t.equals(f.correctString)).performClick();
			// After the wrong pick the correct word is still chosen so the sentence completes.
			if (wrong) button(f.layout, t -> t.equals(f.correctString)).performClick();
			idle();
			f.nextButton.performClick();
			idle();
		}
		assertEquals("1", f.errorCountVirew.getText().toString());
		assertEquals(f.wordlists.size() - 1, f.successCount);
		finishWithName("Cy", f.successCount);
	}

	@Test
	public void fillInTheBlankBlanksTheWholeWord() {
		FillInTheBlankViewController f = open(4);
		// Column 3 is the native and column 8 the learning sentence of the first entry.
		f.wordlists.get(0)[3] = "Good morning! What a nice day.";
		f.wordlists.get(0)[8] = "Καλημέρα! Τι ωραία μέρα.";
		f.correctString = null;
		// The blank is chosen at random, so generation repeats up to 200 times until it picks
		// "μέρα".
		for (int i = 0; i < 200 && !"μέρα".equals(f.correctString); i++)
			f.generateData(0);
		// "μέρα" also sits inside "Καλημέρα", which stays intact; only the standalone word is
		// blanked.
		assertEquals("Καλημέρα! Τι ωραία ___.", f.modifiedTargetText);
	}

	@Test
	public void fillInTheBlankWithoutQuestionsSaysSo() throws Exception {
		// Lesson 1's first five sentences (sort_no 1 to 5) get the same one-word text; the test
		// expects the not-enough-material dialog.
		db().db.execSQL("UPDATE sentences SET text = ? WHERE language_id = " + DatabaseAccessor.LANG + " AND sort_no BETWEEN 1 AND 5", new Object[] { "Ναι.", "EL" });
		// From here AsyncTasks run on real daemon threads, so each screen is awaited before its
		// list is tapped; daemon threads do not keep the JVM alive.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		});
		menu(R.string.menu_lessons);
		waitFor(() -> ((LessonIndexsViewController) top()).listView.getAdapter() != null);
		tap(((LessonIndexsViewController) top()).listView, 0);
		waitFor(() -> ((LessonListViewController) top()).gridView.getAdapter() != null);
		tap(((LessonListViewController) top()).gridView, 0);
		tap(((LessonOptionsViewController) top()).listView, 4);
		String none = a.getString(R.string.not_enough_material);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && none.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void wordOrderRunsToItsEnd() {
		WordOrderingViewController o = open(5);
		for (boolean last = false; !last;) {
			last = o.currentIndex == o.wordlists.size() - 1;
			if (o.currentIndex == 0) {
				// A button whose word has no index list, or none at position 0, is a wrong first
				// pick and counts one error.
				button(o.layout, t -> o.stringIndexes.get(t) == null || !o.stringIndexes.get(t).contains(0)).performClick();
				assertEquals("1", o.errorCountVirew.getText().toString());
			}
			while (o.itemCount < o.totalItemsCount)
				button(o.layout, t -> o.stringIndexes.get(t) != null && o.stringIndexes.get(t).contains(o.itemCount)).performClick();
			// Once complete, the bottom text shows the learning sentence, column 8.
			assertEquals(o.wordlists.get(o.currentIndex)[8], o.bottomTextView.getText().toString());
			idle();
			o.nextButton.performClick();
			idle();
		}
		finishWithName("Di", o.successCount);
	}

	@Test
	public void progressSumsShowInListAndIndex() {
		open(1);
		db().setWrittenTestValue("EL", "1", 20);
		db().setWordOrderValue("EL", "2", 20);
		db().setWordOrderValue("EL", "2", 5);
		back();
		back();
		LessonListViewController l = (LessonListViewController) top();
		// Lesson 1's 40 is the written value 20 plus 20 from the flash-card visit; lesson 2 keeps
		// 20 after 5 is stored, so the lower value does not replace the higher.
		assertEquals(Arrays.asList("40", "20", "0"), Arrays.asList(l.lessons.get(0)[5], l.lessons.get(1)[5], l.lessons.get(2)[5]));
		assertEquals(40, ((RatingBar) l.adap.getView(0, null, l.gridView).findViewById(R.id.rating_bar)).getProgress());
		back();
		LessonIndexsViewController x = (LessonIndexsViewController) top();
		// The index row averages its block: (40 + 20) over ten lessons gives 6.
		assertEquals(6, ((RatingBar) x.adap.getView(0, null, x.listView).findViewById(R.id.rating_bar)).getProgress());
	}

	@Test
	public void idsReachTheirSentences() throws Exception {
		String[] card = db().getFlashCardData("2", "1", "2", "EN", "EL", true).get(4);
		// The fifth card of this query carries id 1205.
		assertEquals("1205", card[0]);
		// The multiple-choice id passed is 2 + 0 * 600 + 1 * 60 = 62, and its first field must
		// equal the card's column 1.
		assertEquals(card[1], db().getTestMCQ("2", "5", "" + (2 + 0 * 600 + 1 * 60), "EN", "EL")[0]);
		db().addToStudyPlan("EL", "EN", card[2], card[1], card[0]);
		menu(R.string.menu_study_plan);
		StudyPlanViewController p = (StudyPlanViewController) top();
		p.adap.getView(0, null, p.listView).findViewById(R.id.play_button).performClick();
		// The entry built from this card plays local file 24.
		waitFor(() -> playing(FileUtils.getLocalFile(a, 24)));
	}

	@Test
	public void offlinePlayLeavesThePlayButtonsEnabled() throws Exception {
		// Downloads from startup are finished first so they cannot refill the folder emptied
		// below.
		StartTest.finishDownloads(a); // the start's sentence zips
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// With the network off and local audio deleted, every play must fail.
		for (File f : FileUtils.getLocalFile(a, 0).getParentFile().listFiles())
			f.delete();
		open(1);
		for (int row = 1; row <= 3; row++) {
			if (row > 1) {
				back();
				tap(((LessonOptionsViewController) top()).listView, row);
			}
			Button play = top().getView().findViewById(R.id.play_button);
			play.performClick();
			idle();
			assertEquals(a.getString(R.string.message_go_online), ShadowToast.getTextOfLatestToast());
			// The failure shows the go-online toast and leaves the play button enabled.
			assertTrue(play.isEnabled());
		}
	}

	@Test
	public void adRowShowsTheAd() {
		menu(R.string.menu_lessons);
		LessonIndexsViewController x = (LessonIndexsViewController) top();
		// Once an ad is present, row 0 ends in a NativeAdView.
		x.unifiedNativeAd = new NativeAd();
		ViewGroup row = (ViewGroup) x.adap.getView(0, null, x.listView);
		assertTrue(row.getChildAt(row.getChildCount() - 1) instanceof NativeAdView);
	}

	@Test
	public void studyPlanReloadChangesTheListOnTheUiThread() {
		db().addToStudyPlan("EL", "EN", "Είμαι άντρας.", "I am a man.", "1");
		menu(R.string.menu_study_plan);
		StudyPlanViewController p = (StudyPlanViewController) top();
		assertEquals(1, p.adap.getCount());
		db().addToStudyPlan("EL", "EN", "Είμαι γυναίκα.", "I am a woman.", "2");
		p.loadData();
		// Laying out the list lets it take up the adapter change that loadData posted; idle then
		// runs it.
		p.listView.layout(0, 0, p.listView.getWidth(), p.listView.getHeight() - 1);
		idle();
		assertEquals(2, p.adap.getCount());
	}
}
