package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.StringUtils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Vector;

/**
 * A lesson's menu: its title and its six activities, each opened with the bundle this screen
 * received (LESSON_INDEX, LIST_INDEX, SORT_NO, ...).
 */
public class LessonOptionsViewController extends AbstractViewController {

	public class ListItem {
		public int imageId;

		public String lable;

		public ListItem(int imageId, String lable) {
			this.imageId = imageId;
			this.lable = lable;
		}
	}

	public ListView listView;

	public float textSize3, size;

	public float textSize5;

	public EfficientAdapter adap;

	public Vector<ListItem> items = new Vector<LessonOptionsViewController.ListItem>();

	public TextView titleTextView;

	public View v;

	public Bundle args;

	public LessonOptionsViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_lesson_options);
		try {
			this.args = args;
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getOtherTextFontSizeFactor());
			titleTextView.setText(args.getString("LESSON_WORD"));
			items.add(new ListItem(R.drawable.vocab_wordlist, getString(R.string.lesson_home_wordlist)));
			items.add(new ListItem(R.drawable.vocab_images, getString(R.string.lesson_flash_cards)));
			items.add(new ListItem(R.drawable.icon_question, getString(R.string.lesson_multiple_choice)));
			items.add(new ListItem(R.drawable.text_size, getString(R.string.lesson_written_test)));
			items.add(new ListItem(R.drawable.find_the_missing_word, StringUtils.getStringFillInTheBlank()));
			items.add(new ListItem(R.drawable.grammar, StringUtils.getStringWordOrder()));
			size = getActivity().getOtherTextFontSizeFactor() * textSize5;
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A new adapter re-inflates the rows after a configuration change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * index is the row position, in the order the rows were added in the constructor.
	 */
	public void onListItemClick(int index) {
		try {
			switch (index) {
			case 0:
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

	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;

		public Context context;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position).lable;
		}

		/**
		 * Rows have no stable ids; every row returns 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_listview_content, null);
				holder = new ViewHolder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
				holder.listLable = (TextView) convertView.findViewById(R.id.list_label);
				holder.clickableView = convertView.findViewById(R.id.clickable_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			holder.clickableView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onListItemClick(position);
				}
			});
			return convertView;
		}

		public class ViewHolder {
			public ImageView imageView;

			public TextView listLable;

			public View clickableView;
		}
	}

	/**
	 * A change of the other-text font factor resizes the title and the rows.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				final float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				size = factor * textSize5;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
