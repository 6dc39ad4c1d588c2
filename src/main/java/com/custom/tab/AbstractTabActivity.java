/*
 * Base activity for tabbed screens, where each tab's content lives in its own ViewAnimator inside
 * one container ViewAnimator. Subclasses call the long onCreate overload, which inflates the
 * layout, finds the header pane and container, and can build the tabs at once. addTabs creates one
 * content child per header id and selects the first tab. onTabTapped maps a header view to its
 * index, shows the matching child and creates that tab's root manager on first use through the
 * abstract getTabRootManager. Back presses, configuration changes and preference changes go to
 * those managers, and activity results go to controllers keyed by request code.
 */
package com.custom.tab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractTabActivity extends FragmentActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	public View mainView;
	/**
	 * Holds one ViewAnimator per tab, added in header order, so child i is the content of tab i.
	 */
	public ViewAnimator tabContentConatiner;
	public LinearLayout tabHeaderPane;
	/**
	 * Parallel to tabHeaderIds; a view's position in this list is the tab index used by every
	 * other method.
	 */
	public List<View> tabHeaderList = new ArrayList<View>();
	public List<ViewAnimator> tabContents = new ArrayList<ViewAnimator>();
	/**
	 * Keyed by tab index and filled only when a tab is first shown, so tabs never opened have no
	 * entry and get no forwarded events.
	 */
	public SparseArray<AbstractTabRootManager> tabRootManagers = new SparseArray<AbstractTabRootManager>();
	/**
	 * Keyed by request code; onActivityResult hands a result to the controller stored under its
	 * code.
	 */
	public SparseArray<AbstractViewController> avcs = new SparseArray<AbstractViewController>();
	
	public int[] tabHeaderIds = null;
	
	public LayoutInflater layoutInflater;
	public SharedPreferences sharedPreferences;
	/**
	 * Starts at -1 so the first tap on any tab, including tab 0, counts as a change; onBackPressed
	 * looks up -1, finds no manager and finishes.
	 */
	public int currentSelectedTab = -1;

	/**
	 * Every failure is caught and printed, so a bad layout or view id leaves the later fields null
	 * rather than stopping the activity.
	 */
	public void onCreate(Bundle savedInstanceState, int[] tabHeaderIds,  int layoutId, int tabPaneId, int tabContentViewId, String folderPath, String fontName, boolean addTabsOnCreate) {
		try {
			super.onCreate(savedInstanceState);

			this.tabHeaderIds = tabHeaderIds;
			
			// Runs before the layout is inflated and is skipped unless both the folder path and
			// the font name are given.
			if (folderPath != null && fontName != null)
				FontsOverride.setDefaultFont(this, folderPath, fontName);
			
			mainView = getLayoutInflater().inflate(layoutId, null);
			setContentView(mainView);
			tabHeaderPane = (LinearLayout)findViewById(tabPaneId);
			tabContentConatiner = (ViewAnimator) findViewById(tabContentViewId);

			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The activity registers itself as listener until it is destroyed and forwards every
			// preference change to the root managers created so far.
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			layoutInflater = LayoutInflater.from(this);
			
			// Comes last because addTabs needs tabHeaderIds, the container and layoutInflater
			// already set.
			if (addTabsOnCreate) addTabs();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Wires the header's click to onTabTapped. If the id is not in the layout, setOnClickListener
	 * throws on null, the exception is caught, and null is returned and still added to
	 * tabHeaderList.
	 */
	public View getTabView(int headerId) {
		View h = null;
		try {
			h = findViewById(headerId);
			h.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onTabTapped(v);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			h = null;
		}
		return h;
	}
	
	/**
	 * For each id, adds the header view and a new ViewAnimator filling the container, keeping list
	 * index and container child index equal: three ids give children 0, 1 and 2. It then clears
	 * every header's selection and selects the first tab.
	 */
	public void addTabs() {
		try {
			for (int i = 0; i < tabHeaderIds.length; i++) {
				View h = getTabView(tabHeaderIds[i]);
				tabHeaderList.add(h);

				ViewAnimator va = new ViewAnimator(this);
				android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.FILL_PARENT);

				tabContents.add(va);

				tabContentConatiner.addView(va, params);
			}

			if (tabHeaderList.size() > 0) {
				if (tabHeaderList.size() == tabHeaderIds.length) {
					for (int i = 0; i < tabHeaderList.size(); i++) {
						View v = tabHeaderList.get(i);
						v.setSelected(false);
					}
				}

			}

			// Selects tab 0 through the normal tap path; with an empty id array, get(0) throws and
			// the exception is caught, leaving no tab selected.
			onTabTapped(tabHeaderList.get(0));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handle tab tap event
	 * 
	 * @param currentView
	 */
	public final void onTabTapped(View currentView) {

		// Walks every header, selecting the tapped one and deselecting the rest. Tapping the tab
		// that is already selected changes nothing else, so its content is not shown again and its
		// manager is not resumed again.
		try {
			for (int i = 0; i < tabHeaderList.size(); i++) {
				View tabHeader = tabHeaderList.get(i);
				if (currentView.equals(tabHeader)) {
					if (currentSelectedTab != i) {

						// The container may have been hidden with GONE, so it is shown again
						// before a tab's content is displayed.
						if (tabContentConatiner.getVisibility() == View.GONE) {
							tabContentConatiner.setVisibility(View.VISIBLE);
						}
						currentSelectedTab = i;
						tabHeader.setSelected(true);
						// Child i is tab i's animator because addTabs added the children in header
						// order.
						View view = tabContentConatiner.getChildAt(i);
						if (view != null && view instanceof ViewAnimator)
							showTabContent(i, (ViewAnimator) view);

						tabContentConatiner.setDisplayedChild(i);

					}
				} else {
					tabHeader.setSelected(false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Display selected content for a tab
	 *
	 * @param tabindex
	 * @param tabContent
	 */
	public final void showTabContent(int tabindex, ViewAnimator tabContent) {

		try {
			// Each tab's manager is built once, by the subclass, and cached under its index. Every
			// later switch to that tab only calls onResume on the cached manager.
			AbstractTabRootManager tabRootManager = tabRootManagers.get(tabindex);

			if (tabRootManager == null) {
				tabRootManager = getTabRootManager(layoutInflater, tabindex, tabContent);
				tabRootManagers.put(tabindex, tabRootManager);
			}

			tabRootManager.onResume();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate so the destroyed activity stops getting
		// preference callbacks.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		try{
			// Only managers already created, that is, tabs shown at least once, are told about the
			// new configuration.
			for(int i=0; i<tabRootManagers.size(); i++){
				tabRootManagers.valueAt(i).onConfigurationChanged(newConfig);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * When any shared preference is changed, this event will triggered.
	 *
	 * @param sharedPreferences
	 * @param key
	 */
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

		// runOnUiThread runs the loop at once when already on the UI thread and posts it
		// otherwise. Each manager receives the activity's own preferences field rather than the
		// parameter.
		runOnUiThread(new Runnable() {


			@Override
			public void run() {

				try {
					for (int i = 0; i < tabRootManagers.size(); i++) {
						tabRootManagers.valueAt(i).onSharedPreferenceChanged(AbstractTabActivity.this.sharedPreferences, key);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * Subclasses build the manager for the given tab index inside that tab's ViewAnimator;
	 * showTabContent calls this at most once per index.
	 */
	public abstract AbstractTabRootManager getTabRootManager(LayoutInflater layoutInflater, int index, ViewAnimator tabContent);
	
	public void setCurrentTabIndex(int index){}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		try{
			// The request code is the lookup key; a code with no controller falls back to the
			// default handling.
			AbstractViewController vc = avcs.get(requestCode);

			if (vc != null)
				vc.onActivityResult(requestCode, resultCode, data);
			else
				super.onActivityResult(requestCode, resultCode, data);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}
	
	public void showTabWidget(){
		
	}
	
	public void hideTabWidget(){
		
	}	
	
	@Override
	public void onBackPressed() {
		try{
			// The current tab's manager decides first: a false result from its onBackPressed
			// finishes the activity, and when no manager exists for the tab, the activity finishes
			// directly.
			AbstractTabRootManager rootTabManager = tabRootManagers.get(currentSelectedTab);
			if(rootTabManager != null){
				if(!rootTabManager.onBackPressed()){
					finish();
				}
					
			}
			else{
				finish();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public boolean isLandscape(){
		Configuration config = getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
