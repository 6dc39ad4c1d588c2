package com.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.miletor.el.FiftyLanguagesActivity;
import com.miletor.el.R;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static app state and helpers. context and prefs stay null until init, and most methods catch
 * exceptions and return a default.
 */
public class Utils {

	/** Application context, set by init. */
	public static Context context;
	/** The default SharedPreferences, set by init. */
	public static SharedPreferences prefs;

	public static Typeface typeface;
	public static int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	public static String learningLanguageName;

	/** The one player; replaced by every playFile, released by stopPlaying. */
	public static MediaPlayer mediaPlayer;

	/**
	 * Keeps the application context and the default SharedPreferences. Called by the activity
	 * before anything else.
	 */
	public static void init(Context ctx) {
		try {
			// The application context outlives activities, so keeping it static holds no activity
			// in memory.
			context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The saved learning-language code, or null when none was saved.
	 */
	public static String getLearingLanguageCode() {
		try {
			// Before init, prefs is null and the result is null, the same as when nothing was
			// saved.
			return prefs == null ? null : prefs.getString(Constants.KEY_LEARNING_LANGUAGE_CODE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The saved native-language code, or null when none was saved.
	 */
	public static String getUserNativeLanguageCode() {
		try {
			return prefs == null ? null : prefs.getString(Constants.KEY_USERS_SELECTED_LANGUAGE_CODE, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Saves the learning-language code under KEY_LEARNING_LANGUAGE_CODE.
	 */
	public static void setLearingLanguageCode(String code) {
		try {
			// commit writes synchronously. Before init, the exception is caught and nothing is
			// saved.
			prefs.edit().putString(Constants.KEY_LEARNING_LANGUAGE_CODE, code).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the native-language code under KEY_USERS_SELECTED_LANGUAGE_CODE.
	 */
	public static void setUserNativeLanguageCode(String code) {
		try {
			prefs.edit().putString(Constants.KEY_USERS_SELECTED_LANGUAGE_CODE, code).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the display name of the learning language.
	 */
	public static void setLearingLanguageName(String name) {
		learningLanguageName = name;
	}

	public static String getLearingLanguageName() {
		return learningLanguageName;
	}

	/**
	 * Typeface for the script of code. The platform's fonts cover every script, so this is the
	 * default typeface.
	 */
	public static Typeface getTypeface(Context ctx, String code) {
		// ctx and code are not used.
		return Typeface.DEFAULT;
	}

	/**
	 * The typeface stored by setTypeface (native language); null before.
	 */
	public static Typeface getTypeface() {
		return typeface;
	}

	public static void setTypeface(Typeface tf) {
		typeface = tf;
	}

	/**
	 * Right for the right-to-left languages AR, FA, UR and HE, otherwise left; always centred
	 * vertically.
	 */
	public static int getGravity(Context ctx, String code) {
		try {
			// Upper-casing with Locale.ENGLISH lets "ar" match too and keeps the result
			// independent of the device language.
			if (code != null && Arrays.asList("AR", "FA", "UR", "HE").contains(code.toUpperCase(Locale.ENGLISH))) {
				return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Gravity.LEFT | Gravity.CENTER_VERTICAL;
	}

	/**
	 * The gravity stored by setGravity (native language).
	 */
	public static int getGravity() {
		return gravity;
	}

	public static void setGravity(Context ctx, String code) {
		gravity = getGravity(ctx, code);
	}

	/**
	 * Plays a local file with the one static player, stopping whatever played before. The
	 * listener runs on the main thread when playback ends, or at once (posted) when the file
	 * cannot be played. Returns the started player, or null on failure.
	 */
	public static MediaPlayer playFile(File file, Context ctx, final MediaPlayer.OnCompletionListener listener) {
		// The previous sound is stopped first, so it ends before the new one starts.
		stopPlaying();
		MediaPlayer mp = null;
		try {
			mp = new MediaPlayer();
			mp.setDataSource(file.getAbsolutePath());
			// Synchronous: it blocks the calling thread while the file is opened.
			mp.prepare();
			// Wrapped so that a null listener is allowed.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if (listener != null) {
						listener.onCompletion(player);
					}
				}
			});
			mp.start();
			// Stored only after start succeeds, so a player that failed is never left in
			// mediaPlayer.
			mediaPlayer = mp;
			return mp;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (mp != null) {
					mp.release();
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			if (listener != null) {
				// Posted rather than called, so the listener never runs before playFile returns.
				// It receives null instead of a player.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							listener.onCompletion(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
		return null;
	}

	/**
	 * Stops and releases the current player; nothing happens when idle. The completion listener
	 * is not called.
	 */
	public static void stopPlaying() {
		try {
			MediaPlayer mp = mediaPlayer;
			// The field is cleared before stop and release, so repeated calls cannot release the
			// same player twice.
			mediaPlayer = null;
			if (mp != null) {
				try {
					// stop throws IllegalStateException in some states, such as after an error,
					// and release must still run.
					mp.stop();
				} catch (Exception e) {
				}
				mp.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getValue(String key, int def) {
		try {
			// A key that holds another type throws ClassCastException, and def is returned. def is
			// also returned before init.
			return prefs.getInt(key, def);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}

	public static boolean getValue(String key, boolean def) {
		try {
			return prefs.getBoolean(key, def);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return def;
	}

	public static void putValue(String key, int value) {
		try {
			prefs.edit().putInt(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putValue(String key, long value) {
		try {
			prefs.edit().putLong(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes into the default SharedPreferences of ctx; may run on a background thread.
	 */
	public static void putValue(Context ctx, String key, Boolean value) {
		try {
			// Uses the preferences of ctx rather than prefs, so it works before init. A null value
			// fails on unboxing, and that is caught without writing anything.
			PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The six codes of the "other languages" popup: the defaults, each replaced by the value
	 * stored for it in the JSON array of {"k","v"} pairs under "KEY_OTHER_LANG_PREF".
	 */
	public static String[] getOtherLanguagesCodes(SharedPreferences sharedPreferences) {
		String[] defaults = {"EN", "DE", "FR", "IT", "ES", "RU"};
		// A copy, so defaults keeps the original codes to match against.
		String[] codes = defaults.clone();
		try {
			String saved = sharedPreferences.getString("KEY_OTHER_LANG_PREF", null);
			if (saved != null) {
				// Malformed JSON throws, and the catch returns the codes replaced so far.
				JSONArray array = new JSONArray(saved);
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					String k = object.optString("k");
					String v = object.optString("v");
					for (int j = 0; j < codes.length; j++) {
						// Each pair is matched against the default of the slot, not its current
						// value, so the last pair for a key wins. Example: {"k":"EN","v":"PT"}
						// puts PT into slot 0. An empty or missing v keeps the current code.
						if (defaults[j].equalsIgnoreCase(k) && v.length() > 0) {
							codes[j] = v;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return codes;
	}

	/**
	 * Clears the "zip downloaded" flags that the activity keeps for code's sentence and alphabet
	 * zips (FiftyLanguagesActivity.KEY_ZIP_DOWNLOADED + zip name), so they are fetched again.
	 */
	public static void markLessonsNotInSDCard(SharedPreferences sharedPreferences, String code) {
		try {
			String prefix = FiftyLanguagesActivity.KEY_ZIP_DOWNLOADED;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// All removals go into one editor and are written by a single commit after the loop.
			for (String key : sharedPreferences.getAll().keySet()) {
				// Example: key prefix + "12EL-xyz.zip" with code "EL" is removed.
				if (key.startsWith(prefix) && isLanguageDependingZipFile(key.substring(prefix.length()), code)) {
					editor.remove(key);
				}
			}
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the "vocabulary audio downloaded" flag of code.
	 */
	public static void markVocabularyAudioNotInSDCard(SharedPreferences sharedPreferences, String code) {
		try {
			// Example: code "DE" writes false under "KEY_VOCAB_AUDIO_FILES_DOWNLOADDE".
			sharedPreferences.edit().putBoolean(Constants.KEY_VOCAB_AUDIO_FILES_DOWNLOAD + code, false).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for a downloaded zip that belongs to some language: every zip except the shared
	 * vocabulary image zip.
	 */
	public static boolean isLanguageDependingZipFile(String fileName) {
		return fileName != null && fileName.endsWith(".zip") && !fileName.equals("vocab_images.zip");
	}

	/**
	 * True for a zip of code: "CODE_..." or a lesson zip "NNTT-..." whose target TT is code.
	 */
	public static boolean isLanguageDependingZipFile(String fileName, String code) {
		try {
			if (!isLanguageDependingZipFile(fileName) || code == null) {
				return false;
			}
			// Examples with code "EL": "el_sentences_03.zip" and "EL_vocab_audio.zip" both match,
			// because case is ignored.
			if (fileName.toUpperCase(Locale.ENGLISH).startsWith(code.toUpperCase(Locale.ENGLISH) + "_")) {
				return true;
			}
			// Lesson form: the code sits at index 2..3 and '-' at index 4. "03EL-part.zip" matches
			// "EL", but "03ELX.zip" does not. A code of any length other than 2 never matches
			// here.
			return fileName.length() > 4 && fileName.charAt(4) == '-' && fileName.substring(2, 4).equalsIgnoreCase(code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Decodes a bundled asset; null when missing.
	 */
	public static Bitmap getBitmapFromAsset(Context ctx, String path) {
		InputStream in = null;
		try {
			in = ctx.getAssets().open(path);
			// decodeStream returns null for data it cannot decode. A missing asset throws and also
			// ends in null.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Same as ImageUtils.getResizeImage.
	 */
	public static Bitmap getResizeImage(Bitmap src, int width, int height) {
		return ImageUtils.getResizeImage(src, width, height);
	}

	/**
	 * dp to px factor (display density).
	 */
	public static float getDPIFactor(Context ctx) {
		try {
			return ctx.getResources().getDisplayMetrics().density;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A density of 1 is mdpi, where px equal dp.
		return 1f;
	}

	/**
	 * The stack trace of e as text; never null.
	 */
	public static String getException(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			return sw.toString();
		} catch (Exception e2) {
			// Used when printing fails: it gives e.toString(), or "null" when e is null.
			return String.valueOf(e);
		}
	}

	/**
	 * True when a network connection is available.
	 */
	public static boolean isDeviceOnline(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			// This is null when there is no network at all.
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the activity's window.
	 */
	public static void keepScreenOn(Activity activity, boolean on) {
		try {
			if (on) {
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when the device language is written left to right.
	 */
	public static boolean isSystemLanguageLTR() {
		try {
			return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Left to right is assumed when the direction cannot be read.
		return true;
	}

	/**
	 * Names of the language keys in countryLangField (separated by commas, semicolons or spaces)
	 * found in lanCodes, in brackets; null when the map is null or nothing is found.
	 */
	public static String getLanguages(String countryLangField, Map<String, String> lanCodes) {
		try {
			if (countryLangField == null || lanCodes == null) {
				return null;
			}
			List<String> names = new ArrayList<String>();
			// Example: "el, en;xx" splits into el, en and xx. With el mapped to Greek, en to
			// English and no xx, the result is "(Greek, English)". A name appears only once.
			for (String key : countryLangField.split("[,;\\s]+")) {
				String name = lanCodes.get(key);
				if (name != null && name.length() > 0 && !names.contains(name)) {
					names.add(name);
				}
			}
			if (names.size() > 0) {
				return "(" + TextUtils.join(", ", names) + ")";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Between min and max distinct ascending indexes of letters in text (fewer when the text has
	 * fewer letters).
	 */
	public static int[] getWrittenTestPostions(String text, int min, int max) {
		try {
			List<Integer> letters = new ArrayList<Integer>();
			for (int i = 0; i < text.length(); i++) {
				if (Character.isLetter(text.charAt(i))) {
					letters.add(i);
				}
			}
			// Example: min 2 and max 4 give 2, 3 or 4, and a max below min gives exactly min. A
			// negative count, or a null text, throws inside and returns an empty array.
			int count = min + new Random().nextInt(Math.max(1, max - min + 1));
			// Capped by the number of letters: "a b" with min 3 gives {0, 2}.
			count = Math.min(count, letters.size());
			Collections.shuffle(letters);
			List<Integer> chosen = new ArrayList<Integer>(letters.subList(0, count));
			Collections.sort(chosen);
			int[] result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = chosen.get(i);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new int[0];
	}

	/**
	 * count distinct random numbers from from..to (inclusive), ascending; at most the size of
	 * the range.
	 */
	public static int[] uniqueNumberGeneratorSorted(int from, int to, int count) {
		try {
			List<Integer> numbers = new ArrayList<Integer>();
			// Example: from 1, to 5 and count 3 could give {1, 4, 5}. When to is below from, the
			// result is empty.
			for (int i = from; i <= to; i++) {
				numbers.add(i);
			}
			Collections.shuffle(numbers);
			// A negative count becomes 0, and one larger than the range becomes the range size.
			count = Math.max(0, Math.min(count, numbers.size()));
			List<Integer> chosen = new ArrayList<Integer>(numbers.subList(0, count));
			Collections.sort(chosen);
			int[] result = new int[count];
			for (int i = 0; i < count; i++) {
				result[i] = chosen.get(i);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new int[0];
	}

	/**
	 * Alternating plain row colours by position. The size and the flag do not change the colour.
	 */
	public static void initListItemBackground(View row, int position, int count, boolean flag) {
		try {
			// Even rows are opaque white and odd rows opaque light grey, as ARGB.
			row.setBackgroundColor(position % 2 == 0 ? 0xFFFFFFFF : 0xFFECEFF1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * URL of the help page.
	 */
	public static String getHelpURL() {
		return Constants.BASE_URL + "help/index.html";
	}

	/**
	 * Drawable "banner_" + lower-case code, or R.drawable.icon when there is none.
	 */
	public static int getBannerResourceID(String code) {
		try {
			// Looked up by reflection on R.drawable: "EL" finds R.drawable.banner_el. A null code
			// or a missing field falls back to the icon.
			return R.drawable.class.getField("banner_" + code.toLowerCase(Locale.ENGLISH)).getInt(null);
		} catch (Exception e) {
		}
		return R.drawable.icon;
	}

	/**
	 * Hands the ad to its view.
	 */
	public static void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
		try {
			adView.setNativeAd(nativeAd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
