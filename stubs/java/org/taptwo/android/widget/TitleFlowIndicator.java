// Stand-in for the android-viewflow widget (no registry serves it): a small replacement written from this app's callers.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A TextView that shows the title of the ViewFlow's current page.
 */
public class TitleFlowIndicator extends TextView implements FlowIndicator {

	private TitleProvider titleProvider;
	private ViewFlow viewFlow;

	public TitleFlowIndicator(Context context) {
		super(context);
	}

	public TitleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets where the titles come from.
	 */
	public void setTitleProvider(TitleProvider provider) {
		titleProvider = provider;
	}

	/**
	 * Shows the title of the page at position.
	 */
	@Override
	public void onSwitched(View view, int position) {
		// Shows the current title only; the library also draws neighbours while scrolling.
		setText(titleProvider != null && position >= 0 ? titleProvider.getTitle(position) : "");
	}

	/**
	 * Remembers the ViewFlow this indicator belongs to.
	 */
	@Override
	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
	}
}
