/*
 * Base for one screen on a tab's stack. The constructor inflates the layout through its manager's
 * inflater. The accessors forward resource, preference and fragment calls to the manager's
 * activity, and the navigation methods hand all stack work to the manager. The manager calls the
 * empty hooks: onResume when the screen becomes the top, onDestroy after it is removed, and the
 * change hooks for every screen on the stack.
 */
package com.custom.tab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.miletor.el.FiftyLanguagesActivity;

/**
 * One screen of a tab: its layout is inflated at once, and its manager shows it on the tab's stack.
 */
public abstract class AbstractViewController {

	public AbstractTabRootManager tabRootManager;
	public View view;

	public AbstractViewController(AbstractTabRootManager tabRootManager, int layoutId) {
		this.tabRootManager = tabRootManager;
		// Inflated with no parent, so the manager can add the view to its ViewAnimator when the
		// screen is pushed; the manager must already hold its inflater at this point.
		view = tabRootManager.getLayoutInflater().inflate(layoutId, null);
	}

	public FiftyLanguagesActivity getActivity() {
		return tabRootManager.getActivity();
	}

	public AbstractTabRootManager getTabRootManager() {
		return tabRootManager;
	}

	public View getView() {
		return view;
	}

	public View findViewById(int id) {
		return view.findViewById(id);
	}

	public String getString(int id) {
		return getActivity().getString(id);
	}

	public Resources getResources() {
		return getActivity().getResources();
	}

	public SharedPreferences getSharedPreferences() {
		return getActivity().getSharedPreferences();
	}

	public FragmentManager getSupportFragmentManager() {
		return getActivity().getSupportFragmentManager();
	}

	public boolean isLandscape() {
		return getActivity().isLandscape();
	}

	public void pushViewController(AbstractViewController vc) {
		tabRootManager.pushViewController(vc);
	}

	public void pushViewControllerClearingAll(AbstractViewController vc) {
		tabRootManager.pushViewControllerClearingAll(vc);
	}

	public void back(int count) {
		tabRootManager.back(count);
	}

	public void finish() {
		tabRootManager.finish(this);
	}

	/**
	 * Pops this controller unless it is the root of its tab.
	 */
	public boolean onBackPressed() {
		// A stack of one means this screen is the tab's root; returning false lets the manager's
		// onBackPressed report the key as unhandled.
		if (tabRootManager.viewControllers.size() > 1) {
			finish();
			return true;
		}
		return false;
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
