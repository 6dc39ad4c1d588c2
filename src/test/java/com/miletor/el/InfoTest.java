/*
 * Drives the Info menu through Robolectric as a returning user who learns EL from EN. Each test
 * starts from a fresh activity built by TestApp, with AsyncTask work run inline so loads finish
 * before the next assertion. Checks that each Info row starts a browser or activity intent or
 * pushes a screen, and that text-size, transliteration and volume settings reach the other
 * screens. Navigation is by visible label: tap searches the top controller's view for its first
 * ListView and taps the row with that text.
 */
package com.miletor.el;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.utils.Constants;
import com.android.utils.Utils;
import com.custom.tab.AbstractViewController;
import com.miletor.viewcontrollers.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the Info menu and its settings, as a returning user (EN learning EL). */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

	FiftyLanguagesActivity a;

	@Before
	public void start() throws Exception {
		// Running AsyncTask work on the calling thread makes background loads complete before the
		// next line, so these tests need no polling.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Started before the activity is built; the grammar row's expected URL below points at
		// localhost:8765.
		TestApp.startContentServer();
		a = TestApp.startWithLanguages();
	}

	@Test
	public void eachInfoRowOpensItsPageOrSendsItsIntent() throws Exception {
		tap(a.getString(R.string.menu_info));
		// Rows that leave the app: each pairs a label with the URL its ACTION_VIEW intent must
		// carry.
		String[][] browser = {{"Greek grammar", "http://localhost:8765/grammar/ENEL.html"},
				{a.getString(R.string.buy_book), Constants.BUY_BOOK_URL}, {a.getString(R.string.disclaimer), Constants.DISCLAIMER_URL}};
		for (String[] row : browser) {
			tap(row[0]);
			Intent i = shadowOf(a).getNextStartedActivity();
			// Action and data are joined into one string so a single assert checks both, with the
			// URL as the failure message.
			assertEquals(row[1], Intent.ACTION_VIEW + " " + row[1], i.getAction() + " " + i.getDataString());
		}
		// Rows that push an in-app web view: the label must become its title and the URL must be
		// the last one loaded.
		String[][] pages = {{"Pronunciation", "file:///android_asset/pronunciataion/EL.htm"},
				{"Help", Utils.getHelpURL()}, {"Imprint", "file:///android_asset/imprint.htm"}};
		for (String[] row : pages) {
			tap(row[0]);
			ShowWebViewController w = (ShowWebViewController) top();
			assertEquals(row[0], w.titleTextView.getText().toString());
			assertEquals(row[1], shadowOf(w.webView).getLastLoadedUrl());
			// Popping the web view puts the Info list back on top for the next tap.
			a.onBackPressed();
		}
		// The shadow web view only records the URL, so the bundled files behind the two file URLs
		// are read and checked directly.
		assertTrue(asset("pronunciataion/EL.htm").contains("<h1>Greek pronunciation</h1>"));
		assertTrue(asset("imprint.htm").contains("<h1>Imprint</h1>"));
		tap(a.getString(R.string.text_size_settings));
		assertTrue(top() instanceof TextSizeSettingsViewController);
		a.onBackPressed();
		tap(a.getString(R.string.transliteration_setting_menu_title));
		assertTrue(top() instanceof TransliterationSettingsViewController);
		a.onBackPressed();
		// Rows that start activities: the string resource of the label and the activity class the
		// intent must name.
		Object[][] activities = {{R.string.volume_setting_menu_title, VolumePreferencesActivity2.class},
				{R.string.delete_file_menu_title, DeleteAudioFiles.class}, {R.string.delete_zip_file_menu_title, DeleteZipFiles.class}};
		for (Object[] row : activities) {
			tap(a.getString((Integer) row[0]));
			Intent i = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) row[1]).getName(), i.getComponent().getClassName());
			// Only the two delete screens are checked for a language-info extra containing the
			// quoted code "EL".
			if (row[1] != VolumePreferencesActivity2.class)
				assertTrue(i.getStringExtra(Constants.KEY_LANG_INFO).contains("\"EL\""));
		}
	}

	@Test
	public void changingTheTextSizeResizesTheOpenScreens() {
		tap(a.getString(R.string.menu_info));
		InfoViewController info = (InfoViewController) top();
		tap(a.getString(R.string.text_size_settings));
		TextSizeSettingsViewController t = (TextSizeSettingsViewController) top();
		assertEquals("1.0", t.currentValues[0].getText().toString());
		// Progress maps to 0.5 + progress / 100, so 100 gives 1.5 (see ruleFactorBounds).
		t.seekBars[0].setProgress(100);
		assertEquals("1.5", t.currentValues[0].getText().toString());
		// Bar 2 at 150 gives 2.0; bar 1 stays at 1.0. By the asserts below, index 0 is other text,
		// 1 the native and 2 the learning language.
		t.seekBars[2].setProgress(150);
		t.saveButtons[0].performClick();
		t.saveButtons[2].performClick();
		// Lets the posted resize work run before sizes are read.
		shadowOf(getMainLooper()).idle();
		assertEquals(1.5f, a.getOtherTextFontSizeFactor(), 0);
		assertEquals(2.0f, a.getLearningLangFontSizeFactor(), 0);
		assertEquals(1.0f, a.getNativeLangFontSizeFactor(), 0);
		// Both the Info screen underneath and the settings screen scale their title by the
		// other-text factor 1.5; the 0.5 tolerance absorbs pixel rounding.
		assertEquals(info.textSize3 * 1.5f, info.titleTextView.getTextSize(), 0.5f);
		assertEquals(t.textSize3 * 1.5f, t.titleTextView.getTextSize(), 0.5f);
	}

	@Test
	public void transliterationOffHidesItInTheNextLessonScreen() {
		// numberRowTransliteration opens and closes Learn numbers itself, so this leaves the main
		// menu on top.
		assertEquals(View.VISIBLE, numberRowTransliteration().getVisibility());
		tap(a.getString(R.string.menu_info));
		tap(a.getString(R.string.transliteration_setting_menu_title));
		TransliterationSettingsViewController t = (TransliterationSettingsViewController) top();
		assertTrue(t.showTransliteration.isChecked());
		// One click unchecks the box and stores false at once; true is the default if the key is
		// missing.
		t.showTransliteration.performClick();
		assertFalse(a.getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));
		// Two backs leave settings and Info, so the helper can tap Learn numbers from the main
		// menu.
		a.onBackPressed();
		a.onBackPressed();
		assertEquals(View.GONE, numberRowTransliteration().getVisibility());
	}

	@Test
	public void volumeScreenSetsTheMusicVolume() {
		tap(a.getString(R.string.menu_info));
		tap(a.getString(R.string.volume_setting_menu_title));
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Set before the activity is built, so its seek bar starts at 3.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		// Robolectric does not launch started activities, so the volume screen is built from the
		// intent the Info row started.
		VolumePreferencesActivity2 v = Robolectric.buildActivity(VolumePreferencesActivity2.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(3, v.seekBarVolume.getProgress());
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), v.seekBarVolume.getMax());
		// Moving the bar writes straight into the music stream volume.
		v.seekBarVolume.setProgress(7);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** Rules: factors snap to steps of 0.1 within 0.5..2.0; a stored factor out of bounds shows the nearest end. */
	@Test
	public void ruleFactorBounds() {
		assertEquals(0.5f, TextSizeSettingsViewController.getFactor(0), 0);
		// 96 gives 0.5 + 0.96 = 1.46, which snaps to the 0.1 step 1.5.
		assertEquals(1.5f, TextSizeSettingsViewController.getFactor(96), 0);
		assertEquals(2.0f, TextSizeSettingsViewController.getFactor(150), 0);
		assertEquals(50, TextSizeSettingsViewController.getProgress(1.0f));
		// 0.2 lies below the 0.5 floor, so progress clamps to 0.
		assertEquals(0, TextSizeSettingsViewController.getProgress(0.2f));
		// A stored 3.0 is above the 2.0 ceiling; the native bar (index 1) must show 150 and "2.0".
		a.getSharedPreferences().edit().putFloat(Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE, 3.0f).commit();
		tap(a.getString(R.string.menu_info));
		tap(a.getString(R.string.text_size_settings));
		TextSizeSettingsViewController t = (TextSizeSettingsViewController) top();
		assertEquals(150, t.seekBars[1].getProgress());
		assertEquals("2.0", t.currentValues[1].getText().toString());
	}

	/** Rules: grammar comes first when the pair has a grammar page, pronunciation when its page is bundled. */
	@Test
	public void ruleInfoRowsDependOnGrammarDataAndThePronunciationFile() {
		tap(a.getString(R.string.menu_info));
		InfoViewController info = (InfoViewController) top();
		// For EN learning EL the first two rows are grammar and pronunciation, out of 11.
		assertEquals(List.of("Greek grammar", "Pronunciation"), labels(info).subList(0, 2));
		assertEquals(11, labels(info).size());
		// The same controller's items are read again without reopening the screen, and the grammar
		// row now carries the German label.
		Utils.setUserNativeLanguageCode("DE");
		assertEquals("Griechische Grammatik", labels(info).get(0));
		// With DE learned, two rows fewer remain (11 to 9), pronunciation among them.
		Utils.setLearingLanguageCode("DE");
		assertEquals(9, labels(info).size());
		assertFalse(labels(info).contains("Pronunciation"));
	}

	/**
	 * Collects each item's lable in list order.
	 */
	static List<String> labels(InfoViewController info) {
		List<String> list = new ArrayList<>();
		for (InfoViewController.ListItem item : info.items)
			list.add(item.lable);
		return list;
	}

	/** The transliteration line of the number 1 in a newly opened Learn numbers screen. */
	View numberRowTransliteration() {
		tap(a.getString(R.string.learn_numbers));
		LearnNumberViewController n = (LearnNumberViewController) top();
		// Position 1 holds the number 1; passing null builds a fresh row, so it reflects the
		// current preference. Back is pressed before the row's view is returned.
		View row = n.listView.getAdapter().getView(1, null, n.listView);
		a.onBackPressed();
		return row.findViewById(R.id.middle_word_text);
	}

	String asset(String name) throws Exception {
		// try-with-resources closes the stream even when reading throws.
		try (InputStream in = a.getAssets().open(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	AbstractViewController top() {
		return TestApp.top(a);
	}

	void tap(String label) {
		// The list searched is the one inside the current top controller's view.
		TestApp.tapRow(list(top().getView()), label);
	}

	/**
	 * Depth-first search that returns the first ListView found, or null when the tree has none.
	 */
	static ListView list(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		// The instanceof test in the condition ends the loop at once for leaf views, which then
		// fall through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (list(((ViewGroup) v).getChildAt(i)) != null)
				return list(((ViewGroup) v).getChildAt(i));
		return null;
	}
}
