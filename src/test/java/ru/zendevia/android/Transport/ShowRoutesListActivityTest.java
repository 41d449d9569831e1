/*
 * Robolectric tests for the routes browser, reached the way a user does: start MainActivity, wait
 * for loading to enable search, pick the routes menu item and start the recorded intent. Tests
 * switch action-bar tabs, build grid cells through the adapter and click them. They then start the
 * ShowRouteStopsActivity each click records and read its stop names as one comma-joined string.
 */
package ru.zendevia.android.Transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.text.Spanned;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowRoutesListActivityTest {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the routes list from the start screen's menu and waits for the routes. */
	private static ShowRoutesListActivity openRoutesList() throws Exception {
		// Loading is left to MainActivity's initializer, so the routes screen starts only after
		// the search button shows that loading finished.
		TestData.reset();
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TestData.await(() -> main.findViewById(R.id.searchButton).isEnabled());
		shadowOf(main).clickMenuItem(R.id.action_routes);
		Intent intent = shadowOf(main).getNextStartedActivity();
		final ShowRoutesListActivity routes = Robolectric.buildActivity(ShowRoutesListActivity.class, intent).setup().get();
		// The grid fills in the background; a non-empty adapter means the first tab's routes are
		// in.
		TestData.await(() -> ((GridView) routes.findViewById(R.id.routeGridView)).getAdapter().getCount() > 0);
		return routes;
	}

	private static ShowRouteStopsActivity tapRoute(ShowRoutesListActivity routes, int tab, int index) {
		routes.getSupportActionBar().setSelectedNavigationItem(tab);
		GridView grid = (GridView) routes.findViewById(R.id.routeGridView);
		// Clicking a cell view built by the adapter starts the stops screen, whose recorded intent
		// is then started directly.
		grid.getAdapter().getView(index, null, grid).performClick();
		Intent intent = shadowOf(routes).getNextStartedActivity();
		return Robolectric.buildActivity(ShowRouteStopsActivity.class, intent).setup().get();
	}

	private static String stops(ShowRouteStopsActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.stopsListView);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			CharSequence name = ((TextView) list.getAdapter().getView(i, null, list)).getText();
			// A route opened from the list has no ridden stretch, so no name may carry spans such
			// as the underline the found-routes screen adds.
			assertFalse(name instanceof Spanned);
			names.append(names.length() > 0 ? "," : "").append(name);
		}
		return names.toString();
	}

	@Test
	public void threeTabsOfRoutesByTypeWithTheDetailOnASecondLine() throws Exception {
		ShowRoutesListActivity routes = openRoutesList();
		ActionBar bar = routes.getSupportActionBar();
		// There is one tab per route type. The first tab's second route shows 12 as its name with
		// Вокзал on a visible second line, while route 21 on the next tab has no detail and that
		// line is GONE.
		assertEquals(3, bar.getTabCount());
		assertEquals("Автобус", bar.getTabAt(0).getText());
		assertEquals("Маршрутка", bar.getTabAt(1).getText());
		assertEquals("Троллейбус", bar.getTabAt(2).getText());
		GridView grid = (GridView) routes.findViewById(R.id.routeGridView);
		assertEquals(3, grid.getAdapter().getCount());
		View item = grid.getAdapter().getView(1, null, grid);
		assertEquals("12", text(item, R.id.routeName));
		assertEquals("Вокзал", text(item, R.id.routeDetail));
		assertEquals(View.VISIBLE, item.findViewById(R.id.routeDetail).getVisibility());

		bar.setSelectedNavigationItem(1);
		grid = (GridView) routes.findViewById(R.id.routeGridView);
		assertEquals(2, grid.getAdapter().getCount());
		item = grid.getAdapter().getView(0, null, grid);
		assertEquals("21", text(item, R.id.routeName));
		assertEquals(View.GONE, item.findViewById(R.id.routeDetail).getVisibility());
	}

	@Test
	public void aTappedRouteShowsItsStopsByDirectionOrOneCycleTab() throws Exception {
		ShowRoutesListActivity routes = openRoutesList();
		// A two-way route gets Прямо and Обратно tabs, the second listing the same stops reversed.
		// Route 3 shows a single list. A circular route gets one Круговой tab whose list repeats
		// stops.
		ShowRouteStopsActivity stops = tapRoute(routes, 1, 1);
		assertEquals(2, stops.getSupportActionBar().getTabCount());
		assertEquals("Прямо", stops.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Обратно", stops.getSupportActionBar().getTabAt(1).getText());
		assertEquals("Рынок,Больница,Цирк", stops(stops));
		stops.getSupportActionBar().setSelectedNavigationItem(1);
		assertEquals("Цирк,Больница,Рынок", stops(stops));

		stops = tapRoute(routes, 2, 0);
		assertEquals("Университет,Парк,Цирк,Библиотека,Стадион", stops(stops));

		stops = tapRoute(routes, 1, 0);
		assertEquals(1, stops.getSupportActionBar().getTabCount());
		assertEquals("Круговой", stops.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Парк,Стадион,Озеро,Университет,Парк,Стадион,Озеро", stops(stops));
	}
}
