/*
 * Lists the countries of one continent, each with its flag and emergency numbers, and keeps their
 * text size in step with the font factor for other texts. The constructor sets the title, loads
 * the rows for the continent's position from the database accessor and attaches an
 * EfficientAdapter. The adapter binds each recycled row view from the outer items list and the
 * shared size field. onSharedPreferenceChanged recomputes size and the title size, then notifies
 * the adapter so visible rows bind again. onConfigurationChanged swaps in a new adapter so that
 * rows are inflated again.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Constants;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries of one continent with their police, ambulance and fire numbers.
 */
public class EmergencyNumbersCountriesViewController extends AbstractViewController {
    /**
     * The inflated root layout; the list and the title are looked up inside it.
     */
    public View v;
    public ListView listView;
    /**
     * Replaced on every configuration change.
     */
    public EfficientAdapter adap;
    public TextView titleTextView;
    /**
     * Rows {code, name, police, ambulance, fire} of the continent at the position of the
     * continents list.
     */
    public List<String[]> items = new ArrayList<String[]>();
    /**
     * Base sizes in pixels from the activity: textSize3 sizes the title and textSize5 sizes the
     * rows, each multiplied by the font factor for other texts.
     */
    public float textSize3, textSize5;
    /**
     * The pixel size of every text in a row: for example, textSize5 of 30 with a factor of 1.2
     * gives 36.
     */
    public float size;

    public EmergencyNumbersCountriesViewController(AbstractTabRootManager rootManager, int position, String continentName) {
        super(rootManager, R.layout.rd_emergency_numbers_countries);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
            size = textSize5 * otherTextFontSizeFactor;
            v = getView();
            listView = (ListView) v.findViewById(R.id.list_view);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setText(continentName);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize3 * otherTextFontSizeFactor));
            // Replaces the empty default list; getCount and getItem still cope if this returns
            // null.
            items = getActivity().getDatabaseAccessor().getEmergencyNumbers(position);
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        try {
            // A new adapter drops the list's recycled views, so every row is inflated again from
            // the layout using the current configuration.
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only the other-text factor sizes anything on this screen.
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                float otherTextSizeFactor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize3 * otherTextSizeFactor));
                size = textSize5 * otherTextSizeFactor;
                // Visible rows bind again through getView, which reads the new size.
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the outer items and size fields directly, so changes to either show up after a notify
     * or a new adapter.
     */
    public class EfficientAdapter extends BaseAdapter {
        public LayoutInflater mInflater;
        public Context context;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getCount() {
            // A null list shows as empty.
            if (items != null)
                return items.size();
            return 0;
        }

        public Object getItem(int position) {
            // The country name is column 1 of the row.
            if (items != null)
                return items.get(position)[1];
            return null;
        }

        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The layout is inflated and its children looked up only for a new view; a recycled
            // view carries its holder in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rd_emergency_numbers_countries_content, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.list_image);
                holder.countryName = (TextView) convertView.findViewById(R.id.country_name);
                holder.police = (TextView) convertView.findViewById(R.id.police_number);
                holder.ambulance = (TextView) convertView.findViewById(R.id.ambulance_number);
                holder.fire = (TextView) convertView.findViewById(R.id.fire_number);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Columns are 0 code, 1 name, 2 police, 3 ambulance, 4 fire.
            String[] row = items.get(position);
            // Flags are raw resources "f" + country code; the pin stands in for a missing one.
            int id = getActivity().getResourceID("raw", "f" + row[0], R.drawable.pin);
            // The flag bitmap is decoded again on every bind.
            holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), id));
            holder.countryName.setText(row[1]);
            // Each number is shown after its label and a space, for example the police label, then
            // " ", then row[2].
            holder.police.setText(getString(R.string.emergency_police) + " " + row[2]);
            holder.ambulance.setText(getString(R.string.emergency_ambulance) + " " + row[3]);
            holder.fire.setText(getString(R.string.emergency_fire) + " " + row[4]);
            // Sizes are set on every bind, so recycled views always follow the current factor.
            holder.countryName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            holder.police.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            holder.ambulance.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            holder.fire.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            return convertView;
        }

        public class ViewHolder {
            public ImageView imageView;
            public TextView countryName;
            public TextView police;
            public TextView ambulance;
            public TextView fire;
        }
    }
}
