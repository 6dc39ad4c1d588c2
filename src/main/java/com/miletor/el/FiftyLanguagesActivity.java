package com.miletor.el;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import androidx.preference.PreferenceManager;

import com.android.utils.Constants;
import com.android.utils.DialogUtils;
import com.android.utils.DownloadInfo;
import com.android.utils.FileUtils;
import com.android.utils.StringUtils;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabActivity;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.zalnotor.db.DatabaseAccessor;

import org.standin.billing.BillingStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's only activity: one tab whose root manager shows the language chooser or the main menu.
 */
public class FiftyLanguagesActivity extends AbstractTabActivity {

	/** Preference key prefix marking a downloaded zip that has no preference key of its own. */
	public static final String KEY_ZIP_DOWNLOADED = "KEY_ZIP_DOWNLOADED_";
	public static final String KEY_START_COUNT = "KEY_START_COUNT";
	public static final String KEY_PURCHASED_TIME = "IN_APP_PURCHASED_ITEM_CHANGED_TIME";

	public DatabaseAccessor databaseAccessor;
	/**
	 * One thread: batches of zips run one after another, never at the same time.
	 */
	public ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
	public int visitCounter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			StringUtils.init(getResources());
			Utils.init(this);
			FileUtils.init(this);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Counts app starts; the first start stores 1.
			prefs.edit().putLong(KEY_START_COUNT, getStartCount() + 1).commit();
			databaseAccessor = new DatabaseAccessor(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so the tab is built even when the setup above fails.
		onCreate(savedInstanceState, new int[]{R.id.tab_header_main}, R.layout.main_tab, R.id.tab_header_pane, R.id.tab_content, null, null, true);
	}

	@Override
	protected void onDestroy() {
		try {
			// Every tab's controllers are destroyed before the downloads are interrupted.
			for (int i = 0; i < tabRootManagers.size(); i++) {
				tabRootManagers.valueAt(i).onDestroy();
			}
			// Interrupts a running batch and drops queued ones; their keys stay false, so those
			// zips are fetched again on a later call.
			downloadExecutor.shutdownNow();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public AbstractTabRootManager getTabRootManager(LayoutInflater layoutInflater, int index, ViewAnimator tabContent) {
		return new FiftyLangTRM(this, layoutInflater, tabContent, index);
	}

	public DatabaseAccessor getDatabaseAccessor() {
		return databaseAccessor;
	}

	/**
	 * Downloads each zip into the zip folder and unzips it into its folder, in the background and one
	 * after another. A zip is skipped when its preference key (or, without one, the key named after
	 * the zip) is already true; the key is set after a successful unzip.
	 */
	public void downloadAndUnzipFiles(final List<DownloadInfo> files) {
		downloadExecutor.execute(new Runnable() {
			public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FiftyLanguagesActivity.this);
				for (DownloadInfo info : files) {
					try {
						// Name after the last slash; "a/b/c.zip" gives "c.zip", and a url without
						// a slash is used whole.
						String zipName = info.url.substring(info.url.lastIndexOf('/') + 1);
						// Two infos without a key and with the same zip name share one key, so
						// only the first of them is fetched.
						String key = info.preferenceKey != null ? info.preferenceKey : KEY_ZIP_DOWNLOADED + zipName;
						if (prefs.getBoolean(key, false))
							continue;
						File zip = FileUtils.getFiftyLangFile(FiftyLanguagesActivity.this, "ZIP", zipName);
						FileUtils.downloadFile(FiftyLanguagesActivity.this, zip, info.url);
						// Unzips into the folder that would hold a file of that zip name in
						// info.folder.
						FileUtils.unzip(zip, FileUtils.getFiftyLangFile(FiftyLanguagesActivity.this, info.folder, zipName).getParentFile(), info.prefix);
						// Set only once download and unzip both succeed; a failure leaves it
						// false, is logged, and the loop goes on with the next zip.
						prefs.edit().putBoolean(key, true).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Queues the ten sentence sound zips of a newly chosen learning language.
	 */
	public void downloadAndUnzipRequiredLessonFiles(String learningLangCode) {
		List<DownloadInfo> files = new ArrayList<DownloadInfo>();
		// Numbers 1 to 10 go into the url; Locale.ENGLISH keeps the digits ASCII whatever the
		// device locale.
		for (int i = 0; i < 10; i++) {
			files.add(new DownloadInfo(String.format(Locale.ENGLISH, Constants.SOUND_ZIP_URL, learningLangCode, i + 1), "", null, learningLangCode));
		}
		downloadAndUnzipFiles(files);
	}

	public float getFontFactor(String key) {
		// Unset factors are 1.0, so the base sizes apply unchanged.
		return PreferenceManager.getDefaultSharedPreferences(this).getFloat(key, 1.0f);
	}

	public float getLearningLangFontSizeFactor() {
		return getFontFactor(Constants.KEY_FONT_FACTOR_LEARNING_LANGUAGE);
	}

	public float getNativeLangFontSizeFactor() {
		return getFontFactor(Constants.KEY_FONT_FACTOR_NATIVE_LANGUAGE);
	}

	public float getOtherTextFontSizeFactor() {
		return getFontFactor(Constants.KEY_FONT_FACTOR_OTHETRS);
	}

	public float getDimension(int id) {
		// Rounded to whole pixels, returned as a float for setTextSize in px units.
		return getResources().getDimensionPixelSize(id);
	}

	public float getTextSize0() {
		return getDimension(R.dimen.text_size_0);
	}

	public float getTextSize1() {
		return getDimension(R.dimen.text_size_1);
	}

	public float getTextSize2() {
		return getDimension(R.dimen.text_size_2);
	}

	public float getTextSize3() {
		return getDimension(R.dimen.text_size_3);
	}

	public float getTextSize4() {
		return getDimension(R.dimen.text_size_4);
	}

	public float getTextSize5() {
		return getDimension(R.dimen.text_size_5);
	}

	public float getTextSize6() {
		return getDimension(R.dimen.text_size_6);
	}

	public float getTextSizeButtonDefault() {
		return getDimension(R.dimen.text_size_button_default);
	}

	public float getTextSizeTextViewDefault() {
		return getDimension(R.dimen.text_size_text_view_default);
	}

	/**
	 * Size of the tab's content area; before it is laid out, the screen's size.
	 */
	public int getTabContentWidth() {
		// The width is 0 before the first layout, so the screen width is used then.
		int width = tabContentConatiner != null ? tabContentConatiner.getWidth() : 0;
		return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
	}

	public int getTabContentHeight() {
		int height = tabContentConatiner != null ? tabContentConatiner.getHeight() : 0;
		return height > 0 ? height : getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The resource of that type and name in this package, or the fallback when there is none.
	 */
	public int getResourceID(String type, String name, int fallbackResId) {
		int id = getResources().getIdentifier(name, type, getPackageName());
		// getIdentifier gives 0 for an unknown name.
		return id == 0 ? fallbackResId : id;
	}

	public long getStartCount() {
		return PreferenceManager.getDefaultSharedPreferences(this).getLong(KEY_START_COUNT, 0);
	}

	/**
	 * Counts the visits of this run and returns the new count.
	 */
	public long updateCounter() {
		// Held only in this instance: the first call returns 1, and the count starts over when the
		// activity is recreated.
		return ++visitCounter;
	}

	/**
	 * True once the billing service reports that all languages or this language are owned.
	 */
	public boolean isLicensed() {
		// "all" is the product id of every language; the learning language code is the id of that
		// single language.
		return BillingStandIn.isOwned("all") || BillingStandIn.isOwned(Utils.getLearingLanguageCode());
	}

	/**
	 * Offers all languages or the learning language; a purchase the service reports is announced
	 * through the purchase time preference.
	 */
	public void showPurchaseDialog(AbstractViewController caller) {
		try {
			// Offline, the user only sees a message and no dialog opens.
			if (!Utils.isDeviceOnline(this)) {
				DialogUtils.showAlertMessage(this, StringUtils.getStringGoOnlineBuy());
				return;
			}
			// Read once, so a purchase buys the language that was current when the dialog opened.
			final String language = Utils.getLearingLanguageCode();
			final BillingStandIn.PurchaseListener listener = new BillingStandIn.PurchaseListener() {
				public void onPurchaseResult(String productId, boolean purchased) {
					// Only a timestamp is written, so preference listeners learn of the purchase;
					// isLicensed still asks the billing service.
					if (purchased)
						PreferenceManager.getDefaultSharedPreferences(FiftyLanguagesActivity.this).edit().putLong(KEY_PURCHASED_TIME, System.currentTimeMillis()).commit();
				}
			};
			new AlertDialog.Builder(this)
					.setPositiveButton(StringUtils.getStringBuyButton(BillingStandIn.getPrice(language), Utils.getLearingLanguageName()), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							BillingStandIn.purchase(language, listener);
						}
					})
					.setNeutralButton(StringUtils.getStringBuyAllButton(BillingStandIn.getPrice("all")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							BillingStandIn.purchase("all", listener);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPermissionRequiredAndRequest(String permission) {
		// Below Android 6, permissions are granted at install, so nothing is asked. True means a
		// request is pending, and its answer arrives with request code 1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{permission}, 1);
			return true;
		}
		return false;
	}

	public boolean isPermissionRequiredAndRequestLocation() {
		return isPermissionRequiredAndRequest(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public boolean isPermissionRequiredAndRequestRecordAudio() {
		return isPermissionRequiredAndRequest(Manifest.permission.RECORD_AUDIO);
	}
}
