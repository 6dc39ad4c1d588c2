/*
 * Drives the world screens of one activity started as a returning EN speaker learning EL.
 * AsyncTasks run on real background threads, so the tests poll with waitFor, which idles the main
 * looper every 20 ms until a condition holds. The map screen gets a GoogleMap built from fake's
 * dynamic proxies, which record each delegate call by method name in calls; deliverMap also gives
 * the map factories proxy delegates. The helpers answer quiz options and check the panel colour,
 * and find and fill the name dialogs. Other tests check the route and database rules directly.
 */
package com.miletor.el;

import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.*;
import android.widget.*;

import com.android.utils.*;
import com.custom.tab.AbstractViewController;
import com.google.android.gms.dynamic.DeferredLifecycleHelper;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.*;
import com.miletor.viewcontrollers.*;
import com.zalnotor.utility.route.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: world quiz, learn about the world, emergency numbers and routes, as a returning user (EN learning EL). */
@RunWith(RobolectricTestRunner.class)
public class WorldTest {

	/**
	 * The answer panel's background must equal RIGHT after a right answer and WRONG after a wrong
	 * one.
	 */
	static final int RIGHT = 0x33007F00, WRONG = 0x337F0000;
	FiftyLanguagesActivity a;
	/** Arguments of the calls made on the map library's delegates, by method name. */
	Map<String, List<Object[]>> calls = new java.util.concurrent.ConcurrentHashMap<>();

	/** Background tasks run side by side, so the quizzes' pauses after an answer overlap. */
	@Before
	public void start() throws Exception {
		// A cached pool gives each task its own thread, so the pauses of all 26 quizzes run in
		// parallel, not one after another.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		TestApp.startContentServer();
		a = TestApp.startWithLanguages();
	}

	/** All 13 modes on Europe (a whole round) and on all continents (its last question): wrong, right, name. */
	@Test
	public void quizModesMarkAnswersAndSaveTheScoreUnderAName() throws Exception {
		tap(a.getString(R.string.menu_world_quiz));
		LanguageQuizMenu1ViewController m1 = (LanguageQuizMenu1ViewController) top();
		List<LanguageQuizViewController> quizzes = new ArrayList<>();
		// Four find modes, each with its show items, give 13 quiz kinds (asserted below); each
		// kind is opened on Europe and on all continents.
		for (int find = 0; find < 4; find++) {
			tap(m1.items.get(find).lable);
			LanguageQuizMenu2ViewController m2 = (LanguageQuizMenu2ViewController) top();
			for (LanguageQuizMenu2ViewController.ListItem show : m2.items)
				for (String continent : new String[]{"Europe", a.getString(R.string.all)}) {
					tap(show.lable);
					tap(continent);
					LanguageQuizViewController q = (LanguageQuizViewController) top();
					// Child 1 is the question view, shown once the background load ends.
					waitFor(() -> q.mainViewAnimator.getDisplayedChild() == 1);
					Set<String> continents = new HashSet<>();
					// Column 12 is the continent: Europe's 4 rows all say Europe, and the 24 rows
					// of all continents exclude Central America.
					for (String[] row : q.getCurrentData())
						continents.add(row[12]);
					assertEquals(continent.equals("Europe") ? 4 : 24, q.testData.size());
					assertTrue(continent.equals("Europe") ? continents.equals(Set.of("Europe")) : !continents.contains("Central America"));
					answer(q, (q.correctIndex + 1) % 4, WRONG);
					assertEquals("1", q.errorCountVirew.getText().toString());
					// Setting count to the last index makes the all-continents quiz's next
					// question its last; only Europe plays a full round.
					if (!continent.equals("Europe"))
						q.count = q.testData.size() - 1;
					quizzes.add(q);
					// Two backs leave the quiz and its continent list, returning to the show menu.
					a.onBackPressed();
					a.onBackPressed();
				}
			a.onBackPressed();
		}
		assertEquals(13 * 2, quizzes.size());
		Set<LanguageQuizViewController> done = new HashSet<>();
		// Each pass answers right in every quiz not in its pause. A quiz on its last question is
		// marked done before that answer. The wait ends when all 26 are done and 26 name dialogs
		// are showing.
		waitFor(() -> {
			for (LanguageQuizViewController q : quizzes)
				if (!q.isBusy && !done.contains(q)) {
					if (q.count == q.testData.size() - 1)
						done.add(q);
					answer(q, q.correctIndex, RIGHT);
				}
			return done.size() == quizzes.size() && nameDialogs().size() == quizzes.size();
		});
		int n = 0;
		for (AlertDialog d : nameDialogs()) {
			// A blank name is refused with a toast and the dialog stays open; a real name closes
			// it.
			name(d, " ");
			assertTrue(d.isShowing());
			assertEquals(a.getString(R.string.please_enter_your_name), ShadowToast.getTextOfLatestToast());
			name(d, "Player " + n++);
			assertFalse(d.isShowing());
		}
		// Europe: 4 right of 5 answers; all continents: the last question, 1 right of 2.
		Map<String, Integer> scores = new HashMap<>();
		// Counts the saved rows per score text.
		for (String[] row : a.getDatabaseAccessor().query(1, "SELECT score FROM scores WHERE name LIKE 'Player %'"))
			scores.merge(row[0], 1, Integer::sum);
		assertEquals(Map.of("80 %", 13, "50 %", 13), scores);
	}

	/** Europe: asks for the location once, pages through its countries with the map following, plays an anthem. */
	@Test
	public void learnAboutTheWorldPagesThroughEuropeAndPlaysAnAnthem() throws Exception {
		tap(a.getString(R.string.menu_learn_about_world));
		tap("Europe");
		// The first tap only requests fine location and stays on the menu. After the grant, the
		// second tap opens the screen without asking again, so the last request is the same
		// object.
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
		assertTrue(top() instanceof LearnAboutTheWorldMenuViewController);
		shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		tap("Europe");
		assertSame(asked, shadowOf(a).getLastRequestedPermission());
		LearnAboutTheWorldViewController w = (LearnAboutTheWorldViewController) top();
		// The map area shows this text until deliverMap supplies a map.
		assertTrue(TestApp.texts(w.getView()).contains("Google Play services"));
		deliverMap(w);
		waitFor(() -> w.viewFlowAdapter != null);
		String[][] europe = {{"France", "Paris", "48.8566"}, {"Germany", "Berlin", "52.52"}, {"Greece", "Athens", "37.9838"}, {"Italy", "Rome", "41.9028"}};
		assertEquals(4, calls.get("addMarker").size());
		for (int i = 0; i < 4; i++) {
			w.viewFlow.setSelection(i);
			String page = TestApp.texts(w.viewFlow.getSelectedView());
			assertTrue(page, page.contains(europe[i][1]) && page.contains("UTC+") && page.contains("Europe"));
			assertEquals(europe[i][0], w.viewFlowAdapter.getTitle(i));
			// Marker i must match page i. The last newLatLngZoom recorded by the fake factory
			// delegate must follow the selected page.
			assertEquals(Double.parseDouble(europe[i][2]), ((MarkerOptions) calls.get("addMarker").get(i)[0]).getPosition().latitude, 1e-4);
			List<Object[]> moves = calls.get("newLatLngZoom");
			assertEquals(Double.parseDouble(europe[i][2]), ((LatLng) moves.get(moves.size() - 1)[0]).latitude, 1e-4);
		}
		// The flag falls to false once the anthem downloads end. Deleting gr.mp3 then makes the
		// play button fetch it again before playing.
		waitFor(() -> !w.sharedPreferences.getBoolean(Constants.KEY_SHOULD_DOWNLOAD_ANTHEM_FILES, true));
		File anthem = FileUtils.getFiftyLangFile(a, "ANTHEM", "gr.mp3");
		assertTrue(anthem.length() > 0 && FileUtils.getFiftyLangFile(a, "ANTHEM", "br.mp3").exists());
		assertTrue(anthem.delete());
		Utils.stopPlaying();
		w.viewFlow.setSelection(2);
		w.viewFlow.getSelectedView().findViewById(R.id.anthem_play_button).performClick();
		waitFor(() -> Utils.mediaPlayer != null);
		assertTrue(anthem.length() > 0);
		assertEquals(DataSource.toDataSource(anthem.getAbsolutePath()), shadowOf(Utils.mediaPlayer).getDataSource());
		assertTrue(Utils.mediaPlayer.isPlaying());
		// A download (of a file the server lacks) that fails after the user swiped on is reported.
		w.viewFlow.setSelection(1);
		// Moving to page 2 right after the click checks that the failure is reported whatever page
		// is shown.
		w.new PlayClickListener("de.ogg").onClick(w.viewFlow.getSelectedView().findViewById(R.id.anthem_play_button));
		w.viewFlow.setSelection(2);
		waitFor(() -> StringUtils.getStringServerDown().equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(w.isPlaying);
	}

	@Test
	public void emergencyNumbersListTheCountriesAndOpenTheWebPage() {
		tap(a.getString(R.string.menu_emergency_numbers));
		EmergencyNumbersContinentsViewController c = (EmergencyNumbersContinentsViewController) top();
		tap("Europe");
		EmergencyNumbersCountriesViewController e = (EmergencyNumbersCountriesViewController) top();
		// Title and row count share one string, so a failure shows both.
		assertEquals("Europe 4", e.titleTextView.getText() + " " + e.listView.getAdapter().getCount());
		assertEquals("Greece\nPolice: 100\nAmbulance: 166\nFire brigade: 199\n", TestApp.texts(e.listView.getAdapter().getView(2, null, e.listView)));
		a.onBackPressed();
		tap(a.getString(R.string.central_america_and_the_caribbean));
		assertTrue(TestApp.texts(top().getView()).contains("Cuba"));
		a.onBackPressed();
		// The button must start a view intent for the emergency numbers URL.
		c.getView().findViewById(R.id.button_wikipedia).performClick();
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + Constants.EMERGENCY_TELEPHONE_NUMBER_URL, browser.getAction() + " " + browser.getDataString());
	}

	@Test
	public void routeIsTheDirectionServicesPathAsAPolyline() throws Exception {
		LatLng athens = new LatLng(37.98, 23.73), berlin = new LatLng(52.52, 13.4);
		// By the parsing rule below, n steps give n+1 points, so these six points came from five
		// steps.
		PolylineOptions route = RouteUtils.getRoute(athens, berlin, "driving", 5, Color.RED);
		List<LatLng> p = route.getPoints();
		assertTrue(p.size() == 6 && p.get(0).equals(athens) && p.get(5).equals(berlin) && route.getWidth() == 5 && route.getColor() == Color.RED);
	}

	/** Rules: wrong answers come from the continent first (the quiz test sees Europe's), in language modes each in another language. */
	@Test
	public void ruleWrongAnswersByContinentAndLanguage() {
		Set<String> languages = new HashSet<>(List.of("ES"));
		// The first row is the right answer, br. Each row's column 2 must be a language not yet in
		// the set; reaching 4 from ES means three rows.
		List<String[]> rows = a.getDatabaseAccessor().getLanguageQuizTestData(true, "ar", "ES", "South America");
		assertEquals("br", rows.get(0)[0]);
		for (String[] row : rows)
			assertTrue(languages.add(row[2]));
		assertEquals(4, languages.size());
	}

	/** Rules: each continent key gives its four countries; "ALL" the 24 of the quiz, not the emergency-only ones. */
	@Test
	public void ruleContinentFilter() {
		// CONTINENTS includes the key ALL, and each other key is compared with column 12.
		for (String c : LanguageQuizViewController.CONTINENTS) {
			List<String[]> rows = a.getDatabaseAccessor().getCountryData(c);
			assertEquals(c.equals("ALL") ? 24 : 4, rows.size());
			for (String[] row : rows)
				assertTrue(c.equals("ALL") ? !row[12].equals("Central America") : row[12].equals(c));
		}
	}

	/** Rules: the route is the first step's start and every step's end; no points without an OK answer. */
	@Test
	public void ruleRouteParsing() throws Exception {
		// Steps 10→11 and 11→12 give the first start and both ends: (10,1), (11,2), (12,2).
		String step = "<step><start_location><lat>%s</lat><lng>1</lng></start_location><end_location><lat>%s</lat><lng>2</lng></end_location></step>";
		GMapV2Direction d = new GMapV2Direction();
		assertEquals(List.of(new LatLng(10, 1), new LatLng(11, 2), new LatLng(12, 2)),
				d.getDirection(xml("OK", String.format(step, 10, 11) + String.format(step, 11, 12))));
		// A non-OK status and a null document both give an empty list, with no exception.
		assertTrue(d.getDirection(xml("ZERO_RESULTS", "")).isEmpty());
		assertTrue(d.getDirection(null).isEmpty());
	}

	static org.w3c.dom.Document xml(String status, String steps) throws Exception {
		String s = "<DirectionsResponse><status>" + status + "</status><route><leg>" + steps + "</leg></route></DirectionsResponse>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(s.getBytes()));
	}

	/** Clicks option i (a flag or a text) and checks the answer panel's colour. */
	static void answer(LanguageQuizViewController q, int i, int colour) {
		// States up to 2 answer with the four flags, higher states with the four text options.
		View[] options = q.state <= 2 ? new View[]{q.iv1, q.iv2, q.iv3, q.iv4} : new View[]{q.option1, q.option2, q.option3, q.option4};
		options[i].performClick();
		// The cast requires the panel background to be a ColorDrawable.
		assertEquals(colour, ((ColorDrawable) q.bottomContainer.getBackground()).getColor());
	}

	static List<AlertDialog> nameDialogs() {
		List<AlertDialog> list = new ArrayList<>();
		// Counting only showing dialogs that contain an EditText separates the name dialogs from
		// other alerts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && find(d.getWindow().getDecorView(), EditText.class) != null)
				list.add((AlertDialog) d);
		return list;
	}

	static void name(AlertDialog d, String name) {
		find(d.getWindow().getDecorView(), EditText.class).setText(name);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	/** The first view of that type in v's tree. */
	static <T extends View> T find(View v, Class<T> type) {
		// Depth-first in child order. A matching subtree is searched twice: once to test, once to
		// return.
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), type) != null)
				return find(((ViewGroup) v).getChildAt(i), type);
		return null;
	}

	/**
	 * Without Play services the map fragment never makes its map; hand the screen's waiting callback a
	 * GoogleMap whose delegates record their calls, so markers and camera moves can be checked.
	 */
	@SuppressWarnings("unchecked")
	void deliverMap(LearnAboutTheWorldViewController w) throws Exception {
		// Each static one-argument method of the two factories that takes an interface gets a
		// recording proxy, giving the factories a delegate to call.
		for (Class<?> factory : new Class<?>[]{CameraUpdateFactory.class, BitmapDescriptorFactory.class})
			for (Method m : factory.getMethods())
				if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface())
					m.invoke(null, fake(m.getParameterTypes()[0]));
		// The first List field of the fragment's lifecycle helper holds the waiting callbacks. A
		// copy is iterated in case a callback changes the list.
		Object helper = fieldOf(w.supportMapFragment, DeferredLifecycleHelper.class);
		for (OnMapReadyCallback callback : new ArrayList<>((List<OnMapReadyCallback>) fieldOf(helper, List.class)))
			callback.onMapReady(new GoogleMap((IGoogleMapDelegate) fake(IGoogleMapDelegate.class)));
	}

	/**
	 * Returns the first field of the object's own class whose type fits; superclass fields are not
	 * searched, and no match fails the test.
	 */
	static Object fieldOf(Object o, Class<?> type) throws Exception {
		for (Field f : o.getClass().getDeclaredFields())
			if (type.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return f.get(o);
			}
		throw new AssertionError(type);
	}

	/**
	 * Results for primitive return types; any other non-interface return type gets null from the
	 * map.
	 */
	static final Map<Class<?>, Object> ZERO = Map.of(boolean.class, false, int.class, 0, long.class, 0L, float.class, 0f, double.class, 0d);

	Object fake(Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
			// Vector synchronises adds arriving from several threads. Interface results are fresh
			// proxies, so chains of delegates keep recording.
			calls.computeIfAbsent(m.getName(), k -> new Vector<>()).add(args);
			return m.getReturnType().isInterface() ? fake(m.getReturnType()) : ZERO.get(m.getReturnType());
		});
	}

	AbstractViewController top() {
		return TestApp.top(a);
	}

	void tap(String label) {
		// Unlike VocabularyTest.tap, this adds no timed idle; tapRow itself idles once after the
		// click.
		TestApp.tapRow(find(top().getView(), ListView.class), label);
	}

	/** Runs the main looper until the condition holds (at most 60 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each pass checks the deadline, idles the looper, then sleeps 20 ms while background
		// threads work.
		for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
		}
	}
}
