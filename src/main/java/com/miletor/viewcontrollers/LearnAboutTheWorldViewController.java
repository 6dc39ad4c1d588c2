/*
 * Shows the countries of one continent as swipeable detail pages above a map that has one flag
 * marker per country, and plays a country's anthem on request. The constructor sizes the flag
 * icons and the title, then waits for the map. Once the map is ready, it reads the continent index
 * and name from the bundle and starts a background task that loads country rows and builds
 * markers. On the UI thread, the task then binds the page adapter, adds the markers and runs the
 * instruction alert and the bulk anthem download. Swiping stops playback and moves the camera. The
 * shared isPlaying and ib fields tie the play buttons, their listener and the swipe handler
 * together.
 */
package com.miletor.viewcontrollers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taptwo.android.widget.TitleFlowIndicator;
import org.taptwo.android.widget.TitleProvider;
import org.taptwo.android.widget.ViewFlow;

public class LearnAboutTheWorldViewController extends AbstractViewController {
	
	public GoogleMap mMap;
	
	public TextView titleTextView;
	public ViewFlow viewFlow;
	public List<String[]> items;
	public ViewFlowAdapter viewFlowAdapter;
	/**
	 * isPlaying is true while an anthem plays or is being fetched for playback. ib is the button
	 * that started it, and it is set back to null when the page changes.
	 */
	public boolean isPlaying;
	public ImageButton ib;
	/**
	 * Indexed by the menu's row position; the menu's Australia entry at index 2 maps to "Oceania".
	 */
	public static final String[] CONTINENTS= {"Africa", "Asia", "Oceania", "Europe", "North America", "South America", "ALL"};
	public SharedPreferences sharedPreferences;
	public int selectedIndex;
	public float textSize1, textSize3;
	public int flagIconWidth, flagIconHeight;
	public float scale;
	public SupportMapFragment supportMapFragment;
	
	public LearnAboutTheWorldViewController(final AbstractTabRootManager tabRootManager, final Bundle bundle) {
		super(tabRootManager, R.layout.rd_learn_about_the_world);
		// scale keeps 1.0 if an exception is thrown before the density is read.
		scale= 1.0f;
		
		try {
			sharedPreferences= getSharedPreferences();

			textSize1= getResources().getDimensionPixelSize(R.dimen.text_size_1);
			textSize3= getResources().getDimensionPixelSize(R.dimen.text_size_3);
			// The title factor is read directly from preferences and defaults to 1.0.
			float factor= sharedPreferences.getFloat(Constants.KEY_FONT_FACTOR_OTHETRS, 1.0f);
					
			scale = this.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to the nearest pixel; for example, 47.6 becomes
			// 48.
			int flagWidth= (int) (this.getResources().getDimension(R.dimen.flag_max_width) + 0.5f);
			
			flagIconWidth= flagWidth;
			// Height is two thirds of the width using integer division; for example, a width of
			// 100 gives 66.
			flagIconHeight= 2*flagWidth/3;
			
			titleTextView= (TextView)findViewById(R.id.title_text_view);
			viewFlow= (ViewFlow)findViewById(R.id.viewflow);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, factor*textSize1);
		    
		    supportMapFragment= (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		    // All work that needs the map waits for this callback; until it runs, mMap is null.
		    supportMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					try {
						mMap= googleMap;
						try {
							if (mMap != null) {
								mMap.getUiSettings().setZoomControlsEnabled(true);
								// Showing the user's location needs location permission. The
								// SecurityException is caught here so the data load below still
								// runs.
								mMap.setMyLocationEnabled(true);
							    mMap.clear();
						    }
						} catch (SecurityException securityException) {
							Log.i("DREG", Utils.getException(securityException));
						}
					    
					    // A missing index defaults to 0, which selects "Africa".
					    selectedIndex= bundle.getInt(Constants.KEY_CONTINENT_INDEX, 0);
					    titleTextView.setText(bundle.getString(Constants.KEY_CONTINENT_NAME));
					    new AsyncTask<String, String, String>() {
						    private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
						    private List<MarkerOptions> dOverlays;
						    
							@Override
							protected void onPreExecute() {
								try {
									spinnerProgressDialog= DialogUtils.getProgressDialog(getActivity());
							    	spinnerProgressDialog.show();
							    	dOverlays= new ArrayList<MarkerOptions>();
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
							
							@Override
							protected String doInBackground(String... arg0) {
								try {
									long startTime=		System.currentTimeMillis();
									// Runs on the background thread; onPostExecute reads the same
									// items field.
									items= getActivity().getDatabaseAccessor().getCountryData(CONTINENTS [selectedIndex]);
					        		if (items != null) {
						                for (int i = 0; i < items.size(); i++) {
						                	MarkerOptions ops= new MarkerOptions();
						                	// Each flag is a raw resource named "f" plus column 0,
						                	// falling back to the pin drawable when it is not
						                	// found.
						                	int id= getActivity().getResourceID("raw", "f"+items.get(i)[0], R.drawable.pin);
						                	Bitmap resizedBitmap= BitmapFactory.decodeResource(getResources(), id);
						                	resizedBitmap= Bitmap.createScaledBitmap(resizedBitmap, flagIconWidth, flagIconHeight, false);
						                	ops.icon(BitmapDescriptorFactory.fromBitmap(resizedBitmap));
						                	// Columns 6 and 7 hold latitude and longitude. A parse
						                	// error ends the loop through the catch, so only the
						                	// markers built before it are kept.
						                	ops.position(new LatLng(Double.parseDouble(items.get(i)[6]), Double.parseDouble(items.get(i)[7])));
						                	dOverlays.add(ops);
						                }
					        		}
					        		
					        		// keep the progress dialog visible for at least two seconds
					        		long spareTime= startTime+2000-System.currentTimeMillis();
					        		// Sleeps only for the remaining time; for example, a 500 ms
					        		// load sleeps for 1500 ms.
					        		if (spareTime > 0) {
					        			Thread.sleep(spareTime);						        			
					        		}
								} catch (Exception e) {
									e.printStackTrace();
								}
						        return null;
							}
							
							@Override
							protected void onPostExecute(final String file_url) {
								try {
									// If the background load fails, items can stay null; the
									// dialog is dismissed all the same.
									if (items != null && items.size() > 0) {
				        				viewFlowAdapter= new ViewFlowAdapter(items);
				        				TitleFlowIndicator indicator= (TitleFlowIndicator)findViewById(R.id.viewflowindic);
						        		indicator.setTitleProvider(viewFlowAdapter);
						        		viewFlow.setAdapter(viewFlowAdapter, 0);
						        		viewFlow.setFlowIndicator(indicator);
						        		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
											@Override
											public void onSwitched(View view, int position) {
												viewSwitched(view, position);
											}
										});
						        		
						        		// Clears before adding, so markers from an earlier load
						        		// are not doubled.
						        		mMap.clear();
						                for (int i = 0; i < dOverlays.size(); i++) {
						                	mMap.addMarker(dOverlays.get(i));								                	
						                }
						                viewFlow.setSelection(0);
				        			}
					        		spinnerProgressDialog.dismiss();
					        		
					        		// Both calls share one catch, so an exception from the alert
					        		// also skips the anthem download.
					        		manageInstructionAlert();
					        		manageAnthemDownloading();
								} catch (Exception e) {
									e.printStackTrace();
								}
							};
						}.execute();
					} catch (Exception e) {
						Log.i("DREG", Utils.getException(e));
					}
				}
			});
		} catch (Exception e) {
			Log.i("DREG", Utils.getException(e));
		}
	}
	
	@Override
	public boolean onBackPressed() {
		try {
			FragmentManager mfragmentManager= getSupportFragmentManager();
			FragmentTransaction fragmentTransaction =mfragmentManager.beginTransaction();
			// Removes the map fragment from the support fragment manager before the base class
			// handles the back press.
			fragmentTransaction.remove(supportMapFragment);
			fragmentTransaction.commit();
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return super.onBackPressed();
	}
	
	public class ViewFlowAdapter extends BaseAdapter implements TitleProvider {
        
        public LayoutInflater mInflater;
        public List<String[]> items;

        public ViewFlowAdapter(List<String[]> items) {
            this.items= items;
            
            mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getCount() {
        	if (items == null) return 0;
        	return items.size();
        }

        @Override
        public Object getItem(int position) {
        	// Returns null for an out-of-range position instead of throwing.
        	if (items == null || items.size() <= position) return null;
        	return items.get(position);
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view; the child views are looked up again on
            // every bind.
            if (convertView == null) convertView = mInflater.inflate(R.layout.rd_learn_about_the_world_flow_item, null);

            TextView capitalName= (TextView)convertView.findViewById(R.id.capital_name);
            // Row columns used by a page: 4 is the capital, 5 the languages, 8 the UTC value, 12
            // the continent names, 10 and 11 the anthem title and extension, and 0 the base name
            // of the flag and anthem files.
            capitalName.setText(items.get(position)[4]);
	        ((TextView)convertView.findViewById(R.id.language_names)).setText(items.get(position)[5]);
	        ((TextView)convertView.findViewById(R.id.capital_name)).setText(items.get(position)[4]);
	        ((TextView)convertView.findViewById(R.id.utc_value)).setText(items.get(position)[8]);
	        ((TextView)convertView.findViewById(R.id.continent_names)).setText(items.get(position)[12]);
	        
	        TextView anthemNames= ((TextView)convertView.findViewById(R.id.anthem_names));
	        ImageButton ib= (ImageButton)convertView.findViewById(R.id.anthem_play_button);
	        String title= items.get(position)[10];
	        String extension= items.get(position)[11];
	        // The play button appears only when both the title and the extension are non-empty;
	        // for example, base name "xx" and extension "mp3" give the file "xx.mp3".
	        if (title != null && title.length() > 0 && extension != null && extension.length() > 0) {
	        	anthemNames.setVisibility(View.VISIBLE);
	        	ib.setVisibility(View.VISIBLE);
	        	anthemNames.setText(title);
	        	String fName= items.get(position)[0]+"."+extension;
	        	ib.setOnClickListener(new PlayClickListener(fName));
	        }else {
	        	// INVISIBLE keeps the space these views take in the layout.
	        	anthemNames.setVisibility(View.INVISIBLE);
	        	ib.setVisibility(View.INVISIBLE);
	        }
	        
	        ImageView imageView= (ImageView)convertView.findViewById(R.id.image);
	        
	        try {
            	int id= getActivity().getResourceID("raw", "f"+items.get(position)[0], R.drawable.pin);
            	Bitmap resizedBitmap= getBitmapFromResourceID(id);
            	imageView.setImageBitmap(resizedBitmap);
	        } catch (Exception e) {
	        	e.printStackTrace();
			}
            
	    	return convertView;
        }

		@Override
		public String getTitle(int position) {
			 // Column 1 supplies the title shown in the page indicator.
			 return items.get(position)[1];
		}
    }
	
	public final void manageInstructionAlert() throws Exception {
		// The counter goes from 0 to 1, 2 and 3 over the first three loads, and the alert shows
		// each time. On the fourth load it reaches 4, which is neither stored nor shown, so the
		// alert never appears again.
		int timesDisplayed= Utils.getValue(Constants.KEY_LEARN_ABOUT_WORLD_SHOW_COUNTER, 0);
		timesDisplayed++;

    	if (timesDisplayed < 4) {
    		Utils.putValue(Constants.KEY_LEARN_ABOUT_WORLD_SHOW_COUNTER, timesDisplayed);
    		DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringLearnAboutWorldInstruction());
		}
	}
	
	public final void manageAnthemDownloading() throws Exception {
		// The flag defaults to true and is cleared only after a pass through every row finishes
		// without an exception.
		if (!sharedPreferences.getBoolean(Constants.KEY_SHOULD_DOWNLOAD_ANTHEM_FILES, true)) {
			return;
		}
		// When offline, the flag stays set, so the download is tried again on a later visit.
		if (!Utils.isDeviceOnline(getActivity())) {
			return;
		}

		new AsyncTask<String, String, String>() {
		    
			@Override
			protected String doInBackground(String... arg0) {
				try {
					List<String[]> anthemItems= getActivity().getDatabaseAccessor().getAnthemData();
					for (int i = 0; i < anthemItems.size(); i++) {
		            	String val= anthemItems.get(i)[1];
		            	// Rows with an empty column 1 are skipped. In these anthem rows, column 2
		            	// holds the file extension.
		            	if (val == null || val.length() <= 0) continue;

						String fName= anthemItems.get(i)[0]+"."+(anthemItems.get(i)[2]);
						File
						file= FileUtils.getFiftyLangFile(getActivity(), "ANTHEM", fName);
		            	// Only files that are missing or empty are downloaded; files that already
		            	// exist are kept.
		            	if (!file.exists() || file.length() == 0) {
		            		FileUtils.downloadFile(getActivity(), file, FileUtils.getAnthemFileURL(fName));
						}
	            	}
					// An exception earlier in the loop skips this line, so the whole pass runs
					// again next time.
					Utils.putValue(getActivity(), Constants.KEY_SHOULD_DOWNLOAD_ANTHEM_FILES, Boolean.FALSE);
				} catch (Exception e) {
					e.printStackTrace();
				}
		        return null;
			}
		}.execute();
	}
	
	public final void viewSwitched(View view, int position)	{
		try {
			// Stops any playback and resets the icon of the button that started it, so a new page
			// never shows a stop icon.
			Utils.stopPlaying();
			isPlaying= false;
			if (ib != null) {
				ib.setImageResource(R.drawable.image_button_play);
				ib= null;
			}
			if (position < 0 || position >= items.size()) {
				return;
			}
			String[] item= items.get(position);
			// Zooms to level 7 on the country's latitude and longitude columns.
			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(Double.parseDouble(item[6]), Double.parseDouble(item[7])), 7));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final Bitmap getBitmapFromResourceID(int id)	{
	   Bitmap result;
	    try {
	      result= BitmapFactory.decodeResource(getResources(), id);
	    } catch (Exception e) {
	    	e.printStackTrace();
	      // Returns null when decoding throws, and the caller sets that on the image view.
	      result = null;
	    }
	    return result;
	}
	
	@Override
	public void onDestroy()	{
		// Stops playback so it does not go on after the screen is destroyed.
		Utils.stopPlaying();
		super.onDestroy();
	}
	
	public class PlayClickListener implements View.OnClickListener {
		public String fileName;
		
		public PlayClickListener(String fName) {
			fileName= fName;
		}
		
		@Override
		public void onClick(View v) {
			try {
				// Marks the tapped button as the active one. The toggle below reads the shared
				// isPlaying, not a per-button state.
				ib= (ImageButton)v;
				if (isPlaying) {
					Utils.stopPlaying();
					ib.setImageResource(R.drawable.image_button_play);
					isPlaying= false;
				}else {
					ib.setImageResource(R.drawable.image_button_stop);
					isPlaying= true;
					File file= FileUtils.getFiftyLangFile(getActivity(), "ANTHEM", fileName);
					MediaPlayer.OnCompletionListener mp3CompletionListener= new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								ib.setImageResource(R.drawable.image_button_play);
								isPlaying= false;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};

					// Plays from the local cache when a non-empty file exists; otherwise it
					// downloads the file when online and plays it on success, unless stop was pressed
					// or the page was left meanwhile.
					if (file.exists() && file.length() > 0) {
						Utils.playFile(file, getActivity(), mp3CompletionListener);
					}else {
						if (Utils.isDeviceOnline(getActivity())) {
							DialogUtils.showToast(getActivity(), String.format(getString(R.string.downloading), getString(R.string.audio_file)), Toast.LENGTH_SHORT);
							String url= FileUtils.getAnthemFileURL(fileName);
							DownloadCompleteListener downloadCompleteListener= new DownloadCompleteListener() {
								@Override
								public void success() {
									if (isPlaying && ib == v)
										Utils.playFile(file, getActivity(), mp3CompletionListener);
								}
								@Override
								public void exception(Exception exception) {
									// Resets the icon only if this button is still the active one,
									// so a failed download does not change another page's button.
									if (ib == v) {
										ib.setImageResource(R.drawable.image_button_play);
										isPlaying= false;
									}
									DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);
								}
							};
							FileUtils.downloadFile(getActivity(), file, downloadCompleteListener, url);
						}else {
							DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
						}
					}
				}
			} catch (Exception e) {
				// Any exception in the handler is shown to the user as a toast with its message.
				DialogUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}
}
