/*
 * Robolectric tests that drive the MP3 lesson screens of a started app through its view-controller
 * stack. They tap menu rows, let queued AsyncTask work run from a paused executor, then read
 * files, dialogs and player state back. The activity field and the executor are the shared state,
 * and setUp installs the executor before the app starts, so a download a screen begins waits until
 * run() or runAll(). open taps rows and lets each screen load. download builds on open to reach
 * the Download screen and drain all work, and play reaches the player list of one language pair.
 */
package com.miletor.el;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.android.utils.*;
import com.custom.tab.AbstractViewController;
import com.miletor.viewcontrollers.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.zip.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: MP3 lessons from the main menu (EN speaker learning EL), the delete-files screens and the phone receivers. */
@RunWith(RobolectricTestRunner.class)
public class Mp3Test {

	/**
	 * Set by started(); top(), list() and the resource strings all read through it.
	 */
	FiftyLanguagesActivity a;
	/** AsyncTask backgrounds wait here until run(), so a test can act while a download is pending. */
	PausedExecutorService tasks = new PausedExecutorService();

	@Before
	public void setUp() throws Exception {
		// Installed before the app starts, so the start's AsyncTasks and every later one queue
		// here instead of running.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Every data source reports 100 ms, so a lesson played in the play test ends once the
		// looper clock moves 200 ms.
		ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(100, 0));
		TestApp.startContentServer();
		// started() waits for the files the start fetches, so each test begins with them on disk.
		started(TestApp.startWithLanguages());
	}

	@Test
	public void downloadFetchesAndUnzipsWithProgressThenOnlyTheMissingBlock() throws Exception {
		// The Download screen's first download is only queued here, so its list and progress
		// dialog can be checked before it runs.
		open(R.string.menu_mp3_lessons, R.string.download);
		DownloadLessonsViewController d = (DownloadLessonsViewController) top();
		// The first row is the all-100 archive and row 2 the block 011 to 020, whose archive is
		// named by its last lesson, ENEL-020.zip.
		assertEquals(11, d.files.size());
		assertEquals("EN > EL  all 100 audios", d.files.get(0)[1]);
		assertArrayEquals(new String[]{Constants.BASE_URL + "lessons/ENEL-020.zip", "EN > EL  011 - 020"}, d.files.get(2));
		// Fetched before run(), since the dialog must already be showing while the task is still
		// queued.
		ProgressDialog p = progress();
		// Draining the queue downloads and extracts the first row's archive; the dialog ends at
		// 100 with the extracting message, and the screen returns to the MP3 menu.
		run();
		assertEquals(100, p.getProgress());
		assertEquals("Extracting EN > EL  all 100 audios", shadowOf(p).getMessage().toString());
		assertEquals(a.getString(R.string.extracted), message());
		assertEquals(100, lessons().length);
		assertEquals(Mp3MenuViewController.class, top().getClass());

		// Removing one lesson of block 011 to 020 makes that block the only one the Download
		// screen offers on reopening.
		FileUtils.deleteFile("LESSONS_ENEL015.mp3");
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("ar", "EG")); // a device whose digits are not ASCII
		// The finally restores the default locale even when opening the screen fails, so later
		// tests keep it.
		try {
			open(R.string.download);
		} finally {
			Locale.setDefault(locale);
		}
		List<String[]> offered = ((DownloadLessonsViewController) top()).files;
		assertEquals(1, offered.size());
		assertEquals(Constants.BASE_URL + "lessons/ENEL-020.zip", offered.get(0)[0]);
		run();
		assertEquals(100, lessons().length);
		// Both downloaded archives stay in the root folder after extraction.
		assertEquals("[ENEL-020.zip, ENEL-all.zip]", Arrays.toString(FileUtils.getFileList((dir, n) -> n.startsWith("ENEL"))));
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		open(R.string.menu_mp3_lessons, R.string.download);
		ProgressDialog p = progress();
		// Pressed while the download task is still queued, so the task sees the cancel when run()
		// lets it start.
		p.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run();
		assertFalse(p.isShowing());
		// No other alert appeared after the cancel: the latest alert is still the progress dialog,
		// and nothing was extracted.
		assertSame(p, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, lessons().length);
		assertEquals(Mp3MenuViewController.class, top().getClass());
	}

	@Test
	public void offlineShowsTheNoConnectionMessage() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected Wi-Fi network as the active network makes the screen report no
		// connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		open(R.string.menu_mp3_lessons, R.string.download);
		// The message is shown without queuing a download, so the later run() finds nothing to
		// fetch.
		assertEquals(a.getString(R.string.message_no_connection), message());
		assertEquals(Mp3MenuViewController.class, top().getClass());
		run();
		assertEquals(0, lessons().length);
	}

	@Test
	public void playListsLessonsByPairPlaysOneAndTheNextFollows() throws Exception {
		// Downloading once as an EN speaker, then again after switching the native language to DE,
		// leaves lessons for two pairs.
		download();
		Utils.setUserNativeLanguageCode("DE");
		download();
		open(R.string.listen);
		assertEquals("DE > EL\nEN > EL\n", TestApp.texts(list()));
		PlayLessonsViewController p = play("EN > EL");
		assertEquals(100, p.listView.getAdapter().getCount());
		assertEquals("Play\nEN > EL  001.mp3\nDelete\n", TestApp.texts(row(p, 0)));
		// The first click plays, the second pauses, leaving status 2, and the third resumes.
		row(p, 0).findViewById(R.id.play_button).performClick();
		assertEquals("LESSONS_ENEL001.mp3", p.playingFile);
		assertTrue(Utils.mediaPlayer.isPlaying());
		row(p, 0).findViewById(R.id.play_button).performClick();
		assertFalse(Utils.mediaPlayer.isPlaying());
		assertEquals(2, p.lessons.get(0).status);
		row(p, 0).findViewById(R.id.play_button).performClick();
		assertTrue(Utils.mediaPlayer.isPlaying());
		// Tapping another row switches playback: row 0 goes back to status 0 and row 1 takes
		// status 1.
		row(p, 1).performClick();
		assertEquals("LESSONS_ENEL002.mp3", p.playingFile);
		assertEquals(0, p.lessons.get(0).status);
		assertEquals(1, p.lessons.get(1).status);
		// 200 ms of looper time passes the 100 ms sound length, so completion resets the row's
		// status and clears playingFile.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, p.lessons.get(1).status);
		assertNull(p.playingFile);
	}

	@Test
	public void deleteOneLessonAfterConfirmingStopsItsPlayback() throws Exception {
		download();
		PlayLessonsViewController p = play("EN > EL");
		row(p, 0).findViewById(R.id.play_button).performClick();
		// Deleting the row that is playing asks first; confirming releases the player and leaves
		// 99 lessons, with 002 now first.
		row(p, 0).findViewById(R.id.del_button).performClick();
		confirm("Delete EN > EL  001.mp3?");
		assertNull(Utils.mediaPlayer);
		assertEquals(99, lessons().length);
		assertEquals("Play\nEN > EL  002.mp3\nDelete\n", TestApp.texts(row(p, 0)));
	}

	@Test
	public void deleteAudioFilesDeletesOneLanguageThenAllAfterConfirming() throws Exception {
		// The helper has already deleted English and then All by the time it returns.
		deleteEnglishThenAll(DeleteAudioFiles.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
		// The EN vocab-audio key must exist and hold false, since the default passed here is true.
		assertFalse(prefs.getBoolean(Constants.KEY_VOCAB_AUDIO_FILES_DOWNLOAD + "EN", true));
		assertFalse(prefs.contains(FiftyLanguagesActivity.KEY_ZIP_DOWNLOADED + "EL_sentences_01.zip"));
		// After All, no folder of EL, EN or DE remains.
		assertEquals(List.of(), FileUtils.listLanguageFolders(List.of("EL", "EN", "DE")));
	}

	@Test
	public void deleteZipFilesDeletesOneLanguageThenAllAfterConfirming() throws Exception {
		Activity d = deleteEnglishThenAll(DeleteZipFiles.class);
		// Only vocab_images.zip survives, as it belongs to no language (see the rules test).
		assertEquals("[vocab_images.zip]", Arrays.toString(FileUtils.getFileList((dir, n) -> true)));
		// With no lesson files left an alert says so, and confirming it finishes the activity.
		confirm(a.getString(R.string.no_lesson_files_in_sd_card));
		assertTrue(d.isFinishing());
	}

	@Test
	public void phoneReceiversStopPlayback() throws Exception {
		download();
		PlayLessonsViewController p = play("EN > EL");
		row(p, 0).findViewById(R.id.play_button).performClick();
		Context app = RuntimeEnvironment.getApplication();
		// A phone-state broadcast releases the player once run() has let the receiver's work
		// finish.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		run();
		assertNull(Utils.mediaPlayer);
		row(p, 1).findViewById(R.id.play_button).performClick();
		// An outgoing-call broadcast leaves the new playback running.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		run();
		assertNotNull(Utils.mediaPlayer);
		// Setting the call state to ringing releases the player with no run() needed.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNull(Utils.mediaPlayer);
	}

	@Test
	public void rulesZipNamesExtractionFileListsAndCancel() throws Exception {
		// A pair archive counts for its target language, matched without regard to case:
		// ENEL-010.zip belongs to EL, not EN, while EN_vocab_audio.zip belongs to EN.
		assertTrue(Utils.isLanguageDependingZipFile("ENEL-all.zip", "EL"));
		assertTrue(Utils.isLanguageDependingZipFile("DEEL-010.zip", "el"));
		assertFalse(Utils.isLanguageDependingZipFile("ENEL-010.zip", "EN"));
		assertTrue(Utils.isLanguageDependingZipFile("EN_vocab_audio.zip", "EN"));
		assertFalse(Utils.isLanguageDependingZipFile("vocab_images.zip"));
		// A folder that does not exist lists as an empty array.
		assertEquals(0, FileUtils.getFileList("XX", (dir, n) -> true).length);

		// A one-entry archive whose entry sits in a subfolder, to check how unzip names files.
		File zip = new File(FileUtils.root, "t.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("sub/01.mp3"));
			out.write(1);
		}
		// The entry's folder is dropped and the given prefix added: sub/01.mp3 becomes
		// alphabet_XX01.mp3.
		FileUtils.unzip(zip, new File(FileUtils.root, "XX"), "alphabet_XX");
		assertEquals("[alphabet_XX01.mp3]", Arrays.toString(FileUtils.getFileList("XX", (dir, n) -> true)));
		// listLanguageFolders returns only the codes whose folders exist.
		assertEquals(List.of("XX"), FileUtils.listLanguageFolders(List.of("DE", "XX")));
		FileUtils.deleteLanguageFolders(List.of("XX"));
		assertEquals(List.of(), FileUtils.listLanguageFolders(List.of("XX")));

		String url = Constants.BASE_URL + "lessons/DEEL-010.zip";
		List<Integer> percents = new ArrayList<>();
		Canceller canceller = new Canceller();
		DownloadAndUnzipListener cancelAtFirst = listener(percents, canceller);
		// The call returns when done; cancelled at the first percent, it leaves no lessons and the
		// downloading flag down.
		FileUtils.downloadAndExtractZippedMp3File(url, "t", a, cancelAtFirst, canceller);
		assertEquals(0, lessons().length);
		assertFalse(FileUtils.isDownloadingLessons());
		// Without a canceller the same archive reaches 100, and its tenth listed file is lesson
		// 010.
		FileUtils.downloadAndExtractZippedMp3File(url, "t", a, listener(percents, null), new Canceller());
		assertEquals(100, (int) percents.get(percents.size() - 1));
		assertEquals("LESSONS_DEEL010.mp3", lessons()[9]);
		assertFalse(FileUtils.isExtractingLessons());
		// Deleting the EN archives keeps DEEL-010.zip because it belongs to EL; deleting the EL
		// ones removes it.
		FileUtils.deleteFiles((dir, n) -> Utils.isLanguageDependingZipFile(n, "EN"));
		assertEquals(1, FileUtils.getFileList((dir, n) -> n.equals("DEEL-010.zip")).length);
		FileUtils.deleteFiles((dir, n) -> Utils.isLanguageDependingZipFile(n, "EL"));
		assertEquals(0, FileUtils.getFileList((dir, n) -> n.startsWith("DEEL")).length);
	}

	/** Records percents and busy flags; cancels at the first percent when given a canceller. */
	static DownloadAndUnzipListener listener(List<Integer> percents, Canceller cancel) {
		// Each callback checks that its busy flag is still up while it runs.
		return new DownloadAndUnzipListener() {
			public void progress(int p) {
				assertTrue(FileUtils.isDownloadingLessons());
				percents.add(p);
				if (cancel != null)
					cancel.cancel();
			}

			public void downloadedCompleted() {
			}

			public void unzippingCompleted() {
				assertTrue(FileUtils.isExtractingLessons());
			}
		};
	}

	/** Keeps the started app and waits for the start's downloads. */
	void started(FiftyLanguagesActivity activity) throws Exception {
		a = activity;
		// shutdown stops new work, and awaitTermination waits for the tasks already submitted.
		a.downloadExecutor.shutdown();
		assertTrue(a.downloadExecutor.awaitTermination(60, TimeUnit.SECONDS));
	}

	/** After a start with native DE (German audio too), opens c as the Info screen does, deletes English, then All. */
	Activity deleteEnglishThenAll(Class<? extends Activity> c) throws Exception {
		// Native DE makes the start fetch German audio too, giving the Deutsch row.
		Utils.setUserNativeLanguageCode("DE");
		started(TestApp.start());
		Intent info = new Intent(a, c).putExtra(Constants.KEY_LANG_INFO, a.getDatabaseAccessor().getLanguageInfo());
		// setup() runs the activity's lifecycle up to resumed; run() then lets its list load.
		Activity d = Robolectric.buildActivity(c, info).setup().get();
		run();
		ListView list = d.findViewById(R.id.list_view);
		assertEquals("All\nΕλληνικά\nEnglish\nDeutsch\n", TestApp.texts(list));
		TestApp.tapRow(list, "English");
		assertEquals("Delete the files of English?", message());
		// The positive button confirms deleting English.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling first lets the click queue its task; runAll then runs the deletion without idling
		// the looper, so the list update is still only posted.
		shadowOf(getMainLooper()).idle();
		tasks.runAll();
		assertEquals(4, list.getAdapter().getCount()); // the shown rows change only on the UI thread, with the notice
		run();
		assertEquals("All\nΕλληνικά\nDeutsch\n", TestApp.texts(list));
		TestApp.tapRow(list, "All");
		confirm(a.getString(R.string.message_delete_all_zio_confirmation));
		return d;
	}

	/** Runs posted work and queued background tasks until none is left. */
	void run() {
		// Idling can queue tasks and tasks can post work, so the loop repeats until runAll finds
		// nothing to run.
		do
			shadowOf(getMainLooper()).idle();
		while (tasks.runAll() > 0);
	}

	/** Taps the rows of these labels; each new screen loads; a download it starts only queues. */
	void open(int... labels) {
		for (int label : labels) {
			// The list is looked up again for each label, because a tap can push a new screen.
			TestApp.tapRow(list(), a.getString(label));
			// Tasks run before the looper idles, so a download the new screen queues while idling
			// stays pending.
			tasks.runAll();
			shadowOf(getMainLooper()).idle();
		}
	}

	/** MP3 → Download: the first row's archive is fetched and unzipped. */
	void download() {
		// Opens the MP3 menu only when not already on it, so download() can be called twice in a
		// row.
		if (top().getClass() != Mp3MenuViewController.class)
			open(R.string.menu_mp3_lessons);
		open(R.string.download);
		run();
	}

	PlayLessonsViewController play(String pair) {
		// Opens the Listen list only when a lesson menu is not already on top.
		if (!(top() instanceof LessonMenuViewController))
			open(R.string.listen);
		TestApp.tapRow(list(), pair);
		run();
		return (PlayLessonsViewController) top();
	}

	AbstractViewController top() {
		return TestApp.top(a);
	}

	ListView list() {
		return (ListView) top().getView().findViewById(R.id.list_view);
	}

	static View row(PlayLessonsViewController p, int i) {
		// A fresh row view from the adapter, so it shows the controller's current data.
		return p.listView.getAdapter().getView(i, null, p.listView);
	}

	static String[] lessons() {
		return FileUtils.getFileList("EL", (dir, n) -> n.startsWith("LESSONS_"));
	}

	static ProgressDialog progress() {
		// Returns the first shown horizontal progress dialog that is still showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof DialogUtils.HorizontalProgressDialog && d.isShowing())
				return (ProgressDialog) d;
		throw new AssertionError("no progress dialog");
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Checks the latest alert's message and presses OK. */
	void confirm(String message) {
		assertEquals(message, message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		run();
	}
}
