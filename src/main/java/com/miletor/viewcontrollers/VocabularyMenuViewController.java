/*
 * Builds the menu screen for one vocabulary unit: the constructor reads pixel text sizes from the
 * activity, titles the screen from the args bundle, fills items with three or four entries and
 * attaches the inner adapter to the list. The adapter draws each entry and sends taps on a row's
 * clickable view to onListItemClick, which pushes the controller matching that position and hands
 * it the same args bundle. The order of items.add must therefore match the switch cases. The size
 * field is shared: preference changes recompute it and the adapter reads it on every bind.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Arrays;
import java.util.Vector;

/**
 * Menu of a unit in the vocabulary (slides, word list, reading and listening
 * comprehension)
 */
public class VocabularyMenuViewController extends AbstractViewController {

	public View v;
	public ListView listView;
	public Button buttonBuy;
	/**
	 * Replaced with a fresh instance whenever the configuration changes.
	 */
	public EfficientAdapter adap;
	/**
	 * Index in this vector is the position passed to onListItemClick.
	 */
	public Vector<ListItem> items = new Vector<ListItem>();

	public Bundle args;

	public TextView titleTextView = null;

	public float textSize5;
	public float textSize3;
	/**
	 * Row label size in pixels, textSize5 times the other-text factor; e.g. 30px at factor 1.2
	 * gives 36px, applied when rows bind.
	 */
	public float size;

	public VocabularyMenuViewController(AbstractTabRootManager tabRootManager,
			Bundle args) {
		super(tabRootManager, R.layout.rd_vocabulary_menu);

		// Any exception during setup is printed and construction continues, so fields after the
		// failing step keep their defaults.
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			size = textSize5 * getActivity().getOtherTextFontSizeFactor();
			this.args = args;
			v = getView();
			listView = (ListView) v.findViewById(R.id.listview);
			buttonBuy = (Button) v.findViewById(R.id.button_buy);
			titleTextView = (TextView) v
					.findViewById(R.id.title_text_view);
			// args must carry the unit name under this key; a null args throws and lands in the
			// catch.
			titleTextView.setText(args.getString(Constants.KEY_TOPICS_NAME));
			// Sizes from the activity are pixel values, so COMPLEX_UNIT_PX stops Android from
			// scaling them again; the title uses the native-language factor.
			titleTextView.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					textSize3
							* getActivity().getNativeLangFontSizeFactor());

			String nativeLang = Utils.getUserNativeLanguageCode();
			// these languages need the special typeface for their script
			if ("KA".equals(nativeLang) || "HI".equals(nativeLang) || "AR".equals(nativeLang) || "FA".equals(nativeLang) || "UR".equals(nativeLang) || "HE".equals(nativeLang) || "MR".equals(nativeLang) || "TE".equals(nativeLang) || "BN".equals(nativeLang) || "TH".equals(nativeLang)) {
				titleTextView.setTypeface(Utils.getTypeface());
			}

			items.add(new ListItem(R.drawable.vocab_images, StringUtils
					.getStringSlides()));
			items.add(new ListItem(R.drawable.vocab_wordlist, StringUtils
					.getStringListWords()));
			items.add(new ListItem(R.drawable.vocab_reading_com, StringUtils
					.getStringReadingComprehension()));

			// The listening entry, and with it position 3, exists only when the native language
			// appears in VOCABULARY_AUDIOS; otherwise the list has three rows.
			if(Arrays.asList(Constants.VOCABULARY_AUDIOS).contains(nativeLang)) {
				items.add(new ListItem(R.drawable.vocab_listening_com, StringUtils
						.getStringListeningComprehension()));
			}

			// Created after the items are added; the adapter reads items live, not a copy.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
			buttonBuy.setVisibility(View.GONE);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A new adapter makes the list rebuild its rows under the new configuration.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cases follow the order items were added, and each target gets the unit's args.
	 */
	public void onListItemClick(int position) {
		switch (position) {
		case 0:
			pushViewController(new VocabularyWordsSlidesViewController(
					getTabRootManager(), args));
			break;
		case 1:
			pushViewController(new VocabularyWordsViewController(
					getTabRootManager(), args));
			break;

		case 2:
			pushViewController(new VocabularyReadingComprehensionViewController(
					getTabRootManager(), args));
			break;
		// Reachable only when the listening entry was added in the constructor.
		case 3:
			pushViewController(new VocabularyListeningComprehensionViewController(getTabRootManager(), args));

		default:
			break;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				titleTextView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						textSize3
								* getActivity().getNativeLangFontSizeFactor());
			} else if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				size = textSize5 * getActivity().getOtherTextFontSizeFactor();
				// Visible rows rebind and pick up the new size in getView.
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * A row's drawable resource id and its label text.
	 */
	public class ListItem {
		public int imageId;
		public String lable;

		public ListItem(int id, String lab) {
			imageId = id;
			lable = lab;
		}
	}

	/**
	 * Reads the outer items and size directly, so changes to them show after a rebind.
	 */
	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			if (items != null) {
				return items.size();
			} else {
				return 0;
			}
		}

		public Object getItem(int position) {
			if (items != null) {
				return items.get(position).lable;
			} else {
				return null;
			}
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder;

			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_listview_content,
						null);

				holder = new ViewHolder();

				holder.imageView = (ImageView) convertView
						.findViewById(R.id.list_image);

				holder.listLable = (TextView) convertView
						.findViewById(R.id.list_label);

				holder.clickableView = convertView
						.findViewById(R.id.clickable_view);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ListItem item = items.get(position);
			// Decodes the bitmap again on every bind, recycled rows included.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), item.imageId));
			holder.listLable.setText(item.lable);

			// A new listener per bind captures this position, so a recycled row reports its
			// current position.
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			};
			holder.clickableView.setOnClickListener(onClickListener);
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			// Clears any row-level listener so only clickableView triggers navigation.
			convertView.setOnClickListener(null);

			return convertView;
		}

		public class ViewHolder {
			public TextView listLable;
			public ImageView imageView;
			public View clickableView;
		}
	}
}
