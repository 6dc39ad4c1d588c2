/*
 * Shows the study plan for the current learning and native language pair as a list, loaded through
 * the activity's database accessor on a background task. loadData fills studyPlanLists, the shared
 * Vector that the adapter, the row click listeners and the delete dialogs all read. manageList
 * then switches the ViewAnimator between child 0 (empty) and child 1 (list) and sets the
 * visibility of the remove-all button. Each row's play button plays a local audio file,
 * downloading it first when it is missing. Preference changes either reload the rows or rescale
 * the fonts.
 */
package com.miletor.viewcontrollers;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadCompleteListener;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

import java.io.File;
import java.util.Vector;

public class StudyPlanViewController extends AbstractViewController implements View.OnClickListener {

	/**
	 * Unscaled base sizes, read once from the activity. Later font-factor changes multiply these
	 * bases again, so they must never be overwritten with scaled values.
	 */
	public float textSize1;
	public float textSize3;
	public float textSize4;
	public float textSize5;

	/**
	 * textSize5 scaled by the per-language factors, cached here for getView to apply to the
	 * learning (top) and native (bottom) text of each row.
	 */
	public float sizeNative;
	public float sizeLearning;

	
	public ViewAnimator mainViewAnimator;
	public View mainViewContainer;
	public ListView listView;

	public TextView titleTextView, message1TextView, message2TextView, message3TextView, message4TextView;

	public Button removeAllButton = null;

	/**
	 * One array per row: index 0 is the learning-language text, index 1 a key that is parsed as an
	 * integer for audio and passed to deleteFromStudyPlan, and index 2 the native-language text.
	 */
	public Vector<String[]> studyPlanLists = new Vector<String[]>();

	public EfficientAdapter adap;

	public StudyPlanViewController(AbstractTabRootManager rootManager) {
		super(rootManager, R.layout.rd_studyplan);
		try {

			textSize1 = getActivity().getTextSize1();
			textSize3 = getActivity().getTextSize3();
			textSize4 = getActivity().getTextSize4();
			textSize5 = getActivity().getTextSize5();

			// This factor scales only the title, message and button text, never the row text.
			float factor = getActivity().getOtherTextFontSizeFactor();
			sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
			sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
			
			mainViewAnimator = ((ViewAnimator) findViewById(R.id.main_view_flipper));
			mainViewContainer = findViewById(R.id.main_view_container);
			listView = (ListView) findViewById(R.id.list_view);
			removeAllButton = (Button) findViewById(R.id.remove_all_button);
			removeAllButton.setOnClickListener(this);

			removeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);

			titleTextView = (TextView) findViewById(R.id.title_text_view);
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
			
			message1TextView = (TextView) findViewById(R.id.message1_text_view);
			message1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			message2TextView = (TextView) findViewById(R.id.message2_text_view);
			message2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			message3TextView = (TextView) findViewById(R.id.message3_text_view);
			message3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			message4TextView = (TextView) findViewById(R.id.message4_text_view);
			message4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			adap = new EfficientAdapter(getActivity());
			listView.setAdapter(adap);

			// Runs last so that the adapter and every view exist before manageList uses them. An
			// exception earlier in the constructor skips it, and the list stays unloaded.
			loadData();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		try {
			// The weights come from integer resources, which Android resolves against the current
			// configuration, so reapplying them picks up any orientation-specific values. The
			// casts require both views to sit inside a LinearLayout.
			LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams) mainViewContainer.getLayoutParams();
			containerParams.weight = getResources().getInteger(R.integer.list_hori);
			mainViewContainer.setLayoutParams(containerParams);
			LinearLayout.LayoutParams animatorParams = (LinearLayout.LayoutParams) mainViewAnimator.getLayoutParams();
			animatorParams.weight = getResources().getInteger(R.integer.list_verti);
			mainViewAnimator.setLayoutParams(animatorParams);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		try {
			// Each of these keys can change which rows belong in the plan, so the whole list is
			// reloaded rather than patched.
			if (Constants.KEY_STUDY_PLAN_DATA_CHANGED_TIME.equals(key) || Constants.KEY_LEARNING_LANGUAGE_CODE.equals(key) || Constants.KEY_USERS_SELECTED_LANGUAGE_CODE.equals(key)) {
				loadData();
			} else if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
				float factor = getActivity().getOtherTextFontSizeFactor();
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * factor);
				removeAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1 * factor);
				message1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message3TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);
				message4TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize4 * factor);

			} else if (Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE.equals(key)) {
				// Only the cached size changes here; notifyDataSetChanged makes getView reapply it
				// to the visible rows.
				sizeNative = textSize5 * getActivity().getNativeLangFontSizeFactor();
				adap.notifyDataSetChanged();
				
			} else if (Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE.equals(key)) {
				sizeLearning = textSize5 * getActivity().getLearningLangFontSizeFactor();
				adap.notifyDataSetChanged();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * A null or empty list shows child 0 and hides remove-all. Otherwise it refreshes the adapter
	 * and shows child 1, and remove-all appears only when size is greater than 1, so with exactly
	 * one row it stays hidden.
	 */
	public final void manageList() {
		try {
			if (studyPlanLists == null || studyPlanLists.size() <= 0) {
				mainViewAnimator.setDisplayedChild(0);
				removeAllButton.setVisibility(View.GONE);
			} else {
				adap.notifyDataSetChanged();
				mainViewAnimator.setDisplayedChild(1);
				if (studyPlanLists.size() > 1)
					removeAllButton.setVisibility(View.VISIBLE);
				else
					removeAllButton.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void loadData() {
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread. The query result waits in loaded and is assigned to studyPlanLists only in
		// onPostExecute, so the adapter never sees the field change while it draws.
		new AsyncTask<String, String, String>() {
			private DialogUtils.SpinnerProgressDialog spinnerProgressDialog;
			private Vector<String[]> loaded;

			@Override
			protected void onPreExecute() {

				// The list child is shown while the spinner is up; manageList switches to the
				// empty child afterwards if no rows arrived.
				mainViewAnimator.setDisplayedChild(1);
				spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
				spinnerProgressDialog.show();

			}

			@Override
			protected String doInBackground(String... params) {
				try {
					// Without a learning language the query is skipped, and the previous contents
					// of studyPlanLists are kept. The list is replaced on the UI thread.
					if (Utils.getLearingLanguageCode() != null)
						loaded = getActivity().getDatabaseAccessor().getStudyPlan(Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode());

				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				try {
					// A skipped or failed query leaves loaded null, which keeps the old rows.
					// manageList still runs and the spinner is still dismissed.
					if (loaded != null)
						studyPlanLists = loaded;
					manageList();
					spinnerProgressDialog.dismiss();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}.execute();
	}

	/**
	 * Every call reads the outer studyPlanLists field directly, so a Vector swapped in by loadData
	 * is picked up on the next notifyDataSetChanged.
	 */
	public class EfficientAdapter extends BaseAdapter implements Filterable {
		public LayoutInflater mInflater;
		public Context context;
		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;			
		}

		public int getCount() {
			return studyPlanLists.size();
		}

		public Object getItem(int position) {
			return studyPlanLists.get(position)[0];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Child views are looked up only when a row is first inflated; a recycled row gets its
			// cached holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.study_plan_list_content, null);

				holder = new ViewHolder();
				holder.delButton = (Button) convertView.findViewById(R.id.del_button);
				holder.playButton = (Button) convertView.findViewById(R.id.play_button);
				holder.topLesson = (TextView) convertView.findViewById(R.id.top_lesson);
				holder.bottomLesson = (TextView) convertView.findViewById(R.id.bottom_lesson);

				convertView.setClickable(false);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Typeface, gravity, text, listeners and sizes are all set on every call, because a
			// recycled row may still show another row's values.
			holder.topLesson.setTypeface(Utils.getTypeface(context, Utils.getLearingLanguageCode()));
			holder.topLesson.setGravity(Utils.getGravity(context, Utils.getLearingLanguageCode()));
			
			holder.bottomLesson.setTypeface(Utils.getTypeface(context, Utils.getUserNativeLanguageCode()));
			holder.bottomLesson.setGravity(Utils.getGravity(context, Utils.getUserNativeLanguageCode()));
			
			holder.topLesson.setText(studyPlanLists.get(position)[0]);
			holder.bottomLesson.setText(studyPlanLists.get(position)[2]);
			// A fresh listener per bind captures this row's own array; type 0 deletes the row and
			// type 1 plays it.
			holder.delButton.setOnClickListener(new ClickListener(context, 0, studyPlanLists.get(position)));
			holder.playButton.setOnClickListener(new ClickListener(context, 1, studyPlanLists.get(position)));
			

			// The background depends on both the position and the total row count.
			Utils.initListItemBackground(convertView, position, studyPlanLists.size(), true);
			
			holder.topLesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeLearning);
			holder.bottomLesson.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeNative);
			
			return convertView;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

		public class ViewHolder {
			public TextView topLesson;
			public TextView bottomLesson;
			public Button delButton;
			public Button playButton;

		}
	}

	@Override
	public void onClick(View v) {

		// Only the remove-all button is registered with this listener.
		if (v.getId() == R.id.remove_all_button) {
			deleteConfirmationAlertAll();
		}
	}

	/**
	 * type selects the action. infos is the very array stored in studyPlanLists, which
	 * deleteConfirmationAlertSingle later removes by reference.
	 */
	public class ClickListener implements View.OnClickListener {
		public String[] infos;
		public int type;

		public ClickListener(Context context, int type, String[] infos) {
			this.infos = infos;
			this.type = type;
		}

		@Override
		public void onClick(final View v) {

			if (type == 0) {
				deleteConfirmationAlertSingle(infos);

			} else if (type == 1) {
				// map the lesson number to the number of its audio file
				int index = Integer.parseInt(infos[1]) - 1;
				// block*60 equals (index/12000)*12000, so remainder is index mod 12000; likewise
				// subBlock*60 equals (remainder/1200)*1200. For lesson 1250: index 1249, block 0,
				// remainder 1249, subBlock 20, then 1249-1200=49 and 49%20=9, giving fileNumber
				// 29. Lesson 1 gives 0.
				int block = index / 12000 * 200;
				int remainder = index - block * 60;
				int subBlock = remainder / 1200 * 20;
				int fileNumber = block + subBlock + (remainder - subBlock * 60) % 20;

				try {
					// Stops any current playback before the new file starts.
					Utils.stopPlaying();

					// The button stays disabled until playback completes, the download fails or
					// the device is found offline, which prevents overlapping plays from repeated taps.
					v.setEnabled(false);

					MediaPlayer.OnCompletionListener ocl = new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								v.setEnabled(true);

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					};

					// The path depends only on fileNumber. A missing or zero-length file is
					// treated as absent and downloaded into that same File object.
					final File file = FileUtils.getLocalFile(getActivity(), fileNumber);

					if (file.exists() && file.length() > 0) {
						Utils.playFile(file, getActivity(), ocl);
						
					} else {

						if (Utils.isDeviceOnline(getActivity())) {
							
							String toastMsg = String.format(getString(R.string.downloading), getString(R.string.audio_file));
							DialogUtils.showToast(getActivity(), toastMsg, Toast.LENGTH_SHORT);
							
							String urlString = Constants.getLessonFileURL(fileNumber);

							// On success the download plays with the same completion listener, so
							// the button is re-enabled when playback ends. A failure re-enables it
							// at once.
							DownloadCompleteListener dcl = new DownloadCompleteListener() {

								@Override
								public void success() {
									Utils.playFile(file, getActivity(), ocl);
								}

								@Override
								public void exception(Exception ex) {
									v.setEnabled(true);
									DialogUtils.showToast(getActivity(), StringUtils.getStringServerDown(), Toast.LENGTH_LONG);

								}
							};

							FileUtils.downloadFile(getActivity(), file, dcl, urlString);
							
						} else {
							v.setEnabled(true);
							DialogUtils.showToast(getActivity(), getString(R.string.message_go_online), Toast.LENGTH_LONG);
						}
					}

				} catch (Exception ex) {
					v.setEnabled(true);
					DialogUtils.showToast(getActivity(), ex.getMessage(), Toast.LENGTH_LONG);
				}

			}
		}
	}

	/**
	 * Asks for confirmation before deleting one row. The database delete runs before the in-memory
	 * removal, so if it throws, the row stays in the list.
	 */
	public void deleteConfirmationAlertSingle(final String[] infos) {

		DialogUtils.OnDialogButtonClickListener positiveButtonClickLister = new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog di) {
				try {
					di.dismiss();

					getActivity().getDatabaseAccessor().deleteFromStudyPlan(Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode(), infos[1]);

					// Vector.remove matches with equals, which for arrays means identity. This
					// works only because infos is the same array object taken from
					// studyPlanLists.get.
					studyPlanLists.remove(infos);
					manageList();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		};

		DialogUtils.OnDialogButtonClickListener negativeButtonClickLister = new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog di) {
				di.dismiss();
			}
		};

		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_single_lesson_from_study_plan), positiveButtonClickLister, negativeButtonClickLister);
	}

	public void deleteConfirmationAlertAll() {

		DialogUtils.OnDialogButtonClickListener positiveButtonClickLister = new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog di) {
				try {
					di.dismiss();
					// Passes null in place of a lesson key, unlike the single delete. The
					// in-memory list is then cleared directly instead of being reloaded.
					getActivity().getDatabaseAccessor().deleteFromStudyPlan(Utils.getLearingLanguageCode(), Utils.getUserNativeLanguageCode(), null);

					studyPlanLists.clear();
					manageList();

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		};

		DialogUtils.OnDialogButtonClickListener negativeButtonClickLister = new DialogUtils.OnDialogButtonClickListener() {

			@Override
			public void onClick(Dialog di) {
				di.dismiss();
			}
		};

		DialogUtils.showAlertMessage(getActivity(), getString(R.string.delete_all_lessons_from_study_plan), positiveButtonClickLister, negativeButtonClickLister);
	}

}
