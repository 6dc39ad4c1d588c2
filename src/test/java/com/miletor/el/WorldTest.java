package com.miletor.el;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.widget.ListView;
import com.custom.tab.AbstractTabRootManager;
import com.custom.tab.AbstractViewController;
import com.miletor.viewcontrollers.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorldTest {
	static AbstractViewController top(FiftyLanguagesActivity a) {
		AbstractTabRootManager m = a.tabRootManagers.valueAt(0);
		return m.viewControllers.get(m.viewControllers.size() - 1);
	}

	@Test
	public void learnAboutTheWorld() throws Exception {
		TestApp.startContentServer();
		FiftyLanguagesActivity a = TestApp.startWithLanguages();
		TestApp.tapRow(((ExtrasMenuViewController) top(a)).listView, a.getString(R.string.menu_learn_about_world));
		LearnAboutTheWorldMenuViewController menu = (LearnAboutTheWorldMenuViewController) top(a);
		TestApp.tapRow(menu.listView, "Europe");
		System.out.println("TOP1 " + top(a));
		shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		TestApp.tapRow(menu.listView, "Europe");
		System.out.println("TOP2 " + top(a));
		for (int i = 0; i < 30; i++) { Thread.sleep(200); shadowOf(getMainLooper()).idle(); }
		LearnAboutTheWorldViewController w = (LearnAboutTheWorldViewController) top(a);
		System.out.println("MAP " + w.mMap + " items " + w.items + " frag " + w.supportMapFragment);
		System.out.println(TestApp.texts(w.getView()));
	}
}
