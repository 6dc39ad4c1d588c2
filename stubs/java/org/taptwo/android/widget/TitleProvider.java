// Stand-in for the android-viewflow widget (no registry serves it): a small replacement written from this app's callers.
package org.taptwo.android.widget;

/**
 * Gives the title of an adapter page; TitleFlowIndicator shows it.
 */
public interface TitleProvider {

	/**
	 * Returns the title of the page at position.
	 */
	String getTitle(int position);
}
