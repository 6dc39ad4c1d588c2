/*
 * Lists ten lesson ranges of the number course with a rating per range, and opens the chosen range
 * in LessonListViewController. On creation and on each resume, a background task reads per-range
 * progress into the shared PROGRESS array. The adapter then draws rows from that array and the
 * parallel LESSON_INDEXES and FREE_INDEXES arrays. When unifiedNativeAd is set, an ad row is
 * placed first and lesson positions shift down by one. License and font-preference changes update
 * the cached fields and redraw the list.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.utils.Constants;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

public class LessonIndexsViewController extends AbstractViewController {

	/**
	 * The three static arrays are parallel: entry i of each describes the same range. FREE_INDEXES
	 * marks which ranges are free, and PROGRESS holds the rating shown for each range.
	 */
	public static final String[] LESSON_INDEXES ={
		"001-010",
		"011-020",
		"021-030",
		"031-040",
		"041-050",
		"051-060",
		"061-070",
		"071-080",
		"081-090",
		"091-100"
	};

	public static final boolean[] FREE_INDEXES = {
		true, //0x
		false,
		false,
		true, //3x
		false,
		false,
		true,//6x
		false,
		false,
		false
	};

	/**
	 * Static, so all instances share one progress array. It is handed to getAllProgressValue for
	 * the learning language and read as each row's rating.
	 */
	public static final int[] PROGRESS = {
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0
	};
	
	public ListView listView;
	public EfficientAdapter adap;
	public Bundle args;

	public boolean isLicensed;
	public boolean isActivated;
	public TextView titleTextView;
	public TextView tvChooseALesson;
	public View mainView;
	public View mainViewContainer;
	public float textSize2;
	public float textSize3;
	public float size;
	public String learningLangugaeCode;
	public String learningLangugaeName;

	public NativeAd unifiedNativeAd;
	public LessonIndexsViewController(AbstractTabRootManager tabRootManager, Bundle args) {
		super(tabRootManager, R.layout.rd_lesson_indexs);	
		try {
			this.args = args;
			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			final float factor = getActivity().getOtherTextFontSizeFactor();
			size = textSize3*factor;
			
			mainView = findViewById(R.id.main_view);
			mainViewContainer = findViewById(R.id.main_view_container);
			listView =(ListView)findViewById(R.id.list_view);
			titleTextView = (TextView)findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*factor);				
			tvChooseALesson = (TextView)findViewById(R.id.tv_choose_a_lesson);
			tvChooseALesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2*factor);
			learningLangugaeCode = Utils.getLearingLanguageCode();
			learningLangugaeName = Utils.getLearingLanguageName();
			isLicensed = getActivity().isLicensed();
			// Because isActivated is set to true here, the unlock test in getView passes for every
			// row.
			isActivated = true;
			adap= new EfficientAdapter(getActivity());
			
			// The adapter is attached only after progress has been read, so the first drawing
			// already shows the ratings.
			new AsyncTask<String, String, String> () {
				@Override
				public String doInBackground(String... params) {
					try {
						getActivity().getDatabaseAccessor().getAllProgressValue(
								learningLangugaeCode, PROGRESS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				public void onPostExecute(String result) {
					try {
						if (!getActivity().isLicensed()) {
							// For unlicensed users, the purchase dialog appears when startCount
							// plus updateCounter is a multiple of 3: a total of 6 shows it, and 7
							// does not.
							long count = getActivity().getStartCount() + getActivity().updateCounter();						
							if (count % 3 == 0) {
								getActivity().showPurchaseDialog(LessonIndexsViewController.this);
							}
						}
						listView.setAdapter(adap);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
			
						
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume(){
		super.onResume();
		try {			
			// Progress is read again on each resume, and the rows are redrawn so the ratings
			// reflect lessons finished since the list was last shown.
			new AsyncTask<String, String, String> () {
				@Override
				public String doInBackground(String... params) {
					try {
						getActivity().getDatabaseAccessor().getAllProgressValue(
								learningLangugaeCode, PROGRESS);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				public void onPostExecute(String result) {
					try {
						adap.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.execute();
			
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		try {
			LinearLayout.LayoutParams params =
					(LinearLayout.LayoutParams)mainViewContainer.getLayoutParams();
			// The weights come from integer resources, so they follow the orientation resources
			// chosen for the new configuration.
			params.weight = getResources().getInteger(R.integer.list_hori);
			mainViewContainer.setLayoutParams(params);		
			
			LinearLayout.LayoutParams mainViewParams =(LinearLayout.LayoutParams)mainView.getLayoutParams();			
			mainViewParams.weight = getResources().getInteger(R.integer.list_verti);
			mainView.setLayoutParams(mainViewParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onListItemClick(int index) {
		// This writes into the same Bundle this controller received, so the range index and its
		// label string travel to the pushed LessonListViewController.
		args.putInt("LESSON_INDEX", index);
		args.putString("LESSON_STRING_KEY", LESSON_INDEXES[index]);
		pushViewController(new LessonListViewController(getTabRootManager(), args));
	}

	public class EfficientAdapter extends BaseAdapter
	{
		public LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The ad adds one row at position 0 when present.
			return (unifiedNativeAd == null?LESSON_INDEXES.length:LESSON_INDEXES.length+1);			
		}

		@Override
		public Object getItem(int position) {
			// When the ad is present this returns null for every position.
			return (unifiedNativeAd == null?LESSON_INDEXES[position]:null);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {	
			ViewHolder holder;
			// getView does not reuse convertView. Each call inflates a new row, and the ad row
			// wraps a freshly populated NativeAdView.
			if(unifiedNativeAd != null && position == 0){
				convertView =
						LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_unified, parent, false);
				NativeAdView adView =
						(NativeAdView) LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_native_light, null);

				Utils.populateNativeAdView(unifiedNativeAd, adView);												
				((ViewGroup) convertView).addView(adView);
				return convertView;
			}else{
				convertView = mInflater.inflate(R.layout.rd_lesson_index_content, null);
				convertView.setClickable(true);
				holder = new ViewHolder();
				holder.lessonIndex = (TextView)convertView.findViewById(R.id.lesson_index);		
				holder.ratingBar = (RatingBar)convertView.findViewById(R.id.rating_bar);	
				holder.viewFlipper = (ViewFlipper)convertView.findViewById(R.id.view_flipper);	
				// the ad occupies row 0, so lesson rows are shifted by one
				if(unifiedNativeAd != null) position--;
				// With the ad present, position 1 becomes lesson 0 and shows "001-010".
				holder.lessonIndex.setText(LESSON_INDEXES[position]);
				holder.ratingBar.setProgress(PROGRESS[position]);
				// Unlocked rows show flipper child 1 with black text. Locked rows show child 0
				// with grey text.
				if(isLicensed || isActivated || FREE_INDEXES[position]){
					holder.viewFlipper.setDisplayedChild(1);
					holder.lessonIndex.setTextColor(Color.BLACK);	
				}else{
					holder.viewFlipper.setDisplayedChild(0);
					holder.lessonIndex.setTextColor(0xff999999);	
				}

				final int index =position;
				convertView.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onListItemClick(index);						
					}

					
				});							
				holder.lessonIndex.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				return convertView;	
			}
		}

		public class ViewHolder {
			public TextView lessonIndex;			
			public RatingBar ratingBar;
			public ViewFlipper viewFlipper;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			if ("IN_APP_PURCHASED_ITEM_CHANGED_TIME".equals(key)) {
				boolean tmp = getActivity().isLicensed();
				// The list is refreshed only when the license state changes to licensed. A change
				// to unlicensed updates the field without redrawing.
				if (tmp != isLicensed) {
					isLicensed = tmp;
					if (isLicensed) {
						adap.notifyDataSetChanged();
					}
				}
			} else if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				final float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*factor);
				tvChooseALesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2*factor);
				// size is recomputed so that the rows redrawn by notifyDataSetChanged use the new
				// factor.
				size = textSize3*factor;
				adap.notifyDataSetChanged();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
