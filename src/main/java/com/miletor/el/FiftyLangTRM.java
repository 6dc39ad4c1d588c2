/*
 * Picks the first screen of a tab and queues content downloads for the chosen languages.
 * manageViews shows the language chooser when either language code is missing or shorter than two
 * characters. Otherwise it sets the global typeface and gravity from the native language and shows
 * the extras menu with that language's database id. Whenever a learning code exists, it builds a
 * list of archives to fetch and passes it to the activity's downloadAndUnzipFiles. The constructor
 * runs manageViews only for type 0, and a change to the reset-languages preference runs it again.
 */
package com.miletor.el;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.android.utils.Constants;
import com.android.utils.DownloadInfo;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.miletor.viewcontrollers.ChooseLearningAndNativeLanguageViewController;
import com.miletor.viewcontrollers.ExtrasMenuViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class FiftyLangTRM extends AbstractTabRootManager{
    
    public FiftyLangTRM(FiftyLanguagesActivity activity, LayoutInflater inflater, ViewAnimator viewAnimator, int type) {
        super(activity,inflater, viewAnimator);
        // Any other type skips manageViews, so this constructor pushes no view controller.
        if(type==0)
            try {
                manageViews();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

	public final void manageViews() {
		try {
			final String learingLangCode = Utils.getLearingLanguageCode();
			final String userNativeLangCode = Utils.getUserNativeLanguageCode();
			if(learingLangCode == null || userNativeLangCode == null || learingLangCode.length() < 2 || userNativeLangCode.length() < 2){
				pushViewControllerClearingAll(new ChooseLearningAndNativeLanguageViewController(this));
			} else {
				Utils.setTypeface(Utils.getTypeface(getActivity(), userNativeLangCode));
				Utils.setGravity(getActivity(), userNativeLangCode);
				Bundle b = new Bundle();
				b.putString(Constants.KEY_USERS_SELECTED_LANGUAGE_ID, getActivity().getDatabaseAccessor().getLanguageId(Utils.getUserNativeLanguageCode()));
				pushViewControllerClearingAll(new ExtrasMenuViewController(this, b));
			}
			// Downloads are queued even while the chooser is shown, as long as a learning code is
			// non-null.
			if(learingLangCode != null){
				List<DownloadInfo> files = new ArrayList<DownloadInfo>();
				JSONObject json = getActivity().getDatabaseAccessor().getAlphabetInfo(learingLangCode);
				if(json != null){
					// Shared prefix for both alphabet archives; for example, code "de" gives
					// "alphabet_de".
					String prefix = String.format(Locale.ENGLISH, "alphabet_%s", learingLangCode);
					String imgUrl = json.optString("imagesUrl");
					String audioUrl = json.optString("audiosUrl");
					// optString returns an empty string for a missing key, so absent URLs are
					// skipped.
					if(imgUrl != null && imgUrl.length() > 0){
						files.add(new DownloadInfo(imgUrl, prefix, null, learingLangCode));
					}
					if(audioUrl != null && audioUrl.length() > 0){
						files.add(new DownloadInfo(audioUrl, prefix, null, learingLangCode));
					}
				}
				// Ten sentence sound archives, numbered 1 to 10, each built from the SOUND_ZIP_URL
				// pattern with the learning code and the index.
				for(int i=0; i<10; i++){
        			String sentenceUrl = String.format(Locale.ENGLISH, Constants.SOUND_ZIP_URL, learingLangCode, i+1);
				    files.add(new DownloadInfo(sentenceUrl, "", null, learingLangCode));
				}
				// Vocabulary images are filed under the fixed code "VOCAB" rather than a language
				// code.
				files.add(new DownloadInfo(Constants.getVocabImgUrl(getActivity()), "vocab_", Constants.KEY_VOCAB_FILES_DOWNLOAD, "VOCAB"));
				files.add(new DownloadInfo(String.format(Locale.ENGLISH, Constants.VOCABULARY_AUDIO_URL, learingLangCode), learingLangCode+"vocab_", Constants.KEY_VOCAB_AUDIO_FILES_DOWNLOAD+learingLangCode, learingLangCode));
				// Vocabulary audio is fetched for both the learning and native languages, each
				// with its own prefix and preference key; the native one once it is chosen.
				if(userNativeLangCode != null)
					files.add(new DownloadInfo(String.format(Locale.ENGLISH, Constants.VOCABULARY_AUDIO_URL, userNativeLangCode), userNativeLangCode+"vocab_", Constants.KEY_VOCAB_AUDIO_FILES_DOWNLOAD+userNativeLangCode, userNativeLangCode));
				getActivity().downloadAndUnzipFiles(files);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		super.onSharedPreferenceChanged(preferences, key);
		// Only the reset key triggers a rebuild, and only once the activity's database accessor
		// exists.
		if(Constants.KEY_RESET_LANGUAGES_CODE.equals(key)){
			if(getActivity().getDatabaseAccessor() != null)
			manageViews();
		}
	}
}
