/*
 * Lists downloadable lesson-audio archives for the user's native and target language pair, and
 * downloads and unpacks the one that is chosen. The constructor starts a background task that
 * reads the archive name from the database and checks which expected mp3 files are already on
 * disk. That task fills the shared files vector with {archive, label} pairs, sets the adapter, and
 * then starts downloading the first entry. manageDownloading runs a second task that drives
 * FileUtils.downloadAndExtractZippedMp3File behind a cancellable progress dialog, and on success
 * removes the finished entry from files. The adapter reads files, bitmap and size, so they must be
 * set before rows are drawn.
 */
package com.miletor.viewcontrollers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.Canceller;
import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DialogUtils.HorizontalProgressDialog;
import com.android.utils.DialogUtils.OnDialogButtonClickListener;
import com.android.utils.DialogUtils.SpinnerProgressDialog;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.DownloadAndUnzipListener;
import com.miletor.el.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class DownloadLessonsViewController extends AbstractViewController {
    /**
     * Each entry is {archive name passed to the downloader, row label}. It stays null until the
     * background task finds lesson info. The adapter and manageDownloading both index into it by
     * list position.
     */
    public Vector<String[]> files;
    public View v;
    public ListView listView;
    public EfficientAdapter adap;
    public Bitmap bitmap;
    public TextView titleTextView;
    public String targetLanguageCode;
    public String nativeLanguageCode;
    /**
     * Row returned by the database accessor; only element 2 is read, and it is expected to contain
     * -all.zip.
     */
    public String[] lessonInfo;
    public float textSize3, textSize5, textSizeTextViewDefault;
    /**
     * Pixel text size of the list labels: textSize5 times the user's font factor, recomputed when
     * that preference changes.
     */
    public float size;

    public DownloadLessonsViewController(AbstractTabRootManager rootManager) {
        super(rootManager, R.layout.rd_download_lessons);
        try {
            textSize3 = getActivity().getTextSize3();
            textSize5 = getActivity().getTextSize5();
            textSizeTextViewDefault = getActivity().getTextSizeTextViewDefault();
            float otherTextSizeFactor = getActivity().getOtherTextFontSizeFactor();
            size = textSize5 * otherTextSizeFactor;
            targetLanguageCode = Utils.getLearingLanguageCode();
            nativeLanguageCode = Utils.getUserNativeLanguageCode();
            v = getView();
            listView = (ListView) v.findViewById(R.id.list_view);
            listView.setVisibility(View.GONE);
            titleTextView = (TextView) v.findViewById(R.id.title_text_view);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize3 * otherTextSizeFactor));
            // Both codes are needed to build the label and look up lessons; if either is missing,
            // the alert's button closes this controller instead.
            if (targetLanguageCode != null && nativeLanguageCode != null) {
                new AsyncTask<String, String, String>() {
                    public SpinnerProgressDialog spinnerProgressDialog;

                    protected void onPreExecute() {
                        try {
                            spinnerProgressDialog = DialogUtils.getProgressDialog(getActivity());
                            spinnerProgressDialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    protected String doInBackground(String... params) {
                        try {
                            // Label prefix in the form "native > target", with the native code
                            // first.
                            String langPair = nativeLanguageCode + " > " + targetLanguageCode;
                            lessonInfo = getActivity().getDatabaseAccessor().getLessonFileInfo(getActivity(), targetLanguageCode, nativeLanguageCode);
                            if (lessonInfo != null) {
                                files = new Vector<String[]>();
                                // Example: for lessonInfo[2] "dir/name-all.zip", rootName becomes
                                // "dir/name".
                                int index = lessonInfo[2].indexOf("-all.zip");
                                // Requires text before the suffix. If the suffix is absent or at
                                // position 0, files stays empty and no rows are offered.
                                if (index > 0) {
                                    String rootName = lessonInfo[2].substring(0, index);
                                    // %02d followed by a literal 0 gives three digits per block:
                                    // block 3 becomes dir/name-030.zip and block 10 becomes
                                    // dir/name-100.zip.
                                    final String zipFile = rootName + "-%02d0.zip";
                                final    String title = langPair + "  %03d - %03d";
                                    // The prefix is built from the last path segment of rootName:
                                    // for dir/name it is LESSONS_name, so lesson 21 is expected on
                                    // disk as LESSONS_name021.mp3.
                                    final String audioFileName = "LESSONS_" + rootName.substring(rootName.lastIndexOf("/") + 1);
                                    final String fileNameFormat = audioFileName + "%03d.mp3";
                                    // Keeps only file names beginning with the prefix, so list
                                    // holds the lesson audio already present for the target
                                    // language.
                                    List<String> list = Arrays.asList(FileUtils.getFileList(targetLanguageCode, new FilenameFilter() {
                                        public boolean accept(File dir, String filename) {
                                            return filename.startsWith(audioFileName);
                                        }
                                    }));
                                    // offer every block of ten lessons that still misses an audio file
                                    for (int i = 1; i <= 10; i++) {
                                        // Block i covers ten lessons; for example, i = 3 gives
                                        // start 21 and end 30.
                                        int start = 1 + (i - 1) * 10;
                                        int end = start + 9;
                                        boolean hasProblem = false;
                                        for (int j = start; j <= end; j++) {
                                            String file = String.format(Locale.ENGLISH, fileNameFormat, j);
                                            // One missing file is enough to flag the block, so the
                                            // inner loop stops at the first gap.
                                            if (!list.contains(file)) {
                                                hasProblem = true;
                                                break;
                                            }
                                        }
                                        if (hasProblem) {
                                            files.add(new String[]{String.format(Locale.ENGLISH, zipFile, i), String.format(title, start, end)});
                                        }
                                    }
                                    // The full archive is offered, at the front, only when at
                                    // least two blocks are missing. With a single missing block
                                    // only that block's archive is listed; with none, files stays
                                    // empty.
                                    if (files.size() > 1)
                                    	files.insertElementAt(new String[]{lessonInfo[2], langPair + "  all 100 audios"}, 0);
                                }
                                // Decoded once here and shared by every row the adapter draws.
                                bitmap = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.icon);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    protected void onPostExecute(String result) {
                        try {
                            // Without lesson info no adapter is set, and the list has nothing to
                            // show.
                            if (lessonInfo != null) {
                                adap = new EfficientAdapter(getActivity());
                                listView.setAdapter(adap);
                            }
                            spinnerProgressDialog.dismiss();
                            // Starts downloading the first entry at once. If files is null or
                            // empty, files.get throws inside onListItemClick and is caught there,
                            // so no download starts.
                            onListItemClick(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            } else {
                showLanguageNotSelectedAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter so the list re-inflates its rows after a configuration change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            adap = new EfficientAdapter(getActivity());
            listView.setAdapter(adap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The alert's only button dismisses the dialog and calls finish().
     */
    public final void showLanguageNotSelectedAlert() {
        try {
            DialogUtils.showAlertMessage(getActivity(), StringUtils.getStringLanguageNotChosen(), new OnDialogButtonClickListener() {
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

    /**
     * Downloads and unpacks zipFile, labelled title, for the entry at position in files. Only one
     * download or extraction may run at a time: if FileUtils reports one in progress, or the
     * device is offline, an alert is shown and back(1) is called without starting a task.
     */
    public final void manageDownloading(final Activity contex, final int position, final String zipFile, final String title) {
        try {
            if (FileUtils.isDownloadingLessons() || FileUtils.isExtractingLessons()) {
                DialogUtils.showAlertMessage(contex, getString(R.string.message_multiple_downloading_error));
                back(1);
            } else {
                if (!Utils.isDeviceOnline(contex)) {
                    DialogUtils.showAlertMessage(contex, StringUtils.getStringNoConnection());
                    back(1);
                    return;
                }
                new AsyncTask<String, String, String>() {
                    public int percent;
                    public Exception exception;
                    public Canceller canceller;
                    public HorizontalProgressDialog hDialog;

                    protected void onPreExecute() {
                        try {
                            canceller = new Canceller();
                            // Cancel closes the dialog and signals the canceller, which the
                            // downloader receives. onPostExecute then sees the cancellation and
                            // shows no result message.
                            hDialog = DialogUtils.getProgressDialog(getActivity(), String.format(getString(R.string.downloading), title), null, getString(R.string.cancel), new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hDialog.dismiss();
                                    canceller.cancel();
                                }
                            });
                            hDialog.show();
                            // Keeps the screen on for the whole download; the flag is cleared
                            // again in onPostExecute.
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            percent = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // percent is read from the shared field rather than from the published values.
                    // At 100 or more the download counts as finished, and the message switches to
                    // extracting.
                    protected void onProgressUpdate(String... progress) {
                        try {
                            hDialog.setProgress(percent);
                            if (percent >= 100) {
                                hDialog.setMessage(String.format(getString(R.string.extracting), title));
                            }
                        } catch (Exception e) {
                        }
                    }

                    protected String doInBackground(String... params) {
                        try {
                            // Runs to completion on the worker thread. The progress callback
                            // stores the value in percent and calls publishProgress, so the dialog
                            // is updated on the UI thread. Any exception is kept for
                            // onPostExecute.
                            FileUtils.downloadAndExtractZippedMp3File(zipFile, title, contex, new DownloadAndUnzipListener() {
                                public void downloadedCompleted() {
                                }

                                public void unzippingCompleted() {
                                }

                                public void progress(int progress) {
                                    percent = progress;
                                    publishProgress();
                                }
                            }, canceller);
                        } catch (Exception e) {
                            e.printStackTrace();
                            exception = e;
                        }
                        return null;
                    }

                    protected void onPostExecute(String result) {
                        try {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            percent = 0;
                            hDialog.dismiss();
                            // A cancelled run shows neither an error nor a success message.
                            // Otherwise a stored exception shows its message, and success drops
                            // the entry and refreshes the list.
                            if (!canceller.isCanclled()) {
                                if (exception != null) {
                                    DialogUtils.showAlertMessage(contex, exception.getLocalizedMessage());
                                } else {
                                    // Removal is by index, so position must still point at the
                                    // same entry. Example: finishing the entry at position 2
                                    // removes element 2 and shifts later entries down by one.
                                    files.remove(position);
                                    adap.notifyDataSetChanged();
                                    DialogUtils.showAlertMessage(contex, StringUtils.getStringExtracted());
                                }
                            }
                            // Reached in every outcome, whether cancelled, failed or successful.
                            back(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onListItemClick(int position) {
        try {
            // Element 0 of the entry is the archive passed to the downloader; element 1 is the
            // label used in the dialog text.
            manageDownloading(getActivity(), position, files.get(position)[0], files.get(position)[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            // Only the font-factor key is handled; every other preference change is ignored.
            if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key)) {
                float otherTextSizeFactor = getActivity().getOtherTextFontSizeFactor();
                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (textSize3 * otherTextSizeFactor));
                size = textSize5 * otherTextSizeFactor;
                // If the list never loaded, adap is still null and this call throws into the catch
                // below.
                adap.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One row per entry in files, each showing the shared bitmap and the entry's label.
     */
    public class EfficientAdapter extends BaseAdapter {
        public LayoutInflater mInflater;
        public Context context;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Returns 0 until the background task has created files.
         */
        public int getCount() {
            if (files != null)
                return files.size();
            return 0;
        }

        public Object getItem(int position) {
            if (files != null)
                return files.get(position)[1];
            return null;
        }

        /**
         * Every row reports id 0; rows are identified only by position.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled through a ViewHolder stored as the view's tag. A new listener is built
         * on each bind because a recycled view may now show a different position. Only
         * clickableView responds to taps; any listener on the row itself is cleared.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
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
            holder.imageView.setImageBitmap(bitmap);
            holder.listLable.setText(files.get(position)[1]);
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onListItemClick(position);
                }
            };
            holder.clickableView.setOnClickListener(listener);
            holder.listLable.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            convertView.setOnClickListener(null);
            return convertView;
        }

        public class ViewHolder {
            public ImageView imageView;
            public TextView listLable;
            public View clickableView;
        }
    }
}
