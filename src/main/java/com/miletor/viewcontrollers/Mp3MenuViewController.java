/*
 * Shows a two-entry menu, download or listen, as a list whose rows are bound by the inner adapter;
 * tapping a row's clickable area pushes the matching controller onto the tab's stack. The row
 * label size, the other-text factor times textSize5, is kept in size, and the adapter reads it
 * each time it binds a row. A font preference change therefore only needs size recomputed and the
 * rows rebound.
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

import java.util.Vector;

public class Mp3MenuViewController extends AbstractViewController {

    /**
     * One menu row: a drawable resource id and its label text.
     */
    public class ListItem {
        public int imageId;

        public String lable;

        public ListItem(int imageId, String lable) {
            this.imageId = imageId;
            this.lable = lable;
        }
    }

    public ListView listView;

    /**
     * size is the row label size in pixels; textSize3 is the base for the title.
     */
    public float textSize3, size;

    public float textSize5;

    public EfficientAdapter adap;

    public Vector<ListItem> items = new Vector<Mp3MenuViewController.ListItem>();

    public TextView titleTextView;

    public View v;

    public Mp3MenuViewController(AbstractTabRootManager tabRootManager) {

        super(tabRootManager, R.layout.rd_mp3_menu);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            v = getView();
            listView = (ListView) v.findViewById(R.id.list_view);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getOtherTextFontSizeFactor());
            // Order matters: onListItemClick maps position 0 to download and 1 to listen.
            items.add(new ListItem(R.drawable.icon_download, getString(R.string.download)));
            items.add(new ListItem(R.drawable.icon_hearing, getString(R.string.listen)));
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
            // Rows read size when they are bound, not when the adapter is created.
            size =getActivity().getOtherTextFontSizeFactor()*textSize5;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds and attaches a fresh adapter so every row is inflated and bound again after the
     * configuration change.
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
     * Indices other than 0 and 1 do nothing.
     */
    public void onListItemClick(int index) {
        switch (index) {
            case 0:
                pushViewController(new DownloadLessonsViewController(
                        getTabRootManager()));
                break;
            case 1:
                pushViewController(new LessonMenuViewController(
                        getTabRootManager()));
                break;
            default:

                break;
        }
    }

    public class EfficientAdapter extends BaseAdapter {
        public LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        public int getCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        /**
         * Returns the row's label string rather than the ListItem.
         */
        public Object getItem(int position) {
            if (items != null) {
                return items.get(position).lable;
            }
            return null;
        }

        /**
         * Every row reports id 0.
         */
        public long getItemId(int position) {
            return 0;
        }

        public Context context;

        /**
         * Rows are recycled, so everything that depends on position, including the click listener,
         * is set again on each bind.
         */
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to re-inflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rd_listview_content,
                        null);

                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.list_image);
                holder.listLable = (TextView) convertView
                        .findViewById(R.id.list_label);
                holder.clickableView = convertView
                        .findViewById(R.id.clickable_view);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.

            holder.imageView
                    .setImageBitmap(BitmapFactory.decodeResource(
                            context.getResources(),
                            items.get(position).imageId));


            holder.listLable.setText(items.get(position).lable);
            // position is captured, so a recycled row gets a listener for its new position.
            final View.OnClickListener listner = new View.OnClickListener() {
                public void onClick(View v) {
                    onListItemClick(position);
                }
            };
            // Only the clickable_view child responds to taps; any listener on the row itself is
            // cleared.
            holder.clickableView.setOnClickListener(listner);
            // Applied on every bind so notifyDataSetChanged picks up a new size.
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

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if(Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)){
                final float factorOfOthers = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*factorOfOthers);
                size = factorOfOthers*textSize5;
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
