package com.miletor.viewcontrollers;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.utils.Constants;
import com.android.utils.Utils;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.el.R;

/**
 * Shows one page in a web view under its title: WEB_VIEW_TYPE 3 the URL given under
 * KEY_TARGET_URL, 2 the bundled pronunciation page of the learning language, 1 the bundled
 * imprint page.
 */
public class ShowWebViewController extends AbstractViewController
{
	public static final String PRONUNCIATION_PAGE = "file:///android_asset/pronunciataion/%s.htm";
	public static final String IMPRINT_PAGE = "file:///android_asset/imprint.htm";

	public View v;
	public TextView titleTextView;
	public WebView webView;
	public float textSize3;

	public ShowWebViewController(AbstractTabRootManager tabRootManager, Bundle bundle)
	{
		super(tabRootManager, R.layout.rd_show_web);

		try
		{
			textSize3 = getActivity().getTextSize3();
			v = getView();
			titleTextView = (TextView) v.findViewById(R.id.title_text_view);
			// The title follows the factor for other texts, here and in onSharedPreferenceChanged.
			titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getOtherTextFontSizeFactor());
			webView = (WebView) v.findViewById(R.id.web_view);
			// Links open inside this view rather than in the browser.
			webView.setWebViewClient(new WebViewClient());

			// A missing or unknown type falls back to the imprint page.
			int type = bundle.getInt("WEB_VIEW_TYPE", 1);
			if (type == 3)
			{
				// The caller stores the title under a key with a trailing space.
				titleTextView.setText(bundle.getString("KEY_TITLE "));
				webView.loadUrl(bundle.getString("KEY_TARGET_URL"));
			}
			else if (type == 2)
			{
				titleTextView.setText(getString(R.string.pronunciation));
				// The learning-language code fills %s. Each language needs a page of that name
				// under the asset folder, spelled exactly as in PRONUNCIATION_PAGE.
				webView.loadUrl(String.format(PRONUNCIATION_PAGE, Utils.getLearingLanguageCode()));
			}
			else
			{
				titleTextView.setText(getString(R.string.impressum));
				webView.loadUrl(IMPRINT_PAGE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The title follows the font factor for other texts.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		try
		{
			if (Constants.KEY_FONT_FACTOR_OTHETRS.equals(key))
			{
				titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3 * getActivity().getOtherTextFontSizeFactor());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
