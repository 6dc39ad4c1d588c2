/*
 * Starts the app under Robolectric from its launcher intent, with the local content server
 * running, and checks four things: the language chooser, the path from saving languages to the
 * menu, where the content database is placed, and how zip downloads obey and set their done flags.
 * Tests that download call finishDownloads. It drains the activity's download executor and
 * installs a fresh one, so that checks on files see finished work and later downloads in the same
 * activity still have an executor.
 */
package com.miletor.el;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.android.utils.Constants;
import com.android.utils.DownloadInfo;
import com.android.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (the README's start command), the language chooser and the downloads at start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsTheLanguageChooser() throws Exception {
		TestApp.startContentServer();
		FiftyLanguagesActivity activity = TestApp.start();
		View screen = activity.getWindow().getDecorView();
		String texts = TestApp.texts(screen);
		System.out.println(texts);
		// The bitmap takes the decor view's size after setup, and createBitmap rejects a zero
		// width or height. No assertion reads target/start.png; it is only a picture to look at.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Passing texts as the message prints every visible text of the screen when a check fails.
		assertTrue(texts, activity.findViewById(R.id.button_save).isShown());
		assertTrue(texts, texts.contains("English"));
	}

	@Test
	public void saveOpensTheMenuFetchesGreekAndTheMenuCanChooseAgain() throws Exception {
		TestApp.startContentServer();
		FiftyLanguagesActivity activity = TestApp.start();
		activity.findViewById(R.id.button_save).performClick();
		// Idling runs the work the click posted, so the confirmation dialog exists before
		// getLatestDialog reads it.
		shadowOf(getMainLooper()).idle();
		AlertDialog saved = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.language_selection_saved), shadowOf(saved).getMessage().toString());
		// Confirming the dialog leads to the menu; the list_view lookup relies on the idle that
		// follows.
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		ListView menu = (ListView) activity.findViewById(R.id.list_view);
		assertTrue(TestApp.texts(menu).contains(activity.getString(R.string.menu_study_plan)));

		// Waits for the downloads that saving started. File 0 must then have content; for file
		// 2000 only its folder, EL, is checked.
		finishDownloads(activity);
		assertTrue(FileUtils.getLocalFile(activity, 0).length() > 0);
		assertTrue(FileUtils.getLocalFile(activity, 2000).getParentFile().getName().equals("EL"));

		// A second start in the same test reads the saved choice, so it opens on the menu, whose
		// choose-languages row leads back to the chooser.
		FiftyLanguagesActivity again = TestApp.start();
		ListView menuAgain = (ListView) again.findViewById(R.id.list_view);
		TestApp.tapRow(menuAgain, again.getString(R.string.menu_choose_languages));
		assertTrue(again.findViewById(R.id.button_save).isShown());
	}

	@Test
	public void onlyTheContentDatabaseGoesToExternalStorage() {
		FiftyLanguagesApp app = (FiftyLanguagesApp) org.robolectric.RuntimeEnvironment.getApplication();
		// Gives the external files directory reported space before any database path is read. Only
		// content.db maps there; other names stay internal, and setOnSdCard(false) moves
		// content.db back.
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 50000, 50000);
		assertEquals(new File(app.getExternalFilesDir(null), "content.db"), app.getDatabasePath("content.db"));
		assertFalse(app.getDatabasePath("other.db").getPath().startsWith(app.getExternalFilesDir(null).getPath()));
		app.setOnSdCard(false);
		assertFalse(app.getDatabasePath("content.db").getPath().startsWith(app.getExternalFilesDir(null).getPath()));
	}

	@Test
	public void downloadsSkipWhatIsMarkedDoneAndMarkWhatTheyUnzip() throws Exception {
		TestApp.startContentServer();
		FiftyLanguagesActivity activity = TestApp.startWithLanguages();
		finishDownloads(activity);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertTrue(prefs.getBoolean(Constants.KEY_VOCAB_FILES_DOWNLOAD, false));
		assertTrue(FileUtils.getFiftyLangFile(activity, "VOCAB", "vocab_w0001.png").exists());

		// With KEY_DONE true, a DownloadInfo naming that key is skipped, so no DE audio appears.
		// The same download with a null key does run, unpacks the mp3 and records
		// KEY_ZIP_DOWNLOADED plus the zip's name.
		prefs.edit().putBoolean("KEY_DONE", true).commit();
		DownloadInfo deAudio = new DownloadInfo(Constants.BASE_URL + "zip/DE_vocab_audio.zip", "DEvocab_", "KEY_DONE", "DE");
		activity.downloadAndUnzipFiles(Arrays.asList(deAudio));
		finishDownloads(activity);
		assertFalse(FileUtils.getFiftyLangFile(activity, "DE", "DEvocab_0001.mp3").exists());
		activity.downloadAndUnzipFiles(Arrays.asList(new DownloadInfo(deAudio.url, deAudio.prefix, null, deAudio.folder)));
		finishDownloads(activity);
		assertTrue(FileUtils.getFiftyLangFile(activity, "DE", "DEvocab_0001.mp3").exists());
		assertTrue(prefs.getBoolean(FiftyLanguagesActivity.KEY_ZIP_DOWNLOADED + "DE_vocab_audio.zip", false));
	}

	static void finishDownloads(FiftyLanguagesActivity activity) throws Exception {
		// shutdown lets queued tasks finish but takes no new ones. awaitTermination gives false
		// after 60 s, which fails the test. The new executor is needed because a shut-down one
		// rejects later submissions.
		activity.downloadExecutor.shutdown();
		assertTrue(activity.downloadExecutor.awaitTermination(60, TimeUnit.SECONDS));
		activity.downloadExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
	}
}
