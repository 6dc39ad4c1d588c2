/*
 * Supplies the app's user-facing text from Android string resources through one shared static
 * Resources reference, and splits or spaces sentences for display. init must run before any getter
 * is used. Each named getter passes a single resource id to getString, and the getters that take
 * arguments use the resource text as the String.format pattern. getSplittedStrings strips
 * punctuation, protects slash and bracket groups from splitting, lets a per-language handler
 * reshape the text, and then splits it on spaces. getFormattedString only changes spacing, and
 * only for Japanese and Chinese text.
 */
package com.android.utils;

import android.content.res.Resources;

import com.android.utils.lang.ArabicHandler;
import com.android.utils.lang.BanglaHandler;
import com.android.utils.lang.HebrewHandler;
import com.android.utils.lang.HindiHandler;
import com.android.utils.lang.MarathiHandler;
import com.android.utils.lang.TeluguHandler;
import com.android.utils.lang.UrduHandler;
import com.miletor.el.R;

public class StringUtils {

	/**
	 * Shared by every getter; it stays null until init is called, and each later call to init
	 * replaces it for all callers.
	 */
	public static Resources res;

	/**
	 * Must run before any getter is used; passing null returns the class to the state where plain
	 * getters give null.
	 */
	public static void init(Resources aRes) {
		res = aRes;
	}




	/**
	 * Returns null rather than throwing when init has not run. The formatting getters then pass
	 * that null to String.format as the pattern, which throws NullPointerException.
	 */
	public static String getString(int resourceId) {
		if (res != null) {
			return res.getString(resourceId);
		} else {
			return null;
		}
	}

	public static final String getStringTabHelpInfo() {
		return getString(R.string.tab_help_info);
	}

	public static final String getStringGoOnline() {
		return getString(R.string.message_go_online);
	}


	public static final String getStringGoOnlineBuy() {
		return getString(R.string.message_go_online_buy);
	}



	public static final String getStringServerDown() {
		return getString(R.string.message_server_down);
	}

	/**
	 * file fills the first placeholder of the resource text, so the resource must contain a
	 * matching placeholder such as %s; String.format throws when a placeholder has no argument.
	 */
	public static final String getStringDeleteSingleFileConfirmation(String file) {
		return String.format(getString(R.string.message_delete_single_file_confirmation), file);
	}


	public static final String getStringCancel() {
		return getString(R.string.cancel);
	}

	public static final String getStringSaveResultConfirmation() {
		return getString(R.string.message_save_result_confirmation);
	}


	public static final String getStringPressTextOrSound() {
		return getString(R.string.press_text_or_sound);
	}

	public static final String getStringExtracted() {
		return getString(R.string.extracted);
	}


	public static final String getStringLanguageNotChosen() {
		return getString(R.string.message_language_not_chosen);
	}

	public static final String getStringLessonsNotDownloaded() {
		return getString(R.string.message_soundfile_not_downloaded);
	}

	public static final String getStringNoConnection() {
		return getString(R.string.message_no_connection);
	}

	public static final String getStringWordOrder() {
		return getString(R.string.word_order);
	}

	public static final String getStringFillInTheBlank() {
		return getString(R.string.fill_in_the_blank);
	}

	public static final String getStringFillInTheBlankInstruction() {
		return getString(R.string.fill_in_the_blank_instrunction_text);
	}



	public static final String getStringLessonIndexes(String indexes) {
		return String.format(getString(R.string.lesson_indexes), indexes);
	}




	public static final String getStringFindFlag() {
		return getString(R.string.find_the_flag);
	}


	public static final String getStringFindCountry() {
		return getString(R.string.find_the_country);
	}


	public static final String getStringFindCapital() {
		return getString(R.string.find_the_capital);
	}


	public static final String getStringFindLanguage() {
		return getString(R.string.find_the_language);
	}

	public static final String getStringShowFlag() {
		return getString(R.string.show_the_flag);
	}


	public static final String getStringShowCountry() {
		return getString(R.string.show_the_country);
	}


	public static final String getStringShowCapital() {
		return getString(R.string.show_the_capital);
	}


	public static final String getStringShowLanguage() {
		return getString(R.string.show_the_language);
	}

	public static final String getStringShowText() {
		return getString(R.string.show_the_text);
	}


	public static final String getStringFlagsToCountries() {
		return getString(R.string.flags_to_countries);
	}


	public static final String getStringFlagsToCapitals() {
		return getString(R.string.flags_to_capitals);
	}


	public static final String getStringFlagsToLanguages() {
		return getString(R.string.flags_to_languages);
	}


	public static final String getStringCountriesToFlags() {
		return getString(R.string.countries_to_flags);
	}


	public static final String getStringCountriesToCapitals() {
		return getString(R.string.countries_to_capitals);
	}


	public static final String getStringCountriesToLanguages() {
		return getString(R.string.countries_to_languages);
	}


	public static final String getStringCapitalsToFlags() {
		return getString(R.string.capitals_to_flags);
	}


	public static final String getStringCapitalsToCountries() {
		return getString(R.string.capitals_to_countries);
	}


	public static final String getStringCapitalsToLanguages() {
		return getString(R.string.capitals_to_languages);
	}

	public static final String getStringLanguagesToFlags() {
		return getString(R.string.languages_to_flags);
	}

	public static final String getStringLanguagesToCountries() {
		return getString(R.string.languages_to_countries);
	}


	public static final String getStringLanguagesToCapitals() {
		return getString(R.string.languages_to_capitals);
	}


	public static final String getStringLanguagesToText() {
		return getString(R.string.languages_to_text);
	}


	public static final String getStringAfrica() {
		return getString(R.string.africa);
	}


	public static final String getStringAsia() {
		return getString(R.string.asia);
	}


	public static final String getStringAustralia() {
		return getString(R.string.australia);
	}


	public static final String getStringNorthAmerica() {
		return getString(R.string.north_america);
	}


	public static final String getStringSouthAmerica() {
		return getString(R.string.south_america);
	}


	public static final String getStringEurope() {
		return getString(R.string.europe);
	}

	public static final String getStringLearnAboutWorldInstruction() {
		return getString(R.string.learn_about_world_instrunction_text);
	}

	public static final String getStringDeleting() {
		return getString(R.string.deleting);
	}

	public static final String getStringTakeTime() {
		return getString(R.string.take_time);
	}

	public static final String getStringLearnNumbers() {
		return getString(R.string.learn_numbers);
	}

	public static final String getStringReadingComprehension() {
		return getString(R.string.reading_comprehension);
	}

	public static final String getStringListeningComprehension() {
		return getString(R.string.listening_comprehension);
	}

	public static final String getStringListenSoundFirst() {
		return getString(R.string.listen_sound_first);
	}


	public static final String getStringGoOnlineFirstTime() {
		return getString(R.string.go_online_first_time);
	}

	public static final String getStringListWords() {
		return getString(R.string.lesson_home_wordlist);
	}

	public static final String getStringSlides() {
		return getString(R.string.slides);
	}

	public static final String getStringSessionCompleted() {
		return getString(R.string.session_completed);
	}

	public static final String getStringYourScore(String score) {
		return String.format(getString(R.string.your_score), score);
	}

	public static final String getStringSoundWillBeAvailableSoon() {
		return getString(R.string.sound_will_be_available_soon);
	}


	public static final String getStringLanguageSwitched() {
		return getString(R.string.language_switched);
	}

	public static final String getStringVocabularyDownloadMessage() {
		return getString(R.string.vocabulary_download_message);
	}

	public static final String getStringGoOnlineToInstallVocabulary() {
		return getString(R.string.go_online_to_install_vocabulary);
	}

	/**
	 * Returns null if str is null or any step throws, because the exception is caught and words is
	 * still null. code is compared case-sensitively, so only upper-case codes such as AR select a
	 * handler; any other code, including null, skips that step.
	 */
	public static final String [] getSplittedStrings(String str, String code) {

		String [] words = null;
		try {
			// Each mark is removed together with a following right-to-left mark (U+200F) before
			// the plain marks are removed; in the other order the U+200F characters would be left
			// inside the words.
			str = str.replace(".\u200F", "").replace("!\u200F", "").replace(":\u200F", "").replace("\u060C\u200F", "").replace(",\u200F", "");
			// " –" is removed before the bare dash on the next line, so the space in front of a
			// spaced dash goes with it.
			str = str.replace(".", "").replace("!", "").replace("?", "").replace(",", "").replace("¿", "").replace("¡", "").replace(" –", "").replace("|", "");
			str = str.replace("،", "").replace("؛", "").replace("؟", "").replace("ـ", "").replace("٪", "").replace("，", "").replace("–", "").replace("。", "");
			// The spaces in "/ " and " (" are hidden so the split keeps these groups together: "go
			// / come (now)" becomes "go //come/(now)".
			str = str.replace("？", "").replace("！", "").replace("/ ", "//").replace(" (", "/(");
			if ("AR".equals(code)) {

				str = ArabicHandler.formatArabic(str);
			} else if ("UR".equals(code)) {

				str = UrduHandler.formatUrdu2(str);

			} else if ("HE".equals(code)) {
				str = HebrewHandler.formatHebrew(str);

			} else if ("HI".equals(code)) {

				str = HindiHandler.formatHindi(str);
			}else if ("BN".equals(code)) {

				str = BanglaHandler.formatBangla(str);
			}else if ("MR".equals(code)) {

				str = MarathiHandler.formatMarathi(str);
			}else if ("TE".equals(code)) {
				str = TeluguHandler.format(str);
			}

			// split drops trailing empty strings, but two spaces in a row still leave an empty
			// entry, which the loop keeps as it is.
			words = str.split(" ");
			for (int i = 0; i < words.length; i++) {
				// Undoes the hiding step: "//come/(now)" turns back into "/ come (now)", so the
				// slash group and its bracket stay in one entry.
				words[i] = words[i].replace("//", "/ ").replace("/(", " (");
				// A one-character word such as "a" becomes " a "; longer words and empty entries
				// stay unpadded.
				if (words[i].length() == 1) {
					words[i] = " " + words[i]+ " ";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return words;
	}

	public static final String getStringBuyAllButton(String price) {
		return String.format(getString(R.string.buy_all_languages), price);
	}

	/**
	 * price and language are passed in that order, so the resource's placeholders are filled in
	 * that order unless it uses explicit indexes such as %2$s.
	 */
	public static final String getStringBuyButton(String price, String language) {
		return String.format(getString(R.string.buy_this_language), price, language);
	}

	/**
	 * Returns str unchanged for any code other than JA or ZH in any letter case, including a null
	 * code. With one of those codes, a null str throws inside the try and null is returned.
	 */
	public static final String getFormattedString(String str, String code) {
		try {
			if ("JA".equalsIgnoreCase(code) || "ZH".equalsIgnoreCase(code)) {
				// All spaces are removed first. One space is then added after each ideographic
				// full stop, full-width question mark, full-width exclamation mark and ideographic
				// comma, and one before each opening square bracket. For example, "今日 は。元気？"
				// becomes "今日は。 元気？ ".
				str = str.replace(" ", "").replace("。", "。 ").replace("？", "？ ").replace("！", "！ ").replace("、", "、 ").replace("[", " [");
				// Drops the space added after a final mark or before a leading bracket, so "今日は。
				// 元気？ " ends as "今日は。 元気？".
				str = str.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
}
