/*
 * Builds the info and settings tab: a list of icon-and-label rows where a click opens a web page,
 * pushes a child controller onto the tab or starts another activity. The constructor reads the
 * text sizes, attaches the inner adapter to the ListView and calls loadListData, which fills the
 * shared items vector. The adapter reads that vector on every bind and sends each click to
 * onListItemClick with the row's drawable id. The grammar and pronunciation rows appear only for
 * some language pairs, so rows are told apart by icon rather than by position. Preference changes
 * either rebuild the list or rescale its text.
 */
package com.miletor.viewcontrollers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DialogUtils.SpinnerProgressDialog;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.DeleteAudioFiles;
import com.miletor.el.DeleteZipFiles;
import com.miletor.el.R;
import com.miletor.el.VolumePreferencesActivity2;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class InfoViewController extends AbstractViewController
{
	public View v;
	public ListView listView;

	/**
	 * Rows in display order, written by loadListData and read by the adapter; each bind and each
	 * click looks up its row here by position.
	 */
	public Vector<ListItem> items = new Vector<ListItem>();

	public TextView titleTextView;
	public EfficientAdapter adap;
	
	/**
	 * Set when loadListData adds the grammar and pronunciation rows, and reset to false at the
	 * start of each rebuild.
	 */
	public boolean isGrammarShowing;
	public boolean isPronunciataionShowing;
	
	public float textSize3;
	public float textSize5;
	
	/**
	 * Kept from the last database lookup so a grammar click can open grammarUrl without querying
	 * again.
	 */
	public String grammarTitle;
	public String grammarUrl;

	/**
	 * Pixel size for row labels: textSize5 times the user's font factor, so 20 times 1.5 gives 30.
	 */
	public float size;

	public InfoViewController(AbstractTabRootManager tabRootManager)
	{
		// Sizes are read before the views are sized, and the adapter is set before loadListData
		// because that method calls notifyDataSetChanged on it; any failure is only printed.
		super(tabRootManager, R.layout.rd_info);

		try
		{
			textSize3 = getActivity().getTextSize3();			
			textSize5 = getActivity().getTextSize5();
			
			float factor = getActivity().getOtherTextFontSizeFactor();

			size = textSize5 * factor;		
			
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);

			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX , textSize3*factor);

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

			loadListData();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	
	public final void loadListData()
	{
		try
		{
			// Cleared first so that rebuilding after a language change does not duplicate rows.
			items.clear();

			String nativeLang = Utils.getUserNativeLanguageCode();
			String learingLang = Utils.getLearingLanguageCode();
			
			isGrammarShowing = false;
			isPronunciataionShowing = false;
		 
			// The grammar lookup and the asset check both need the two language codes; without
			// them, only the fixed rows below are shown.
			if(nativeLang != null && learingLang != null)
			{
				Map<String, String> data = getActivity().getDatabaseAccessor().getGrammarData(learingLang, nativeLang);
				grammarTitle = data.get(Constants.KEY_GRAMMAR_TITLE);
				grammarUrl = data.get(Constants.KEY_GRAMMAR_URL);
				
				// The grammar row is added only when the database returns both a title and a URL
				// for this language pair.
				if(grammarTitle != null && grammarUrl != null)
				{
					items.add(new ListItem(R.drawable.grammar, data.get(Constants.KEY_GRAMMAR_TITLE)));
					isGrammarShowing = true;
				}
				
				String path ="pronunciataion";
				String fileName = learingLang+".htm";
				// The pronunciation row needs the assets folder to hold a page named after the
				// learning language code; for example, code fr needs pronunciataion/fr.htm.
				String list[] = getActivity().getResources().getAssets().list(path);
				List<String> li = Arrays.asList(list);
				if(li.contains(fileName))
				{
					items.add(new ListItem(R.drawable.pronunciation, getString(R.string.pronunciation)));
					isPronunciataionShowing = true;
				}	
			}

			// These rows are always added, so their positions shift by zero to two, depending on
			// the optional rows above.
			items.add(new ListItem(R.drawable.mp3, getString(R.string.delete_file_menu_title)));
			items.add(new ListItem(R.drawable.zip, getString(R.string.delete_zip_file_menu_title)));
			items.add(new ListItem(R.drawable.loudness, getString(R.string.volume_setting_menu_title)));
			items.add(new ListItem(R.drawable.transliteration, getString(R.string.transliteration_setting_menu_title)));
			items.add(new ListItem(R.drawable.text_size, getString(R.string.text_size_settings)));
			items.add(new ListItem(R.drawable.help, getString(R.string.help)));
			items.add(new ListItem(R.drawable.book, getString(R.string.buy_book)));
			items.add(new ListItem(R.drawable.imprint, getString(R.string.impressum)));
			items.add(new ListItem(R.drawable.disclaimer, getString(R.string.disclaimer)));

			// Makes the list re-read items; an exception earlier in this block skips this call,
			// and rows added before the failure remain.
			adap.notifyDataSetChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	

	/**
	 * One row: its drawable id, which also selects the row's action in onListItemClick, and its
	 * label.
	 */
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

	/**
	 * Reads the outer items vector directly instead of holding a copy, so changes show after
	 * notifyDataSetChanged.
	 */
	public class EfficientAdapter extends BaseAdapter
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
			// Every row reports id 0; clicks are told apart by position and drawable id instead.
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so the lookups by id run only when a
			// row is first inflated.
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

			// The icon bitmap is decoded from resources on every bind, recycled rows included.
			Bitmap bm = BitmapFactory.decodeResource(context.getResources(), items.get(position).imageId);
			holder.imageView.setImageBitmap(bm);

			holder.listLable.setText(items.get(position).lable);
			
			// The listener captures this bind's position, and a recycled row gets a new listener
			// each time, so a click always matches the row now shown.
			OnClickListener lableOnClickListener = new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onListItemClick(position, items.get(position).imageId);
				}
			};			

			holder.clickableView.setOnClickListener(lableOnClickListener);
			// Set on every bind so that a new font factor reaches all rows after
			// notifyDataSetChanged.
			holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX , size);
			// Clicks are taken only by clickableView; the row's own listener is cleared.
			convertView.setOnClickListener(null);

			return convertView;
		}

		public class ViewHolder
		{
			public ImageView imageView;
			public TextView listLable;
			public View clickableView;
		}
	}
	
	/**
	 * Chooses the action by drawable id, not position, because the optional rows move the others.
	 * Each case has its own try, so a failed launch only prints its trace, and an unmatched id
	 * does nothing.
	 */
	public void onListItemClick(int position, int imageId)
	{
		try
		{
			switch (imageId)
			{
				case  R.drawable.grammar :
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+grammarUrl));
						getActivity().startActivity(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}										
					break;
				}
				case R.drawable.help :
				{
					try
					{
						// The help page gets web view type 3, with its URL and title in the
						// bundle; the imprint and pronunciation cases below pass only their types,
						// 1 and 2.
						Bundle bundle = new Bundle();
						bundle.putInt("WEB_VIEW_TYPE", 3);
						String urlString= Utils.getHelpURL();
						bundle.putString("KEY_TARGET_URL", urlString);
						String title = getString(R.string.help);
						bundle.putString("KEY_TITLE ", title);
						ShowWebViewController childController = new ShowWebViewController(getTabRootManager(), bundle);
						pushViewController(childController);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}										
					break;
				}
				case R.drawable.book :
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.BUY_BOOK_URL));
						getActivity().startActivity(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
					break;
				}
				
				case R.drawable.disclaimer :
				{
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.DISCLAIMER_URL));
						getActivity().startActivity(i);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
					break;
				}
				case R.drawable.imprint :
				{
					try
					{
						Bundle bundle = new Bundle();
						bundle.putInt("WEB_VIEW_TYPE", 1);						
						ShowWebViewController childController = new ShowWebViewController(getTabRootManager(), bundle);
						pushViewController(childController);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}										
					break;
				}
				case R.drawable.pronunciation:
				{
					try
					{
						Bundle bundle = new Bundle();
						bundle.putInt("WEB_VIEW_TYPE", 2);						
						ShowWebViewController childController = new ShowWebViewController(getTabRootManager(), bundle);
						pushViewController(childController);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}										
					break;
				}			
				case R.drawable.text_size:
				{
					try
					{
						TextSizeSettingsViewController childController = new TextSizeSettingsViewController(getTabRootManager());
						pushViewController(childController);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
					
					break;
				}				
				case R.drawable.transliteration:
				{
					try
					{
						TransliterationSettingsViewController childController = new TransliterationSettingsViewController(getTabRootManager());
						pushViewController(childController);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}	
					
					break;
				}
				case R.drawable.loudness:
				{	
					try
					{
						// Volume settings run as a separate activity, not as a controller pushed
						// onto the tab stack.
						Intent intent = new Intent(getActivity(), VolumePreferencesActivity2.class);
						getActivity().startActivity(intent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}					
					break;
				}
				
				case R.drawable.mp3:
				{
					try
					{
						// false opens the audio file screen, and true, in the next case, opens the
						// zip file screen.
						showDeleteFileOption(false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				case R.drawable.zip:
				{
					try
					{
						showDeleteFileOption(true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					break;
				}
			}
		}
		
		
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Shows a spinner, reads the language info on a background thread, then opens the audio or zip
	 * delete screen with that info as an extra. AsyncTask runs onPreExecute and onPostExecute on
	 * the UI thread, with doInBackground between them.
	 */
	public final void showDeleteFileOption(final  boolean isZipFileOption)
	{
		new AsyncTask<String, String, String>()
		{
			SpinnerProgressDialog spinnerProgressDialog;
			String fileInfo;

			protected void onPreExecute()
			{
				spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
				spinnerProgressDialog.show();
			}

			protected String doInBackground(String... param)
			{
				try
				{
					// Stored in a field rather than returned; if the read fails, fileInfo stays
					// null and is passed on as null.
					fileInfo = getActivity().getDatabaseAccessor().getLanguageInfo();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(String result)
			{
				try
				{
					Intent intent;
					if (isZipFileOption)
					{
						intent = new Intent(getActivity(), DeleteZipFiles.class);
					} else
					{
						intent = new Intent(getActivity(), DeleteAudioFiles.class);
					}
					intent.putExtra(Constants.KEY_LANG_INFO, fileInfo);
					getActivity().startActivity(intent);
					// The spinner closes after the screen starts; an exception in this block shows
					// its message as a long toast.
					spinnerProgressDialog.dismiss();
				} catch (Exception e)
				{
					DialogUtils.showToast(getActivity(),e.getMessage(), Toast.LENGTH_LONG );	
				}
			}
		}.execute();
	
	}
	
	
	

	


	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			// A fresh adapter is set so every row is rebuilt for the new configuration.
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
			// A change to either language code can add or remove the grammar and pronunciation
			// rows, so the whole list is rebuilt.
			if(Constants.KEY_USERS_SELECTED_LANGUAGE_CODE.equals(key) ||
			Constants.KEY_LEARNING_LANGUAGE_CODE.equals(key))
			{
				loadListData();
			}
			else if(Constants.KEY_FONT_FACTOR_OTHETRS.equals(key))
			{
				// The title is rescaled at once, and the rows are rescaled on their next bind,
				// which notifyDataSetChanged triggers.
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
