/*
 * Lists a route's stops using action bar tabs. The first tab shows the direct stops and is
 * labelled as circular for cycle routes, and only non-cycle routes get a second tab for the
 * reverse stops. Optional from/to stops taken from the intent are passed to each list adapter and,
 * through the menu action, to MapActivity, which then draws only that segment.
 */
package ru.zendevia.android.Transport;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.FoundStopsAdapter;
import ru.zendevia.android.Transport.data.Route;

public class ShowRouteStopsActivity extends ActionBarActivity implements ActionBar.TabListener
{
	private Route m_route;
	private ListView m_listView;
	/**
	 * m_from and m_to are set only when both extras are present; otherwise both stay null.
	 */
	private BusStop m_from;
	private BusStop m_to;
	protected static final String ROUTE_KEY = "route";
	protected static final String FROM_STOP_KEY = "fromStop";
	protected static final String TO_STOP_KEY = "toStop";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stopslist);
		Bundle extras = getIntent().getExtras();
		// The route extra is required, because later calls use it without a null check.
		m_route = extras.getParcelable(ROUTE_KEY);
		Parcelable from = extras.getParcelable(FROM_STOP_KEY);
		Parcelable to = extras.getParcelable(TO_STOP_KEY);
		if (from != null && to != null)
		{
			m_from = (BusStop)from;
			m_to = (BusStop)to;
		}
		m_listView = (ListView)findViewById(R.id.stopsListView);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		ActionBar.Tab directTab = getSupportActionBar().newTab();
		directTab.setText(m_route.isCycle() ? "Круговой" : "Прямо");
		directTab.setTabListener(this);
		getSupportActionBar().addTab(directTab);
		if (!m_route.isCycle())
		{
			ActionBar.Tab reverseTab = getSupportActionBar().newTab();
			reverseTab.setText("Обратно");
			reverseTab.setTabListener(this);
			getSupportActionBar().addTab(reverseTab);
		}
		// Fills the list for the direct tab explicitly.
		setPage(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.route_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_route_on_map)
		{
			showOnMap();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Forwards the segment bounds only as a pair, the same condition under which MapActivity draws
	 * a partial route.
	 */
	private void showOnMap()
	{
		Intent intent = new Intent(this, MapActivity.class);
		intent.putExtra(MapActivity.ROUTE_KEY, m_route);
		if (m_from != null && m_to != null)
		{
			intent.putExtra(MapActivity.FROM_STOP_KEY, m_from);
			intent.putExtra(MapActivity.TO_STOP_KEY, m_to);
		}
		startActivity(intent);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
		setPage(tab.getPosition());
	}

	/**
	 * Tab position 0 shows the direct stops and any other position shows the reverse stops; each
	 * switch creates a new adapter.
	 */
	private void setPage(int page)
	{
		if (page == 0)
		{
			m_listView.setAdapter(new FoundStopsAdapter(this, m_route.getDirectStops(), m_from, m_to));
		}
		else
		{
			m_listView.setAdapter(new FoundStopsAdapter(this, m_route.getReverseStops(), m_from, m_to));
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
	}
}
