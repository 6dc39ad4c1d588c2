/*
 * Shows one block of ten lessons in a grid. The constructor reads the block index from the bundle
 * and scales text sizes by the font factor. It also counts screen builds, may start a rating
 * prompt, then loads the block's lessons and progress on a background task and attaches the
 * adapter when the load finishes. Each row is drawn from the shared lessons vector, and a tap
 * pushes a lesson options screen with that row's fields added to the incoming bundle. onResume
 * repeats the progress load and redraws the rows, and a font factor preference change resizes
 * every text.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.ImageUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * To display user the lesson list.
 */
public class LessonListViewController extends AbstractViewController {
	public Button lessonIndexButton;
	public GridView gridView;
	/**
	 * Starts empty and is replaced by the background load; rows use field 0 as id, 2 as title, 3
	 * as sort number and 5 as rating progress.
	 */
	public Vector<String[]> lessons = new Vector<String[]>();

	public Bundle args;
	public int lessonIndex;
	public View v;
	public TextView titleTextView, tvChooseACategory;

	public EfficientAdapter adap;
	/**
	 * Keyed by sort number (field 3), and its values are the same arrays held in lessons, so
	 * anything the progress load writes into them shows in the grid; null until the constructor's
	 * background task builds it.
	 */
	public Map<String, String[]> map;

	public String learningLanguageId;
	public String learningLanguageCode;
	public String userNativeLanguageCode;

	public float textSize2;
	public float textSize3;
	public float textSize1;
	public float textSizeButtonDefault;
	/**
	 * Row title size in pixels, textSize1 times the font factor; getView reads it on every bind.
	 */
	public float size;


	// -------------------------------------------------------------------------

	public LessonListViewController(AbstractTabRootManager tabRootManager,
			Bundle bundle) {
		super(tabRootManager, R.layout.rd_lesson_list);

		try {
 			textSize2 = getActivity().getTextSize2();
			textSize3 = getActivity().getTextSize3();
			textSize1 = getActivity().getTextSize1();
			textSizeButtonDefault = getActivity()
					.getTextSizeButtonDefault();

			float textFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
			size = textSize1 * textFontSizeFactor;
			
			v = getView();
			args = bundle;
			gridView = (GridView) findViewById(R.id.gridview);
			lessonIndexButton = (Button) v
					.findViewById(R.id.button_go_to_lseeon_index);
			// Selects a block of ten lessons: index 2 gives the range 21 to 30 in the queries
			// below.
			lessonIndex = bundle.getInt("LESSON_INDEX");
			learningLanguageId = bundle
					.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID);
			learningLanguageCode = Utils.getLearingLanguageCode();
			userNativeLanguageCode = Utils.getUserNativeLanguageCode();

			// The counter is increased and stored each time this controller is built, before the
			// rating check reads the new value.
			int count = Utils.getValue(Constants.KEY_APP_START_COUNTER, 0);
			count++;
			Utils.putValue(Constants.KEY_APP_START_COUNTER, count);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSize3 * textFontSizeFactor);
			titleTextView.setText(String.format(getString(R.string.lesson_n),
					bundle.getString("LESSON_STRING_KEY")));
			tvChooseACategory = (TextView) v.findViewById(R.id.tv_choose_a_category);
			tvChooseACategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2 * textFontSizeFactor);
			
			lessonIndexButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSizeButtonDefault * textFontSizeFactor);

			// The prompt is started only when the new count equals one of the configured values
			// and rating is enabled; the break ends the scan at the first match.
			for (int i = 0; i < Constants.RATING_PROMPT_INDEXES.length; i++) {
				if (Constants.RATING_PROMPT_INDEXES[i] == count) {
					if (Utils.getValue(Constants.KEY_RATING_ENABLED, true)) {
						openMarket();// show rating prompt.
					}
					break;
				}
			}

			lessonIndexButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {

					back(1);
				}
			});

			// Created here but attached to the grid only in onPostExecute, after the lessons are
			// loaded.
			adap = new EfficientAdapter(getActivity());

			new AsyncTask<String, String, String>() {
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				// Before running code in separate thread
				@Override
				public void onPreExecute() {

					spinnerProgressDialog = DialogUtils
							.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				}

				// The code to be executed in a background thread.
				@Override
				public String doInBackground(String... params) {
					try {
						// Bounds are lessonIndex * 10 + 1 and lessonIndex * 10 + 10, so index 0
						// asks for 1 and 10.
						lessons = getActivity().getDatabaseAccessor()
								.getLessonInfos(learningLanguageId,
										userNativeLanguageCode,
										lessonIndex * 10 + 1,
										lessonIndex * 10 + 10);

						map = new HashMap<String, String[]>();
						int lessonSize = lessons.size();
						for (int i = 0; i < lessonSize; i++) {
							String[] lessonArray = lessons.get(i);
							// If two lessons share a sort number, the later array replaces the
							// earlier one in the map.
							map.put(lessonArray[3], lessonArray);
						}

						getActivity().getDatabaseAccessor().loadAllProgressValue(map,
								learningLanguageCode, lessonIndex * 10 + 1,
								lessonIndex * 10 + 10);
					} catch (Exception e) {
						// On failure, lessons or map may be left unset or partly filled;
						// onPostExecute still runs and shows whatever lessons holds.
						e.printStackTrace();
					}
					return null;
				}

				// after executing the code in the thread
				@Override
				public void onPostExecute(String result) {
					try {
						// Landscape uses the resource value minus 2 with a floor of 3, and
						// portrait uses minus 1 with a floor of 2; a value of 4 gives 3 columns in
						// both orientations.
						if (isLandscape()) {
							gridView.setNumColumns(Math.max(3,
									getResources()
									.getInteger(
											R.integer.number_of_column_main_menu) - 2));
						} else {
							gridView.setNumColumns(Math.max(2,
									getResources()
									.getInteger(
											R.integer.number_of_column_main_menu) - 1));
						}

						gridView.setAdapter(adap);

						final int percent = getActivity().getResources()
						.getInteger(
								R.integer.button_drawable_precent);
						spinnerProgressDialog.dismiss();

						if (percent > 0) {
							// Posting waits until the button has been laid out, so getHeight
							// returns its real height.
							lessonIndexButton.post(new Runnable() {
								@Override
								public void run() {
									// Integer arithmetic: a 120 px button at 50 percent gives a 60
									// by 60 icon.
									int iSize = lessonIndexButton.getHeight()
											* percent / 100;
									Bitmap bitmap = BitmapFactory
											.decodeResource(
													getActivity().getResources(),
													R.drawable.curved_arrow);
									BitmapDrawable bit = new BitmapDrawable(
											getResources(), ImageUtils
											.getResizeImage(bitmap, iSize,
													iSize));
										lessonIndexButton
									.setCompoundDrawablesWithIntrinsicBounds(
											bit, null, null, null);
								}
							});
						}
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
	public void onResume() {
		super.onResume();
		try {

			new AsyncTask<String, String, String>() {
				// The code to be executed in a background thread.
				@Override
				public String doInBackground(String... params) {
					try {
						// Reuses the map and range built by the constructor's task; if that task
						// has not finished yet, map may still be null here.
						getActivity().getDatabaseAccessor().loadAllProgressValue(map,
								learningLanguageCode, lessonIndex * 10 + 1,
								lessonIndex * 10 + 10);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				// after executing the code in the thread
				@Override
				public void onPostExecute(String result) {
					try {
						// Redraws visible rows so getView reads field 5 again for the rating bars.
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
	public void onConfigurationChanged(Configuration newConfig) {
 		try {
			// Same column rule as in the constructor's onPostExecute; the two must be changed
			// together.
			if (isLandscape()) {
				gridView.setNumColumns(Math.max(3, getResources().getInteger(
						R.integer.number_of_column_main_menu) - 2));
			} else {
				gridView.setNumColumns(Math.max(2, getResources().getInteger(
						R.integer.number_of_column_main_menu) - 1));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onListItemClick(int position) {
		try {
			// Writes into the bundle this screen received, so each click overwrites the keys of
			// the previous one; LESSON_WORD and KEY_CATEGORY_NAME both carry field 2.
			args.putInt("LIST_INDEX", position);
			args.putString("LESSON_ID", lessons.get(position)[0]);
			args.putString("LESSON_WORD", lessons.get(position)[2]);
			args.putString("SORT_NO", lessons.get(position)[3]);

			args.putString("KEY_CATEGORY_NAME", lessons.get(position)[2]);
			pushViewController(new LessonOptionsViewController(
					getTabRootManager(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Shows view for rating the app.
	public final void openMarket() {

		try {
			// Requests review info asynchronously; the review flow is launched only if that
			// request succeeds, and either outcome is only logged.
			final ReviewManager manager = ReviewManagerFactory.create(getActivity());
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
				@Override
				public void onComplete(Task<ReviewInfo> task) {
					if (task.isSuccessful()) {
						// We got the ReviewInfo object
						ReviewInfo reviewInfo = task.getResult();
						Task<Void> flow = manager.launchReviewFlow(getActivity(), reviewInfo);
						flow.addOnCompleteListener(new OnCompleteListener<Void>() {
							@Override
							public void onComplete(Task<Void> task) {
								// The flow has finished.
								Log.i("DREG", "COMPLETED.");
							}
						});
						Log.i("DREG",reviewInfo.toString());
					} else {
						// There was some problem, continue regardless of the result.
						Log.i("DREG","There was some problem, continue regardless of the result.");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;

		public EfficientAdapter(Context context) {

			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * lessons.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Reads lessons at call time, so it reflects the vector the background load assigned.
			return lessons.size();
		}

		/**
		 * Returns the second field of the lesson at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Returns field 1, while rows display field 2 as their title.
			return lessons.get(position)[1];
		}

		/**
		 * Items have no distinct ids; always returns 0.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;

			// A recycled row keeps its ViewHolder in the tag, so the child views are looked up
			// only once per inflated row.
			if (convertView == null) {

				convertView = mInflater
						.inflate(R.layout.rd_lesson_list_content, null);

				holder = new ViewHolder();
 				holder.image = (ImageView) convertView
						.findViewById(R.id.lesson_image);
				holder.lessontitle = (TextView) convertView
						.findViewById(R.id.lesson_label);
				holder.ratingBar = (RatingBar) convertView
						.findViewById(R.id.rating_bar);

				convertView.setTag(holder);
				convertView.setClickable(true);

			} else {

 				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// The asset name is the absolute lesson number padded to three digits: block 0,
				// position 4 gives 005.jpg; block 10, position 0 gives 101.jpg; numbers of four or
				// more digits are left unpadded.
				String str = Integer.toString((lessonIndex * 10) + position + 1);
				if (str.length() == 1) {
					str = "00" + str;
				} else if (str.length() == 2) {
					str = "0" + str;
				}

				str += ".jpg";
				Bitmap bm = Utils.getBitmapFromAsset(getActivity(), "lesson/" + str);
				holder.image.setImageBitmap(bm);
				holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				holder.lessontitle.setTypeface(Utils.getTypeface());
				holder.lessontitle.setText(lessons.get(position)[2]);
				// Set again on every bind because a recycled row would otherwise keep the position
				// it was first drawn for.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onListItemClick(position);
					}
				});

				holder.lessontitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,  size);

				// Field 5 is parsed as an integer; if parsing fails, the exception is caught and
				// the bar keeps whatever value the recycled row last had.
				holder.ratingBar.setProgress(Integer
						.parseInt(lessons.get(position)[5]));

			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
			public TextView lessontitle;
			public RatingBar ratingBar;
		}
	}

	// Shared preference listener, gets called when any value changes in shared preferences.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			// Only the font factor key is handled; every size is recomputed from its base value,
			// so repeated changes do not compound.
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				float textFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
				lessonIndexButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSizeButtonDefault * textFontSizeFactor);
 
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSize3 * textFontSizeFactor);
				
				tvChooseACategory.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSize2 * textFontSizeFactor);
				size = textSize1 * textFontSizeFactor;
				// Redraws the rows so that getView applies the new size to each title.
				adap.notifyDataSetChanged();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
