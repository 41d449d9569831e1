/*
 * Sends routes, stops, search results and history records through an android.os.Parcel and checks
 * that their fields survive the trip. Stops are written both before and after their point has been
 * read, and history records come back with their stops resolved from the loaded data.
 */
package ru.zendevia.android.Transport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zendevia.android.Transport.TestData;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

	@Before
	public void load() throws Exception {
		TestData.load();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Parcelable> T roundTrip(T value) {
		Parcel parcel = Parcel.obtain();
		// writeParcelable also writes the class name, which readParcelable uses with the given
		// class loader to build the object again.
		parcel.writeParcelable(value, 0);
		// The read must start from the beginning; without rewinding, it would begin at the end of
		// the data just written.
		parcel.setDataPosition(0);
		T read = (T) parcel.readParcelable(ParcelTest.class.getClassLoader());
		parcel.recycle();
		return read;
	}

	@Test
	public void routesAndStopsKeepTheirFieldsAndCodedPoints() {
		Route route = roundTrip(RouteTest.route("12 (Вокзал)"));
		assertEquals("Автобус 12 (Вокзал)", route.getFullRouteName());
		assertEquals("1_0,8_0,2_0,9_0,3_0,4_0,5_0", DataInitializerTest.keys(route.getDirectStops()));
		assertEquals("5_1,4_0,3_0,2_1,8_0,1_1", DataInitializerTest.keys(route.getReverseStops()));
		assertTrue(roundTrip(RouteTest.route("21")).isCycle());

		// one stop's point not yet decoded, another's decoded before it is written
		BusStop coded = roundTrip(DataProvider.getStopById(3));
		BusStop decoded = DataProvider.getStopById(5);
		decoded.getPoint1();
		decoded = roundTrip(decoded);
		assertEquals("Рынок", coded.getStopName());
		assertEquals(56.134, coded.getPoint().getLatitude(), 1e-6);
		assertEquals(47.3008, decoded.getPoint1().getLongitude(), 1e-6);
		assertTrue(decoded.isEmpty2());
	}

	@Test
	public void aFoundResultKeepsItsRoutesAndTransfers() {
		FoundResult result = new FoundResult();
		result.addRoute(new FoundRoute(RouteTest.route("45"), 2));
		// Adds the transfers from route 12 to route 3 between stops 1 and 7, so the result holds
		// both direct and transfer lists.
		result.addAllTransfers(RouteTest.route("12 (Вокзал)").getTransfers(RouteTest.route("3"), RouteTest.stop(1), RouteTest.stop(7)));
		result = roundTrip(result);
		assertEquals("45", result.getDirect().get(0).Rt.getRouteName());
		assertEquals(2, result.getDirect().get(0).StopsCount);
		FoundTransfer transfer = result.getTransfer().get(0);
		assertEquals("Автобус 12 (Вокзал) - Троллейбус 3", transfer.getTransferName());
		assertEquals("Вокзал", transfer.getFromStopName());
		assertEquals("Стадион", transfer.getToStopName());
		assertEquals("Университет", transfer.getTransferStopName());
		assertEquals(10, transfer.getStopsCount());
		assertEquals(10, transfer.getCrossStops().get(0).getPathLength());
		// The path has 11 items, as against a stop count of 10.
		assertEquals(11, transfer.getPath().size());
	}

	@Test
	public void aHistoryRecordKeepsItsSearch() {
		// The record stores stop ids 3 and 7, and after the read it resolves them to named stops
		// through the loaded data.
		HistoryRecord record = roundTrip(new HistoryRecord(4, new Date(5000), 3, 7, true));
		assertEquals(5000, record.getDateLong());
		assertEquals("Рынок", record.getFromStop().getStopName());
		assertEquals("Стадион", record.getToStop().getStopName());
		assertTrue(record.hasTransfer());
	}
}
