/*
 * Shows a list of six continents plus an "all" entry, each with an image and a label, and opens a
 * follow-up screen when an entry is tapped. The constructor computes font sizes from the
 * activity's size values and font factor, fills the shared items vector and binds the adapter. The
 * adapter reads that vector and the shared size field for every row it binds. A tap picks the next
 * controller from an int in the args bundle. A change to the font-factor preference recomputes the
 * sizes and refreshes the visible rows.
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

public class LearnAboutTheWorldMenuViewController extends AbstractViewController {

	public TextView titleTextView;
	public ListView listView;
	public Vector<ListItem> items = new Vector<ListItem>();
	public Bundle args;
	/**
	 * size is the row label size in pixels, textSize5 times the font factor; for example, 20 px
	 * times 1.5 gives 30 px. The adapter reads it on every bind.
	 */
	public float textSize3, textSize5, size;
	public View rootView;
	public EfficientAdapter adap;
	
	public LearnAboutTheWorldMenuViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_learn_about_the_world_menu);	
		try {
			textSize3= getActivity().getTextSize3();
			textSize5= getActivity().getTextSize5();
			float factor= getActivity().getOtherTextFontSizeFactor();
			size= textSize5*factor;
			
			this.args= args;
			
			rootView= getView();
			listView= (ListView)rootView.findViewById(R.id.list_view);
			titleTextView= (TextView)rootView.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor*textSize3);
			
			items.add(new ListItem(R.drawable.continent_africa, StringUtils.getStringAfrica()));
			items.add(new ListItem(R.drawable.continent_asia, StringUtils.getStringAsia()));
			items.add(new ListItem(R.drawable.continent_australia, StringUtils.getStringAustralia()));
			items.add(new ListItem(R.drawable.continent_europe, StringUtils.getStringEurope()));
			items.add(new ListItem(R.drawable.continent_north_america, StringUtils.getStringNorthAmerica()));
			items.add(new ListItem(R.drawable.continent_south_america, StringUtils.getStringSouthAmerica()));
			// A row's position is passed on as the continent index, and
			// LearnAboutTheWorldViewController uses it to index its CONTINENTS array. This order
			// must therefore match that array; for example, Australia at position 2 maps to
			// "Oceania".
			items.add(new ListItem(R.drawable.continent_all, getString(R.string.all)));
			
			adap= new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// A fresh adapter is set here instead of notifying the old one, so the list rebuilds
			// every row from newly inflated layouts.
			adap= new EfficientAdapter(getActivity());
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public class ListItem {
		public int imageId;
		public String lable;
		
		public ListItem(int imageId, String lable) {
			this.imageId= imageId;
			this.lable= lable;
		};
	}
	
	public class EfficientAdapter extends BaseAdapter {
	    public LayoutInflater mInflater;
	    public Context context;

	    public EfficientAdapter (Context context) {
	        mInflater = LayoutInflater.from(context);
	        this.context= context;
	    }

	    @Override
	    public int getCount() {
	    	if (items != null)	        return items.size();
	    	return 0;
	    }

	    @Override
	    public Object getItem(int position) {
	    	// Returns the row's label string, not the ListItem.
	    	if (items != null) return items.get(position).lable;
	    	return null;
	    }

	    @Override
	    public long getItemId(int position) {
	        // Every row reports id 0, so nothing here looks rows up by id.
	        return 0;
	    }

	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        final ViewHolder holder;
	        // Inflates a layout only when there is no recycled view, and caches the child lookups
	        // in the view's tag for later reuse.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.rd_learn_about_the_world_menu_list_content, null);
	            holder = new ViewHolder();
	            holder.imageView= (ImageView)convertView.findViewById(R.id.list_image);
	            holder.listLable= (TextView)convertView.findViewById(R.id.list_label);
	            holder.clickableView= convertView.findViewById(R.id.clickable_view);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
	        holder.listLable.setText(items.get(position).lable);
	        // A new listener is set on each bind and captures this row's position, so a recycled
	        // view never sends taps for the row it showed before.
	        View.OnClickListener l= new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
	        };
	        holder.clickableView.setOnClickListener(l);
	        // The size is applied on every bind, so notifyDataSetChanged after a font change
	        // resizes the labels.
	        holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	        return convertView;
	    }

	    public class ViewHolder {
	    	public ImageView imageView;
	        public TextView listLable;
	        public View clickableView;
	    }
	}
	
	
	
	public void onListItemClick(int position) {
		// A missing key defaults to 0, the quiz path; any value other than 0 or 1 makes the tap do
		// nothing.
		int dispatchType= args.getInt("CONTINENT_DISPATCH_TYPE", 0);
			
		if (dispatchType == 0) {
			// Writes into the menu's own args bundle, so each tap overwrites the index and name of
			// the previous one before the same bundle is handed on.
			args.putInt(Constants.KEY_CONTINENT_INDEX, position);
			args.putString(Constants.KEY_CONTINENT_NAME, items.get(position).lable);
			
			pushViewController(new LanguageQuizViewController(getTabRootManager(), args));
		}else if (dispatchType == 1) {

			// Opens the world screen only when this call returns false; otherwise the tap has no
			// visible effect for now.
			if (!getActivity().isPermissionRequiredAndRequestLocation()) {
				// Works on a copy so the menu's args bundle stays unchanged on this path.
				Bundle b= new Bundle(args);
				b.putInt(Constants.KEY_CONTINENT_INDEX, position);
				b.putString(Constants.KEY_CONTINENT_NAME, items.get(position).lable);
				pushViewController(new LearnAboutTheWorldViewController(getTabRootManager(), b));				
			}
		}
	}

	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	    try {
	        // Preference keys other than the font factor are ignored.
	        if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
	            float factor= getActivity().getOtherTextFontSizeFactor();
	            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor*textSize3);
	            size= factor*textSize5;
	            adap.notifyDataSetChanged();
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
