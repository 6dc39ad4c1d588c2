package com.android.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Keys and server URLs for the whole app. Every URL is built by appending to BASE_URL, so each one
 * relies on BASE_URL ending with '/'.
 */
public class Constants {

	/**
	 * Base of every URL the app builds; a setting (system property "el.content.url") that points
	 * at the content server on this machine. Ends with '/'.
	 */
	public static final String BASE_URL = System.getProperty("el.content.url", "http://localhost:8765/");

	/**
	 * This build teaches one language, "EL"; the user only picks the native language.
	 */
	public static final boolean IS_MONOLINGUAL = true;

	// Preference keys (default SharedPreferences). Each value equals its own name.
	public static final String KEY_FONT_FACTOR_OTHETRS = "KEY_FONT_FACTOR_OTHETRS";
	public static final String KEY_FONT_FACTOR_NATIVE_LANGUAGE = "KEY_FONT_FACTOR_NATIVE_LANGUAGE";
	public static final String KEY_FONT_FACTOR_LEARNING_LANGUAGE = "KEY_FONT_FACTOR_LEARNING_LANGUAGE";
	/**
	 * Read and written by Utils.getLearingLanguageCode and setLearingLanguageCode. The same code
	 * also names the local sentence folder under FileUtils.root.
	 */
	public static final String KEY_LEARNING_LANGUAGE_CODE = "KEY_LEARNING_LANGUAGE_CODE";
	/**
	 * Native-language code, read by Utils.getUserNativeLanguageCode.
	 */
	public static final String KEY_USERS_SELECTED_LANGUAGE_CODE = "KEY_USERS_SELECTED_LANGUAGE_CODE";
	public static final String KEY_RESET_LANGUAGES_CODE = "KEY_RESET_LANGUAGES_CODE";
	public static final String KEY_APP_START_COUNTER = "KEY_APP_START_COUNTER";
	public static final String KEY_RATING_ENABLED = "KEY_RATING_ENABLED";
	public static final String KEY_LEARN_ABOUT_WORLD_SHOW_COUNTER = "KEY_LEARN_ABOUT_WORLD_SHOW_COUNTER";
	public static final String KEY_SHOULD_DOWNLOAD_ANTHEM_FILES = "KEY_SHOULD_DOWNLOAD_ANTHEM_FILES";
	public static final String KEY_SCORE_DATA_CHANGED_TIME = "KEY_SCORE_DATA_CHANGED_TIME";
	public static final String KEY_STUDY_PLAN_DATA_CHANGED_TIME = "KEY_STUDY_PLAN_DATA_CHANGED_TIME";
	public static final String KEY_LESSON_PROGRESS = "KEY_LESSON_PROGRESS";
	public static final String KEY_STEPS_PROGRESS = "KEY_STEPS_PROGRESS";
	/** Prefix; the learning-language code is appended. */
	public static final String KEY_LESSON_PROGRESS_LW = "KEY_LESSON_PROGRESS_LW";
	/** Prefix; the learning-language code is appended. */
	public static final String KEY_STEPS_PROGRESS_LW = "KEY_STEPS_PROGRESS_LW";
	public static final String KEY_VOCAB_FILES_DOWNLOAD = "KEY_VOCAB_FILES_DOWNLOAD";
	/** Prefix; a language code is appended. */
	public static final String KEY_VOCAB_AUDIO_FILES_DOWNLOAD = "KEY_VOCAB_AUDIO_FILES_DOWNLOAD";

	// Bundle, intent-extra and map keys.
	public static final String KEY_USERS_SELECTED_LANGUAGE_ID = "KEY_USERS_SELECTED_LANGUAGE_ID";
	public static final String KEY_TOPICS_ID = "KEY_TOPICS_ID";
	public static final String KEY_TOPICS_NAME = "KEY_TOPICS_NAME";
	public static final String KEY_CONTINENT_INDEX = "KEY_CONTINENT_INDEX";
	public static final String KEY_CONTINENT_NAME = "KEY_CONTINENT_NAME";
	public static final String KEY_LESSON_PREFIX = "KEY_LESSON_PREFIX";
	public static final String KEY_LAN_QUIZ_MENU1_SELECTED_INDEX = "KEY_LAN_QUIZ_MENU1_SELECTED_INDEX";
	public static final String KEY_LAN_QUIZ_MENU2_SELECTED_INDEX = "KEY_LAN_QUIZ_MENU2_SELECTED_INDEX";
	public static final String KEY_LANG_INFO = "KEY_LANG_INFO";
	public static final String KEY_GRAMMAR_TITLE = "KEY_GRAMMAR_TITLE";
	public static final String KEY_GRAMMAR_URL = "KEY_GRAMMAR_URL";

	/** App-start counts at which the rating prompt opens. */
	public static final int[] RATING_PROMPT_INDEXES = {5, 15, 30};

	/** Language codes that have vocabulary audio. */
	public static final String[] VOCABULARY_AUDIOS = {"EL", "EN", "DE"};

	/** Language codes written in Cyrillic script. */
	public static final String[] CIRULLIC = {"RU", "UK", "BG", "SR", "MK", "BE"};

	/** Sentence sound zip: %s = language code, %02d = part 1..10. */
	public static final String SOUND_ZIP_URL = BASE_URL + "zip/%s_sentences_%02d.zip";

	/** Vocabulary audio zip: %s = language code. */
	public static final String VOCABULARY_AUDIO_URL = BASE_URL + "zip/%s_vocab_audio.zip";

	/**
	 * Fixed pages served beside the content. BASE_URL is read once when the class loads, so
	 * changing the property later does not change these.
	 */
	public static final String BUY_BOOK_URL = BASE_URL + "book.html";
	public static final String DISCLAIMER_URL = BASE_URL + "disclaimer.html";
	public static final String EMERGENCY_TELEPHONE_NUMBER_URL = BASE_URL + "emergency.html";
	public static final String MEMOGAME_URL = BASE_URL + "memogame.html";

	/**
	 * URL of sentence audio fileNo (0..2000) of the learning language.
	 */
	public static String getLessonFileURL(int fileNo) {
		// The code is null when no learning language was saved, and then the path contains "null".
		return getLessonFileURL(Utils.getLearingLanguageCode(), fileNo);
	}

	/**
	 * URL of sentence audio fileNo of the language code: sentences/CODE/CODEnnnn.mp3.
	 */
	public static String getLessonFileURL(String code, int fileNo) {
		// Locale.ENGLISH keeps the digits ASCII on every device. Example: code "EL" and fileNo 7
		// give BASE_URL + "sentences/EL/EL0007.mp3". Numbers above 9999 get more digits.
		return String.format(Locale.ENGLISH, "%ssentences/%s/%s%04d.mp3", BASE_URL, code, code, fileNo);
	}

	/**
	 * URL of the vocabulary image zip (one size for every screen).
	 */
	public static String getVocabImgUrl(Context ctx) {
		// ctx is not used, so every screen gets the same zip.
		return BASE_URL + "zip/vocab_images.zip";
	}

	/**
	 * URL of the audio of one vocabulary topic: vocab/CODE/xNN.mp3.
	 */
	public static String getVocabTopicsSingleAudioUrl(String code, int topicId) {
		// Example: code "DE" and topicId 3 give BASE_URL + "vocab/DE/x03.mp3".
		return String.format(Locale.ENGLISH, "%svocab/%s/x%02d.mp3", BASE_URL, code, topicId);
	}
}
