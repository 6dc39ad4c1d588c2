package com.zalnotor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.utils.Constants;
import com.android.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * All reads and writes of content.db. Language ids are 1..60; a sentence's data id is
 * (sort-1)*1200 + (languageId-1)*20 + position and a lesson id is (sort-1)*60 + languageId.
 * Rows are fresh String[] arrays that callers may change.
 */
public class DatabaseAccessor {

	/** Subquery giving a language id for a code parameter. */
	public static final String LANG = "(SELECT id FROM languages WHERE code = ?)";

	/** Continent key of the countries shown only in the emergency numbers. */
	public static final String EMERGENCY_ONLY = "Central America";

	/** The 13 country slots: code, name, language code, language keys, capital, language names, lat, lng, utc, -, anthem title, anthem ext, continent. */
	public static final String COUNTRY = "SELECT code, name, language_code, language_keys, capital, language_names, CAST(latitude AS TEXT), CAST(longitude AS TEXT), utc, '', anthem_title, anthem_ext, continent FROM countries WHERE ";

	/** The data id of a sentence row s. */
	public static final String DATA_ID = "(s.sort_no - 1) * 1200 + (s.language_id - 1) * 20 + s.pos";

	/** Sum of the six activity values (0..20 each) of a progress row. */
	public static final String RATING = "flash_card + word_list + written_test + multiple_choice + fill_in_the_blank + word_order";

	public SQLiteDatabase db;

	/**
	 * Opens (on first start creates) the database once; every call shares it.
	 */
	public DatabaseAccessor(Context context) {
		db = new DatabaseHelper(context).getWritableDatabase();
	}

	/**
	 * Each result row as a new String[length]; slots without a column stay null. Empty on failure.
	 */
	public final Vector<String[]> query(int length, String sql, String... args) {
		Vector<String[]> rows = new Vector<String[]>();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, args);
			// When length exceeds the column count, the extra slots stay null (getTestData asks
			// for 6 and fills 2). Surplus columns are dropped.
			int count = Math.min(length, c.getColumnCount());
			while (c.moveToNext()) {
				String[] row = new String[length];
				for (int i = 0; i < count; i++) {
					row[i] = c.getString(i);
				}
				rows.add(row);
			}
		} catch (Exception e) {
			// An error part-way returns the rows read up to then, which may be none.
			e.printStackTrace();
		} finally {
			// The cursor is closed on both success and failure.
			if (c != null) c.close();
		}
		return rows;
	}

	/**
	 * The first row of a query, or null.
	 */
	public final String[] queryRow(int length, String sql, String... args) {
		Vector<String[]> rows = query(length, sql, args);
		return rows.size() > 0 ? rows.get(0) : null;
	}

	/**
	 * The first column of the first row, or null.
	 */
	public final String queryString(String sql, String... args) {
		String[] row = queryRow(1, sql, args);
		return row != null ? row[0] : null;
	}

	// ---------------------------------------------------------------- languages

	/**
	 * Numeric id (as a string) of an upper-case language code, or null.
	 */
	public final String getLanguageId(String languageCode) {
		return queryString("SELECT id FROM languages WHERE code = ?", languageCode);
	}

	/**
	 * All languages as {id, endonym, code}, ordered by id.
	 */
	public final List<String[]> getLanguageList() {
		return query(3, "SELECT id, name, code FROM languages ORDER BY id");
	}

	/**
	 * All languages as {id, code, endonym}, ordered by id.
	 */
	public final List<String[]> getLanguageCodes() {
		return query(3, "SELECT id, code, name FROM languages ORDER BY id");
	}

	/**
	 * getLanguageList as JSON text: an array of [id, name, code] arrays.
	 */
	public final String getLanguageInfo() {
		JSONArray array = new JSONArray();
		try {
			for (String[] row : getLanguageList()) {
				array.put(new JSONArray(Arrays.asList(row)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * Language key (as in country slot 3) to the language's own name.
	 */
	public final Map<String, String> getLanKey() {
		Map<String, String> map = new HashMap<String, String>();
		for (String[] row : query(2, "SELECT code, name FROM language_keys")) {
			map.put(row[0], row[1]);
		}
		return map;
	}

	// ---------------------------------------------------------------- lessons and sentences

	/**
	 * Lessons fromSortNo..toSortNo in the native language as {lesson id, language id, title, sort no, "", progress "0"}.
	 */
	public final Vector<String[]> getLessonInfos(String languageId, String nativeCode, int fromSortNo, int toSortNo) {
		// Lesson id example: sort no 3 in language 5 gives 2*60+5 = 125. This is unique while
		// language ids stay within 1..60.
		return query(6, "SELECT (sort_no - 1) * 60 + language_id, language_id, title, sort_no, '', '0' FROM lessons WHERE language_id = ? AND sort_no BETWEEN ? AND ? ORDER BY sort_no",
				languageId, "" + fromSortNo, "" + toSortNo);
	}

	/**
	 * {title, sort no} of one lesson, or null.
	 */
	public final String[] getLessonName(String languageId, String nativeCode, int sortNo) {
		return queryRow(2, "SELECT title, sort_no FROM lessons WHERE language_id = ? AND sort_no = ?", languageId, "" + sortNo);
	}

	/**
	 * The lesson's sentences by position as {data id, native, learning, transliteration or null, "0"}.
	 */
	public final Vector<String[]> getFlashCardData(String nativeLanguageId, String learningLanguageId, String sortNo, String nativeCode, String learningCode, boolean showTransliteration) {
		// The self-join pairs the native and learning sentence at the same sort no and position. A
		// position missing in either language is left out.
		return query(5, "SELECT " + DATA_ID + ", n.text, s.text, " + (showTransliteration ? "s.translit" : "NULL") + ", '0' FROM sentences s JOIN sentences n ON n.sort_no = s.sort_no AND n.pos = s.pos"
				+ " WHERE n.language_id = ? AND s.language_id = ? AND s.sort_no = ? ORDER BY s.pos", nativeLanguageId, learningLanguageId, sortNo);
	}

	/**
	 * The lesson's sentences by position as {native, learning, transliteration or null, play flag "0"}.
	 */
	public final Vector<String[]> getWordListData(String nativeLanguageId, String learningLanguageId, String sortNo, String nativeCode, String learningCode, boolean showTransliteration) {
		return query(4, "SELECT n.text, s.text, " + (showTransliteration ? "s.translit" : "NULL") + ", '0' FROM sentences s JOIN sentences n ON n.sort_no = s.sort_no AND n.pos = s.pos"
				+ " WHERE n.language_id = ? AND s.language_id = ? AND s.sort_no = ? ORDER BY s.pos", nativeLanguageId, learningLanguageId, sortNo);
	}

	/**
	 * One sentence (1-based position) in any language as {text, transliteration or null}; {null, null} if missing.
	 */
	public final String[] getAWordListData(String languageCode, String sortNo, String sentenceNo) {
		String[] row = queryRow(2, "SELECT text, translit FROM sentences WHERE language_id = " + LANG + " AND sort_no = ? AND pos = ?", languageCode, sortNo, sentenceNo);
		// Both slots are null when no sentence matches.
		return row != null ? row : new String[2];
	}

	/**
	 * count random sentences of the lesson whose learning text has at least minLength characters, as
	 * {data id, native, learning, transliteration or null, "0", position - 1}.
	 */
	public final Vector<String[]> getWrittenTestData(String nativeLanguageId, String learningLanguageId, String sortNo, String nativeCode, String learningCode, int count, int minLength, boolean showTransliteration) {
		// length() has no column affinity, so a text-bound argument would compare as text. The
		// CAST keeps the comparison numeric.
		return query(6, "SELECT " + DATA_ID + ", n.text, s.text, " + (showTransliteration ? "s.translit" : "NULL") + ", '0', s.pos - 1 FROM sentences s JOIN sentences n ON n.sort_no = s.sort_no AND n.pos = s.pos"
				+ " WHERE n.language_id = ? AND s.language_id = ? AND s.sort_no = ? AND length(s.text) >= CAST(? AS INTEGER) ORDER BY RANDOM() LIMIT ?",
				nativeLanguageId, learningLanguageId, sortNo, "" + minLength, "" + count);
	}

	/**
	 * 10 random sentences of lesson lessonIndex*10+listIndex+1 as {position, learning text, 4 free slots}.
	 */
	public final Vector<String[]> getTestData(String nativeLanguageId, String learningLanguageId, int lessonIndex, int listIndex, String nativeCode, String learningCode) {
		// Example: lessonIndex 2 and listIndex 3 give sort no 24. Slots 2..5 stay null.
		return query(6, "SELECT pos, text FROM sentences WHERE language_id = ? AND sort_no = ? ORDER BY RANDOM() LIMIT 10",
				learningLanguageId, "" + (lessonIndex * 10 + listIndex + 1));
	}

	/**
	 * {correct native translation, 3 wrong ones} for a sentence; lessonKey = nativeId + (sort-1)*60. Wrong answers
	 * come from other lessons first.
	 */
	public final String[] getTestMCQ(String nativeLanguageId, String sentenceNo, String lessonKey, String nativeCode, String learningCode) {
		String[] result = new String[4];
		try {
			// This inverts the lesson id formula: native id 5 with lessonKey 125 gives
			// (125-5)/60+1 = 3.
			String sortNo = "" + ((Integer.parseInt(lessonKey) - Integer.parseInt(nativeLanguageId)) / 60 + 1);
			result[0] = queryString("SELECT text FROM sentences WHERE language_id = ? AND sort_no = ? AND pos = ?", nativeLanguageId, sortNo, sentenceNo);
			// GROUP BY text drops repeated wrong answers, and text <> ? leaves out the correct
			// one. sort_no = ? is 0 for other lessons, so those come first. If result[0] is null,
			// text <> NULL is never true and no wrong answers come back.
			Vector<String[]> wrong = query(1, "SELECT text FROM sentences WHERE language_id = ? AND text <> ? GROUP BY text ORDER BY sort_no = ?, RANDOM() LIMIT 3",
					nativeLanguageId, result[0], sortNo);
			// With fewer than three candidates, the remaining slots stay null.
			for (int i = 0; i < wrong.size(); i++) {
				result[i + 1] = wrong.get(i)[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Up to 10 random native sentences of the 5-lesson block holding sortNo, as
	 * {data id, transliteration or null, position, native text, sort no, -, -, -, target text (see loadCorrespondingString)}.
	 */
	public final Vector<String[]> getFillInTheBlankData(String nativeLanguageId, String sortNo, String nativeCode, boolean showTransliteration) {
		Vector<String[]> rows = new Vector<String[]>();
		try {
			// Rounds down to the block's first lesson: sort no 7 gives (6/5)*5+1 = 6, so lessons
			// 6..10.
			int start = ((Integer.parseInt(sortNo) - 1) / 5) * 5 + 1;
			// Slots 5..7 stay null, and slot 8 is filled later by loadCorrespondingString.
			rows = query(9, "SELECT " + DATA_ID + ", " + (showTransliteration ? "s.translit" : "NULL") + ", s.pos, s.text, s.sort_no FROM sentences s"
					+ " WHERE s.language_id = ? AND s.sort_no BETWEEN ? AND ? ORDER BY RANDOM() LIMIT 10", nativeLanguageId, "" + start, "" + (start + 4));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Same rows as getFillInTheBlankData.
	 */
	public final Vector<String[]> getWordOrderData(String nativeLanguageId, String sortNo, String nativeCode, boolean showTransliteration) {
		return getFillInTheBlankData(nativeLanguageId, sortNo, nativeCode, showTransliteration);
	}

	/**
	 * The words of each target-language sentence in the 5-lesson block holding sortNo, one sentence per row.
	 */
	public final Vector<String[]> getTargetLanguageData(String targetLanguageId, String sortNo, String targetCode, boolean showTransliteration) {
		Vector<String[]> rows = new Vector<String[]>();
		try {
			int start = ((Integer.parseInt(sortNo) - 1) / 5) * 5 + 1;
			for (String[] row : query(1, "SELECT text FROM sentences WHERE language_id = ? AND sort_no BETWEEN ? AND ?", targetLanguageId, "" + start, "" + (start + 4))) {
				String[] words = StringUtils.getSplittedStrings(row[0], targetCode);
				// Sentences that split into no words are skipped, so a row index is not a sentence
				// position.
				if (words != null && words.length > 0) {
					rows.add(words);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Writes into row[8] the target sentence with the row's sort no (row[4]) and position (row[2]).
	 */
	public final void loadCorrespondingString(String[] row, String targetLanguageId, String targetCode, boolean showTransliteration) {
		// Slot 8 is null when the target language has no sentence at that sort no and position.
		row[8] = queryString("SELECT text FROM sentences WHERE language_id = ? AND sort_no = ? AND pos = ?", targetLanguageId, row[4], row[2]);
	}

	// ---------------------------------------------------------------- numbers

	/**
	 * Numbers 0..100 in order as {number, learning word, native word, transliteration or null}.
	 */
	public final Vector<String[]> getNumberLessonData(String nativeLanguageId, String learningLanguageId, String nativeCode, String learningCode, boolean showTransliteration) {
		return query(4, "SELECT l.number, l.text, n.text, " + (showTransliteration ? "l.translit" : "NULL") + " FROM numbers l JOIN numbers n ON n.number = l.number"
				+ " WHERE l.language_id = ? AND n.language_id = ? ORDER BY l.number", learningLanguageId, nativeLanguageId);
	}

	/**
	 * 40 distinct random numbers as {number, learning word, digits}.
	 */
	public final List<String[]> getNumberTestData(String learningLanguageId, String learningCode, boolean showTransliteration) {
		// The number is selected twice, so slots 0 and 2 hold the same digits.
		return query(3, "SELECT number, text, number FROM numbers WHERE language_id = ? ORDER BY RANDOM() LIMIT 40", learningLanguageId);
	}

	// ---------------------------------------------------------------- study plan

	/**
	 * Adds (or replaces) a sentence in the pair's study plan.
	 */
	public final void addToStudyPlan(String learningCode, String nativeCode, String learningText, String nativeText, String dataId) {
		try {
			ContentValues values = new ContentValues();
			values.put("learning_code", learningCode);
			values.put("native_code", nativeCode);
			values.put("data_id", dataId);
			values.put("learning_text", learningText);
			values.put("native_text", nativeText);
			values.put("created", System.currentTimeMillis());
			// On a key clash the old row is replaced with a new created time. This moves the
			// sentence to the end of getStudyPlan's order.
			db.insertWithOnConflict("study_plan", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes one sentence of the pair's study plan, or all of them when dataId is null.
	 */
	public final void deleteFromStudyPlan(String learningCode, String nativeCode, String dataId) {
		try {
			if (dataId == null) {
				db.delete("study_plan", "learning_code = ? AND native_code = ?", new String[] { learningCode, nativeCode });
			} else {
				db.delete("study_plan", "learning_code = ? AND native_code = ? AND data_id = ?", new String[] { learningCode, nativeCode, dataId });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The data ids in the pair's study plan.
	 */
	public final Vector<String> getStudyPlanLessonDataIds(String learningCode, String nativeCode) {
		Vector<String> ids = new Vector<String>();
		for (String[] row : query(1, "SELECT data_id FROM study_plan WHERE learning_code = ? AND native_code = ?", learningCode, nativeCode)) {
			ids.add(row[0]);
		}
		return ids;
	}

	/**
	 * The pair's study plan in the order added, as {learning text, data id, native text}.
	 */
	public final Vector<String[]> getStudyPlan(String learningCode, String nativeCode) {
		return query(3, "SELECT learning_text, data_id, native_text FROM study_plan WHERE learning_code = ? AND native_code = ? ORDER BY created", learningCode, nativeCode);
	}

	// ---------------------------------------------------------------- progress (0..20 per activity, never lowered)

	/**
	 * Raises one activity column of a lesson's progress row to value.
	 */
	public final void setValue(String column, String learningCode, String sortNo, int value) {
		try {
			// The row is made first so the UPDATE always finds it. An existing row is left
			// untouched.
			db.execSQL("INSERT OR IGNORE INTO progress (language_code, sort_no) VALUES (?, ?)", new Object[] { learningCode, sortNo });
			// column is spliced into the SQL text, so it must be one of the six fixed names passed
			// by the setters below. MAX keeps a stored value from going down.
			db.execSQL("UPDATE progress SET " + column + " = MAX(" + column + ", ?) WHERE language_code = ? AND sort_no = ?", new Object[] { value, learningCode, sortNo });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Flash cards of a lesson. */
	public final void setFlashCardValue(String learningCode, String sortNo, int value) {
		setValue("flash_card", learningCode, sortNo, value);
	}

	/** Word list of a lesson (highest row seen). */
	public final void setWorldListValue(String learningCode, String sortNo, int value) {
		setValue("word_list", learningCode, sortNo, value);
	}

	/** Written test of a lesson. */
	public final void setWrittenTestValue(String learningCode, String sortNo, int value) {
		setValue("written_test", learningCode, sortNo, value);
	}

	/** Multiple choice test of a lesson. */
	public final void setMultipleChoiceValue(String learningCode, String sortNo, int value) {
		setValue("multiple_choice", learningCode, sortNo, value);
	}

	/** Fill-in-the-blank test of a lesson. */
	public final void setFillInTheBlankValue(String learningCode, String sortNo, int value) {
		setValue("fill_in_the_blank", learningCode, sortNo, value);
	}

	/** Word order test of a lesson. */
	public final void setWordOrderValue(String learningCode, String sortNo, int value) {
		setValue("word_order", learningCode, sortNo, value);
	}

	/**
	 * Writes each lesson's rating (sum of its six values, 0..120) into row[5] of the map's rows, keyed by sort no.
	 */
	public final void loadAllProgressValue(Map<String, String[]> rowsBySortNo, String learningCode, int fromSortNo, int toSortNo) {
		if (rowsBySortNo == null) return;
		for (String[] row : query(2, "SELECT sort_no, " + RATING + " FROM progress WHERE language_code = ? AND sort_no BETWEEN ? AND ?", learningCode, "" + fromSortNo, "" + toSortNo)) {
			String[] lesson = rowsBySortNo.get(row[0]);
			if (lesson != null) {
				// Slot 5 is the progress slot of getLessonInfos rows, which starts as "0"; lessons
				// without a progress row keep "0". Map keys must be the sort no as plain text,
				// such as "3".
				lesson[5] = row[1];
			}
		}
	}

	/**
	 * Fills progress[i] with the mean rating (0..120) of lessons i*10+1..i*10+10.
	 */
	public final void getAllProgressValue(String learningCode, int[] progress) {
		try {
			// Cleared first so blocks without any progress read 0.
			Arrays.fill(progress, 0);
			// Block 0 is lessons 1..10. Dividing by 10, not by the row count, counts missing
			// lessons as 0: ratings 120 and 60 in one block give 18.
			for (String[] row : query(2, "SELECT (sort_no - 1) / 10, SUM(" + RATING + ") / 10 FROM progress WHERE language_code = ? GROUP BY (sort_no - 1) / 10", learningCode)) {
				int block = Integer.parseInt(row[0]);
				// Blocks beyond the array are ignored.
				if (block >= 0 && block < progress.length) {
					progress[block] = Integer.parseInt(row[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- scores

	/**
	 * Stores a test result such as "70 %" with the learning code and lesson block.
	 */
	public final void saveScore(String userName, String score, String learningCode, String lessonIndex) {
		try {
			ContentValues values = new ContentValues();
			values.put("name", userName);
			values.put("score", score);
			values.put("language_code", learningCode);
			values.put("lesson_index", lessonIndex);
			values.put("created", System.currentTimeMillis());
			db.insert("scores", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- vocabulary

	/**
	 * Topics by id as {id, native name, target name, image, native transliteration, target transliteration}.
	 */
	public final List<String[]> getVocabularyTopics(String nativeCode, String targetCode, boolean showTransliteration) {
		// The two LANG subqueries take nativeCode then targetCode, in that order. Topics lacking a
		// text in either language are left out.
		return query(6, "SELECT t.id, n.name, g.name, t.image, " + (showTransliteration ? "n.translit, g.translit" : "NULL, NULL") + " FROM vocab_topics t"
				+ " JOIN vocab_topic_texts n ON n.topic_id = t.id AND n.language_id = " + LANG
				+ " JOIN vocab_topic_texts g ON g.topic_id = t.id AND g.language_id = " + LANG + " ORDER BY t.id", nativeCode, targetCode);
	}

	/**
	 * The topic at 0-based position (order of getVocabularyTopics) as {name, transliteration or null}; {null, null} if missing.
	 */
	public final String[] getAVocabularyTopic(String languageCode, int position) {
		String[] row = queryRow(2, "SELECT x.name, x.translit FROM vocab_topics t JOIN vocab_topic_texts x ON x.topic_id = t.id WHERE x.language_id = " + LANG
				+ " ORDER BY t.id LIMIT 1 OFFSET ?", languageCode, "" + position);
		return row != null ? row : new String[2];
	}

	/**
	 * A topic's words by id as {word id, text, image, transliteration or null}.
	 */
	public final List<String[]> getVocabularyWords(String topicId, String languageCode, boolean showTransliteration) {
		// Ordered by word id, so two calls for different languages line up by index only when
		// every word has a text in both.
		return query(4, "SELECT w.id, x.text, w.image, " + (showTransliteration ? "x.translit" : "NULL") + " FROM vocab_words w JOIN vocab_word_texts x ON x.word_id = w.id"
				+ " WHERE w.topic_id = ? AND x.language_id = " + LANG + " ORDER BY w.id", topicId, languageCode);
	}

	/**
	 * count random words of a topic as {word id, text, image}.
	 */
	public final List<String[]> getVocabularyRandomWords(String topicId, String languageCode, int count) {
		return query(3, "SELECT w.id, x.text, w.image FROM vocab_words w JOIN vocab_word_texts x ON x.word_id = w.id"
				+ " WHERE w.topic_id = ? AND x.language_id = " + LANG + " ORDER BY RANDOM() LIMIT ?", topicId, languageCode, "" + count);
	}

	/**
	 * count random words of a topic other than excludeWordId as {word id, text, image}.
	 */
	public final List<String[]> getVocabularyRandomWords(String topicId, String languageCode, String excludeWordId, int count) {
		return query(3, "SELECT w.id, x.text, w.image FROM vocab_words w JOIN vocab_word_texts x ON x.word_id = w.id"
				+ " WHERE w.topic_id = ? AND x.language_id = " + LANG + " AND w.id <> ? ORDER BY RANDOM() LIMIT ?", topicId, languageCode, excludeWordId, "" + count);
	}

	/**
	 * One word as {word id, text, image}, or null.
	 */
	public final String[] getVocabularyWord(String topicId, String languageCode, String wordId) {
		return queryRow(3, "SELECT w.id, x.text, w.image FROM vocab_words w JOIN vocab_word_texts x ON x.word_id = w.id"
				+ " WHERE w.topic_id = ? AND x.language_id = " + LANG + " AND w.id = ?", topicId, languageCode, wordId);
	}

	/**
	 * count random topics as {topic id, name}.
	 */
	public final List<String[]> getRandomTopics(String languageCode, int count) {
		return query(2, "SELECT topic_id, name FROM vocab_topic_texts WHERE language_id = " + LANG + " ORDER BY RANDOM() LIMIT ?", languageCode, "" + count);
	}

	/**
	 * count random words of the comma-separated topics as {topic id, text, image}; empty for null ids.
	 */
	public final List<String[]> getRandomWords(String topicIds, String languageCode, int count) {
		if (topicIds == null) return new Vector<String[]>();
		String[] ids = topicIds.split(",");
		// Argument order follows the placeholders: the ids, then the LANG code, then the limit.
		// "3,7" gives marks "?,?" and args {"3", "7", code, count}.
		String[] args = Arrays.copyOf(ids, ids.length + 2);
		args[ids.length] = languageCode;
		args[ids.length + 1] = "" + count;
		String marks = "?";
		// The first mark is already in place, so one more is added per further id.
		for (int i = 1; i < ids.length; i++) {
			marks += ",?";
		}
		return query(3, "SELECT w.topic_id, x.text, w.image FROM vocab_words w JOIN vocab_word_texts x ON x.word_id = w.id"
				+ " WHERE w.topic_id IN (" + marks + ") AND x.language_id = " + LANG + " ORDER BY RANDOM() LIMIT ?", args);
	}

	/**
	 * count distinct random words as {word id, image, learning text, native text}.
	 */
	public final List<String[]> getGameRandomWords(String learningCode, String nativeCode, int count) {
		// Words lacking a text in either language are left out. The LANG arguments are
		// learningCode then nativeCode.
		return query(4, "SELECT w.id, w.image, l.text, n.text FROM vocab_words w"
				+ " JOIN vocab_word_texts l ON l.word_id = w.id AND l.language_id = " + LANG
				+ " JOIN vocab_word_texts n ON n.word_id = w.id AND n.language_id = " + LANG + " ORDER BY RANDOM() LIMIT ?", learningCode, nativeCode, "" + count);
	}

	// ---------------------------------------------------------------- world

	/**
	 * Country rows (see COUNTRY) of a continent key, or of all quiz continents for "ALL", ordered by name.
	 */
	public final List<String[]> getCountryData(String continent) {
		return query(13, COUNTRY + continentWhere(continent) + " ORDER BY name", continentArg(continent));
	}

	/**
	 * "continent <> ?" for "ALL" (leaving out the emergency-only countries), else "continent = ?".
	 */
	public final String continentWhere(String continent) {
		// Must be used together with continentArg, which supplies the matching value for this
		// single placeholder.
		return "ALL".equals(continent) ? "continent <> ?" : "continent = ?";
	}

	/**
	 * The argument for continentWhere.
	 */
	public final String continentArg(String continent) {
		return "ALL".equals(continent) ? EMERGENCY_ONLY : continent;
	}

	/**
	 * {country code, anthem title or null, file extension} for every country.
	 */
	public final List<String[]> getAnthemData() {
		return query(3, "SELECT code, anthem_title, anthem_ext FROM countries ORDER BY code");
	}

	/**
	 * The continent's country rows in random order.
	 */
	public final List<String[]> getLanguageQuizData(String continent) {
		return query(13, COUNTRY + continentWhere(continent) + " ORDER BY RANDOM()", continentArg(continent));
	}

	/**
	 * The continent's country rows whose main language has a sample text, in random order.
	 */
	public final List<String[]> getLanguageQuizDataWithSentence(String continent) {
		return query(13, COUNTRY + "language_code IN (SELECT code FROM language_keys WHERE sample_text IS NOT NULL) AND "
				+ continentWhere(continent) + " ORDER BY RANDOM()", continentArg(continent));
	}

	/**
	 * A short sample sentence in the language, or null.
	 */
	public final String getTextOfLanguage(String languageCode) {
		return queryString("SELECT sample_text FROM language_keys WHERE code = ?", languageCode);
	}

	/**
	 * 3 random wrong-answer country rows, from the continent first. groupByLanguage: each with a language other than
	 * languageCode and than each other; else any country but countryCode.
	 */
	public final List<String[]> getLanguageQuizTestData(boolean groupByLanguage, String countryCode, String languageCode, String continent) {
		List<String[]> result = new Vector<String[]>();
		try {
			Set<String> seen = new HashSet<String>();
			seen.add(languageCode);
			// continent = ? DESC puts countries of the same continent first. Emergency-only
			// countries are never picked.
			for (String[] row : query(13, COUNTRY + "code <> ? AND continent <> ? ORDER BY continent = ? DESC, RANDOM()", countryCode, EMERGENCY_ONLY, continent)) {
				// Stops at three; fewer come back when not enough rows qualify.
				if (result.size() >= 3) break;
				// Slot 2 is the language code and slot 5 the language names. Both are recorded so
				// later picks differ from earlier ones in each.
				if (!groupByLanguage || (!seen.contains(row[2]) && !seen.contains(row[5]))) {
					result.add(row);
					seen.add(row[2]);
					seen.add(row[5]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Countries at a position of EmergencyNumbersContinentsViewController's list (0 Africa .. 6 South America) as
	 * {country code, name, police, ambulance, fire}, ordered by name.
	 */
	public final List<String[]> getEmergencyNumbers(int continentPosition) {
		return query(5, "SELECT code, name, police, ambulance, fire FROM countries WHERE emergency_continent = ? ORDER BY name", "" + continentPosition);
	}

	// ---------------------------------------------------------------- misc content

	/**
	 * Grammar page of the pair: KEY_GRAMMAR_TITLE and KEY_GRAMMAR_URL (host and path, no scheme); empty map if none.
	 */
	public final Map<String, String> getGrammarData(String learningCode, String nativeCode) {
		Map<String, String> map = new HashMap<String, String>();
		String[] row = queryRow(2, "SELECT title, url FROM grammar WHERE learning_code = ? AND native_code = ?", learningCode, nativeCode);
		if (row != null) {
			map.put(Constants.KEY_GRAMMAR_TITLE, row[0]);
			map.put(Constants.KEY_GRAMMAR_URL, Constants.BASE_URL.replaceFirst("^[a-zA-Z]+://", "") + row[1]);
		}
		return map;
	}

	/**
	 * The language's alphabet: imagesUrl, audiosUrl (full URLs or ""), count, numberOfImages, isAudiosAvailable,
	 * phonetics (array of strings); null if it has none.
	 */
	public final JSONObject getAlphabetInfo(String learningCode) {
		try {
			String[] row = queryRow(4, "SELECT images_url, audios_url, number_of_images, audios_available FROM alphabets WHERE language_code = ?", learningCode);
			if (row == null) return null;
			JSONArray phonetics = new JSONArray();
			for (String[] letter : query(1, "SELECT phonetics FROM alphabet_letters WHERE language_code = ? ORDER BY no", learningCode)) {
				phonetics.put(letter[0]);
			}
			JSONObject json = new JSONObject();
			json.put("imagesUrl", row[0] != null ? Constants.BASE_URL + row[0] : "");
			json.put("audiosUrl", row[1] != null ? Constants.BASE_URL + row[1] : "");
			// count is the number of letters with a row in alphabet_letters, not a stored value.
			json.put("count", phonetics.length());
			// A null or non-numeric number_of_images throws, and the whole result is then null.
			json.put("numberOfImages", Integer.parseInt(row[2]));
			// Only the stored text "1" means true.
			json.put("isAudiosAvailable", "1".equals(row[3]));
			json.put("phonetics", phonetics);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * {native code, target code, URL of "<NATIVE><TARGET>-all.zip"} when the pair has lesson mp3 archives, else null.
	 */
	public final String[] getLessonFileInfo(Context context, String targetCode, String nativeCode) {
		String url = queryString("SELECT url FROM lesson_files WHERE native_code = ? AND target_code = ?", nativeCode, targetCode);
		// Null when the pair has no lesson_files row.
		return url != null ? new String[] { nativeCode, targetCode, Constants.BASE_URL + url } : null;
	}
}
