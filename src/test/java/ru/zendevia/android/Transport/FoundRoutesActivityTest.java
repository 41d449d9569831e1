/*
 * Robolectric tests that start FoundRoutesActivity with the same three extras MainActivity sends.
 * Each waits for the background search to show either the result list or the not-found text, then
 * checks the rows, tabs, history and the screens each row button starts. Data comes from
 * TestData.load before each test. History is checked by resetting TestData and reading it back
 * with DataProvider.initHistory, so an entry counts only if it was stored. The last test skips the
 * search by passing a saved FoundResult under FOUNDRESULT_KEY, so it checks ordering alone.
 */
package ru.zendevia.android.Transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.FoundResult;
import ru.zendevia.android.Transport.data.FoundRoute;
import ru.zendevia.android.Transport.data.FoundTransfer;
import ru.zendevia.android.Transport.data.Route;
import ru.zendevia.android.Transport.data.RouteTest;

@RunWith(RobolectricTestRunner.class)
public class FoundRoutesActivityTest {

	/**
	 * Kept so the recreation test can rebuild the same activity from its saved state.
	 */
	private ActivityController<FoundRoutesActivity> m_controller;

	@Before
	public void load() throws Exception {
		TestData.load();
	}

	/** The intent the start screen starts the search with. */
	private static Intent intent(BusStop from, BusStop to, boolean transfer) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FoundRoutesActivity.class);
		intent.putExtra(FoundRoutesActivity.STOP_FROM_KEY, from);
		intent.putExtra(FoundRoutesActivity.STOP_TO_KEY, to);
		intent.putExtra(FoundRoutesActivity.TRANSFER_KEY, transfer);
		return intent;
	}

	/** Starts the search as the start screen does and waits for its result. */
	private FoundRoutesActivity search(BusStop from, BusStop to, boolean transfer) throws InterruptedException {
		m_controller = Robolectric.buildActivity(FoundRoutesActivity.class, intent(from, to, transfer)).setup();
		final FoundRoutesActivity activity = m_controller.get();
		// Either view becoming visible marks the end of the search, so the same helper serves
		// found and not-found cases.
		TestData.await(() -> list(activity).getVisibility() == View.VISIBLE
				|| activity.findViewById(R.id.notFoundTextView).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static ListView list(FoundRoutesActivity activity) {
		return (ListView) activity.findViewById(R.id.foundRoutesListView);
	}

	private static View row(FoundRoutesActivity activity, int position) {
		// Builds a fresh row from the adapter instead of reading a laid-out child, so a row can be
		// checked whether or not it is on screen.
		return list(activity).getAdapter().getView(position, null, list(activity));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static Intent nextStarted(FoundRoutesActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void directRoutesWithStopCountsDeprecatedLastAndStruckThroughAndAddedToHistory() throws Exception {
		FoundRoutesActivity activity = search(DataProvider.getStopById(1), DataProvider.getStopById(5), false);
		assertEquals(2, list(activity).getAdapter().getCount());
		assertEquals("rows laid out on the screen", 2, list(activity).getChildCount());
		View first = row(activity, 0);
		assertEquals("Автобус 12 (Вокзал)", text(first, R.id.foundRouteText));
		assertEquals("7", text(first, R.id.foundRouteStopsButton));
		// The active route is drawn without strike-through. The route whose name carries the
		// deprecated mark comes second, with the flag set. Each row's stops button shows that
		// route's stop count.
		assertEquals(0, ((TextView) first.findViewById(R.id.foundRouteText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		View last = row(activity, 1);
		assertEquals("Автобус 10 отм.", text(last, R.id.foundRouteText));
		assertEquals("4", text(last, R.id.foundRouteStopsButton));
		assertTrue((((TextView) last.findViewById(R.id.foundRouteText)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

		// Clearing in-memory state and reloading history proves the search stored its pair, stop 1
		// to stop 5.
		TestData.reset();
		DataProvider.initHistory(activity);
		assertEquals(1, DataProvider.getHistory().size());
		assertEquals(5, DataProvider.getHistory().get(0).getToId());

		// The map button passes the row's route and the destination stop under the plain keys
		// "route" and "toStop".
		last.findViewById(R.id.foundRouteMapButton).performClick();
		Intent map = nextStarted(activity);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("10 отм.", ((Route) map.getParcelableExtra("route")).getRouteName());
		assertEquals(5, ((BusStop) map.getParcelableExtra("toStop")).getStopId());
	}

	@Test
	public void noRouteOrNoStopShowsNotFound() throws Exception {
		FoundRoutesActivity activity = search(DataProvider.getStopById(7), DataProvider.getStopById(1), false);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.notFoundTextView).getVisibility());
		// The list is made invisible rather than gone. A null origin, as MainActivity sends for an
		// unknown name, also ends on the not-found text, and history is expected to stay empty.
		assertEquals(View.INVISIBLE, list(activity).getVisibility());
		activity = search(null, DataProvider.getStopById(1), true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.notFoundTextView).getVisibility());
		assertEquals(0, DataProvider.getHistory().size());
	}

	@Test
	public void aPairJoinedOnlyThroughAChangeOpensOnTheTransferTab() throws Exception {
		FoundRoutesActivity activity = search(DataProvider.getStopById(1), DataProvider.getStopById(7), true);
		// Tab titles carry the result count in brackets after two spaces. With no direct route,
		// the screen selects the transfer tab by itself.
		assertEquals("Без пересадок  [0]", activity.getSupportActionBar().getTabAt(0).getText());
		assertEquals("С пересадкой  [2]", activity.getSupportActionBar().getTabAt(1).getText());
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
		View first = row(activity, 0);
		// A transfer row shows the first route, the second route, the stop where the change
		// happens and the stop count on its button: 7 for the first option and 10 for the second.
		assertEquals("Автобус 10 отм.", text(first, R.id.firstRouteText));
		assertEquals("Троллейбус 3", text(first, R.id.secondRouteText));
		assertEquals("Университет", text(first, R.id.stopNameText));
		assertEquals("7", text(first, R.id.foundTransferStopsButton));
		assertEquals("10", text(row(activity, 1), R.id.foundTransferStopsButton));

		first.findViewById(R.id.foundTransferMapButton).performClick();
		Intent map = nextStarted(activity);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The transfer map button sends the whole transfer under TRANSFER_KEY instead of a single
		// route.
		assertNotNull(map.getParcelableExtra(MapActivity.TRANSFER_KEY));
	}

	@Test
	public void aFoundRoutesStopsButtonShowsItsStopsWithTheRiddenStretchUnderlined() throws Exception {
		FoundRoutesActivity activity = search(DataProvider.getStopById(8), DataProvider.getStopById(4), false);
		// Riding from stop 8 to stop 4 covers positions 1 to 5 of the route's seven stops, and
		// those are underlined. Positions 0 and 6, outside the ridden stretch, stay plain.
		row(activity, 0).findViewById(R.id.foundRouteStopsButton).performClick();
		Intent intent = nextStarted(activity);
		ShowRouteStopsActivity stops = Robolectric.buildActivity(ShowRouteStopsActivity.class, intent).setup().get();
		ListView list = (ListView) stops.findViewById(R.id.stopsListView);
		assertEquals(7, list.getAdapter().getCount());
		for (int i = 0; i < 7; i++) {
			CharSequence name = ((TextView) list.getAdapter().getView(i, null, list)).getText();
			boolean underlined = name instanceof Spanned
					&& ((Spanned) name).getSpans(0, name.length(), UnderlineSpan.class).length > 0;
			assertEquals(name.toString(), i >= 1 && i <= 5, underlined);
		}
	}

	@Test
	public void aTransfersStopsButtonShowsItsDetails() throws Exception {
		FoundRoutesActivity activity = search(DataProvider.getStopById(1), DataProvider.getStopById(7), true);
		row(activity, 0).findViewById(R.id.foundTransferStopsButton).performClick();
		Intent intent = nextStarted(activity);
		// The details screen names both ends and both routes and lists each stop where a change is
		// possible. This pair has one such stop, with 7 as its count.
		TransferDetailsActivity details = Robolectric.buildActivity(TransferDetailsActivity.class, intent).setup().get();
		assertEquals("Вокзал", ((TextView) details.findViewById(R.id.fromStopTextView)).getText().toString());
		assertEquals("Стадион", ((TextView) details.findViewById(R.id.toStopTextView)).getText().toString());
		assertEquals("Автобус 10 отм.", ((TextView) details.findViewById(R.id.firstRouteTextView)).getText().toString());
		assertEquals("Троллейбус 3", ((TextView) details.findViewById(R.id.secondRouteTextView)).getText().toString());
		ListView cross = (ListView) details.findViewById(R.id.crossStopsListView);
		assertEquals(1, cross.getAdapter().getCount());
		View row = cross.getAdapter().getView(0, null, cross);
		assertEquals("Университет", text(row, R.id.crossStopName));
		assertEquals("7", text(row, R.id.crossStopStopsCount1));
	}

	@Test
	public void aRecreatedScreenShowsItsFoundRoutesWithoutSearchingAgain() throws Exception {
		search(DataProvider.getStopById(1), DataProvider.getStopById(5), false);
		// recreate destroys the activity and builds a new one from saved state. The history count
		// staying at 1 shows no new search ran, and the map button still carries origin stop 1.
		FoundRoutesActivity recreated = m_controller.recreate().get();
		assertEquals(View.VISIBLE, list(recreated).getVisibility());
		assertEquals(2, list(recreated).getAdapter().getCount());
		assertEquals("Автобус 12 (Вокзал)", text(row(recreated, 0), R.id.foundRouteText));
		assertEquals(1, DataProvider.getHistory().size());
		row(recreated, 0).findViewById(R.id.foundRouteMapButton).performClick();
		assertEquals(1, ((BusStop) nextStarted(recreated).getParcelableExtra("fromStop")).getStopId());

		search(DataProvider.getStopById(1), DataProvider.getStopById(7), true);
		// A recreated transfer search keeps its tab counts and the transfer tab selection. Only
		// the second search added a history entry, bringing the count to 2.
		recreated = m_controller.recreate().get();
		assertEquals("Без пересадок  [0]", recreated.getSupportActionBar().getTabAt(0).getText());
		assertEquals("С пересадкой  [2]", recreated.getSupportActionBar().getTabAt(1).getText());
		assertEquals(1, recreated.getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(View.VISIBLE, list(recreated).getVisibility());
		assertEquals("Троллейбус 3", text(row(recreated, 0), R.id.secondRouteText));
		assertEquals(2, DataProvider.getHistory().size());
	}

	@Test
	public void deprecatedRoutesGoLastAndTheRestKeepTheirOrder() throws Exception {
		FoundResult result = new FoundResult();
		// Added in the order deprecated, plain, plain, all built alike, so only the deprecated
		// mark can change their order.
		for (String name : new String[] { "10 отм.", "45", "12 (Вокзал)" })
			result.addRoute(new FoundRoute(RouteTest.route(name), 1));
		Bundle saved = new Bundle();
		saved.putParcelable(FoundRoutesActivity.FOUNDRESULT_KEY, result);
		// Null stops would otherwise end on not found, so the rows shown here come from the saved
		// result, not from a new search.
		FoundRoutesActivity activity = Robolectric.buildActivity(FoundRoutesActivity.class, intent(null, null, false)).setup(saved).get();
		// Expected order is 45, 12, 10 отм.: the two plain routes keep their insertion order and
		// the deprecated one moves to the end. Each row is prefixed with its route type name.
		assertEquals("Маршрутка 45", text(row(activity, 0), R.id.foundRouteText));
		assertEquals("Автобус 12 (Вокзал)", text(row(activity, 1), R.id.foundRouteText));
		assertEquals("Автобус 10 отм.", text(row(activity, 2), R.id.foundRouteText));
	}
}
