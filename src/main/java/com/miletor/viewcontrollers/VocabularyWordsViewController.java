/*
 * Shows the words of one vocabulary topic and plays a word's audio when its row is tapped. The
 * constructor sets up sizes, the title and typefaces, then an AsyncTask loads the topic's
 * learning-language and native-language word lists in the background and pairs them by index into
 * items. onPostExecute attaches the adapter and closes the spinner. EfficientAdapter reads items,
 * the typefaces and sizeLearning/sizeNative on every bind, so onSharedPreferenceChanged only
 * recomputes sizes and calls notifyDataSetChanged. A tapped row reaches onListItemClick, which
 * builds the audio file name from soundFileFormat and the row's word id.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Word list of one vocabulary topic: each row shows the learning-language word, its
 * transliteration and the native word. Tapping a row plays the word in the learning language.
 */
public class VocabularyWordsViewController extends AbstractViewController {

	/**
	 * The same key string that TransliterationSettingsViewController writes, read here with the
	 * same default of true.
	 */
	private static final String KEY_SHOW_TRANSLITERATION = "KEY_SHOW_TRANSLITERATION";

	public View v;
	public ListView listView;
	public TextView titleTextView;
	public EfficientAdapter adap;
	/**
	 * Filled on the background thread before the adapter exists; the adapter reads it only after
	 * onPostExecute has run.
	 */
	public Vector<ListItem> items = new Vector<ListItem>();

	public Bundle args;

	public String languageCode1, languageCode2;
	public Typeface typeface1, typeface2;

	public float textSize3, textSize5;
	/**
	 * Pixel sizes of the row lines: textSize5 times the matching font factor, e.g. 30px and a
	 * factor of 1.2 give 36px.
	 */
	public float sizeNative, sizeLearning;

	public String soundFileFormat;
	public boolean isAudioAvailable;

	/**
	 * Reads the topic from args (KEY_TOPICS_ID, KEY_TOPICS_NAME) and loads its words in the
	 * learning and the native language off the UI thread.
	 */
	public VocabularyWordsViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_vocabulary_words);

		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
			sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();

			this.args = args;
			v = getView();
			listView = (ListView) v.findViewById(R.id.listview);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setText(args.getString(Constants.KEY_TOPICS_NAME));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getNativeLangFontSizeFactor());

			languageCode1 = Utils.getLearingLanguageCode();
			languageCode2 = Utils.getUserNativeLanguageCode();
			// Only languages listed in VOCABULARY_AUDIOS play sound; all others get the "available
			// soon" alert on tap.
			isAudioAvailable = Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(languageCode1);
			// e.g. EL and word id 7 give "ELvocab_0007.mp3" in the EL folder
			soundFileFormat = languageCode1 + "vocab_%04d.mp3";

			typeface1 = Utils.getTypeface(getActivity(), languageCode1);
			typeface2 = Utils.getTypeface(getActivity(), languageCode2);

			new AsyncTask<String, String, String>() {
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				public void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				@Override
				public String doInBackground(String... params) {
					try {
						String topicId = VocabularyWordsViewController.this.args.getString(Constants.KEY_TOPICS_ID);
						// The preference is read once per load, so toggling it changes this list
						// only when the screen is built again.
						boolean showTransliteration = getSharedPreferences().getBoolean(KEY_SHOW_TRANSLITERATION, true);
						List<String[]> list1 = getActivity().getDatabaseAccessor().getVocabularyWords(topicId, languageCode1, showTransliteration);
						List<String[]> list2 = getActivity().getDatabaseAccessor().getVocabularyWords(topicId, languageCode2, showTransliteration);

						// Both lists come in the same order, so they are paired by index:
						// [0] word id, [1] label, [2] image, [3] transliteration.
						for (int i = 0; i < list1.size(); i++) {
							// Each native row is taken from the same index as its learning row, so
							// list2 must be at least as long as list1. Otherwise the exception is
							// caught and printed, and items keeps the rows added so far. Slot [3]
							// is null when transliteration is off, and the bind then hides the
							// middle line.
							items.add(new ListItem(list1.get(i)[0], list1.get(i)[1], list1.get(i)[3], list2.get(i)[1]));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {
						// The adapter is created only here, after items is complete, so getCount
						// returns the final row count.
						adap = new EfficientAdapter(getActivity());
						listView.setAdapter(adap);
						spinnerProgressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the word in the learning language from the downloaded vocabulary audio.
	 */
	public void onListItemClick(int position) {
		try {
			if (isAudioAvailable) {
				// The id is parsed to an int and formatted with Locale.ENGLISH so the padding
				// digits are ASCII, e.g. id "12" becomes "vocab_0012" after the code prefix. A
				// non-numeric id throws, and the exception is caught.
				Utils.playFile(FileUtils.getFiftyLangFile(getActivity(), languageCode1,
						String.format(Locale.ENGLISH, soundFileFormat, Integer.parseInt(items.get(position).wordId))),
						getActivity(), new MediaPlayer.OnCompletionListener() {
							// Nothing is done when playback ends.
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
							}
						});
			} else {
				DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringSoundWillBeAvailableSoon());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			// The native factor changes both the title and the native line, while the learning
			// factor changes only the learning sizes. Both branches redraw the rows through the
			// adapter.
			if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getNativeLangFontSizeFactor());
				sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
				adap.notifyDataSetChanged();
			} else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class ListItem {
		public String wordId;
		public String learningLable;
		public String learningTr;
		public String nativeLable;

		public ListItem(String wordId, String learningLable, String learningTr, String nativeLable) {
			this.wordId = wordId;
			this.learningLable = learningLable;
			this.learningTr = learningTr;
			this.nativeLable = nativeLable;
		}
	}

	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return items != null ? items.size() : 0;
		}

		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder in the tag, so every value is set on each bind.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				// Inflated with no parent. The ViewHolder is created once per new row and kept in
				// the tag.
				convertView = mInflater.inflate(R.layout.rd_vocabulary_words_content, null);

				holder = new ViewHolder();
				holder.listLableTop = (TextView) convertView.findViewById(R.id.list_label_top);
				holder.listLableMiddle = (TextView) convertView.findViewById(R.id.list_label_middle);
				holder.listLableBottom = (TextView) convertView.findViewById(R.id.list_label_bottom);
				holder.clickableView = convertView.findViewById(R.id.clickable_view);

				// The typefaces are the same for every row, so they are set only when a row view
				// is created.
				holder.listLableTop.setTypeface(typeface1);
				holder.listLableBottom.setTypeface(typeface2);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ListItem item = items.get(position);
			// Text, sizes and visibility are set on every bind because a recycled view still
			// carries the values of its last row.
			holder.listLableTop.setText(item.learningLable);
			holder.listLableBottom.setText(item.nativeLable);

			holder.listLableTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
			// the transliteration line is two thirds of the learning size
			holder.listLableMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning * 2.0f / 3.0f);
			holder.listLableBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);

			// A null or empty transliteration hides the line with GONE, so it takes no space. A
			// recycled row that was hidden is made visible again here.
			if (item.learningTr != null && item.learningTr.length() > 0) {
				holder.listLableMiddle.setText(item.learningTr);
				holder.listLableMiddle.setVisibility(View.VISIBLE);
			} else {
				holder.listLableMiddle.setVisibility(View.GONE);
			}

			// A new listener on each bind captures this row's position. Without it, a recycled
			// view would play the word of the row it showed before.
			holder.clickableView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			});
			// Only clickableView reacts to taps, not the whole row.
			convertView.setOnClickListener(null);

			return convertView;
		}

		public class ViewHolder {
			public TextView listLableTop;
			public TextView listLableMiddle;
			public TextView listLableBottom;
			public View clickableView;
		}
	}
}
