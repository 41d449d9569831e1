/*
 * Tests how a route finds the stops between two stops, running along its direct or reverse list or
 * wrapping around a cycle. It also tests when two routes give a transfer, how a transfer picks its
 * change stop from the crossing points, and how it lays out its path. The route, stop and pointer
 * helpers are shared with the other data tests.
 */
package ru.zendevia.android.Transport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendevia.android.Transport.TestData;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	@Before
	public void load() throws Exception {
		TestData.load();
	}

	/**
	 * Returns the first route whose name matches exactly; an unknown name fails the test with that
	 * name as the message.
	 */
	public static Route route(String name) {
		for (Route route : DataProvider.getRoutes(RuntimeEnvironment.getApplication()))
			if (route.getRouteName().equals(name))
				return route;
		throw new AssertionError(name);
	}

	static BusStop stop(int id) {
		return DataProvider.getStopById(id);
	}

	static StopPointer pointer(String key) {
		return DataProvider.getStopPointerById(key);
	}

	private static String stops(Route route, int from, int to) {
		// getStops may return null when there is no way between the stops, and the helper passes
		// that null on.
		StopPointer[] stops = route.getStops(stop(from), stop(to));
		return stops == null ? null : DataInitializerTest.keys(stops);
	}

	@Test
	public void getStopsRidesOneListOrWrapsACycle() {
		Route bus = route("12 (Вокзал)");
		// Both end stops are included, so 8 to 4 gives 5 pointers, which matches stopsCount.
		assertEquals("8_0,2_0,9_0,3_0,4_0", stops(bus, 8, 4));
		assertEquals(5, bus.stopsCount(stop(8), stop(4)));
		// against the direct list: the reverse list
		assertEquals("4_0,3_0,2_1,8_0", stops(bus, 4, 8));
		// the reverse list lacks the start stop, so from after to finds nothing
		assertNull(stops(bus, 9, 8));
		// stopsCount gives -1 for a pair that getStops cannot join.
		assertEquals(-1, bus.stopsCount(stop(9), stop(8)));

		Route cycle = route("21");
		assertEquals("6_0,7_0,12_0", stops(cycle, 6, 12));
		assertEquals("5_1,6_0,7_0", stops(cycle, 5, 7));
		// On a cycle, 12 to 6 wraps from the end back to the start: 12_0, 5_1, 6_0.
		assertEquals("12_0,5_1,6_0", stops(cycle, 12, 6));
		// A stop that is not on the cycle at all gives null.
		assertNull(stops(cycle, 1, 7));
		assertEquals(-1, cycle.stopsCount(stop(7), stop(1)));
		assertTrue(cycle.hasStop(stop(12)));
		assertFalse(cycle.hasStop(stop(1)));
	}

	@Test
	public void getTransfersNeedsASharedStopThatIsNotOnTheWayBack() {
		// the change stops 3 and 4 are the last two stops before the end stop, and both lie on the
		// first route after its start
		assertEquals(0, route("12 (Вокзал)").getTransfers(route("45"), stop(1), stop(10)).size());
		assertEquals(0, route("40").getTransfers(route("3"), stop(8), stop(7)).size());
		// The same two routes also give no transfer when starting from stop 1.
		assertEquals(0, route("40").getTransfers(route("3"), stop(1), stop(7)).size());
	}

	@Test
	public void aTransferTakesItsChangeStopFromTheLastReachableOne() {
		// The path lengths are 5, 8 and MAX_VALUE, and MAX_VALUE marks a crossing that cannot be
		// reached.
		ArrayList<CrossStopPoint> cross = new ArrayList<>(Arrays.asList(
				new CrossStopPoint(pointer("4_0"), 5), new CrossStopPoint(pointer("5_0"), 8),
				new CrossStopPoint(pointer("6_0"), Integer.MAX_VALUE)));
		FoundTransfer transfer = new FoundTransfer(route("10 отм."), route("3"), pointer("1_0"), pointer("7_0"), cross);
		assertEquals("Университет", transfer.getTransferStopName());
		// The change stop is 5_0, the last reachable crossing, and the stop count takes its path
		// length of 8.
		assertEquals(8, transfer.getStopsCount());

		transfer = new FoundTransfer(route("10 отм."), route("3"), pointer("1_0"), pointer("7_0"),
				new ArrayList<>(Arrays.asList(new CrossStopPoint(pointer("6_0"), Integer.MAX_VALUE))));
		// When the only crossing cannot be reached, the transfer has an empty stop name and a
		// count of 0.
		assertEquals("", transfer.getTransferStopName());
		assertEquals(0, transfer.getStopsCount());
	}

	@Test
	public void aTransfersPathIsTheFirstLegToTheChangeStopThenTheSecondLeg() {
		FoundTransfer transfer = route("10 отм.").getTransfers(route("3"), stop(1), stop(7)).get(0);
		List<Object> path = transfer.getPath();
		StringBuilder keys = new StringBuilder();
		for (Object item : path)
			keys.append(item instanceof CrossStopPoint ? "*" + ((CrossStopPoint) item).getStopPointer().getKey() : ((StopPointer) item).getKey()).append(' ');
		// Eight entries: the first route runs 1_0 to 5_0, the change stop is marked with a star,
		// and the second route continues from 6_0 to 7_0.
		assertEquals("1_0 2_2 4_0 *5_0 6_0 10_0 11_0 7_0 ", keys.toString());

		// the first route never reaches this change stop
		FoundTransfer unreachable = new FoundTransfer(route("10 отм."), route("3"), pointer("1_0"), pointer("7_0"),
				new ArrayList<>(Arrays.asList(new CrossStopPoint(pointer("6_0"), 3))));
		// With a crossing at 6_0 of length 3, the path comes back empty.
		assertTrue(unreachable.getPath().isEmpty());
	}
}
