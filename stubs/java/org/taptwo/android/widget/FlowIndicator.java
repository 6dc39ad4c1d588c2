// Stand-in for the android-viewflow widget (no registry serves it): a small replacement written from this app's callers.
package org.taptwo.android.widget;

import android.view.View;

/**
 * What a ViewFlow tells its indicator.
 */
public interface FlowIndicator {

	/**
	 * Called after the ViewFlow showed the page at position.
	 */
	void onSwitched(View view, int position);

	/**
	 * Called when the indicator is attached to a ViewFlow.
	 */
	void setViewFlow(ViewFlow view);
}
