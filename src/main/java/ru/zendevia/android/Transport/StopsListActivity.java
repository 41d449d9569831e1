/*
 * Lets the user pick a bus stop from either a plain list tab or an osmdroid map tab, and finishes
 * with the chosen stop in the result intent. On the map, stops are bucketed into a grid of cells
 * anchored at a fixed point and sized from the visible area, so a cell holding several stops draws
 * as one count marker; above a set zoom, each stop point is drawn separately. Each zoom change
 * cancels any running StopsTask, records the new zoom and starts another task. Its pre-step
 * measures the view, its background step groups the stops and its post-step draws them. Groupings
 * are cached by zoom, and the single popup shown over the map is tracked in shared state.
 */
package ru.zendevia.android.Transport;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.BusStopOverlayItem;
import ru.zendevia.android.Transport.data.CustomMapView;
import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.GroupMarkerDrawable;
import ru.zendevia.android.Transport.data.OnBeforeDownListener;
import ru.zendevia.android.Transport.data.StopPointer;
import ru.zendevia.android.Transport.data.StopsGroup;
import ru.zendevia.android.Transport.data.StopsTask;

public class StopsListActivity
    extends ActionBarActivity
    implements ActionBar.TabListener
{
    /**
     * The popup currently shown over the map, or null; at most one exists because every tap,
     * touch-down and map clear removes it first.
     */
    protected View m_prevView;

    /**
     * Extra key under which the chosen BusStop is put in the result intent.
     */
    public static final String RESULT_STOP_KEY = "result_stop";

	/**
	 * Bundle keys for restoring the map tab, its zoom and its center in integer microdegrees.
	 */
	private static final String STATE_MAP_MODE = "is_map_mode";

    private static final String STATE_MAP_ZOOM = "map_zoom";

    private static final String STATE_MAP_CENTER_LAT = "map_center_lat";

    private static final String STATE_MAP_CENTER_LON = "map_center_lon";

    /**
     * Initial zoom in portrait; landscape starts one level higher.
     */
    private static final int DEFAULT_ZOOM = 10;

    private static final double CENTER_LAT = 56.106233;

    private static final double CENTER_LON = 47.350298;

    /**
     * Anchor of the grouping grid: every cell edge lies a whole number of steps from this point.
     */
    public static final float GROUP_CENTER_LAT = 56.111336f;

    public static final float GROUP_CENTER_LON = 47.218510f;

    /**
     * Highest zoom at which stops are grouped; above it, every stop point is drawn one by one.
     */
    private static final int MAX_GROUP_LEVEL = 13;

    private CustomMapView m_mapView;

    private ListView m_listView;

    /**
     * Shared by the list adapter and the map; list positions index straight into it.
     */
    private List<BusStop> m_stops;
    /**
     * True while the map shows, or is about to show, every stop point ungrouped, which lets
     * drawStopPinsAsync skip redrawing at another high zoom.
     */
    private boolean m_allPins;
    /**
     * True while the map tab is selected; zoom events are ignored otherwise.
     */
    private boolean m_mapMode;
    private boolean m_mapInitialized;
	private IMapController m_mapController;
	private int m_lonSpan;
	private int m_latSpan;
	/**
	 * Size of one grid cell in microdegrees: the visible span divided by the orientation's scale.
	 */
	private int m_stepLat;
	private int m_stepLon;
	/**
	 * Result of grouping: latitude bands ordered north to south, each holding its groups ordered
	 * west to east by left edge.
	 */
	private ArrayList<ArrayList<StopsGroup>> m_stopsGroups;
	/**
	 * Zoom at which pins were last drawn, or -1 when none are known to be on the map.
	 */
	private int m_oldZoom = -1;
	/**
	 * The running task, or null once it has drawn or been killed.
	 */
	private StopsTask m_task;
	private BoundingBox m_mapBox;
	/**
	 * Size of one grid cell in pixels, handed to each group marker.
	 */
	private float dX;
	private float dY;
	private ItemizedIconOverlay<OverlayItem> m_groupOverlay;
	private ItemizedIconOverlay<BusStopOverlayItem> m_stopsOverlay;
	private GeoPoint m_centerPoint = BusStop.GeoPointFromLonLat(GROUP_CENTER_LON, GROUP_CENTER_LAT);
	/**
	 * Groupings keyed by zoom level alone; only tasks that finished without being broken fill it.
	 */
	private final HashMap<Integer, ArrayList<ArrayList<StopsGroup>>> m_stopsGroupsCached = new HashMap<Integer, ArrayList<ArrayList<StopsGroup>>>();
    /**
     * Zoom that the next grouping is built for, set on the UI thread before a task starts.
     */
    private int m_currentZoom;
    /**
     * Zoom and center used the first time the map is set up, possibly taken from saved state.
     */
    private int m_defaultZoom;
    private IGeoPoint m_defaultCenter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.stopsselector);

        m_listView = (ListView) findViewById(R.id.stopsListView);
        m_mapView = (CustomMapView) findViewById(R.id.stopsMapView);

        setProgressVisible(false);

        // Portrait starts at zoom 10, landscape at 11.
        if (isPortrait())
        {
            m_defaultZoom = DEFAULT_ZOOM;
        }
        else
        {
            m_defaultZoom = DEFAULT_ZOOM + 1;
        }

        m_defaultCenter = BusStop.GeoPointFromLonLat(CENTER_LON, CENTER_LAT);
        
        // Any touch-down on the map closes the open popup.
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

        m_mapView.setMapListener(new MapListener()
        {
            @Override
            public boolean onScroll(ScrollEvent event)
            {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event)
            {
                // In list mode the map is hidden, so a zoom does not regroup.
                if (!m_mapMode)
                {
                    return false;
                }

                // The work is run on the UI thread because it touches views and starts an
                // AsyncTask.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        killTaskIfExists();

                        // Stored after the cancel, as in setPage, so a regroup still running never
                        // reads the new zoom; filterPins then groups for it.
                        m_currentZoom = m_mapView.getZoomLevel();

                        drawStopPinsAsync();
                    }
                });

                return false;
            }

        });

        // Adding the first tab selects it, so setPage(0) runs and the list is shown first.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("Из списка");
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
        final ActionBar.Tab mapTab = getSupportActionBar().newTab();
        mapTab.setText("На карте");
        mapTab.setTabListener(this);
        getSupportActionBar().addTab(mapTab);

        // When state was saved in map mode, the saved zoom and center replace the defaults; they
        // apply because the map is first set up only when its tab is selected.
        if ((savedInstanceState != null) && savedInstanceState.getBoolean(STATE_MAP_MODE, false))
        {

            m_defaultZoom = savedInstanceState.getInt(STATE_MAP_ZOOM, m_defaultZoom);
            final int centerLat = savedInstanceState.getInt(STATE_MAP_CENTER_LAT);
            final int centerLon = savedInstanceState.getInt(STATE_MAP_CENTER_LON);

            m_defaultCenter = new GeoPoint(centerLat, centerLon);

            Handler handler = new Handler();

            // The map tab is selected after a 300 ms delay, which also places it after the rest of
            // onCreate, so m_stops is loaded before setPage groups it.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mapTab.select();
                        }
                    });

                }
            }, 300);
        }

        m_stops = DataProvider.getStops();
        // Each row shows a BusStop's toString in the stoplistitem layout.
        m_listView.setAdapter(new ArrayAdapter<BusStop>(this, R.layout.stoplistitem, m_stops));
        
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter is built over m_stops, so the clicked position indexes it directly.
                BusStop stop = m_stops.get(position);

                returnResult(stop);
            }
        });
    }

    /**
     * Hands the stop back as RESULT_OK under RESULT_STOP_KEY and closes; putExtra accepts it only
     * as a Serializable or Parcelable.
     */
    private void returnResult(BusStop stop)
    {
        Intent data = new Intent();

        data.putExtra(RESULT_STOP_KEY, stop);

        setResult(RESULT_OK, data);

        finish();
    }

    /**
     * Position 0 is the list tab; any other position is the map.
     */
    private void setPage(int position)
    {
        if (position == 0)
        {
            // Switching to the list leaves a running task alone, and it still draws into the
            // hidden map.
            m_mapView.setVisibility(View.INVISIBLE);
            m_listView.setVisibility(View.VISIBLE);
            m_mapMode = false;
            setProgressVisible(false);
        }
        else
        {
            m_listView.setVisibility(View.INVISIBLE);
            m_mapView.setVisibility(View.VISIBLE);

            // Map setup runs once, on the first visit to the map tab, using m_defaultZoom and
            // m_defaultCenter.
            if (!m_mapInitialized)
            {
                m_mapController = m_mapView.getController();

                m_mapView.setMultiTouchControls(true);
                m_mapView.setTileSource(TileSourceFactory.MAPNIK);
                m_mapView.setBuiltInZoomControls(true);
                m_mapController.setZoom(m_defaultZoom);
                m_mapController.setCenter(m_defaultCenter);

                m_mapInitialized = true;
            }
            m_mapMode = true;

            killTaskIfExists();

            m_currentZoom = m_mapView.getZoomLevel();

            // Returning to the map at the zoom already drawn keeps the current pins; a killed task
            // resets m_oldZoom to -1, which forces a redraw.
            if (m_oldZoom != m_currentZoom)
            {
                drawStopPinsAsync();
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction)
    {
        setPage(tab.getPosition());
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction)
    {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction)
    {
    }

    private void setProgressVisible(boolean visible)
    {
        setSupportProgressBarIndeterminateVisibility(visible);
    }

    /**
     * Starts a StopsTask that groups and draws the stops for the current zoom. Above
     * MAX_GROUP_LEVEL it switches to all-pins mode and returns early if that mode is already
     * drawn, so zooming from 14 to 15 keeps the pins while zooming from 13 to 14 redraws them.
     */
    private void drawStopPinsAsync()
    {
       if (m_mapView.getZoomLevel() > MAX_GROUP_LEVEL)
       {
           if (m_allPins)
           {
               return;
           }

           m_allPins = true;
       }
       else
       {
           m_allPins = false;
       }

       m_task = new StopsTask()
       {
           @Override
           protected void onPreExecute()
           {
               super.onPreExecute();

               // The grid is sized from the visible box: a portrait latitude span of 700000
               // microdegrees divided by 7 gives m_stepLat 100000, about seven bands over the
               // height; landscape uses 7 columns by 4 rows instead of 5 by 7.
               m_mapBox = m_mapView.getBoundingBox();

               float scale = isPortrait() ? 5f : 7f;
               float scaleY = isPortrait() ? 7f : 4f;
               
               m_latSpan = m_mapBox.getLatitudeSpanE6();
               m_lonSpan = m_mapBox.getLongitudeSpanE6();
               
               m_stepLat = Math.round(m_latSpan / scaleY);
               m_stepLon = Math.round(m_lonSpan / scale);
               
               // The same division over the view's pixel size gives each cell's on-screen size for
               // the group markers.
               dY = m_mapView.getHeight() / scaleY;
               dX = m_mapView.getWidth() / scale;

               // Old pins and the popup are cleared before any work, so a task broken later leaves
               // the map empty.
               clearMap();
               setProgressVisible(true);
           }

           @Override
           protected Object doInBackground(Object... params)
           {
               // All-pins drawing reads m_stops directly, so no grouping is needed.
               if (m_allPins)
               {
                   return null;
               }

               filterPins(this);

               return null;
           }

           @Override
           protected void onPostExecute(Object result)
           {
               super.onPostExecute(result);

               // A broken task returns before touching m_task, which may already hold the task
               // that replaced it.
               if (isBreaked())
               {
                   return;
               }

               m_task = null;

               setProgressVisible(false);

               drawStopsAndStopGroups(m_allPins);

               m_mapView.invalidate();
               // Recorded so that setPage can skip a redraw at the same zoom.
               m_oldZoom = m_mapView.getZoomLevel();
           }

       };
       
       m_task.execute(null, null, null);
    }
    
	private boolean isPortrait()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

    /**
     * Removes every pin, group marker and the popup; the overlays themselves stay on the map for
     * reuse.
     */
    private void clearMap()
    {
        if (m_stopsOverlay != null)
        {
            m_stopsOverlay.removeAllItems();
        }

        if (m_groupOverlay != null)
        {
            m_groupOverlay.removeAllItems();
        }

        if (m_prevView != null)
        {
            m_mapView.removeView(m_prevView);
            m_prevView = null;
        }
    }

	/**
	 * Builds m_stopsGroups for m_currentZoom, or takes it from the cache. Each stop point is
	 * placed in the band whose top edge is at or north of it and less than one step away, then in
	 * the group whose left edge is at or west of it and less than one step away. Missing bands or
	 * groups are created from the point's snapped cell and inserted in order. Runs in the
	 * background, reading the steps set in onPreExecute.
	 */
	private void filterPins(StopsTask task)
	{
        // Read once so that the cache key matches the zoom the grouping was built for.
        int zoom = m_currentZoom;

        if (hasCached(zoom))
        {
            m_stopsGroups = getCachedGroup(zoom);
            return;
        }

		m_stopsGroups = new ArrayList<ArrayList<StopsGroup>>();

		List<StopPointer> pointers = getPointers(m_stops);

        // The first stop point seeds the first band, so at least one point is needed.
        GeoPoint groupLeftTopPoint = GetGroupTopLeftPoint(pointers.get(0).getPoint());

        // initialize list
		ArrayList<StopsGroup> list = new ArrayList<StopsGroup>();
		list.add(new StopsGroup(pointers.get(0), groupLeftTopPoint, m_stepLon, m_stepLat));
		m_stopsGroups.add(list);

		for (int i = 1; i < pointers.size(); i++)
		{
			StopPointer pointer = pointers.get(i);

			// A point north of the first band's top edge starts a new first band.
			if (m_stopsGroups.get(0).get(0).getLeftTopPoint().getLatitudeE6() >= pointer.getPoint().getLatitudeE6())
			{
				int itemLatBegin = -1;
				int itemLatEnd = -1;

				// find the band holding the point's latitude, remembering the last band lying above it
				for (int j = 0; j < m_stopsGroups.size(); j++)
				{
					// A band whose top edge is south of the point cannot hold it.
					if (m_stopsGroups.get(j).get(0).getLeftTopPoint().getLatitudeE6() < pointer.getPoint().getLatitudeE6())
					{
						continue;
					}

					// A point at or below the band's bottom edge (its top minus one step) lies
					// south of that band.
					if (pointer.getPoint().getLatitudeE6() <= m_stopsGroups.get(j).get(0).getLeftTopPoint().getLatitudeE6() - m_stepLat)
					{
						itemLatEnd = j;
						continue;
					}

					itemLatBegin = j;
					break;
				}

				// need to add to new group
				if (itemLatBegin < 0)
				{
					// The new band goes right after the last band north of the point, keeping
					// north-to-south order.
					GeoPoint pointGroupLeftTopPoint = GetGroupTopLeftPoint(pointer.getPoint());

					list = new ArrayList<StopsGroup>();
					list.add(new StopsGroup(pointer, pointGroupLeftTopPoint, m_stepLon, m_stepLat));
					if (itemLatEnd < 0)
					{
						m_stopsGroups.add(list);
					}
					else
					{
						m_stopsGroups.add(itemLatEnd + 1, list);
					}
					continue;
				}

				if (pointer.getPoint().getLongitudeE6() < m_stopsGroups.get(itemLatBegin).get(0).getLeftTopPoint().getLongitudeE6())
				{
					// add as first item into current latitude band
					GeoPoint pointGroupLeftTopPoint = GetGroupTopLeftPoint(pointer.getPoint());

					m_stopsGroups.get(itemLatBegin).add(0,
							new StopsGroup(pointer, pointGroupLeftTopPoint, m_stepLon, m_stepLat));
					continue;
				}

				int itemLonEnd = -1;
				int itemLonBegin = -1;

				for (int j = 0; j < m_stopsGroups.get(itemLatBegin).size(); j++)
				{
					// A group holds the point when left <= lon < left + stepLon; with a step of
					// 100000, left edge L takes longitudes L to L+99999. Groups wholly west of the
					// point set itemLonEnd, so a new group is inserted just after the last of
					// them.
					if (pointer.getPoint().getLongitudeE6() >= m_stopsGroups.get(itemLatBegin).get(j).getLeftTopPoint()
							.getLongitudeE6())
					{
						if (pointer.getPoint().getLongitudeE6() < m_stopsGroups.get(itemLatBegin).get(j)
								.getLeftTopPoint().getLongitudeE6()
								+ m_stepLon)
						{
							itemLonBegin = j;
							break;
						}

						itemLonEnd = j;
					}
				}

				// add to existing group
				if (itemLonBegin >= 0)
				{
					m_stopsGroups.get(itemLatBegin).get(itemLonBegin).addStop(pointer);
					continue;
				}
				
				if (itemLonEnd < 0)
				{
					GeoPoint pointGroupLeftTopPoint = GetGroupTopLeftPoint(pointer.getPoint());
					m_stopsGroups.get(itemLatBegin).add(new StopsGroup(pointer, pointGroupLeftTopPoint, m_stepLon, m_stepLat));
				}
				else
				{
					// insert into existing band
					GeoPoint pointGroupLeftTopPoint = GetGroupTopLeftPoint(pointer.getPoint());
					
					m_stopsGroups.get(itemLatBegin).add(itemLonEnd + 1, new StopsGroup(pointer, pointGroupLeftTopPoint, m_stepLon, m_stepLat));
				}
			}
			else
			{
				GeoPoint pointGroupLeftTopPoint = GetGroupTopLeftPoint(pointer.getPoint());

                // create new group
				list = new ArrayList<StopsGroup>();
				list.add(new StopsGroup(pointer, pointGroupLeftTopPoint, m_stepLon, m_stepLat));

				m_stopsGroups.add(0, list);
			}
		}

        // A regroup cancelled by a newer zoom may have read that zoom's steps, so it is not cached.
        if (!task.isBreaked())
        {
            setCachedGroup(zoom, m_stopsGroups);
        }
	}

    private boolean hasCached(int zoom)
    {
        return m_stopsGroupsCached.containsKey(zoom);
    }

    private ArrayList<ArrayList<StopsGroup>> getCachedGroup(int zoom)
    {
        return m_stopsGroupsCached.get(zoom);
    }

    private void setCachedGroup(int zoom, ArrayList<ArrayList<StopsGroup>> stopsGroups)
    {
        m_stopsGroupsCached.put(zoom, stopsGroups);
    }

    /**
     * Flattens every stop into its stop points, in m_stops order.
     */
    private List<StopPointer> getPointers(List<BusStop> stops)
	{
		List<StopPointer> pointers = new ArrayList<StopPointer>();

		for (int i = 0; i < stops.size(); i++)
		{
			BusStop stop = stops.get(i);

			pointers.addAll(getPointers(stop));
		}

		return pointers;
	}

    /**
     * One StopPointer for each of positions 0, 1 and 2 that the stop does not report as empty, so
     * a stop yields zero to three points.
     */
    private List<StopPointer> getPointers(BusStop stop)
	{
		List<StopPointer> pointers = new ArrayList<StopPointer>();

		if (!stop.isEmpty())
		{
			pointers.add(new StopPointer(stop, 0));
		}
        if (!stop.isEmpty1())
        {
            pointers.add(new StopPointer(stop, 1));
        }
        if (!stop.isEmpty2())
		{
			pointers.add(new StopPointer(stop, 2));
		}

		return pointers;
	}

	/**
	 * Draws the latest result; both overlays are created and added on the first draw and only
	 * refilled after that. A single-stop group becomes ordinary stop pins, and a larger group
	 * becomes one count marker.
	 */
	private void drawStopsAndStopGroups(boolean allPins)
	{
        if (m_groupOverlay == null)
        {
            m_groupOverlay = getGroupsOverlay();
            m_mapView.getOverlayManager().add(m_groupOverlay);
        }

        if (m_stopsOverlay == null)
        {
            m_stopsOverlay = getStopsOverlay();
            m_mapView.getOverlayManager().add(m_stopsOverlay);
        }

		// In all-pins mode, every point of every stop is drawn.
		if (m_allPins)
		{
			for (int i = 0; i < m_stops.size(); i++)
			{
				BusStop stop = m_stops.get(i);

				m_stopsOverlay.addItems(getOverlayItems(getPointers(stop)));
			}
			
			return;
		}
		else
		{
			for (int i = 0; i < m_stopsGroups.size(); i++)
			{
				ArrayList<StopsGroup> list = m_stopsGroups.get(i);
				
				for (int j = 0; j < list.size(); j++)
				{
					StopsGroup group = list.get(j); 
					
					if (group.isOneStop())
					{
						m_stopsOverlay.addItems(getOverlayItems(group.getPointers()));
					} else
					{
						OverlayItem overlayItem = getOverlayItem(group);
						m_groupOverlay.addItem(overlayItem);
					}
				}
			}
		}
	}

	private ItemizedIconOverlay<BusStopOverlayItem> getStopsOverlay()
	{
		// Pins use the marker_stop drawable; tapping one replaces any open popup with a new one
		// naming the stop, whose button returns that stop.
		return new ItemizedIconOverlay<BusStopOverlayItem>(new ArrayList<BusStopOverlayItem>(),
		        getResources().getDrawable(R.drawable.marker_stop), new ItemizedIconOverlay.OnItemGestureListener<BusStopOverlayItem>()
		        {
			        public boolean onItemSingleTapUp(final int index, final BusStopOverlayItem item)
			        {
                        if (item == null)
                        {
                            return false;
                        }

                        if (m_prevView != null)
                        {
                            m_mapView.removeView(m_prevView);
                            m_prevView = null;
                        }

                        BusStop stop = item.getStop();

                        View view = getLayoutInflater().inflate(R.layout.map_selector_popup, m_mapView, false);

                        TextView stopNameText = (TextView) view.findViewById(R.id.popupTextView);
                        stopNameText.setText(item.getTitle());

                        Button button = (Button) view.findViewById(R.id.buttonSelectStop);
                        // The stop rides on the button's tag, so the click handler returns the
                        // stop of the popup the button belongs to.
                        button.setTag(stop);
                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                BusStop stop = (BusStop) view.getTag();

                                returnResult(stop);
                            }
                        });

                        // The popup is anchored by its bottom center to the stop's geo point.
                        MapView.LayoutParams mapParams =
                            new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
                                item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, 0, 0);
                        m_mapView.addView(view, mapParams);
                        m_prevView = view;

                        return true;
			        }

			        public boolean onItemLongPress(final int index, final BusStopOverlayItem item)
			        {
				        return false;
			        }
		        }, getApplicationContext());
	}

	private ItemizedIconOverlay<OverlayItem> getGroupsOverlay()
	{
		return new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
		        new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>()
		        {
			        public boolean onItemSingleTapUp(final int index, final OverlayItem item)
			        {
                        if (item == null)
                        {
                            return false;
                        }

                        if (m_prevView != null)
                        {
                            m_mapView.removeView(m_prevView);
                            m_prevView = null;
                        }

                        // Below MAX_GROUP_LEVEL the zoom rises by two, capped at 13: 10 gives 12
                        // and 12 gives 13. At 13 or higher it rises by one, so 13 gives 14 and the
                        // stops show ungrouped. The zoom change reaches onZoom, which regroups.
                        if (m_mapView.canZoomIn())
                        {
                            int newZoom = m_mapView.getZoomLevel();
                            if (newZoom < MAX_GROUP_LEVEL)
                            {
                                newZoom += 2;

                                if (newZoom < MAX_GROUP_LEVEL)
                                {
                                    m_mapController.setZoom(newZoom);
                                }
                                else
                                {
                                    m_mapController.setZoom(MAX_GROUP_LEVEL);
                                }
                            }
                            else
                            {
                                m_mapController.setZoom(newZoom + 1);
                            }
                            // The group's center travels inside its marker drawable and is read
                            // back here.
                            m_mapController.animateTo(((GroupMarkerDrawable) item.getDrawable()).getCenter());
                        }

                        return true;
			        }

			        public boolean onItemLongPress(final int index, final OverlayItem item)
			        {
				        return false;
			        }

		        }, getApplicationContext());
	}

	/**
	 * One pin per stop point, centered on its position.
	 */
	private List<BusStopOverlayItem> getOverlayItems(List<StopPointer> pointers)
	{
		List<BusStopOverlayItem> items = new ArrayList<BusStopOverlayItem>();

		for (int j = 0; j < pointers.size(); j++)
		{
			BusStopOverlayItem item = new BusStopOverlayItem(pointers.get(j).getStop(), pointers.get(j).getPoint());

			item.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

			items.add(item);
		}

		return items;
	}

	/**
	 * The title is the stop count, and the upper-left hotspot puts the marker's corner on the
	 * cell's top-left point; the drawable gets the group center, the count and the pixel cell
	 * size.
	 */
	private OverlayItem getOverlayItem(StopsGroup group)
	{
		final OverlayItem item = new OverlayItem("" + group.getStopCount(), "", group.getLeftTopPoint());

		item.setMarkerHotspot(OverlayItem.HotspotPlace.UPPER_LEFT_CORNER);
		item.setMarker(new GroupMarkerDrawable(group.getCenter(), "" + group.getStopCount(), dX, dY));

		return item;
	}

    /**
     * Snaps a point to the top-left corner of its grid cell anchored at m_centerPoint. Integer
     * division truncates toward zero, so the count is moved one step north for points north of the
     * anchor and one step west for points west of it. With steps of 100000, a latitude difference
     * of 150000 gives 1 then 2 (top edge 200000 north), -150000 gives -1 (top edge 100000 south),
     * and a longitude difference of -50000 gives 0 then -1 (left edge 100000 west).
     */
    private GeoPoint GetGroupTopLeftPoint(GeoPoint point)
    {
        int latDiff = point.getLatitudeE6() - m_centerPoint.getLatitudeE6();
        int lonDiff = point.getLongitudeE6() - m_centerPoint.getLongitudeE6();

        int latCount = latDiff / m_stepLat;
        int lonCount = lonDiff / m_stepLon;

        if (latDiff > 0)
        {
            latCount++;
        }
        if (lonDiff < 0)
        {
            lonCount--;
        }

        return new GeoPoint(m_centerPoint.getLatitudeE6() + latCount * m_stepLat, m_centerPoint.getLongitudeE6()
                + lonCount * m_stepLon);
    }

    /**
     * The task is marked broken before it is cancelled, so its grouping skips the cache and its
     * post-step draws nothing.
     */
    private void killTaskIfExists()
    {
        if (m_task != null)
        {
            m_task.setBreaked();
            m_task.cancel(true);
            m_task = null;
            // The killed task has cleared the map without drawing it again, so the next draw
            // must not be skipped as if its pins were shown.
            m_allPins = false;
            m_oldZoom = -1;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Map state is saved only while the map tab is shown; otherwise onCreate starts on the
        // list.
        if (m_mapMode)
        {
            outState.putBoolean(STATE_MAP_MODE, m_mapMode);
            outState.putInt(STATE_MAP_ZOOM, m_mapView.getZoomLevel());
            outState.putInt(STATE_MAP_CENTER_LAT, m_mapView.getMapCenter().getLatitudeE6());
            outState.putInt(STATE_MAP_CENTER_LON, m_mapView.getMapCenter().getLongitudeE6());

            // Stopping a running task also resets m_allPins and m_oldZoom, so the next map draw is
            // not skipped.
            killTaskIfExists();
        }
    }

}
