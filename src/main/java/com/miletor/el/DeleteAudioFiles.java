/*
 * Screen that lists the languages with audio folders on storage and deletes the chosen one, or all
 * of them, after the user confirms. onCreate parses a JSON array of three-string entries from the
 * intent, reshapes the display names of some scripts, maps each code to its entry, and calls
 * listFiles in a background task. listFiles fills languages with only the languages that have
 * folders, adding a leading "All" row when there are two or more. A tap opens a confirmation
 * dialog, and deleteFiles then clears the preference flags and folders in the background before
 * listFiles runs again and the adapter refreshes. languages, allLanguages and codeToLanguaegMap
 * are shared by all these steps.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Lists the languages whose audio folders are on the SD card and lets the user delete them
 */
public class DeleteAudioFiles extends Activity {

	public SharedPreferences sharedPreference = null;

	public TextView titleTextView;
	public ListView listView = null;
	public EfficientAdapter adap;
	/**
	 * The rows shown, each in the same three-string layout with the display name at [1] and the
	 * code at [2]; row 0 is allFiles whenever more than one folder exists.
	 */
	public List<String[]> languages;
	/**
	 * Every language from the intent extra, in the given order, whether or not its folder exists.
	 */
	public List<String[]> allLanguages;
	/**
	 * Maps each language code to its entry; when two entries share a code, the later one wins.
	 */
	public Map<String, String[]> codeToLanguaegMap;

	/**
	 * The "All" row; its name is replaced with the localized string while the task parses, and its
	 * code "all" is used for the flag lookup like any other row.
	 */
	public String[] allFiles = new String[]{"-100","All", "all"};

	public float textSize1;
	public float textSize3;
	public float textSize5;
	/**
	 * Text size of a row, textSize5 scaled by the user's font factor: 20 px with a factor of 1.5
	 * gives 30 px.
	 */
	public float size;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		try {
			super.onCreate(savedInstanceState);
            setContentView(R.layout.rd_delete_files);


			sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

			textSize1 = getResources().getDimensionPixelSize(R.dimen.text_size_1);
			textSize3 = getResources().getDimensionPixelSize(R.dimen.text_size_3);
			textSize5 = getResources().getDimensionPixelSize(R.dimen.text_size_5);

			// The factor defaults to 1.0 when the preference was never set.
			float factor = sharedPreference.getFloat(Constants.KEY_FONT_FACTOR_OTHETRS, 1.0f);

			size = textSize5 * factor;

			listView = (ListView) findViewById(R.id.list_view);
			titleTextView = (TextView) findViewById(R.id.title_text_view);

			titleTextView.setText(getString(R.string.delete_file_title));
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);

			// Parses and lists the folders off the UI thread while a spinner is shown, then
			// attaches the adapter or shows the empty alert.
			new AsyncTask<String, String, String>(){
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
				@Override
				public void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(DeleteAudioFiles.this);
					spinnerProgressDialog.show();
				}

				@Override
				public String doInBackground(String... arg0) {
					try{
						// Created here but attached to the list only in onPostExecute, and only
						// when at least one row exists.
						adap = new EfficientAdapter(DeleteAudioFiles.this);

						allFiles[1] = getString(R.string.all);

						languages = new Vector<String[]>();

						codeToLanguaegMap  = new HashMap<String, String[]>();
						allLanguages = new ArrayList<String[]>();
						// The extra must be a JSON array of arrays holding at least three strings;
						// a missing or malformed extra throws, and the exception is caught,
						// leaving allLanguages partly filled.
						String languagesString = getIntent().getStringExtra(Constants.KEY_LANG_INFO);

						JSONArray jsonArray = new JSONArray(languagesString);

						int size = jsonArray.length();
						for(int i=0; i<size; i++){
							JSONArray array = jsonArray.getJSONArray(i);
							String[] lang = new String[3];
							lang[0] = array.getString(0);
							lang[1] = array.getString(1);
							lang[2] = array.getString(2);

							// Display names for these codes are reshaped by the handler for their
							// script; names for any other code are kept as given.
							if("AR".equals(lang[2])){
								lang[1] = ArabicHandler.formatArabic(lang[1]);
							}
							else if("UR".equals(lang[2])){
								lang[1] = UrduHandler.formatUrdu2(lang[1]);
							}
							else if("HE".equals(lang[2])){
								lang[1] = HebrewHandler.formatHebrew(lang[1]);
							}
							else if("HI".equals(lang[2])){
								lang[1] = HindiHandler.formatHindi(lang[1]);
							}
							else if("BN".equals(lang[2])){
								lang[1] = BanglaHandler.formatBangla(lang[1]);
							}
							else if("MR".equals(lang[2])){
								lang[1] = MarathiHandler.formatMarathi(lang[1]);
							}
							else if("TE".equals(lang[2])){
								lang[1] = TeluguHandler.format(lang[1]);
							}

							allLanguages.add(lang);
						}

						for(int i=0; i<allLanguages.size(); i++){
							codeToLanguaegMap.put(allLanguages.get(i)[2], allLanguages.get(i));
						}

						listFiles();

					}
					catch(Exception ex){
						Log.i("DREG", "INFO:"+Utils.getException(ex));
						ex.printStackTrace();
					}

					return null;
				}

				@Override
				public void onPostExecute(String message) {
					try{
						spinnerProgressDialog.dismiss();

						// With no folders on storage, the alert closes the screen instead of
						// showing an empty list.
						if(languages.size() == 0){
							showNoMP3FilesInSDCardAlert();
						}
						else{
							listView.setAdapter(adap);
						}
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}.execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The index is a position in languages, so index 0 can be the "All" row.
	 */
	public void onListItemClick(final int index) {

		buildAlertMessageDelete(index);
	}

	/**
	 * Delete files from SD Card
	 * 
	 */
	public final void deleteFiles(final int index){
		try{

			new AsyncTask<String, String, String>(){
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;

				@Override
				public void onPreExecute() {
					try{
						spinnerProgressDialog = DialogUtils.getProgressDialog(DeleteAudioFiles.this);
						spinnerProgressDialog.setTitle(StringUtils.getStringDeleting());
						spinnerProgressDialog.setMessage(StringUtils.getStringTakeTime());
						spinnerProgressDialog.show();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				@Override
				public String doInBackground(String... params) {
					try {

						SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DeleteAudioFiles.this);

						// Index 0 means "All" only when more than one row exists. With two folders
						// the rows are All, A, B and index 0 deletes everything; with one folder
						// the only row is A, and index 0 deletes just A. The "All" branch clears
						// the flags of every known language, not only those with folders.
						if(index == 0 && languages.size()>1){

							List<String> languageCodeList = new ArrayList<String>();

							int langSize = allLanguages.size();
							for(int i=0; i<langSize; i++){
								String lang = allLanguages.get(i)[2];
								languageCodeList.add(lang);

								Utils.markLessonsNotInSDCard(sharedPreferences, lang);
								Utils.markVocabularyAudioNotInSDCard(sharedPreferences, lang);
								// commit writes synchronously, which is acceptable here because
								// this runs on the background thread.
								sharedPreferences.edit().putBoolean(Constants.KEY_VOCAB_AUDIO_FILES_DOWNLOAD+lang, false).commit();
							}

							FileUtils.deleteLanguageFolders(languageCodeList);
						}
						else{
							String lang = languages.get(index)[2];
							Utils.markLessonsNotInSDCard(sharedPreferences, lang);
							Utils.markVocabularyAudioNotInSDCard(sharedPreferences, lang);
							sharedPreferences.edit().putBoolean(Constants.KEY_VOCAB_AUDIO_FILES_DOWNLOAD+lang, false).commit();
							FileUtils.deleteFolder(lang);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}

					return null;
				}

				@Override
				public void onPostExecute(String message) {
					try{
						// The list is rebuilt on the UI thread, which the attached adapter reads.
						listFiles();
						adap.notifyDataSetChanged();
						spinnerProgressDialog.dismiss();
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}

			}.execute();

		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Android resource list adapter
	 */
	public class EfficientAdapter extends BaseAdapter {
		/**
		 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
		 */
		public class ViewHolder {
			public TextView languageName;
			public View clickableView;
			public ImageView imageView;
		};

		public LayoutInflater mInflater;
		public Context context;

		public EfficientAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
			context = c;
		}

		@Override
		public int getCount() {
			if (languages != null)
				return languages.size();

			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (languages != null)
				return languages.get(position)[1];
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Inflates a new row only when there is no recycled one to reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_rect_imaged_list_content, null);

				holder = new ViewHolder();
				holder.clickableView = convertView.findViewById(R.id.clickable_view);
				holder.imageView = (ImageView) convertView.findViewById(R.id.flag_image);
				holder.languageName = (TextView) convertView.findViewById(R.id.language_label);

				convertView.setClickable(true);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String lagCode = languages.get(position)[2].toLowerCase(Locale.ENGLISH);
			// The flag image is a raw resource named after the lowercase code. When none exists,
			// resId is 0 and the row shows no flag.
			int resId = context.getResources().getIdentifier(lagCode, "raw", getClass().getPackage().getName());
			if(resId != 0)
				holder.imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), resId));
			else
				holder.imageView.setImageDrawable(null);

			// The typeface is chosen by language code so each name renders in its own script.
			holder.languageName.setTypeface(Utils.getTypeface(context, languages.get(position)[2]));
			holder.languageName.setText(languages.get(position)[1]);

			// A new listener is made on each call so a recycled row reports its current position,
			// not the one it was first built for.
			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onListItemClick(position);
				}
			};

			convertView.setOnClickListener(clickListener);
			holder.clickableView.setOnClickListener(clickListener);

			holder.languageName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

			return convertView;
		}
	}

	
	/**
	 * Asks the user to confirm deleting the files of the selected entry
	 */
	public final void buildAlertMessageDelete(final int index)
	{
		String message;
		// Uses the same rule as deleteFiles to decide whether index 0 means all. A "BN" row names
		// the language with a fixed English word in the message instead of the reshaped display
		// name.
		if(index == 0 && languages.size()>1)
			message = getString(R.string.message_delete_all_zio_confirmation);
		else
			if("BN".equals(languages.get(index)[2])){
				//this is for bng
				message = String.format(getString(R.string.message_delete_zip_confirmation), "Bengali");
			}
			else{
				message = String.format(getString(R.string.message_delete_zip_confirmation), languages.get(index)[1]);
			}

		DialogUtils.showAlertMessage(this, message,
			new DialogUtils.OnDialogButtonClickListener(){
	
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					deleteFiles(index);
				}
			}, new DialogUtils.OnDialogButtonClickListener() {

				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
				}
			});
	}

	/**
	 * Asks FileUtils which of the known codes have folders, then rebuilds languages in place so an
	 * attached adapter sees the new rows after notifyDataSetChanged.
	 */
	public final void listFiles(){
		try{
			List<String> codes = new ArrayList<String>();

			int size = allLanguages.size();

			for(int i=0; i<size; i++){
				codes.add(allLanguages.get(i)[2]);
			}

			List<String> files = FileUtils.listLanguageFolders(codes);

			languages.clear();

			// The "All" row is added only when two or more folders exist; a single folder is
			// listed alone.
			if(files.size()>1)

				languages.add(allFiles);

			if(files.size()>0){

				for(int i=0; i<files.size(); i++){

					languages.add(codeToLanguaegMap.get(files.get(i)));
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		try{
			
			// A fresh adapter makes the list rebuild every row under the new configuration.
			adap = new EfficientAdapter(this);
			listView.setAdapter(adap);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * When there are no files, display alert and move back to activity
	 */
	public final void showNoMP3FilesInSDCardAlert()
	{
		// Dismissing this alert also finishes the activity, since there is nothing left to delete.
		String message = getString(R.string.no_lesson_files_in_sd_card);

		DialogUtils.showAlertMessage(this, message, 
			new DialogUtils.OnDialogButtonClickListener(){
	
				@Override
				public void onClick(Dialog dialog) {
					dialog.dismiss();
					finish();
				}
			});
	}
}
