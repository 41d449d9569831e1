/*
 * Checks a single fresh load. The stops come back sorted by name, the route types resolve by ids 1
 * to 3, and the six routes carry pointer keys for both directions, with the cycle route having no
 * reverse list. Checkpoints are looked up between two neighbouring stops, and no connection to the
 * route database is left open afterwards.
 */
package ru.zendevia.android.Transport.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDebug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zendevia.android.Transport.TestData;

@RunWith(RobolectricTestRunner.class)
public class DataInitializerTest {

	/**
	 * Joins the pointer keys with commas so that a whole list compares as one string, such as
	 * "1_0,8_0"; an empty array gives "". ParcelTest and RouteTest reuse this helper.
	 */
	static String keys(StopPointer[] pointers) {
		List<String> keys = new ArrayList<>();
		for (StopPointer p : pointers)
			keys.add(p.getKey());
		return String.join(",", keys);
	}

	@Test
	public void freshInstallLoadsStopsTypesRoutesAndCheckpoints() throws Exception {
		TestData.load();
		Context context = RuntimeEnvironment.getApplication();

		List<String> names = new ArrayList<>();
		for (BusStop stop : DataProvider.getStops())
			names.add(stop.getStopName());
		List<String> sorted = new ArrayList<>(names);
		java.util.Collections.sort(sorted);
		assertEquals(12, names.size());
		// A sorted copy equal to the original shows that getStops returns the stops in String
		// natural order of their names.
		assertEquals(sorted, names);

		assertEquals(Arrays.asList("Автобус", "Маршрутка", "Троллейбус"), Arrays.asList(
				DataProvider.getRouteType(1).getName(), DataProvider.getRouteType(2).getName(), DataProvider.getRouteType(3).getName()));

		ArrayList<Route> routes = DataProvider.getRoutes(context);
		assertEquals(6, routes.size());
		Route route = routes.get(1);
		assertEquals("Автобус 12 (Вокзал)", route.getFullRouteName());
		assertEquals("1_0,8_0,2_0,9_0,3_0,4_0,5_0", keys(route.getDirectStops()));
		// The reverse list has 6 keys against 7 in the direct list: stop 9 is missing, and stops 5
		// and 2 appear with index 1 instead of 0.
		assertEquals("5_1,4_0,3_0,2_1,8_0,1_1", keys(route.getReverseStops()));
		assertTrue(routes.get(3).isCycle());
		// A cycle route gives an empty reverse array, not null.
		assertEquals(0, routes.get(3).getReverseStops().length);

		// Looks up the checkpoints between the first two direct stops, 1_0 and 8_0.
		CheckPoint[] points = DataProvider.getCheckPoints(context, route.getDirectStops()[0], route.getDirectStops()[1]);
		assertEquals(2, points.length);
		assertEquals(56.113, points[0].getLat(), 1e-9);
		assertEquals(47.227, points[1].getLong(), 1e-9);
		assertEquals(56.11, DataProvider.getStopById(1).getPoint().getLatitude(), 1e-6);

		// the load, the routes and the checkpoints each close the route database they opened
		String path = context.getDatabasePath(DataProvider.MARSHRUTKI_DB_NAME).getPath();
		// SQLiteDebug lists every database that is still open, so the route database path must not
		// be among them.
		for (SQLiteDebug.DbStats stats : SQLiteDebug.getDatabaseInfo().dbStats)
			assertNotEquals(path, stats.dbName);
	}
}
