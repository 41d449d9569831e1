/*
 * Shows a bus route, a stop-to-stop segment of a route, or a found transfer on an osmdroid map,
 * all taken from the launching intent's extras. onCreate sets up the map with a default or saved
 * zoom and center. An AsyncTask then builds polylines and stop markers off the UI thread by
 * walking the stops and asking DataProvider for the check points between each consecutive pair.
 * onPostExecute attaches the lines and marker overlays and fits the view to the collected bounds
 * unless a saved view was restored. Tapping a marker opens a single popup with the stop name, and
 * onSaveInstanceState stores zoom and center for recreation.
 */
package ru.zendevia.android.Transport;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.CheckPoint;
import ru.zendevia.android.Transport.data.CrossStopPoint;
import ru.zendevia.android.Transport.data.CustomMapView;
import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.FoundTransfer;
import ru.zendevia.android.Transport.data.OnBeforeDownListener;
import ru.zendevia.android.Transport.data.Route;
import ru.zendevia.android.Transport.data.StopPointer;

public class MapActivity extends Activity
{
	public static final String ROUTE_KEY = "route";
	public static final String TRANSFER_KEY = "transfer";
	/**
	 * Factor applied to both span deltas before zoomToSpan, so a latitude span of 20000
	 * microdegrees is requested as 20600.
	 */
	private static final double SPAN_COEFF = 1.03;
	/**
	 * Extras keys for the optional segment bounds; they are read only when a route extra is also
	 * present.
	 */
	protected static final String FROM_STOP_KEY = "fromStop";
	protected static final String TO_STOP_KEY = "toStop";
	private CustomMapView m_mapView;
	/**
	 * Plain stop markers, filled on the background thread and turned into one overlay in
	 * onPostExecute.
	 */
	private ArrayList<OverlayItem> m_items = new ArrayList<OverlayItem>();
	/**
	 * Markers for the transfer's cross stops, kept apart so they get their own icon.
	 */
	private ArrayList<OverlayItem> m_crossItems = new ArrayList<OverlayItem>();
	private IMapController m_mapController;
	/**
	 * Defaults used until route bounds are known; replaced by saved values when the activity is
	 * recreated.
	 */
	private double m_zoom = 15;
	private GeoPoint m_center = BusStop.GeoPointFromLonLat(47.250298, 56.146233);
	private Route m_route;
	private BusStop m_from;
	private BusStop m_to;
	private FoundTransfer m_transfer;
	private Polyline m_pathLine;
	/**
	 * Created only for a transfer; it carries the part of the path from the first cross stop
	 * onward.
	 */
	private Polyline m_secondPathLine;
	private static final String ZOOM_KEY = "savedZoom";
	private static final String CENTER_KEY = "savedCenter";
	/**
	 * Set when the value came from savedInstanceState, so onPostExecute keeps the restored view
	 * instead of refitting to the path.
	 */
	private boolean m_hasSavedZoom;
	private boolean m_hasSavedCenter;
	/**
	 * The stop popup currently attached to the map, if any; at most one is attached at a time.
	 */
	private View m_prevView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		Configuration.getInstance().setUserAgentValue("ru.zendevia.android.Transport");
		Bundle extras = getIntent().getExtras();
		Parcelable route = extras.getParcelable(ROUTE_KEY);
		if (route != null)
		{
			m_route = (Route)route;
			// Segment bounds are honoured only alongside a route, and drawRoutePart is used only
			// when both of them are present.
			m_from = extras.getParcelable(FROM_STOP_KEY);
			m_to = extras.getParcelable(TO_STOP_KEY);
		}
		Parcelable trans = extras.getParcelable(TRANSFER_KEY);
		if (trans != null)
		{
			m_transfer = extras.getParcelable(TRANSFER_KEY);
		}
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(ZOOM_KEY))
			{
				m_zoom = savedInstanceState.getDouble(ZOOM_KEY);
				m_hasSavedZoom = true;
			}
			if (savedInstanceState.containsKey(CENTER_KEY))
			{
				double[] center = savedInstanceState.getDoubleArray(CENTER_KEY);
				// The center is stored as [longitude, latitude], the same order
				// onSaveInstanceState writes.
				m_center = BusStop.GeoPointFromLonLat(center[0], center[1]);
				m_hasSavedCenter = true;
			}
		}
		if (m_route != null)
		{
			((TextView)findViewById(R.id.mapTextView)).setText(m_route.getFullRouteName());
		}
		// When both a route and a transfer are given, the transfer name overwrites the route name.
		if (m_transfer != null)
		{
			((TextView)findViewById(R.id.mapTextView)).setText(m_transfer.getTransferName());
		}
		m_mapView = (CustomMapView)findViewById(R.id.mapview);
		m_mapView.setTileSource(TileSourceFactory.MAPNIK);
		m_mapView.setBuiltInZoomControls(true);
		// Drops the open popup whenever the map view fires its before-down callback.
		m_mapView.setOnBeforeDownListener(new OnBeforeDownListener()
		{
			@Override
			public void onBeforeDown()
			{
				if (m_prevView != null)
				{
					m_mapView.removeView(m_prevView);
					m_prevView = null;
				}
			}
		});
		m_mapView.setMultiTouchControls(true);
		m_mapController = m_mapView.getController();
		// Zoom and center are applied now so the map is positioned while the task is still
		// building the path.
		m_mapView.getController().setZoom(m_zoom);
		m_mapController.setCenter(m_center);
		m_pathLine = new Polyline();
		m_pathLine.setColor(0xff);
		if (m_transfer != null)
		{
			m_secondPathLine = new Polyline();
			m_secondPathLine.setColor(0x8811);
		}
		// Building lines and markers needs a check-point lookup per pair of stops, so it runs in
		// doInBackground; the polylines and item lists reach the map only in onPostExecute, once
		// they are complete.
		new AsyncTask<Object, Object, Object>()
		{
			// Shadows the activity's m_center: it holds the bounds center computed by the draw
			// methods, and onPostExecute centers on it.
			private GeoPoint m_center;
			private int m_spanLatDelta;
			private int m_spanLngDelta;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object... params)
			{
				if (m_route != null)
				{
					if (m_from != null && m_to != null)
					{
						drawRoutePart(m_pathLine, m_items, m_route, m_from, m_to);
					}
					else
					{
						drawRoute(m_pathLine, m_items, m_route);
					}
				}
				if (m_transfer != null)
				{
					drawTransfer(m_pathLine, m_secondPathLine, m_items, m_crossItems, m_transfer);
				}
				return null;
			}

			private void drawRoute(Polyline pathLine, ArrayList<OverlayItem> items, Route route)
			{
				ArrayList<StopPointer> addedStops = new ArrayList<StopPointer>();
				StopPointer[] direct = route.getDirectStops();
				// Bounds are tracked as E6 microdegree ints, starting from the opposite extremes
				// so that the first stop sets all four.
				int maxLat = -90 * 1000000;
				int minLng = 180 * 1000000;
				int minLat = 90 * 1000000;
				int maxLng = -180 * 1000000;
				// Check points toward the next stop are appended whether or not the current stop
				// is empty.
				for (int i = 0; i < direct.length; ++i)
				{
					if (!direct[i].isEmpty())
					{
						GeoPoint point = direct[i].getPoint();
						maxLat = Math.max(maxLat, point.getLatitudeE6());
						minLng = Math.min(minLng, point.getLongitudeE6());
						minLat = Math.min(minLat, point.getLatitudeE6());
						maxLng = Math.max(maxLng, point.getLongitudeE6());
						pathLine.addPoint(point);
						OverlayItem stopItem = new OverlayItem(
								direct[i].getStopName(), "", point);
						stopItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
						items.add(stopItem);
						addedStops.add(direct[i]);
					}
					if (i < direct.length - 1)
					{
						addPath(pathLine, direct[i], direct[i + 1]);
					}
				}
				// Reverse stops go onto the same polyline after the direct ones, so one line
				// covers both directions; a stop already marked in the direct run gets no second
				// marker, matched through indexOf and thus equals.
				StopPointer[] reverse = route.getReverseStops();
				for (int i = 0; i < reverse.length; ++i)
				{
					if (!reverse[i].isEmpty())
					{
						GeoPoint point = reverse[i].getPoint();
						maxLat = Math.max(maxLat, point.getLatitudeE6());
						minLng = Math.min(minLng, point.getLongitudeE6());
						minLat = Math.min(minLat, point.getLatitudeE6());
						maxLng = Math.max(maxLng, point.getLongitudeE6());
						pathLine.addPoint(point);
						if (addedStops.indexOf(reverse[i]) < 0)
						{
							OverlayItem stopItem = new OverlayItem(
									reverse[i].getStopName(), "", point);
							stopItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
							items.add(stopItem);
							addedStops.add(reverse[i]);
						}
					}
					if (i < reverse.length - 1)
					{
						addPath(pathLine, reverse[i], reverse[i + 1]);
					}
				}
				// Center and span are replaced only when none of the four extremes is zero.
				// Example: latitudes 56140000 and 56160000 give a center latitude of 56150000 and
				// a latitude span of 20000.
				if (minLng != 0 && maxLng != 0 && maxLat != 0 && minLat != 0)
				{
					m_center = new GeoPoint((maxLat + minLat) / 2, (minLng + maxLng) / 2);
					m_spanLatDelta = Math.abs(maxLat - minLat);
					m_spanLngDelta = Math.abs(maxLng - minLng);
				}
			}

			// Works like drawRoute, but over the single stop sequence Route.getStops returns for
			// the from/to pair, with no reverse stops and no marker de-duplication.
			private void drawRoutePart(Polyline pathLine, ArrayList<OverlayItem> items, Route route, BusStop from, BusStop to)
			{
				StopPointer[] direct = route.getStops(from, to);
				int maxLat = -90 * 1000000;
				int minLng = 180 * 1000000;
				int minLat = 90 * 1000000;
				int maxLng = -180 * 1000000;
				for (int i = 0; i < direct.length; ++i)
				{
					if (!direct[i].isEmpty())
					{
						GeoPoint point = direct[i].getPoint();
						maxLat = Math.max(maxLat, point.getLatitudeE6());
						minLng = Math.min(minLng, point.getLongitudeE6());
						minLat = Math.min(minLat, point.getLatitudeE6());
						maxLng = Math.max(maxLng, point.getLongitudeE6());
						pathLine.addPoint(point);
						OverlayItem stopItem = new OverlayItem(
								direct[i].getStopName(), "", point);
						stopItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
						items.add(stopItem);
					}
					if (i < direct.length - 1)
					{
						addPath(pathLine, direct[i], direct[i + 1]);
					}
				}
				if (minLng != 0 && maxLng != 0 && maxLat != 0 && minLat != 0)
				{
					m_center = new GeoPoint((maxLat + minLat) / 2, (minLng + maxLng) / 2);
					m_spanLatDelta = Math.abs(maxLat - minLat);
					m_spanLngDelta = Math.abs(maxLng - minLng);
				}
			}

			// The path mixes StopPointer entries with CrossStopPoint wrappers. Everything before
			// the first cross stop goes onto pathLine, the first cross stop onto both lines so
			// they join, and everything after it onto pathLine2. Example: [A, B, X, C] puts A, B
			// and X, with the A-B and B-X check points, on pathLine, and puts X and C, with the
			// X-C check points, on pathLine2.
			private void drawTransfer(Polyline pathLine, Polyline pathLine2, ArrayList<OverlayItem> items, ArrayList<OverlayItem> crossItems, FoundTransfer transfer)
			{
				@SuppressWarnings("rawtypes")
				List list = transfer.getPath();
				int maxLat = -90 * 1000000;
				int minLng = 180 * 1000000;
				int minLat = 90 * 1000000;
				int maxLng = -180 * 1000000;
				boolean cross = false;
				for (int i = 0; i < list.size(); ++i)
				{
					boolean firstStop = false;
					boolean crossStop = false;
					StopPointer stop = null;
					if (list.get(i) instanceof StopPointer)
					{
						stop = (StopPointer)list.get(i);
					}
					else
					{
						// Only the first cross stop flips cross; once set, it stays set for the
						// rest of the path.
						if (!cross)
						{
							cross = true;
							firstStop = true;
						}
						stop = ((CrossStopPoint)list.get(i)).getStopPointer();
						crossStop = true;
					}
					if (!stop.isEmpty())
					{
						GeoPoint point = stop.getPoint();
						maxLat = Math.max(maxLat, point.getLatitudeE6());
						minLng = Math.min(minLng, point.getLongitudeE6());
						minLat = Math.min(minLat, point.getLatitudeE6());
						maxLng = Math.max(maxLng, point.getLongitudeE6());
						if (!cross || firstStop)
						{
							pathLine.addPoint(point);
						}
						if (cross)
						{
							pathLine2.addPoint(point);
						}
						OverlayItem stopItem = new OverlayItem(
								stop.getStopName(), "", point);
						stopItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
						// Cross stops are collected separately so that onPostExecute can give them
						// the cross marker icon.
						if (crossStop)
						{
							crossItems.add(stopItem);
						}
						else
						{
							items.add(stopItem);
						}
					}
					if (i < list.size() - 1)
					{
						StopPointer next;
						// The next element may be of either kind, so it is unwrapped the same way
						// before its check points are fetched.
						if (list.get(i + 1) instanceof StopPointer)
						{
							next = (StopPointer)list.get(i + 1);
						}
						else
						{
							next = ((CrossStopPoint)list.get(i + 1)).getStopPointer();
						}
						if (cross)
						{
							addPath(pathLine2, stop, next);
						}
						else
						{
							addPath(pathLine, stop, next);
						}
					}
				}
				if (minLng != 0 && maxLng != 0 && maxLat != 0 && minLat != 0)
				{
					m_center = new GeoPoint((maxLat + minLat) / 2, (minLng + maxLng) / 2);
					m_spanLatDelta = Math.abs(maxLat - minLat);
					m_spanLngDelta = Math.abs(maxLng - minLng);
				}
			}

			@Override
			protected void onPostExecute(Object result)
			{
				super.onPostExecute(result);
				// Lines and markers are added only if at least one plain stop marker was produced;
				// the progress bar is hidden either way.
				if (m_items.size() > 0)
				{
					// Alpha is out of 255, so the second line is drawn more opaque than the first.
					m_pathLine.getPaint().setAlpha(140);
					m_pathLine.getPaint().setStrokeWidth(6);
					m_mapView.getOverlayManager().add(m_pathLine);
					if (m_secondPathLine != null)
					{
						m_secondPathLine.getPaint().setAlpha(200);
						m_secondPathLine.getPaint().setStrokeWidth(6);
						m_mapView.getOverlayManager().add(m_secondPathLine);
					}
					// Marker overlays are added after the lines, so they are drawn over them.
					m_mapView.getOverlayManager().add(createOverlay(m_items, R.drawable.marker_stop));
					if (m_crossItems.size() > 0)
					{
						m_mapView.getOverlayManager().add(createOverlay(m_crossItems, R.drawable.marker_cross_stop));
					}
					if (!m_hasSavedCenter)
					{
						m_mapController.setCenter(m_center);
					}
					if (!m_hasSavedZoom)
					{
						// Spans are E6 values scaled by SPAN_COEFF and truncated to int.
						m_mapController.zoomToSpan((int)(SPAN_COEFF * m_spanLatDelta), (int)(SPAN_COEFF * m_spanLngDelta));
					}
				}
				((ProgressBar)findViewById(R.id.mapProgressBar)).setVisibility(ProgressBar.INVISIBLE);
			}

			// Builds an icon overlay that shares one drawable across all given items. A tap shows
			// the stop's title in a popup whose bottom center sits on the stop's point.
			private ItemizedIconOverlay<OverlayItem> createOverlay(ArrayList<OverlayItem> items, int drawableId)
			{
				return new ItemizedIconOverlay<OverlayItem>(items,
						getResources().getDrawable(drawableId),
						new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
						{
							public boolean onItemSingleTapUp(final int index, final OverlayItem item)
							{
								if (item == null)
								{
									return false;
								}
								// всегда только одного
								if (m_prevView != null)
								{
									m_mapView.removeView(m_prevView);
									m_prevView = null;
								}
								View v = getLayoutInflater().inflate(R.layout.map_popup, m_mapView, false);
								((TextView)v.findViewById(R.id.popupTextView)).setText(item.getTitle());
								MapView.LayoutParams params = new MapView.LayoutParams(
										MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
										item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
								m_mapView.addView(v, params);
								m_prevView = v;
								// Returning true marks the tap as handled.
								return true;
							}

							public boolean onItemLongPress(final int index, final OverlayItem item)
							{
								// Long presses are not handled, which leaves them to the map.
								return false;
							}
						}, null);
			}

			// Appends, in order, the intermediate check points DataProvider returns for the pair
			// begin to end; the stop points themselves are added by the callers.
			private void addPath(Polyline pathLine, StopPointer begin, StopPointer end)
			{
				CheckPoint[] points = DataProvider.getCheckPoints(MapActivity.this, begin, end);
				for (int i = 0; i < points.length; ++i)
				{
					pathLine.addPoint(points[i].getPoint());
				}
			}
		}.execute(null, null, null);
	}

	@Override
	protected void onPause()
	{
		DataProvider.closeDb();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// onCreate restores the saved zoom and the [longitude, latitude] center, and their
		// presence also stops the automatic fit to the path.
		outState.putDouble(ZOOM_KEY, m_mapView.getZoomLevelDouble());
		outState.putDoubleArray(CENTER_KEY, new double[]{m_mapView.getMapCenter().getLongitude(), m_mapView.getMapCenter().getLatitude()});
		super.onSaveInstanceState(outState);
	}
}
