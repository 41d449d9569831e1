/*
 * Tests the map tab of the stops list screen under Robolectric. Each test loads fresh data,
 * selects navigation item 1 to show the map, and then polls the main looper until the two
 * ItemizedIconOverlay layers hold the expected counts. The first layer holds group boxes and the
 * second holds stop pins. The tests cover tapping a box, tapping a pin to pick its stop as the
 * activity result, restoring zoom and centre after recreation, redraws cut short by further zooms
 * or a tab switch, and the grid that groups are built on, which is read from private activity
 * fields by reflection.
 */
package ru.zendevia.android.Transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.BusStopOverlayItem;
import ru.zendevia.android.Transport.data.GroupMarkerDrawable;
import ru.zendevia.android.Transport.data.StopPointer;
import ru.zendevia.android.Transport.data.StopsGroup;

@RunWith(RobolectricTestRunner.class)
public class StopsListActivityTest {

	@Before
	public void load() throws Exception {
		// The activity reads the loaded stops when it builds its map, and the load also clears
		// static state that an earlier test in the same sandbox left behind.
		TestData.load();
	}

	/**
	 * Returns 0 when the overlay at that index does not exist yet, so a poll made before the map
	 * adds its overlays reads as empty instead of throwing.
	 */
	private static int size(MapView map, int index) {
		List<ItemizedIconOverlay> overlays = MapActivityTest.overlays(map, ItemizedIconOverlay.class);
		return overlays.size() > index ? overlays.get(index).size() : 0;
	}

	/** Waits for the stop map to be drawn, with the given count of group boxes and pins. */
	private static void awaitDrawn(final MapView map, final int groups, final int pins) throws InterruptedException {
		// Both counts must match at the same poll; for example (2, 2) at the opening zoom, or (0,
		// 16) once zoomed far enough that no box is left.
		TestData.await(() -> size(map, 0) == groups && size(map, 1) == pins);
	}

	private static MapView openMap(StopsListActivity activity) throws InterruptedException {
		// Index 1 is the map tab and index 0 is the other tab, which the redraw test switches to
		// and back from.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		return MapActivityTest.map(activity, R.id.stopsMapView);
	}

	@Test
	public void theStopMapGroupsStopsZoomsIntoABoxAndAPinsPopupPicksItsStop() throws Exception {
		StopsListActivity activity = Robolectric.setupActivity(StopsListActivity.class);
		MapView map = openMap(activity);
		// The titles 9 and 5 plus the 2 loose pins add up to 16, the pin count seen once the boxes
		// break up at zoom 14.
		awaitDrawn(map, 2, 2);
		ItemizedIconOverlay<?> groups = MapActivityTest.overlays(map, ItemizedIconOverlay.class).get(0);
		assertEquals("9", groups.getItem(0).getTitle());
		assertEquals("5", groups.getItem(1).getTitle());
		OverlayItem box = groups.getItem(1);
		// The box's centre is read before the tap, because the tap moves the map.
		GeoPoint center = (GeoPoint) ((GroupMarkerDrawable) box.getDrawable()).getCenter();
		MotionEvent tap = MapActivityTest.event(MotionEvent.ACTION_UP, map, (GeoPoint) box.getPoint());
		// Moving the tap 5 pixels off the box's anchor checks that a tap anywhere on the box still
		// counts as a hit.
		tap.offsetLocation(5, 5);
		assertTrue(groups.onSingleTapConfirmed(tap, map));
		// The zoom is set at once, but the pan is animated, so two seconds of main looper time run
		// before the centre is checked to within 1e-3 degrees.
		assertEquals(12, map.getZoomLevel());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(center.getLatitude(), map.getMapCenter().getLatitude(), 1e-3);
		assertEquals(center.getLongitude(), map.getMapCenter().getLongitude(), 1e-3);

		map.getController().setZoom(14.0);
		awaitDrawn(map, 0, 16);
		ItemizedIconOverlay<?> pins = MapActivityTest.overlays(map, ItemizedIconOverlay.class).get(1);
		BusStopOverlayItem pin = (BusStopOverlayItem) pins.getItem(5);
		// Centring on the pin keeps the tap's screen point inside the view.
		map.getController().setCenter(pin.getPoint());
		assertTrue(pins.onSingleTapConfirmed(MapActivityTest.event(MotionEvent.ACTION_UP, map, (GeoPoint) pin.getPoint()), map));
		// The popup is the map's first child view, and its text is the pin's title.
		assertEquals(pin.getTitle(), ((TextView) map.getChildAt(0).findViewById(R.id.popupTextView)).getText().toString());
		map.getChildAt(0).findViewById(R.id.buttonSelectStop).performClick();
		assertTrue(activity.isFinishing());
		BusStop picked = shadowOf(activity).getResultIntent().getParcelableExtra(StopsListActivity.RESULT_STOP_KEY);
		// Stop ids are compared because the result comes back through a Parcel as a separate
		// object.
		assertEquals(pin.getStop().getStopId(), picked.getStopId());
	}

	@Test
	public void aRecreatedScreenInMapModeComesBackAtTheSavedZoomAndCentre() throws Exception {
		// The controller is kept so that recreate can destroy the activity and rebuild it from
		// saved state.
		ActivityController<StopsListActivity> controller = Robolectric.buildActivity(StopsListActivity.class).setup();
		MapView map = openMap(controller.get());
		awaitDrawn(map, 2, 2);
		map.getController().setZoom(14.0);
		map.getController().setCenter(new GeoPoint(56.13, 47.26));
		awaitDrawn(map, 0, 16);

		StopsListActivity recreated = controller.recreate().get();
		// Gives the rebuilt activity 300 ms of main looper time before its selected tab is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The map tab comes back selected, so the map is fetched directly without calling openMap.
		assertEquals(1, recreated.getSupportActionBar().getSelectedNavigationIndex());
		map = MapActivityTest.map(recreated, R.id.stopsMapView);
		awaitDrawn(map, 0, 16);
		assertEquals(14, map.getZoomLevel());
		// The saved centre must come back to within 5e-4 degrees of 56.13, 47.26.
		assertEquals(56.13, map.getMapCenter().getLatitude(), 5e-4);
		assertEquals(47.26, map.getMapCenter().getLongitude(), 5e-4);
	}

	@Test
	public void aRedrawCutShortByAnotherZoomOrATabSwitchStillEndsWithThePinsShown() throws Exception {
		StopsListActivity activity = Robolectric.setupActivity(StopsListActivity.class);
		MapView map = openMap(activity);
		awaitDrawn(map, 2, 2);
		// a pinch past the group level fires two zooms before the first redraw ends
		map.getController().setZoom(14.0);
		// No looper run separates the two zooms, so the second one starts while the first redraw
		// is still pending.
		map.getController().setZoom(15.0);
		awaitDrawn(map, 0, 16);
		// a tab switch cuts short the redraw for the zoom that was drawn last
		map.getController().setZoom(12.0);
		map.getController().setZoom(15.0);
		activity.getSupportActionBar().setSelectedNavigationItem(0);
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		awaitDrawn(map, 0, 16);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object owner, String name) throws Exception {
		// Only fields declared on StopsListActivity itself can be found, not fields inherited from
		// a superclass.
		Field field = StopsListActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	@Test
	public void groupsHoldTheStopsOfOneCellInBandsNorthToSouthAndGroupsWestToEast() throws Exception {
		final StopsListActivity activity = Robolectric.setupActivity(StopsListActivity.class);
		MapView map = openMap(activity);
		awaitDrawn(map, 2, 2);
		map.getController().setZoom(12.0);
		// A null m_task together with m_oldZoom 12 means no redraw is running and the last
		// finished one was for zoom 12, so the group lists read next are settled.
		TestData.await(() -> {
			try {
				return field(activity, "m_task") == null && (Integer) field(activity, "m_oldZoom") == 12;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		List<List<StopsGroup>> bands = field(activity, "m_stopsGroups");
		int stepLat = field(activity, "m_stepLat");
		int stepLon = field(activity, "m_stepLon");
		int pointers = 0;
		int groups = 0;
		// The band tops start at MAX_VALUE so the first band passes the check; after that, each
		// band's top latitude must be strictly below the one before it.
		int top = Integer.MAX_VALUE;
		for (List<StopsGroup> band : bands) {
			assertTrue(band.get(0).getLeftTopPoint().getLatitudeE6() < top);
			top = band.get(0).getLeftTopPoint().getLatitudeE6();
			int left = Integer.MIN_VALUE;
			for (StopsGroup group : band) {
				assertEquals(top, group.getLeftTopPoint().getLatitudeE6());
				assertTrue(group.getLeftTopPoint().getLongitudeE6() > left);
				left = group.getLeftTopPoint().getLongitudeE6();
				for (StopPointer pointer : group.getPointers()) {
					GeoPoint point = pointer.getPoint();
					// A cell includes its top edge and excludes its bottom edge; with top 56130000
					// and stepLat 10000, latitudes 56120001 through 56130000 belong to it.
					assertTrue(point.getLatitudeE6() <= top && point.getLatitudeE6() > top - stepLat);
					// Longitudes are the other way round, including the left edge and excluding
					// the right edge: [left, left + stepLon).
					assertTrue(point.getLongitudeE6() >= left && point.getLongitudeE6() < left + stepLon);
					pointers++;
				}
				groups++;
			}
		}
		// The pointers in all the groups together add up to the same 16 that the pin layer shows.
		assertEquals(16, pointers);
		assertTrue(bands.size() > 2);
		// At least one band must hold more than one group, so the west-to-east order is actually
		// tested.
		assertTrue(groups > bands.size());
	}
}
