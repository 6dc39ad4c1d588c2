/*
 * Shows a list of number words in the learning language, each with its native-language translation
 * and an optional middle support line, and plays recorded audio for a row when it is tapped. The
 * constructor loads the rows from the database on a background task and attaches the adapter only
 * once they arrive. A menu button opens a popup whose play-all entry calls startStopPlayAll.
 * Play-all chains playfile calls through MediaPlayer completion callbacks and delayed posts. The
 * shared isAllPlaying flag is the only thing that stops that chain, which is why stop, the pending
 * post and onDestroy all clear or check it.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.ImageUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.util.Vector;

public class LearnNumberViewController extends AbstractViewController {

	public View v;
	public ListView listView;
	public EfficientAdapter adap;	
	/**
	 * Each row holds the audio index as a numeric string at [0], the learning-language text at
	 * [1], the native text at [2] and the support text at [3], which may be null or empty. The
	 * background load replaces the whole vector rather than appending to it.
	 */
	public Vector<String[]> wordlists = new Vector<String[]>();
	public Bundle args;
	public TextView titleTextView;
	public float textSize3;
	public float textSize5;
	public float textSizeButtonDefault;
	public boolean isAllPlaying;
	public float sizeNative;//learn number
	public float sizeLearning;//learn number
	public long pauseDuratio;//pause between play-all items
	/**
	 * Everything is wrapped in one try block, so a failure partway through leaves later fields
	 * such as listView or adap null, and the methods below would then fail on them.
	 */
	public LearnNumberViewController(AbstractTabRootManager tabRootManager,
			Bundle args) {
		super(tabRootManager, R.layout.rd_learn_numbers);	
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			textSizeButtonDefault = getActivity().getTextSizeButtonDefault();
			final float factor = getActivity().getOtherTextFontSizeFactor();
			
			sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
			sizeLearning = textSize5 *getActivity().getLearningLangFontSizeFactor();
			// Stored as seconds, defaulting to 1; converted to milliseconds for postDelayed, so
			// 1.5 becomes 1500.
			pauseDuratio = (long)(1000 * getSharedPreferences().getFloat("PAUSE_DURATION_KEY", 1f));
			this.args = args;
			
			v = getView();
			listView = (ListView)v.findViewById(R.id.list_view);
			titleTextView = (TextView)v.findViewById(R.id.title_text_view);	
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			adap = new EfficientAdapter(getActivity());
			// The popup is rebuilt on every tap, so its label and icon always match the
			// isAllPlaying value at the moment it opens.
			findViewById(R.id.button_menu).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					final Dialog dialog = new Dialog(getActivity());  
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
					dialog.setContentView(LayoutInflater.from(getActivity()).inflate(R.layout.rd_number_option_menu, null));
					dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
					dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
					dialog.setCancelable(true);
					
					final View mainView = dialog.findViewById(R.id.main_container);
					final View vVisbleContainer = dialog.findViewById(R.id.visible_container);
					final Button buttonRef =(Button)dialog.findViewById(R.id.button_ref);
					final Button buttonPlayAll =(Button)dialog.findViewById(R.id.button_play_all);
					
					buttonPlayAll.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							startStopPlayAll();
						}
					});
					buttonPlayAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeButtonDefault * factor);
					// While play-all runs, the same entry offers Stop, and tapping it calls
					// startStopPlayAll again to end the run.
					if(isAllPlaying){
						buttonPlayAll.setText(getString(R.string.stop));
					}else{
						buttonPlayAll.setText(getString(R.string.play_all));
					}
					// The icon is twice the default button text dimension, so a 24 px dimension
					// gives 48×48 icons. These drawables are decoded again each time the menu
					// opens.
					final int iconsize = getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_button_default) * 2;
					playAllDrawable = new BitmapDrawable(ImageUtils.getResizeImage(BitmapFactory.decodeResource(
							getActivity().getResources(), R.drawable.icon_playall),iconsize,iconsize));
					stopPlayingDrawable = new BitmapDrawable(ImageUtils.getResizeImage(BitmapFactory.decodeResource(
							getActivity().getResources(), R.drawable.icon_stop),iconsize,iconsize));
					
					if(isAllPlaying){
						buttonPlayAll.setCompoundDrawablesWithIntrinsicBounds( stopPlayingDrawable, null, null, null);
					}else{
						buttonPlayAll.setCompoundDrawablesWithIntrinsicBounds( playAllDrawable, null, null, null);
					}
					// The reference button always shows the play icon. The lines that follow place
					// the visible container just below the tapped button and aligned with its left
					// edge, then centre the arrow under it: a 100 px button with a 20 px arrow
					// gives a 40 px arrow margin.
					buttonRef.setCompoundDrawablesWithIntrinsicBounds( playAllDrawable, null, null, null);
					
					((LinearLayout.LayoutParams)vVisbleContainer.getLayoutParams()).topMargin = v.getTop() + v.getHeight();
					((LinearLayout.LayoutParams)vVisbleContainer.getLayoutParams()).leftMargin = v.getLeft();
					((LinearLayout.LayoutParams)dialog.findViewById(R.id.iv_arrow).getLayoutParams()).leftMargin = 
							(v.getWidth() - getActivity().getResources().getDimensionPixelSize(R.dimen.popupmenu_arrow_size))/2;
					// mainView covers the full-screen transparent dialog, so a tap anywhere
					// outside the visible container closes the menu.
					mainView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							
						}
					});
					
					dialog.show();
				}
			});
			
			// A progress spinner is shown in onPreExecute and dismissed after the adapter is
			// attached, so the list is never bound to a partly loaded vector.
			new AsyncTask<String, String, String>() {
				public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;				

				@Override
				public void onPreExecute() {
					spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					spinnerProgressDialog.show();
				};
				
				@Override
				public String doInBackground(String... arg0) {
					try {						
						// If the query throws, the exception is only printed and wordlists stays
						// as it was, so the list appears empty.
						wordlists = getActivity().getDatabaseAccessor()
								.getNumberLessonData(
										LearnNumberViewController.this.args.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID),
										getActivity().getDatabaseAccessor().getLanguageId(Utils.getLearingLanguageCode()),
										Utils.getUserNativeLanguageCode(),
										Utils.getLearingLanguageCode(),
										getSharedPreferences().getBoolean("KEY_SHOW_TRANSLITERATION", true));								
						
					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				public void onPostExecute(String result) {
					try {						
						// The adapter is attached here rather than in the constructor, so getCount
						// first reads the loaded vector.
						listView.setAdapter(adap);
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
	public Drawable playAllDrawable;
	public Drawable stopPlayingDrawable;

	/**
	 * Reads the enclosing wordlists and size fields directly, so changing them and calling
	 * notifyDataSetChanged is enough to redraw the rows.
	 */
	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public int selectedIndex;
		public Context context;
		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
			this.context = context;
			selectedIndex = 0;
		}

		public void setSelectedIndex(int index){
			this.selectedIndex = index;
		}

		public int getCount() {
			return wordlists.size();
		}

		/**
		 * Returns the learning-language text. getItemId returns 0 for every row.
		 */
		public Object getItem(int position) {
			return wordlists.get(position)[1];
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder kept in the view tag. Because of that, every
		 * field, listener and visibility is set again on each bind, so a reused view shows none of
		 * the previous row's state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.rd_learn_numbers_content, null);
					holder = new ViewHolder();
					holder.buttonsLayout = (LinearLayout)convertView.findViewById(R.id.buttons_layout);
					holder.playSoundButton = (Button)convertView.findViewById(R.id.play_sound_button);
					holder.topWord = (TextView) convertView.findViewById(R.id.top_word_text);
					holder.middleWord = (TextView) convertView.findViewById(R.id.middle_word_text);
					holder.bottomWord = (TextView)convertView.findViewById(R.id.bottom_word_text);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.topWord.setText((wordlists.get(position)[1]));
				holder.topWord.setTypeface(Utils.getTypeface(context, Utils.getLearingLanguageCode()));
				holder.topWord.setGravity(Utils.getGravity(context, Utils.getLearingLanguageCode()));
				
				holder.bottomWord.setText(wordlists.get(position)[2]);
				holder.bottomWord.setTypeface(Utils.getTypeface(context, Utils.getUserNativeLanguageCode()));
				holder.bottomWord.setGravity(Utils.getGravity(context, Utils.getUserNativeLanguageCode()));
				
				// The same listener goes on both the play button and the whole row, so tapping
				// either plays that row's audio.
				final View.OnClickListener onClickListener = new PlayClickListener(wordlists.get(position)[0]);
				holder.playSoundButton.setOnClickListener(onClickListener);
				convertView.setOnClickListener(onClickListener);
				
				holder.topWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
				// The support line is two thirds of the learning size: a sizeLearning of 30 px
				// gives 20 px.
				holder.middleWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning*2/3);
				holder.bottomWord.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
				final String support = wordlists.get(position)[3];
				// An empty or null support value hides the line with GONE, so the row shrinks and
				// recycled rows show no stale text.
				if(support != null && support.length() >0){
					holder.middleWord.setText(support);
					holder.middleWord.setVisibility(View.VISIBLE);
				}else{
					holder.middleWord.setVisibility(View.GONE);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		public class ViewHolder {
			public LinearLayout buttonsLayout;
			public Button playSoundButton;
			public TextView topWord;
			public TextView middleWord;
			public TextView bottomWord;
		}
	}

	/**
	 * Holds the parsed audio index of one row and passes it to playfile.
	 */
	public class PlayClickListener implements View.OnClickListener {

		public final int fIndex;
		public PlayClickListener(String index) {
			// A non-numeric index makes parseInt throw here. That exception is caught by getView's
			// handler.
			fIndex = Integer.parseInt(index);
		}

		@Override
		public void onClick(View v) {
			playfile(fIndex);
		}


	}

	/**
	 * Stopping clears the flag before stopping the audio, so a completion callback that arrives
	 * afterwards will not schedule the next item. Starting always begins from index 0.
	 */
	public final void startStopPlayAll(){
		if(isAllPlaying){			
			isAllPlaying = false;		
			adap.setSelectedIndex(0);
			listView.setSelection(0);
			adap.notifyDataSetChanged();
			Utils.stopPlaying();
		}else{
			isAllPlaying = true;
			adap.setSelectedIndex(0);
			adap.notifyDataSetChanged();
			playfile(0);
		}
	}

	/**
	 * Plays the audio for index, reading it from a cached local file or downloading it first. The
	 * completion listener built here continues play-all.
	 */
	public final void playfile(final int index){
		try {
			// Any current playback is stopped first, so only one clip plays at a time and a tap
			// during play-all replaces the playing clip.
			Utils.stopPlaying();
			listView.setSelection(index);

			final MediaPlayer.OnCompletionListener myCompletionListener = new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					try {
						if (isAllPlaying) {
							// Play-all runs while the index is below 100, so indexes 0 to 100
							// play, with pauseDuratio milliseconds between items.
							if(index < 100){
								if (isAllPlaying) {
									// The next item is posted after the pause; a stop pressed
									// in the pause clears isAllPlaying and ends play-all.
									listView.postDelayed(new Runnable() {
										public void run() {
											if (isAllPlaying)
												playfile(index+1);
										}
									}, pauseDuratio);
								}else{
									listView.setSelection(0);
									adap.notifyDataSetChanged();					
								}
							}else{
								//stopping 
								isAllPlaying = false;		
								// When the item at index 100 finishes, play-all ends and the list
								// scrolls back to the top.
								adap.setSelectedIndex(0);
								listView.setSelection(0);
								adap.notifyDataSetChanged();
							}
						} else {
							// When play-all is not running, one finished clip only redraws the
							// rows.
							adap.notifyDataSetChanged();					
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The cache file is keyed by index times 20, so index 3 uses id 60. The same id builds
			// the download URL below.
			final File localFile = FileUtils.getLocalFile(getActivity(), index*20);
			if (localFile.exists() && localFile.length() > 0) {
				Utils.playFile(localFile, getActivity(), myCompletionListener);
			} else {					
				// The file is missing or empty. It is downloaded only when online, and the
				// completion listener is passed through, so play-all continues after the download.
				if (Utils.isDeviceOnline(getActivity())) {
					DialogUtils.showToast(
							getActivity(),
							String.format(
									getString(R.string.downloading),
									getString(R.string.audio_file)),
									Toast.LENGTH_LONG);
					final String lessonFileURL = Constants.getLessonFileURL(index*20);
					// On success the clip plays from the same localFile that downloadFile wrote.
					// On failure only a server-down toast appears, and the play-all chain stops
					// there.
					final DownloadCompleteListener listener = new DownloadCompleteListener() {

						@Override
						public void success() {									
										Utils.playFile(localFile, getActivity(), myCompletionListener);
						}

						@Override
						public void exception(Exception ex) {
							DialogUtils.showToast(
									getActivity(),
									StringUtils.getStringServerDown(),
									Toast.LENGTH_LONG);
						}
					};
					FileUtils.downloadFile(getActivity(), localFile, listener, lessonFileURL);
				} else {
					DialogUtils.showToast(getActivity(),
							getString(R.string.message_go_online),
							Toast.LENGTH_LONG);
				}

			}

		} catch (Exception e) {
			// Any failure is shown to the user as a toast containing the exception message instead
			// of being only printed.
			DialogUtils.showToast(getActivity(),e.getMessage(),Toast.LENGTH_LONG);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		try {
			// A fresh adapter is created from the current activity and attached, so every row is
			// inflated again for the new configuration.
			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		try {
			// Each font key recomputes only its own size from the cached base sizes and redraws
			// whatever uses it.
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				final float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);					
			}else if(Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)){
				sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
				adap.notifyDataSetChanged();
			}else if(Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)){
				sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
				adap.notifyDataSetChanged();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy(){			
		// The flag is cleared before stopping, so a pending delayed post or completion callback
		// does not start another clip after the screen is gone.
		isAllPlaying = false;
		Utils.stopPlaying();
		super.onDestroy();
	}


}
