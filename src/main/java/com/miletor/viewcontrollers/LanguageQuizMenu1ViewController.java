/*
 * Shows the first step of the language quiz: four fixed rows for find flag, country, capital or
 * language, in that order. The constructor fills items and sets the adapter, whose getView binds
 * each row and sends clicks to onListItemClick. A click records the row's position in the bundle
 * passed in and pushes the second menu with that same bundle. The second menu treats the position
 * as an index into this fixed order, so reordering these rows changes what it removes and which
 * title it shows.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.StringUtils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Vector;

public class LanguageQuizMenu1ViewController extends AbstractViewController
{
	public View v;
	public ListView listView;

	public Vector<ListItem> items = new Vector<ListItem>();

	public TextView titleTextView;
	public EfficientAdapter adap;
	
	public float textSize3;
	public float textSize5;

	public float size;
	
	/**
	 * Bundle received from the caller and passed on, with the selection added, to the next menu,
	 * which stores the same object.
	 */
	public Bundle args;

	public LanguageQuizMenu1ViewController(AbstractTabRootManager tabRootManager, Bundle args)
	{
		super(tabRootManager, R.layout.rd_lan_quiz_menu1);

		try
		{
			textSize3 = getActivity().getTextSize3();			
			textSize5 = getActivity().getTextSize5();
			
			float factor = getActivity().getOtherTextFontSizeFactor();
			size = textSize5 * factor;	
			
			this.args = args;
			
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);

			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX , textSize3*factor);

			// Order matters: positions 0 to 3 here are the indices that menu 2 reads back and
			// removes from its own list.
			items.add(new ListItem(R.drawable.find_flag, StringUtils.getStringFindFlag()));
			items.add(new ListItem(R.drawable.find_country, StringUtils.getStringFindCountry()));
			items.add(new ListItem(R.drawable.find_capital, StringUtils.getStringFindCapital()));
			items.add(new ListItem(R.drawable.find_language, StringUtils.getStringFindLanguage()));
			
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	

	public class ListItem
	{
		public int imageId;
		public String lable;

		public ListItem(int imageId, String lable)
		{
			this.imageId = imageId;
			this.lable = lable;
		}
	}

	public class EfficientAdapter extends BaseAdapter implements Filterable
	{
		public LayoutInflater mInflater;
		public Context context;

		public EfficientAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		public int getCount()
		{
			if (items != null)
			{
				return items.size();
			}
			return 0;
		}

		public Object getItem(int position)
		{
			if (items != null)
			{
				return items.get(position).lable;
			}
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Binding works as in the info list: the holder sits in the tag, the icon is decoded each
		 * time, the label is sized by size, and only clickableView takes clicks.
		 */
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

			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId);
			holder.imageView.setImageBitmap(bm);

			holder.listLable.setText(items.get(position).lable);
			
			OnClickListener lableOnClickListener = new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onListItemClick(position);
				}
			};			

			holder.clickableView.setOnClickListener(lableOnClickListener);
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX , size);
			convertView.setOnClickListener(null);

			return convertView;
		}

		public class ViewHolder
		{
			public ImageView imageView;
			public TextView listLable;
			public View clickableView;
		}

		@Override
		public Filter getFilter()
		{
			return null;
		}
	}
	
	public void onListItemClick(int position)
	{				
		// Written into args before the push so the next constructor can read it; a later click
		// overwrites the earlier value.
		this.args.putInt(Constants.KEY_LAN_QUIZ_MENU1_SELECTED_INDEX,position);
		
		LanguageQuizMenu2ViewController childController = new LanguageQuizMenu2ViewController(getTabRootManager(), this.args);
		pushViewController(childController);
	
		
	}
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			// A new adapter is set after a configuration change so that every row is rebuilt.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			// Only the font factor matters here; the title is rescaled at once and the rows on
			// their next bind.
			if(Constants.KEY_FONT_FACTOR_OTHETRS.equals(key))
			{
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX , textSize3*factor);
				
				size = textSize5 * factor;
				adap.notifyDataSetChanged();				
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	
		
	
	
}
