/*
 * Shows a fixed list of seven world regions for emergency telephone numbers, plus a button that
 * opens Constants.EMERGENCY_TELEPHONE_NUMBER_URL with an ACTION_VIEW intent. The constructor fills
 * items in a set order and attaches the adapter. Tapping a row pushes an
 * EmergencyNumbersCountriesViewController, which is given the row's position and label. A change
 * to the font-factor preference resizes the title and row labels, and a configuration change
 * rebuilds the adapter.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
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
import com.android.utils.StringUtils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.Vector;

public class EmergencyNumbersContinentsViewController extends AbstractViewController {
    public View v;
    public ListView listView;
    public EfficientAdapter adap;
    public TextView titleTextView;
    /**
     * Filled once in the constructor; its order decides the index each region passes on.
     */
    public Vector<ListItem> items = new Vector<ListItem>();
    public float textSize3, textSize5;
    /**
     * Pixel text size of the row labels: textSize5 times the user's font factor.
     */
    public float size;

    public EmergencyNumbersContinentsViewController(AbstractTabRootManager rootManager) {
        super(rootManager, R.layout.rd_emergency_numbers_continents);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
            size = textSize5 * otherTextFontSizeFactor;
            v = getView();
            // If starting the activity fails, for example because nothing can handle the intent,
            // the exception is caught and printed.
            v.findViewById(R.id.button_wikipedia).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.EMERGENCY_TELEPHONE_NUMBER_URL));
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            listView = (ListView) v.findViewById(R.id.list_view);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize3 * otherTextFontSizeFactor));
            // Index by insertion order: Africa 0, Asia 1, Australia 2, the Central America entry
            // 3, Europe 4, North America 5, South America 6.
            items.add(new ListItem(R.drawable.continent_africa, StringUtils.getStringAfrica()));
            items.add(new ListItem(R.drawable.continent_asia, StringUtils.getStringAsia()));
            items.add(new ListItem(R.drawable.continent_australia, StringUtils.getStringAustralia()));
            // This region reuses the continent_all drawable, and its label comes from a string
            // resource rather than StringUtils.
            items.add(new ListItem(R.drawable.continent_all, getString(R.string.central_america_and_the_caribbean)));
            items.add(new ListItem(R.drawable.continent_europe, StringUtils.getStringEurope()));
            items.add(new ListItem(R.drawable.continent_north_america, StringUtils.getStringNorthAmerica()));
            items.add(new ListItem(R.drawable.continent_south_america, StringUtils.getStringSouthAmerica()));
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onListItemClick(int position) {
        // Passes the row index and its label; reordering the add calls changes which index each
        // region sends.
        pushViewController(new EmergencyNumbersCountriesViewController(getTabRootManager(), position, items.get(position).lable));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only the font-factor key is handled; other preference changes are ignored.
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                float otherTextSizeFactor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize3 * otherTextSizeFactor));
                size = textSize5 * otherTextSizeFactor;
                // Redraws the rows so getView applies the new size.
                adap.notifyDataSetChanged();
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

        /**
         * items is created at declaration, so the count is the number of regions added.
         */
        public int getCount() {
            if (items != null)
                return items.size();
            return 0;
        }

        public Object getItem(int position) {
            if (items != null)
                return items.get(position).lable;
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag. A new listener is built
         * on each bind because a recycled view may show another position. Only clickableView
         * responds to taps.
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
            // The drawable is decoded again from resources on every bind.
            holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId));
            holder.listLable.setText(items.get(position).lable);
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onListItemClick(position);
                }
            };
            holder.clickableView.setOnClickListener(listener);
            holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            convertView.setOnClickListener(null);
            return convertView;
        }

        public class ViewHolder {
            public ImageView imageView;
            public TextView listLable;
            public View clickableView;
        }
    }

    /**
     * Pairs a drawable resource id with the region label shown in its row.
     */
    public class ListItem {
        public int imageId;
        public String lable;

        public ListItem(int imageId, String lable) {
            this.imageId = imageId;
            this.lable = lable;
        }
    }
}
