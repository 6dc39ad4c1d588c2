/*
 * Lets the user delete downloaded language zip files from storage. onCreate reads a JSON array of
 * {id, name, code} triples from an intent extra, reshapes some display names for their scripts and
 * indexes the triples by code. listFiles then scans storage for language zip files and builds the
 * row list, putting an "All" row first when more than one language has files. Tapping a row asks
 * for confirmation; deleteFiles then removes either every language zip or the zips of one code on
 * a background thread, rebuilds the rows and notifies the adapter. When no rows are left, an alert
 * appears, and pressing its button finishes the activity.
 */
package com.miletor.el;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.android.utils.lang.ArabicHandler;
import com.android.utils.lang.BanglaHandler;
import com.android.utils.lang.HebrewHandler;
import com.android.utils.lang.HindiHandler;
import com.android.utils.lang.MarathiHandler;
import com.android.utils.lang.TeluguHandler;
import com.android.utils.lang.UrduHandler;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;

public class DeleteZipFiles extends Activity{
	
	/**
	 * Pixel sizes read from dimension resources in onCreate; textSize1 scaled by the font factor
	 * sizes the title.
	 */
	public float textSize1, textSize3, textSize5;
	/**
	 * textSize5 scaled by the user's font factor; getView applies it to every row label.
	 */
	public float size;
	
	public TextView titleTextView;
	public SharedPreferences sharedPreference;

	/**
	 * Rows shown in the list: each entry is {id, display name, code}. Filled by listFiles on a
	 * background thread before the adapter is attached, then on the UI thread after each delete,
	 * and read by the adapter on the UI thread.
	 */
	public List<String[]> languages;
	/**
	 * Every language from the intent extra, in its original order; listFiles walks this list, so
	 * rows follow this order and not the order of files on storage.
	 */
	public List<String[]> allLanguages;
	
	/**
	 * Maps a language code to its triple; when the extra repeats a code, the later entry
	 * overwrites the earlier one.
	 */
	public Map<String, String[]> codeToLanguaegMap;
	/**
	 * Synthetic "All" row, inserted at index 0 only when more than one language has files; its
	 * name is replaced with the localized string in the background task.
	 */
	public String[] allFiles = new String[]{"-100", "All", "all"};
	public ListView listView;
	public EfficientAdapter adap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.rd_delete_files);
			
			sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
			
			textSize1   = getResources().getDimensionPixelSize(R.dimen.text_size_1);
			textSize3   = getResources().getDimensionPixelSize(R.dimen.text_size_3);
			textSize5   = getResources().getDimensionPixelSize(R.dimen.text_size_5);
			
			// Defaults to 1.0 when never stored; for example, a factor of 1.2 with a textSize5 of
			// 30 px gives row labels of 36 px.
			float factor = sharedPreference.getFloat(Constants.KEY_FONT_FACTOR_OTHETRS, 1.0f);
			
			size = textSize5 * factor;

			listView = (ListView) findViewById(R.id.list_view);
			
			titleTextView = (TextView)findViewById(R.id.title_text_view);
			titleTextView.setText(getString(R.string.delete_zip_file_title));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor * textSize1);
			
			// JSON parsing and the storage scan run off the UI thread while a spinner is shown,
			// and the adapter is attached only once the rows are known.
			new AsyncTask<String, String, String>(){
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				
				@Override
				public void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(DeleteZipFiles.this);
					spinnerProgressDialog.show();
				}
				@Override
				public String doInBackground(String... params) {
					try {
						// Created here but attached in onPostExecute, and only when there is at
						// least one row.
						adap = new EfficientAdapter(DeleteZipFiles.this);
						allFiles[1] = getString(R.string.all);
						// The row list exists from this point, so if parsing below throws, the
						// list stays empty and onPostExecute shows the no-files alert.
						languages = new Vector<String[]>();
						codeToLanguaegMap = new HashMap<String, String[]>();
						allLanguages = new ArrayList<String[]>();
						// The extra must be a JSON array of arrays with at least three string
						// items each; a missing or malformed value throws and is caught below.
						String langInfo = getIntent().getStringExtra(Constants.KEY_LANG_INFO);
						JSONArray jsonArr = new JSONArray(langInfo);
						int len = jsonArr.length();
						for(int i=0; i<len; i++){
							JSONArray jsonArray = jsonArr.getJSONArray(i);
							String[] language = new String[3];
							language[0] = jsonArray.getString(0);
							language[1] = jsonArray.getString(1);
							language[2] = jsonArray.getString(2);
							
							// Names for these codes go through a script-specific handler before
							// display; every other code keeps its name as given.
							if("AR".equals(language[2])){
								language[1] = ArabicHandler.formatArabic(language[1]);
							}else if("UR".equals(language[2])){
								language[1] = UrduHandler.formatUrdu2(language[1]);
							} else if("HE".equals(language[2])){
								language[1] = HebrewHandler.formatHebrew(language[1]);
							} else if("HI".equals(language[2])){
								language[1] = HindiHandler.formatHindi(language[1]);
							} else if("BN".equals(language[2])){
								language[1] = BanglaHandler.formatBangla(language[1]);
							} else if("MR".equals(language[2])){
								language[1] = MarathiHandler.formatMarathi(language[1]);
							} else if("TE".equals(language[2])){
								language[1] = TeluguHandler.format(language[1]);
							}
							allLanguages.add(language);
						}
						// A second pass fills the code map after all triples exist.
						len = allLanguages.size();
						for(int i=0; i<len; i++){
							codeToLanguaegMap.put(allLanguages.get(i)[2], allLanguages.get(i));
						}
						
						listFiles();
					} catch (Exception e) {
						Log.i("DREG", "INFO:"+Utils.getException(e));
						e.printStackTrace();
					}
					return null;
				}
				
				@Override
				public void onPostExecute(String result) {
						try {
							spinnerProgressDialog.dismiss();
							// With no rows, the alert replaces the list and the adapter is never
							// attached.
							if(languages.size() == 0){
								showNoMP3FilesInSDCardAlert();
							} else {
								listView.setAdapter(adap);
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
	/**
	 * Called from the click listener that getView sets on each row.
	 */
	public void onListItemClick(final int position){
		buildAlertMessageDelete(position);
	}
	
	
	
	/**
	 * Runs the deletion in the background and refreshes the rows afterwards; the position refers
	 * to the current rows.
	 */
	public final void deleteFiles(final int position){
		try {
			new AsyncTask<String, String, String>(){
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				
				@Override
				public void onPreExecute() {
					try {
						spinnerProgressDialog = DialogUtils.getProgressDialog(DeleteZipFiles.this);
						spinnerProgressDialog.setTitle(StringUtils.getStringDeleting());
						spinnerProgressDialog.setMessage(StringUtils.getStringTakeTime());
						spinnerProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public String doInBackground(String... params) {
					try {
						// The row list has more than one entry only when the "All" row is present,
						// so row 0 means "All" only then. With a single language, row 0 is that
						// language and takes the per-code branch.
						if(position == 0 && languages.size() > 1){
							FileUtils.deleteFiles(new FilenameFilter() {
								
								@Override
								public boolean accept(File dir, String filename) {
									return Utils.isLanguageDependingZipFile(filename);
								}

							});
						} else {
							// Read before the filter is built so that the anonymous filter can
							// capture it as a final value.
							final String code = languages.get(position)[2];
							FileUtils.deleteFiles(new FilenameFilter() {
								
								@Override
								public boolean accept(File dir, String filename) {
									return Utils.isLanguageDependingZipFile(filename, code);
								}

							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
				@Override
				public void onPostExecute(String result) {
						try {
							// Rebuild the rows from what is now on storage on the UI thread, which
							// the attached adapter reads, so deleted languages drop out before the
							// adapter is notified.
							listFiles();
							adap.notifyDataSetChanged();
							
							spinnerProgressDialog.dismiss();
							// Deleting the last language, or all of them, leaves zero rows, which
							// shows the alert that closes the activity.
							if(languages.size() == 0){
								showNoMP3FilesInSDCardAlert();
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
	
	/**
	 * Uses the same row-0 test as deleteFiles, so the confirmation text matches the deletion that
	 * follows. The Bengali row uses the literal "Bengali" in place of its reshaped display name;
	 * every other row inserts its display name into the format string.
	 */
	public final void buildAlertMessageDelete(final int position) {
		String message;
		if(position == 0 && languages.size()>1){
			message = getString(R.string.message_delete_all_zio_confirmation);
		} else {
			if("BN".equals(languages.get(position)[2])){
				message = String.format(getString(R.string.message_delete_zip_confirmation), "Bengali");
			} else {
				message = String.format(getString(R.string.message_delete_zip_confirmation), languages.get(position)[1]);
			}
		}
		// The first listener confirms: it dismisses the dialog, then starts the delete. The second
		// listener only dismisses.
		DialogUtils.showAlertMessage(this, message, new DialogUtils.OnDialogButtonClickListener(){
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();

				deleteFiles(position);
			}
			
		}, new DialogUtils.OnDialogButtonClickListener(){
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
				}
				
			});
    }
	/**
	 * Lists the language zip files once, then for each known language adds its code if any file
	 * matches it; the break stops the search after the first match. For example, files for DE and
	 * FR give the rows All, DE, FR, and files for DE alone give one DE row with no "All" row.
	 */
	public final void listFiles(){
		try {
			List<String> langCode = new ArrayList<String>();
			String[] list = FileUtils.getFileList(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return Utils.isLanguageDependingZipFile(filename);
				}
			});
			// A null listing leaves langCode empty, so the rows are cleared to zero.
			if(list != null){
			int len = list.length;
			String code;
			int len2 = allLanguages.size();
			for(int i=0; i<len2; i++){
				code = allLanguages.get(i)[2];
				
				for(int k=0; k<len; k++){
					if(Utils.isLanguageDependingZipFile(list[k], code)){
						langCode.add(code);
						break;
					}
				}
			}
			}
			
			// Cleared in place so that the attached adapter, which reads this same list, sees the
			// new rows.
			languages.clear();
			if(langCode.size() > 1){
				languages.add(allFiles);
			}
			if(langCode.size() > 0){
				for(int i = 0; i<langCode.size(); i++){
					// Looked up through the map, so a repeated code yields its last triple.
					languages.add(codeToLanguaegMap.get(langCode.get(i)));
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches a fresh adapter so rows are inflated again for the new configuration; the row list
	 * itself is not reloaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			adap = new EfficientAdapter(this);
			listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a single-button alert; pressing the button dismisses the alert and finishes the
	 * activity.
	 */
	public final void showNoMP3FilesInSDCardAlert(){
		DialogUtils.showAlertMessage(this, getString(R.string.no_lesson_files_in_sd_card), new DialogUtils.OnDialogButtonClickListener(){
			@Override
			public void onClick(Dialog dialog) {
				dialog.dismiss();
				DeleteZipFiles.this.finish();
			}
			
		});
	}
	
	/**
	 * Reads the outer languages list directly, so changes to it show once notifyDataSetChanged is
	 * called.
	 */
	public class EfficientAdapter extends BaseAdapter implements Filterable {
        public LayoutInflater mInflater;
		public Context context;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }
		/**
		 * Returns 0 while the background task has not yet created the list.
		 */
		public int getCount() {
			if (languages != null)
				return languages.size();
			else
				return 0;
		}
		public Object getItem(int position) {
			if (languages != null)
				return languages.get(position)[1];
			else
				return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		/**
		 * Reuses recycled row views through the ViewHolder kept in their tag.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.rd_rect_imaged_list_content, null);
				holder = new ViewHolder();
				holder.clickableView = convertView
						.findViewById(R.id.clickable_view);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.flag_image);
				holder.languageName = (TextView) convertView
						.findViewById(R.id.language_label);
				
				convertView.setClickable(true);
				convertView.setTag(holder);
			}  else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Flag image is a raw resource named after the lowercase language code
			String resName = languages.get(position)[2].toLowerCase(Locale.ENGLISH);
			int resId = context.getResources().getIdentifier(resName, "raw", getClass().getPackage().getName());
			// getIdentifier returns 0 when no such resource exists; the image is then cleared so
			// that a recycled row does not keep the previous flag.
			if(resId != 0){
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
			} else {
				holder.imageView.setImageDrawable(null);
			}
			holder.languageName.setTypeface(Utils.getTypeface(context, languages.get(position)[2]));
			holder.languageName.setText(languages.get(position)[1]);
			// A new listener is made on every bind so that it captures this row's current
			// position; it is set on both the row and its clickable child.
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			};
			convertView.setOnClickListener(onClickListener);
			holder.clickableView.setOnClickListener(onClickListener);
			holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}
		public class ViewHolder {
			public TextView languageName;
			public ImageView imageView;
			public View clickableView;
		}

		public Filter getFilter() {
			return null;
		}
	}


}
