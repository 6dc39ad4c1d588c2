/*
 * The constructor replaces the inherited rows with a fixed list and refreshes the inherited
 * adapter. The alphabet row is added only when the database has alphabet info for the learning
 * language. onListItemClick finds the clicked row's icon and pushes the matching screen; most
 * screens get their own copy of this screen's bundle. The alphabet row unpacks alphabetInfo into
 * the alphabet menu's arguments. The last row resets the language codes instead of opening a
 * screen.
 */
package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.android.utils.Constants;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.miletor.el.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu: one row for each screen that no other screen opens, and a row to choose the
 * languages again. It shows its rows like the MP3 menu, whose list and font handling it takes over.
 */
public class ExtrasMenuViewController extends Mp3MenuViewController {

	/**
	 * Each screen that takes arguments gets new Bundle(args), so keys it adds, such as
	 * CONTINENT_DISPATCH_TYPE, do not end up in this bundle.
	 */
	public Bundle args;
	/**
	 * Null when the learning language has no alphabet entry. It decides whether the alphabet row
	 * exists and, on click, supplies phonetics, count, numberOfImages and isAudiosAvailable.
	 */
	public JSONObject alphabetInfo;

	public ExtrasMenuViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager);
		try {
			this.args = args;
			titleTextView.setText(R.string.app_name);
			// Drops the rows that the MP3 menu's constructor added.
			items.clear();
			items.add(new ListItem(R.drawable.icon_back_to_lessons, getString(R.string.menu_lessons)));
			items.add(new ListItem(R.drawable.mp3, getString(R.string.menu_mp3_lessons)));
			items.add(new ListItem(R.drawable.vocab_wordlist, getString(R.string.menu_vocabulary)));
			items.add(new ListItem(R.drawable.catch_the_word, getString(R.string.menu_vocabulary_games)));
			alphabetInfo = getActivity().getDatabaseAccessor().getAlphabetInfo(Utils.getLearingLanguageCode());
			// Because this row is optional, the positions of the later rows vary, which is why
			// clicks are matched by icon and not by position.
			if (alphabetInfo != null)
				items.add(new ListItem(R.drawable.pronunciation, getString(R.string.menu_alphabet)));
			items.add(new ListItem(R.drawable.icon_playall, StringUtils.getStringLearnNumbers()));
			items.add(new ListItem(R.drawable.vocab_reading_com, getString(R.string.menu_numbers_reading)));
			items.add(new ListItem(R.drawable.vocab_listening_com, getString(R.string.menu_numbers_listening)));
			items.add(new ListItem(R.drawable.find_flag, getString(R.string.menu_world_quiz)));
			items.add(new ListItem(R.drawable.continent_all, getString(R.string.menu_learn_about_world)));
			items.add(new ListItem(R.drawable.pin, getString(R.string.menu_emergency_numbers)));
			items.add(new ListItem(R.drawable.book, getString(R.string.menu_study_plan)));
			items.add(new ListItem(R.drawable.help, getString(R.string.menu_info)));
			items.add(new ListItem(R.drawable.icon_save_language, getString(R.string.menu_choose_languages)));
			// Shows the rows just added in the inherited list.
			adap.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rows are told apart by their icons.
	 */
	@Override
	public void onListItemClick(int index) {
		try {
			// Every icon appears on only one row, so each row maps to exactly one case.
			switch (items.get(index).imageId) {
			case R.drawable.icon_back_to_lessons:
				pushViewController(new LessonIndexsViewController(getTabRootManager(), new Bundle(args)));
				break;
			case R.drawable.mp3:
				pushViewController(new Mp3MenuViewController(getTabRootManager()));
				break;
			case R.drawable.vocab_wordlist:
				pushViewController(new VocabularyTopicsViewController(getTabRootManager()));
				break;
			case R.drawable.catch_the_word:
				pushViewController(new VocabularyTestListViewController(getTabRootManager(), new Bundle(args)));
				break;
			case R.drawable.pronunciation:
				List<String> phonetics = new ArrayList<String>();
				// A missing key makes the JSON getters throw; the outer catch prints the error and
				// no screen opens.
				JSONArray array = alphabetInfo.getJSONArray("phonetics");
				for (int i = 0; i < array.length(); i++)
					phonetics.add(array.getString(i));
				pushViewController(new AlphabetMenuViewController(getTabRootManager(), alphabetInfo.getInt("count"), alphabetInfo.getInt("numberOfImages"), alphabetInfo.getBoolean("isAudiosAvailable"), phonetics));
				break;
			case R.drawable.icon_playall:
				pushViewController(new LearnNumberViewController(getTabRootManager(), new Bundle(args)));
				break;
			case R.drawable.vocab_reading_com:
				pushViewController(new ReadingComprehensionViewController(getTabRootManager(), new Bundle(args)));
				break;
			case R.drawable.vocab_listening_com:
				pushViewController(new ListeningComprehensionViewController(getTabRootManager(), new Bundle(args)));
				break;
			case R.drawable.find_flag:
				pushViewController(new LanguageQuizMenu1ViewController(getTabRootManager(), new Bundle(args)));
				break;
			case R.drawable.continent_all:
				Bundle b = new Bundle(args);
				// Set only on the copy.
				b.putInt("CONTINENT_DISPATCH_TYPE", 1);
				pushViewController(new LearnAboutTheWorldMenuViewController(getTabRootManager(), b));
				break;
			case R.drawable.pin:
				pushViewController(new EmergencyNumbersContinentsViewController(getTabRootManager()));
				break;
			case R.drawable.book:
				pushViewController(new StudyPlanViewController(getTabRootManager()));
				break;
			case R.drawable.help:
				pushViewController(new InfoViewController(getTabRootManager()));
				break;
			case R.drawable.icon_save_language:
				// Clearing the codes and announcing the reset makes the tab's root manager show the
				// language chooser again.
				Utils.setLearingLanguageCode(null);
				Utils.setUserNativeLanguageCode(null);
				// A fresh timestamp makes the stored value differ from any earlier reset. No
				// screen is pushed here.
				Utils.putValue(Constants.KEY_RESET_LANGUAGES_CODE, System.currentTimeMillis());
				break;
			default:
				break;
			}
		} catch (Exception e) {
			// A failed push or JSON read is only printed, and the menu stays as it is.
			e.printStackTrace();
		}
	}
}
