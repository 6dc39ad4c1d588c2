package com.miletor.viewcontrollers;

import android.os.Bundle;

import com.android.utils.StringUtils;
import com.custom.tab.AbstractTabRootManager;
import com.miletor.el.R;

/**
 * A lesson's menu: its title and its six activities, each opened with the bundle this screen
 * received (LESSON_INDEX, LIST_INDEX, SORT_NO, ...). It shows its rows like the MP3 menu, whose
 * list and font handling it takes over.
 */
public class LessonOptionsViewController extends Mp3MenuViewController {

	public Bundle args;

	public LessonOptionsViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager);
		try {
			this.args = args;
			// A missing LESSON_WORD leaves the title empty.
			titleTextView.setText(args.getString("LESSON_WORD"));
			items.clear();
			items.add(new ListItem(R.drawable.vocab_wordlist, getString(R.string.lesson_home_wordlist)));
			items.add(new ListItem(R.drawable.vocab_images, getString(R.string.lesson_flash_cards)));
			items.add(new ListItem(R.drawable.icon_question, getString(R.string.lesson_multiple_choice)));
			items.add(new ListItem(R.drawable.text_size, getString(R.string.lesson_written_test)));
			items.add(new ListItem(R.drawable.find_the_missing_word, StringUtils.getStringFillInTheBlank()));
			items.add(new ListItem(R.drawable.grammar, StringUtils.getStringWordOrder()));
			adap.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * index is the row position, in the order the rows were added in the constructor.
	 */
	@Override
	public void onListItemClick(int index) {
		try {
			// The cases must follow the add order in the constructor. Inserting a row there shifts
			// every later case.
			switch (index) {
			case 0:
				// All six screens get this same args object, not a copy. A key one of them puts is
				// seen by this menu and by the next screen opened.
				pushViewController(new WordListViewController(getTabRootManager(), args));
				break;
			case 1:
				pushViewController(new FlashCardViewController(getTabRootManager(), args));
				break;
			case 2:
				pushViewController(new McqViewController(getTabRootManager(), args));
				break;
			case 3:
				pushViewController(new WrittenTestViewController(getTabRootManager(), args));
				break;
			case 4:
				pushViewController(new FillInTheBlankViewController(getTabRootManager(), args));
				break;
			case 5:
				pushViewController(new WordOrderingViewController(getTabRootManager(), args));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
