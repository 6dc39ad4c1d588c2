/*
 * Lists the lesson audio files whose names start with a prefix passed in the bundle, and lets the
 * user play, pause or delete each one. The constructor scans the files on a background task and
 * fills the shared `lessons` vector. Only after that does it install `EfficientAdapter` on the UI
 * thread. `ClickListener` drives playback through the shared `mediaPlayer` and keeps each row's
 * status up to date, and `playingFile` lets `deleteFile` stop playback when the playing file is
 * removed. Font-factor preference changes rescale the title and the row text.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import java.util.Vector;

public class PlayLessonsViewController extends AbstractViewController {
	public MediaPlayer mediaPlayer;
	public View v;
	public ListView listView;
	public String playingFile;
	public TextView titleTextView;
	/**
	 * Filled in `doInBackground`. The adapter that reads it is created only in `onPostExecute`, so
	 * rows are never bound while the vector is still being filled.
	 */
	public Vector<ListItem> lessons;
	public EfficientAdapter adap;
	public float textSize3, textSize5;
	public float size;
	public String lessonPrefix;
	public Bundle args;
	public PlayLessonsViewController(AbstractTabRootManager tabRootManager,
			Bundle bundle) {
		super(tabRootManager, R.layout.rd_play_lessons);
		try {
			textSize3 = getActivity().getTextSize3();
			textSize5 = getActivity().getTextSize5();
			float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
			// Row text size in pixels. The text-size unit is scaled by the user's font factor, and
			// `onSharedPreferenceChanged` recomputes it.
			size = textSize5*otherTextFontSizeFactor;
			
			this.args = bundle;
			v = getView();
		    listView = (ListView) v.findViewById(R.id.list_view);
		    titleTextView = (TextView) v.findViewById(R.id.title_text_view);
		    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);
		    lessons = new Vector<ListItem>();
		    
		    // Must be read before the task starts, because the file filter in `doInBackground`
		    // compares every name against it.
		    lessonPrefix = args.getString(Constants.KEY_LESSON_PREFIX);
		    
		    new AsyncTask<String, String, String>() {
		    	public DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
		    	public String[] fileNames;
				@Override
		        public void onPreExecute() {
		            try {
		            	spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
					    spinnerProgressDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
		        }
		        @Override
				public String doInBackground(String... arg0) {
		        	try {
		        		// Only file names beginning with `lessonPrefix` are returned from the
		        		// language's file list.
		        		fileNames = FileUtils.getFileList(Utils.getLearingLanguageCode(), 
		        										  new FilenameFilter() {
															@Override
															public boolean accept(File dir, String name) {
																return name.startsWith(lessonPrefix);
															}
														});
		        		for (int i = 0; i < fileNames.length; i++) {
		        			// Skip the 8-character file prefix and format the rest as "xx > yy  title"
		        			String lesson = fileNames[i].substring(8);
		        			// Example: after the first 8 characters are dropped, a remainder of
		        			// "0312Hello" becomes "03 > 12  Hello". A remainder shorter than 4
		        			// characters throws, and the catch below ends the loop at that file.
		        			lesson = lesson.substring(0, 2)+" > "+lesson.substring(2, 4)+"  "+lesson.substring(4);
		        			// `data[0]` keeps the full file name, which play and delete use.
		        			// `data[1]` is the label shown in the row and in the delete prompt.
		        			lessons.add(new ListItem(0, 
							  						   new String[]{fileNames[i], lesson}));
		        		}
        			} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}
		        @Override
				public void onPostExecute(String result) {
		        	try {
						// Runs on the UI thread after the scan, so the adapter sees the finished
						// list. An empty list shows an alert whose button closes this controller.
						adap = new EfficientAdapter(getActivity()); 
						listView.setAdapter(adap);
		            	spinnerProgressDialog.dismiss();
		            	if(lessons == null || lessons.size() == 0) {
		    		    	showNoSoundfileDownloadedAlert();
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
	public void onConfigurationChanged(Configuration newConfig) {
		try {
		    // Replacing the adapter makes every row inflate and bind again after a configuration
		    // change.
		    adap = new EfficientAdapter(getActivity());
		    listView.setAdapter(adap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final void showNoSoundfileDownloadedAlert(){
		try {
			DialogUtils.showAlertMessage(getActivity(), 
										StringUtils.getStringLessonsNotDownloaded(), 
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
	@Override
	public void onDestroy() {
		try {
			// Stops any playback when this controller goes away.
			Utils.stopPlaying();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	public class ListItem{
		// 0 = idle, 1 = playing, 2 = paused
		public int status;
		public String[] data;
		public ListItem(int status, String[] data) {
			this.status = status;
			this.data = data;
		}
	}
	public class EfficientAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			return lessons.size();
		}
		@Override
		public Object getItem(int position) {
			return lessons.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(final int position, View convertView,ViewGroup viewGroup) {
			ViewHolder holder;
			// Recycled rows reuse the buttons cached in their tag instead of looking them up
			// again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.rd_play_lessons_list_content, null);
				holder = new ViewHolder();
				holder.delButton = (Button) convertView.findViewById(R.id.del_button);
				holder.playButton = (Button) convertView.findViewById(R.id.play_button);
				holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
				convertView.setTag(holder);
				convertView.setClickable(true);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Listeners are rebuilt on every bind because a recycled row can now show a different
			// position. The row itself and the play button share the play/pause listener.
			ClickListener clickListener = new ClickListener(0, position);
			holder.fileName.setText(lessons.get(position).data[1]);
			holder.delButton.setOnClickListener(new ClickListener(1, position));
			holder.playButton.setOnClickListener(clickListener);
			// Only a playing row (status 1) shows the pause icon. Paused and idle rows both show
			// play.
			if(lessons.get(position).status == 1)
				holder.playButton.setBackgroundResource(R.drawable.button_bg_pause);
			else if(lessons.get(position).status == 2)
				holder.playButton.setBackgroundResource(R.drawable.button_bg_play);
			else
				holder.playButton.setBackgroundResource(R.drawable.button_bg_play);
			convertView.setOnClickListener(clickListener);
			// Applying `size` on every bind lets a font change take effect after
			// `notifyDataSetChanged`.
			holder.fileName.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			return convertView;
		}
		public class ViewHolder {
			public Button playButton;
			public Button delButton;
			public TextView fileName;
		}
	}
	public class ClickListener implements View.OnClickListener{
		// type 0 = play/pause, 1 = delete
		public int pos, type;
		public ClickListener(int type, int pos) {
			this.pos = pos;
			this.type = type;
		}
		@Override
		public void onClick(View v) {
			if(type == 0){
				try {
					// Status 1 pauses the current player and status 2 resumes it. `resetListItems`
					// runs before the new status is set, so at most one row is marked.
					if(mediaPlayer != null && lessons.get(pos).status == 1){
						mediaPlayer.pause();
						resetListItems();
						lessons.get(pos).status = 2;
						adap.notifyDataSetChanged();
					} else if(mediaPlayer != null && lessons.get(pos).status == 2){
						mediaPlayer.start();
						resetListItems();
						lessons.get(pos).status = 1;
						adap.notifyDataSetChanged();
					} else {
						// An idle row starts a fresh playback of its file, and the returned player
						// replaces `mediaPlayer`. On completion, the listener clears
						// `playingFile`, sets the row idle and posts the refresh with
						// `runOnUiThread`.
						mediaPlayer = Utils.playFile(FileUtils.getFiftyLangFile(getActivity(),
												 					   				  		 Utils.getLearingLanguageCode(),
												 					   				  		 lessons.get(pos).data[0]), 
		        							   	   				  	getActivity(),
		        							   	   					new MediaPlayer.OnCompletionListener() {
															        	@Override
															        	public void onCompletion(MediaPlayer player) {
															        		try {
																        		playingFile = null;
																        		lessons.get(pos).status = 0;
																        		getActivity().runOnUiThread(new Runnable() {
																					@Override
																					public void run() {
																						adap.notifyDataSetChanged();
																					}
																				});
															        		} catch (Exception e) {
																				e.printStackTrace();
																			}
															        	}
		        							   	   					});
						
						// Example: row 2 is playing and row 5 is tapped while idle. Row 2 goes to
						// 0 and row 5 goes to 1, so only row 5 shows pause.
						resetListItems();
						lessons.get(pos).status = 1; 
						playingFile = lessons.get(pos).data[0];
						adap.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(type == 1){
				buildAlertMessageDelete(pos);
			}
		}
	}
	public final void buildAlertMessageDelete(final int pos){
		// The first listener confirms the delete. The second only closes the dialog.
		DialogUtils.showAlertMessage(getActivity(), 
						StringUtils.getStringDeleteSingleFileConfirmation(lessons.get(pos).data[1]),
						new DialogUtils.OnDialogButtonClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								dialog.dismiss();
								// Every row is reset to idle before the delete.
								resetListItems();
								deleteFile(pos);
							}
						},
						new DialogUtils.OnDialogButtonClickListener() {
							@Override
							public void onClick(Dialog dialog) {
								dialog.dismiss();
							}
						});
	}
	public final void deleteFile(int pos){
		try{
			// If the deleted file is the one playing, playback is stopped first and the link is
			// cleared.
			if(playingFile != null && playingFile.equals(lessons.get(pos).data[0])){
				Utils.stopPlaying();
				playingFile = null;
			}
			FileUtils.deleteFile(lessons.get(pos).data[0]);
			// Removing an item shifts the later positions down by one. The refresh rebinds the
			// rows, so their listeners pick up the new positions.
			lessons.remove(pos);
			adap.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public final void resetListItems(){
		try {
			// Marks every row idle, so a later status assignment leaves at most one active row.
			for (int i = 0; i < lessons.size(); i++) lessons.get(i).status = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {
			// Only the factor for other text matters here. The title and row sizes are recomputed
			// from the base sizes saved in the constructor.
			if(Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)){
				float otherTextFontSizeFactor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3*otherTextFontSizeFactor);
				size = textSize5*otherTextFontSizeFactor;
				adap.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
