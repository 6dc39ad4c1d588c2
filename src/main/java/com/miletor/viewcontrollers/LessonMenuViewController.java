package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
import com.android.utils.DialogUtils;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * To display user the lesson menu.
 */
public class LessonMenuViewController extends AbstractViewController {

	public ListView listView;
	public EfficientAdapter adap;
	/**
	 * Each entry holds the 12-character file prefix, the "xx > name" label and the name part used
	 * for the icon and typeface.
	 */
	public Vector<String[]> items;
	public View v;
	public TextView titleTextView;

	public float textSize3;
	public float textSize5;

	public float size;

	public LessonMenuViewController(AbstractTabRootManager tabRootManager) {

		super(tabRootManager, R.layout.rd_lessons_menu);

		try {
 			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();

			float textFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
			
			size = textSize5 * textFontSizeFactor;
			
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSize3 * textFontSizeFactor);
			
			new AsyncTask<String, String, String>() {
				public String[] lessonFiles;
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				// Before running code in separate thread
				@Override
				public void onPreExecute() {
					try {
						spinnerProgressDialog = DialogUtils
								.getProgressDialog(getActivity());
						spinnerProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// The code to be executed in a background thread.
				@Override
				public String doInBackground(String... params) {
					try {
						FilenameFilter lessonFilter = new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								if (name.startsWith("LESSONS_")) {
									return true;
								} else {
									return false;
								}
							}
						};
						lessonFiles = FileUtils.getFileList(
								Utils.getLearingLanguageCode(), lessonFilter);
						if (lessonFiles != null && lessonFiles.length > 0) {
							List<String> categoryList = new ArrayList<String>();
							items = new Vector<String[]>();
							for (int i = 0; i < lessonFiles.length; i++) {
								// The first 12 characters name a category, so files sharing them
								// give one entry; any name shorter than 12 throws and aborts the
								// whole scan into the catch.
								String prefix = lessonFiles[i].substring(0,
										12);
								// A list with contains keeps first-seen order while removing
								// duplicates.
								if (!categoryList.contains(prefix)) {
									categoryList.add(prefix);
								}
							}

							for (int i = 0; i < categoryList.size(); i++) {
								                                 // Drops the 8-character "LESSONS_" prefix, leaving
								                                 // four characters.
								                                 String category = categoryList
								.get(i).substring(8);
								String categoryNamePart1 = category.substring(2);
								// Of those four, the first two come before " > " and the last two
								// after, so "LESSONS_ABCD" shows as "AB > CD".
								category = category
										.substring(0, 2)
										+ " > "
										+ categoryNamePart1;

								items.add(new String[] { categoryList.get(i),
										category, categoryNamePart1 });
								                                            }
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				// after executing the code in the thread
				@Override
				public void onPostExecute(String result) {
					try {
						// With no matching files the adapter is never set and adap stays null, so
						// font changes later fail inside the catch.
						if (lessonFiles != null && lessonFiles.length > 0) {
							adap = new EfficientAdapter(getActivity());
 							listView.setAdapter(adap);
 						} else {
							// The alert closes this screen when dismissed.
							showNoSoundfileDownloadedAlert();
						}

						spinnerProgressDialog.dismiss();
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
			// A new adapter forces every row to be rebuilt under the new configuration. While the
			// list is still loading there is none yet; onPostExecute sets it.
			if (adap == null)
				return;
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onListItemClick(int position) {
		try {
			Bundle bundle = new Bundle();
			// Passes the 12-character prefix so the player can pick the files of that category.
			bundle.putString(Constants.KEY_LESSON_PREFIX, items.get(position)[0]);
			pushViewController(new PlayLessonsViewController(getTabRootManager(), bundle));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Shows an alert that the lessons are not downloaded, then closes this screen.
	public final void showNoSoundfileDownloadedAlert() {
		try {
			String message = StringUtils.getStringLessonsNotDownloaded();
			DialogUtils.showAlertMessage(getActivity(), message,
					new DialogUtils.OnDialogButtonClickListener() {

						@Override
						public void onClick(Dialog dialog) {
							dialog.dismiss();
							finish();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public Context context;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * The number of items in the list is determined by the number of
		 * lesson entries.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		/**
		 * Returns the display label of the entry at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			if (items != null) {
				return items.get(position)[1];
			}
			return null;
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
			ViewHolder holder;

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

			// The lowercased name part must match a raw resource name; when none exists,
			// getIdentifier returns 0 and the row shows no image.
			String imageName = items.get(position)[2].toLowerCase(Locale.ENGLISH);
			int resID = context.getResources().getIdentifier(imageName, "raw",
					getActivity().getClass().getPackage().getName());

			if (resID != 0) {
				holder.imageView.setImageResource(resID);
			} else {
				holder.imageView.setImageDrawable(null);
			}

			holder.listLable.setTypeface(Utils.getTypeface(context,
					(items.get(position)[2])));

			holder.listLable.setText(items.get(position)[1]);
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onListItemClick(position);
				}
			};

			holder.clickableView.setOnClickListener(onClickListener);

 			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX,  size);

			// Clears any listener on the whole row so only clickableView reacts to taps.
			convertView.setOnClickListener(null);

			return convertView;
		}

		public class ViewHolder {
			public ImageView imageView;
			public TextView listLable;
			public View clickableView;
		}
	}

	// Shared preference listener, gets called when any value changes in shared preferences.
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				float textFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  textSize3 * textFontSizeFactor);
				size = textSize5 * textFontSizeFactor;
 				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
