package com.android.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.miletor.el.DownloadAndUnzipListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers under the static storage root. Methods that take a Context call init while root is
 * null. The others use root as it is, so init must have run first.
 */
public class FileUtils {

	/** Storage root: <external files dir>/FiftyLanguages, set by init. */
	public static File root;

	/** Folder of the downloaded zips. */
	private static final String ZIP_FOLDER = "ZIP";

	/**
	 * Volatile so a reader on another thread sees the current phase.
	 */
	private static volatile boolean downloadingLessons;
	private static volatile boolean extractingLessons;

	/**
	 * Sets the storage root from the context. Called by the activity before anything else.
	 */
	public static void init(Context ctx) {
		try {
			// Per-app external storage. FileUtils only ever writes inside this tree.
			root = new File(ctx.getExternalFilesDir(null), "FiftyLanguages");
			root.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <root>/<folder>/<name>; the folder is created.
	 */
	public static File getFiftyLangFile(Context ctx, String folder, String name) {
		if (root == null) {
			init(ctx);
		}
		File dir = new File(root, folder);
		dir.mkdirs();
		return new File(dir, name);
	}

	/**
	 * <root>/<name>.
	 */
	public static File getFiftyLangFile(String name, Context ctx) {
		if (root == null) {
			init(ctx);
		}
		// Unlike the folder variant, this creates only the root.
		root.mkdirs();
		return new File(root, name);
	}

	/**
	 * Sentence audio fileNo of the learning language.
	 */
	public static File getLocalFile(Context ctx, int fileNo) {
		return getLocalFile(ctx, Utils.getLearingLanguageCode(), fileNo);
	}

	/**
	 * Sentence audio fileNo of code: <root>/<CODE>/<CODE>nnnn.mp3.
	 */
	public static File getLocalFile(Context ctx, String code, int fileNo) {
		return getFiftyLangFile(ctx, code, String.format(Locale.ENGLISH, "%s%04d.mp3", code, fileNo));
	}

	/**
	 * Server URL of an anthem file "<countrycode>.mp3".
	 */
	public static String getAnthemFileURL(String fileName) {
		return Constants.BASE_URL + "anthems/" + fileName;
	}

	/**
	 * Downloads url into target on a background thread, then calls success() or exception(e)
	 * once, on the main thread.
	 */
	public static void downloadFile(final Context ctx, final File target, final DownloadCompleteListener listener, final String url) {
		// Bound to the main looper, so the listener runs on the UI thread whatever thread called
		// this.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Exception error = null;
				try {
					downloadFile(ctx, target, url);
				} catch (Exception e) {
					e.printStackTrace();
					error = e;
				}
				// Copied into a final local so the posted Runnable can capture it.
				final Exception result = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A listener exception is caught here so it cannot crash the main thread.
						try {
							if (result == null) {
								listener.success();
							} else {
								listener.exception(result);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Downloads url into target, blocking; throws on any failure. Writes a temporary file and
	 * renames it, so target is either complete or untouched.
	 */
	public static void downloadFile(Context ctx, File target, String url) throws Exception {
		download(url, target, null, null);
	}

	/**
	 * Downloads url into target through a temporary file, reporting percent to listener and
	 * stopping when canceller is cancelled (then returns false).
	 */
	private static boolean download(String url, File target, DownloadAndUnzipListener listener, Canceller canceller) throws Exception {
		// Data goes to target + ".tmp" first, so a failed or cancelled download never leaves a
		// partial target.
		File tmp = new File(target.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			// The parent folder is created first because FileOutputStream does not create folders.
			target.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// getResponseCode opens the connection. Any status other than 200, including a
			// redirect HttpURLConnection does not follow, throws before any file is opened.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + ": " + url);
			}
			// This is -1 when the server sends no length, and progress is then reported only as
			// the final 100. It is held in a long so done * 100 cannot overflow.
			long length = conn.getContentLength();
			long done = 0;
			int percent = -1;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					// Checked once per block of up to 8 KB, so a cancel takes effect at the next
					// read. The outer finally removes the tmp file.
					if (canceller != null && canceller.isCanclled()) {
						return false;
					}
					out.write(buffer, 0, n);
					done += n;
					// Progress is reported only when the whole percent changes, so there are at
					// most 101 calls. Example: length 2,000,000 and done 1,000,000 give 50.
					if (listener != null && length > 0 && (int) (done * 100 / length) != percent) {
						percent = (int) (done * 100 / length);
						listener.progress(percent);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// File.renameTo may fail over an existing file, so the old target is removed first.
			if (target.exists()) {
				target.delete();
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("Cannot write " + target);
			}
			// Sends 100 when the length was unknown or the last block fell short of it, so the
			// listener always sees completion.
			if (listener != null && percent < 100) {
				listener.progress(100);
			}
			return true;
		} finally {
			// After a successful rename tmp no longer exists, so this only removes what a failure
			// or cancel left behind.
			tmp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Downloads a lesson zip into <root>/ZIP/ (progress to listener), then extracts it into the
	 * learning language's folder. Stops quietly when canceller is cancelled.
	 */
	public static void downloadAndExtractZippedMp3File(String zipFile, String title, Activity activity, DownloadAndUnzipListener listener, Canceller canceller) throws Exception {
		try {
			downloadingLessons = true;
			// The zip keeps its server file name: ".../zip/EL_sentences_03.zip" is stored as
			// <root>/ZIP/EL_sentences_03.zip.
			File zip = getFiftyLangFile(activity, ZIP_FOLDER, zipFile.substring(zipFile.lastIndexOf('/') + 1));
			// On cancel it returns without any callback. Here, unlike in download, listener and
			// canceller must not be null.
			if (!download(zipFile, zip, listener, canceller) || canceller.isCanclled()) {
				return;
			}
			listener.downloadedCompleted();
			// The flags switch before unzip so a reader sees extracting rather than downloading.
			downloadingLessons = false;
			extractingLessons = true;
			// Extracts into the folder of the learning language as read now, with no prefix.
			// Existing files of the same name are overwritten.
			unzip(zip, new File(root, Utils.getLearingLanguageCode()), "");
			listener.unzippingCompleted();
		} finally {
			downloadingLessons = false;
			extractingLessons = false;
		}
	}

	/**
	 * Extracts every file of zip into folder, named prefix + entry name (entry folders dropped).
	 */
	public static void unzip(File zip, File folder, String prefix) throws Exception {
		folder.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			byte[] buffer = new byte[8192];
			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {
					continue;
				}
				// Only the last part of the entry name is kept: "a/b/EL0001.mp3" becomes
				// EL0001.mp3. Entries that share a base name overwrite each other.
				String name = new File(entry.getName()).getName();
				OutputStream out = new FileOutputStream(new File(folder, prefix + name));
				try {
					int n;
					// Here -1 means the end of the current entry, not of the whole zip.
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Names in <root>/<folder> accepted by filter, sorted (lessons in order); empty when the folder
	 * does not exist.
	 */
	public static String[] getFileList(String folder, FilenameFilter filter) {
		try {
			String[] list = new File(root, folder).list(filter);
			if (list != null) {
				// File.list returns names in no fixed order, hence the sort.
				Arrays.sort(list);
				return list;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Also returned when the folder is missing or a plain file stands in its place.
		return new String[0];
	}

	/**
	 * Names of the downloaded zips accepted by filter.
	 */
	public static String[] getFileList(FilenameFilter filter) {
		return getFileList(ZIP_FOLDER, filter);
	}

	/**
	 * Deletes the downloaded zips accepted by filter.
	 */
	public static void deleteFiles(FilenameFilter filter) {
		try {
			for (String name : getFileList(filter)) {
				new File(new File(root, ZIP_FOLDER), name).delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a file of the learning language's folder.
	 */
	public static void deleteFile(String fileName) {
		try {
			new File(new File(root, Utils.getLearingLanguageCode()), fileName).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes <root>/<code> with everything in it.
	 */
	public static void deleteFolder(String code) {
		try {
			delete(new File(root, code));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty folder. Failures are
	 * silent.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Deletes the folder of each code.
	 */
	public static void deleteLanguageFolders(List<String> codes) {
		try {
			for (String code : codes) {
				deleteFolder(code);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The codes whose folder exists under the root.
	 */
	public static List<String> listLanguageFolders(List<String> codes) {
		List<String> result = new ArrayList<String>();
		try {
			for (String code : codes) {
				// Null codes are skipped, and a code that names a plain file does not count.
				if (code != null && new File(root, code).isDirectory()) {
					result.add(code);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Copies a raw resource to dest.
	 */
	public static void copyRAWtoSDCard(Context ctx, int rawResId, File dest) throws Exception {
		InputStream in = ctx.getResources().openRawResource(rawResId);
		try {
			// The resource is opened before the folder is made, so a missing resource throws
			// without creating anything.
			dest.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Free space in MB on the external app storage.
	 */
	public static long getExternalAvailableSpaceInMB(Context ctx) throws Exception {
		File dir = ctx.getExternalFilesDir(null);
		dir.mkdirs();
		// Integer division rounds down: 1,572,864 free bytes give 1.
		return new StatFs(dir.getPath()).getAvailableBytes() / (1024 * 1024);
	}

	public static boolean isDownloadingLessons() {
		return downloadingLessons;
	}

	public static boolean isExtractingLessons() {
		return extractingLessons;
	}
}
