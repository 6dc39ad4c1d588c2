/*
 * Shows a list of three vocabulary games and starts the chosen one: positions 0 and 2 push an
 * in-app controller with the caller's args, position 1 opens an external URL through an
 * ACTION_VIEW intent. The constructor reads pixel text sizes, scales the title, fills items and
 * attaches the inner adapter, which binds rows and routes taps on each row's clickable view back
 * to onListItemClick. The shared size field and the title are both rescaled from the other-text
 * font factor when that preference changes.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Constants;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Vector;

public class VocabularyTestListViewController extends AbstractViewController {

	public View v;
	public ListView listView;
	public EfficientAdapter adap;
	/**
	 * Index here is the position onListItemClick receives, so order must match the switch.
	 */
	public Vector<ListItem> items = new Vector<ListItem>();

	public Bundle args;

	public float textSize5;
	public float textSize3;
	/**
	 * Label size in pixels used by the adapter at bind time, textSize5 times the other-text
	 * factor.
	 */
	public float size;
	public TextView titleTextView;

	public VocabularyTestListViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_vocabulary_test_list);

		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			size = textSize5 * getActivity().getOtherTextFontSizeFactor();
			this.args = args;
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);

			// Unlike a native-language title, this one scales with the other-text factor, the same
			// factor the rows use.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getOtherTextFontSizeFactor());

			// Built before items are filled; that works because the adapter reads items on demand
			// and setAdapter runs after the adds.
			adap = new EfficientAdapter(getActivity());

			items.add(new ListItem(R.drawable.find_the_missing_word,
					getString(R.string.find_missing)));
			items.add(new ListItem(R.drawable.memogame,
					getString(R.string.memo_game)));
			items.add(new ListItem(R.drawable.catch_the_word,
					getString(R.string.catch_the_word)));
			listView.setAdapter(adap);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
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
	 * Exceptions from any case, including starting the intent, are printed and the screen stays as
	 * it is.
	 */
	public void onListItemClick(int position) {
		try {
			switch (position) {
			case 0:
				pushViewController(new FindMissingViewController(
						getTabRootManager(), args));
				break;
			case 1:
				// Opens the game URL in whatever app handles ACTION_VIEW; if none exists,
				// startActivity throws ActivityNotFoundException, which the catch below absorbs.
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(Constants.MEMOGAME_URL));
				getActivity().startActivity(i);
				break;

			case 2:
				pushViewController(new CatchTheWordViewController(
						getTabRootManager(), args));
				break;
			default:
				break;

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public class ListItem {
		public int imageId;
		public String lable;

		public ListItem(int id, String lab) {
			imageId = id;
			lable = lab;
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

			// Inflates and caches children only for new rows; recycled rows take the holder from
			// the tag.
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

			// Decodes the bitmap from resources on every bind, recycled rows included.
			holder.imageView.setImageBitmap(BitmapFactory.decodeResource(
					context.getResources(), items.get(position).imageId));
			holder.listLable.setText(items.get(position).lable);

			// A new listener per bind captures the current position, so recycled rows report the
			// right entry.
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			};
			holder.clickableView.setOnClickListener(onClickListener);
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			// Clears any row-level listener, so only clickableView starts a game.
			convertView.setOnClickListener(null);

			return convertView;
		}

		public class ViewHolder {
			public TextView listLable;
			public ImageView imageView;
			public View clickableView;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			// One key drives both title and rows; other keys are ignored here.
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getOtherTextFontSizeFactor());
				size = textSize5 * getActivity().getOtherTextFontSizeFactor();
				// Rebinds visible rows so getView applies the new size.
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
