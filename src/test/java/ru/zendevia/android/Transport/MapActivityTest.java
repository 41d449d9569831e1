/*
 * Robolectric tests that open MapActivity with a single found route, a transfer, or a whole route
 * from its stops menu. Each waits until the progress bar hides, then inspects the osmdroid
 * MapView's overlays in the order they were added. Polylines carry the drawn path and
 * ItemizedIconOverlay items are stop markers. Motion events built at a marker's projected pixel
 * drive the tap popup. The controller is kept so the first test can recreate the activity and
 * check that the map position survives.
 */
package ru.zendevia.android.Transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.FoundTransfer;
import ru.zendevia.android.Transport.data.RouteTest;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

	private ActivityController<MapActivity> m_controller;

	@Before
	public void load() throws Exception {
		TestData.load();
	}

	private MapActivity show(Intent intent) throws InterruptedException {
		m_controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		final MapActivity activity = m_controller.get();
		// Loading runs in the background, so overlays are read only after the activity hides its
		// progress bar.
		TestData.await(() -> activity.findViewById(R.id.mapProgressBar).getVisibility() == View.INVISIBLE);
		return activity;
	}

	static MapView map(android.app.Activity activity, int id) {
		return (MapView) activity.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	static <T extends Overlay> List<T> overlays(MapView map, Class<T> type) {
		// Keeps the map's overlay order, so index 0 is the first overlay of that type the activity
		// added.
		List<T> found = new ArrayList<>();
		for (Overlay overlay : map.getOverlays())
			if (type.isInstance(overlay))
				found.add((T) overlay);
		return found;
	}

	static MotionEvent event(int action, MapView map, GeoPoint point) {
		// Projects the geographic point to pixels with the map's current projection, so the event
		// lands where the marker is drawn. Down time and event time are the same instant.
		Point pixel = map.getProjection().toPixels(point, null);
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, pixel.x, pixel.y, 0);
	}

	private static String title(MapActivity activity) {
		return ((TextView) activity.findViewById(R.id.mapTextView)).getText().toString();
	}

	@Test
	public void aFoundRoutesPartIsOneLineThroughItsStopsAndCheckpointsWithAMarkerEach() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
		intent.putExtra("route", RouteTest.route("12 (Вокзал)"));
		intent.putExtra("fromStop", DataProvider.getStopById(1));
		intent.putExtra("toStop", DataProvider.getStopById(5));
		MapActivity activity = show(intent);
		assertEquals("Автобус 12 (Вокзал)", title(activity));
		MapView map = map(activity, R.id.mapview);
		List<Polyline> lines = overlays(map, Polyline.class);
		assertEquals(1, lines.size());
		List<GeoPoint> points = lines.get(0).getPoints();
		// For stops 1 to 5 on this route the line has 10 points, stops and checkpoints together,
		// while only the 7 stops get markers.
		assertEquals(10, points.size());
		assertEquals(56.11, points.get(0).getLatitude(), 1e-6);
		assertEquals(56.113, points.get(1).getLatitude(), 1e-6);
		assertEquals(56.145, points.get(9).getLatitude(), 1e-6);
		ItemizedIconOverlay<?> markers = overlays(map, ItemizedIconOverlay.class).get(0);
		assertEquals(7, markers.size());
		// The centre latitude 56.1275 is the midpoint of the line's first and last points, (56.11
		// + 56.145) / 2. A zoom below 15 is expected for this stretch.
		assertEquals(56.1275, map.getMapCenter().getLatitude(), 1e-3);
		assertEquals(47.26, map.getMapCenter().getLongitude(), 1e-3);
		assertTrue(map.getZoomLevelDouble() < 15);

		// a tap on a marker shows its name; a touch on the map closes it
		GeoPoint school = (GeoPoint) markers.getItem(1).getPoint();
		// A confirmed tap at the marker's pixel is consumed and adds one popup view, holding the
		// stop's name, as a child of the MapView. A later touch down removes it.
		assertTrue(markers.onSingleTapConfirmed(event(MotionEvent.ACTION_UP, map, school), map));
		assertEquals(1, map.getChildCount());
		assertEquals("Школа", ((TextView) map.getChildAt(0).findViewById(R.id.popupTextView)).getText().toString());
		map.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, map, school));
		assertEquals(0, map.getChildCount());

		map.getController().setZoom(13.0);
		map.getController().setCenter(school);
		// Zoom 13 and the marker's latitude 56.12 must come back after recreation.
		MapActivity recreated = m_controller.recreate().get();
		map = map(recreated, R.id.mapview);
		assertEquals(13.0, map.getZoomLevelDouble(), 1e-6);
		assertEquals(56.12, map.getMapCenter().getLatitude(), 1e-5);
	}

	@Test
	public void aTransferIsTwoLegsMeetingAtTheChangeStopWhichHasItsOwnMarkers() throws Exception {
		// Takes the first transfer between route 10 отм. and route 3 for stops 1 to 7, the same
		// option the found-routes test opens first.
		FoundTransfer transfer = RouteTest.route("10 отм.").getTransfers(RouteTest.route("3"), DataProvider.getStopById(1), DataProvider.getStopById(7)).get(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class);
		intent.putExtra(MapActivity.TRANSFER_KEY, transfer);
		MapActivity activity = show(intent);
		assertEquals("Автобус 10 отм. - Троллейбус 3", title(activity));
		MapView map = map(activity, R.id.mapview);
		List<Polyline> lines = overlays(map, Polyline.class);
		assertEquals(2, lines.size());
		List<GeoPoint> first = lines.get(0).getPoints();
		List<GeoPoint> second = lines.get(1).getPoints();
		assertEquals(4, first.size());
		assertEquals(8, second.size());
		// The legs have 4 and 8 points and share their joining point at latitude 56.145. The
		// second marker overlay holds just one stop, Университет.
		assertEquals(first.get(3), second.get(0));
		assertEquals(56.145, second.get(0).getLatitude(), 1e-6);
		List<ItemizedIconOverlay> markers = overlays(map, ItemizedIconOverlay.class);
		assertEquals(7, markers.get(0).size());
		assertEquals(1, markers.get(1).size());
		assertEquals("Университет", ((ItemizedIconOverlay<?>) markers.get(1)).getItem(0).getTitle());
	}

	@Test
	public void aWholeRouteFromItsStopsMenuDrawsBothDirectionsAndMarksEachStopOnce() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowRouteStopsActivity.class);
		intent.putExtra("route", RouteTest.route("3"));
		ShowRouteStopsActivity stops = Robolectric.buildActivity(ShowRouteStopsActivity.class, intent).setup().get();
		// The menu item on the stops screen opens the map for the whole route, with no stops
		// given.
		shadowOf(stops).clickMenuItem(R.id.action_route_on_map);
		MapActivity activity = show(shadowOf(stops).getNextStartedActivity());
		assertEquals("Троллейбус 3", title(activity));
		MapView map = map(activity, R.id.mapview);
		// Both directions give 13 points in one line, but each of the route's five stops has
		// exactly one marker.
		assertEquals(13, overlays(map, Polyline.class).get(0).getPoints().size());
		assertEquals(5, overlays(map, ItemizedIconOverlay.class).get(0).size());
	}
}
