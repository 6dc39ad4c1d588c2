/*
 * Shows the quiz's second step: a choice of what to show, from the same kinds as menu 1 minus the
 * one picked there. The constructor builds four show rows, removes the one at the menu 1 index,
 * sets the title from that index and, in the language case, appends a show-text row. A click turns
 * the list position back into an index over the full option order. It then pushes the next menu
 * with both indices in the shared bundle.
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

public class LanguageQuizMenu2ViewController extends AbstractViewController
{
	public View v;
	public ListView listView;

	public Vector<ListItem> items = new Vector<ListItem>();

	public TextView titleTextView;
	
	public EfficientAdapter adap;
	
	public float textSize3;
	public float textSize5;

	public float size;

	public Bundle args;
	
	/**
	 * Index chosen in menu 1, from 0 to 3, read from args; it decides which row is removed, what
	 * the title says and how positions map back.
	 */
	public int selectedIndexMenu1;
	
	

	public LanguageQuizMenu2ViewController(AbstractTabRootManager tabRootManager, Bundle args)
	{
		super(tabRootManager, R.layout.rd_lan_quiz_menu2);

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

			// Built in the same order as menu 1's rows, so a single index removes the matching
			// show option.
			items.add(new ListItem(R.drawable.show_flag, StringUtils.getStringShowFlag()));
			items.add(new ListItem(R.drawable.show_country, StringUtils.getStringShowCountry()));
			items.add(new ListItem(R.drawable.show_capital, StringUtils.getStringShowCapital()));
			items.add(new ListItem(R.drawable.show_language, StringUtils.getStringShowLanguage()));
			
			selectedIndexMenu1 = args.getInt(Constants.KEY_LAN_QUIZ_MENU1_SELECTED_INDEX, -1);
			
			// Removes by index; the constructor expects args to carry an index from 0 to 3, as
			// written by menu 1.
			items.remove(selectedIndexMenu1);
			
			switch (selectedIndexMenu1)
			{
				case 0:
				{
					titleTextView.setText(StringUtils.getStringFindFlag());
					break;
				}
				case 1:
				{
					titleTextView.setText(StringUtils.getStringFindCountry());
					break;
				}
				case 2:
				{
					titleTextView.setText(StringUtils.getStringFindCapital());
					break;
				}
				case 3:
				{
					titleTextView.setText(StringUtils.getStringFindLanguage());
					// Language quiz only: a show-text row is appended at position 3, which
					// onListItemClick maps to index 4.
					items.add(new ListItem(R.drawable.show_language, StringUtils.getStringShowText()));
					break;
				}							
				default:
					break;
			}
			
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
		 * Clicks pass the list position, not the option index; onListItemClick converts it.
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
		int indexMenu2 =-1;
		
		// Set to 0 on every click before the next controller is built.
		args.putInt("CONTINENT_DISPATCH_TYPE", 0);
		
		// The menu 1 index is stored again from the field, so the bundle holds the pair of indices
		// behind this choice.
		args.putInt(Constants.KEY_LAN_QUIZ_MENU1_SELECTED_INDEX,selectedIndexMenu1);
		
		// Map the list position back to the full menu index, skipping the entry removed for menu 1
		if(position < selectedIndexMenu1)
		{
			indexMenu2 = position;
		}
		else
		{
			// With selectedIndexMenu1 = 1, the rows are flag, capital and language, so position 0
			// maps to 0, position 1 to 2 and position 2 to 3. With index 3, position 3 maps to 4.
			indexMenu2 = position+1;	
		}
		
		args.putInt(Constants.KEY_LAN_QUIZ_MENU2_SELECTED_INDEX,indexMenu2);
		
		// The next controller receives both indices through the same args bundle.
		LearnAboutTheWorldMenuViewController childController = new LearnAboutTheWorldMenuViewController(getTabRootManager(), this.args);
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
