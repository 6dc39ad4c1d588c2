package com.custom.tab;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.miletor.el.FiftyLanguagesActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of view controllers of one tab and shows the top one in the tab's ViewAnimator.
 */
public abstract class AbstractTabRootManager {

	public FiftyLanguagesActivity activity;
	public LayoutInflater layoutInflater;
	public ViewAnimator viewAnimator;
	/**
	 * Index i here matches child i of the animator; the last entry is the top and the shown child.
	 */
	public List<AbstractViewController> viewControllers = new ArrayList<AbstractViewController>();

	public AbstractTabRootManager(FiftyLanguagesActivity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator) {
		this.activity = activity;
		this.layoutInflater = layoutInflater;
		this.viewAnimator = viewAnimator;
	}

	public FiftyLanguagesActivity getActivity() {
		return activity;
	}

	public LayoutInflater getLayoutInflater() {
		return layoutInflater;
	}

	/**
	 * Puts the controller on top of the stack, shows its view and resumes it.
	 */
	public void pushViewController(AbstractViewController vc) {
		try {
			viewControllers.add(vc);
			viewAnimator.addView(vc.getView());
			// The new view was appended last, so the last child is the new top.
			viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);
			vc.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Destroys every controller on the stack and makes vc the only one.
	 */
	public void pushViewControllerClearingAll(AbstractViewController vc) {
		try {
			// Pops from the top, so each controller is destroyed after the ones above it.
			while (viewControllers.size() > 0) {
				remove(viewControllers.get(viewControllers.size() - 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so vc is pushed even when clearing failed partway.
		pushViewController(vc);
	}

	/**
	 * Pops count controllers, never the root, then shows and resumes the new top.
	 */
	public void back(int count) {
		try {
			// Stops at one controller: a count beyond the depth leaves only the root, and zero or
			// a negative count pops nothing but still resumes the top.
			for (int i = 0; i < count && viewControllers.size() > 1; i++) {
				remove(viewControllers.get(viewControllers.size() - 1));
			}
			showTop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes vc off the stack wherever it is, then shows and resumes the new top.
	 */
	public void finish(AbstractViewController vc) {
		try {
			// A controller not on the stack is ignored, and the top is then not resumed again.
			if (viewControllers.contains(vc)) {
				remove(vc);
				showTop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The order is list, view, onDestroy, so onDestroy runs after the controller is off the stack
	 * and its view is detached.
	 */
	public void remove(AbstractViewController vc) {
		viewControllers.remove(vc);
		viewAnimator.removeView(vc.getView());
		vc.onDestroy();
	}

	public void showTop() {
		if (viewControllers.size() > 0) {
			// Relies on the animator's children matching the stack one to one and in order.
			viewAnimator.setDisplayedChild(viewControllers.size() - 1);
			viewControllers.get(viewControllers.size() - 1).onResume();
		}
	}

	/**
	 * Gives the back key to the top controller; false when the stack is empty.
	 */
	public boolean onBackPressed() {
		if (viewControllers.size() == 0)
			return false;
		return viewControllers.get(viewControllers.size() - 1).onBackPressed();
	}

	public void onResume() {
		if (viewControllers.size() > 0)
			viewControllers.get(viewControllers.size() - 1).onResume();
	}

	public void onDestroy() {
		while (viewControllers.size() > 0) {
			remove(viewControllers.get(viewControllers.size() - 1));
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Iterates a copy, so a controller may push or finish during the callback.
		for (AbstractViewController vc : new ArrayList<AbstractViewController>(viewControllers)) {
			vc.onConfigurationChanged(newConfig);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A copy for the same reason: callbacks may change the stack.
		for (AbstractViewController vc : new ArrayList<AbstractViewController>(viewControllers)) {
			vc.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}
}
