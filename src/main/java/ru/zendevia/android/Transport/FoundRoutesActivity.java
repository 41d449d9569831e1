/*
 * Shows the routes found between two bus stops, taking the result either from saved instance state
 * or from a background RouteFinder search that reports back through onCompleted. Both paths store
 * m_result, set m_finished and call processResult, which chooses the page to show. In transfer
 * mode the action bar tabs switch pages through onTabSelected. The direct page lists routes with
 * non-deprecated ones first, the transfer page lists transfer options, and each row opens a map or
 * a details screen. onPause and onSaveInstanceState dismiss the finder and drop it, and
 * onSaveInstanceState also cancels a search that has not finished.
 */
package ru.zendevia.android.Transport;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;

import ru.zendevia.android.Transport.data.BusStop;
import ru.zendevia.android.Transport.data.DataProvider;
import ru.zendevia.android.Transport.data.FoundResult;
import ru.zendevia.android.Transport.data.FoundRoute;
import ru.zendevia.android.Transport.data.FoundRoutesArrayAdapter;
import ru.zendevia.android.Transport.data.FoundTransfer;
import ru.zendevia.android.Transport.data.FoundTransfersArrayAdapter;
import ru.zendevia.android.Transport.data.IArrayAdapterItemClickListener;
import ru.zendevia.android.Transport.data.ISearchCompleteHandler;
import ru.zendevia.android.Transport.data.RouteFinder;

public class FoundRoutesActivity extends ActionBarActivity implements ActionBar.TabListener, ISearchCompleteHandler {

	/**
	 * The launching intent must carry both stops and the transfer flag under these extra names.
	 */
	protected static final String STOP_FROM_KEY = "stop_from";
	protected static final String STOP_TO_KEY = "stop_to";
	protected static final String TRANSFER_KEY = "transfer";
	/**
	 * Bundle key for the FoundResult that onSaveInstanceState writes and onCreate reads back.
	 */
	protected static final String FOUNDRESULT_KEY = "foundResult";
	/**
	 * processResult appends a count to these tab titles, e.g. TITLE_NO_TRANSFERS followed by two
	 * spaces and "[3]".
	 */
	public static final String TITLE_NO_TRANSFERS = "Без пересадок";
	public static final String TITLE_WITH_TRANSFERS = "С пересадкой";
	
	/**
	 * Stays null until a search completes or a saved result is restored.
	 */
	private FoundResult m_result;
	private BusStop m_stopFrom;
	private BusStop m_stopTo;
	private boolean m_transfer;
	/**
	 * Non-null only while a search started by this instance may still be pending; onCompleted,
	 * onPause and onSaveInstanceState clear it.
	 */
	private RouteFinder m_finder;
	/**
	 * True once a result is in hand; onSaveInstanceState only cancels the finder while this is
	 * false.
	 */
	private boolean m_finished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foundrouteslist);
		AdView adViewBannerTop = (AdView) findViewById(R.id.adView);
		AdRequest adRq =  new AdRequest.Builder().build();
		adViewBannerTop.loadAd(adRq);
		// Both the not-found text and the list start hidden, so neither shows until setPage picks
		// one.
		final TextView tv = (TextView) findViewById(R.id.notFoundTextView);
		tv.setVisibility(View.INVISIBLE);
		final ListView lv = (ListView) findViewById(R.id.foundRoutesListView);
		lv.setVisibility(View.INVISIBLE);
		
		// A saved result that cannot be restored is treated as absent and the search runs again
		FoundResult rslt = null;
		if(savedInstanceState != null)
		{
			try
			{
				// The bundle needs FoundResult's class loader to unmarshal it; if reading still
				// throws, the catch below leaves rslt null.
				savedInstanceState.setClassLoader(FoundResult.class.getClassLoader());
				rslt = savedInstanceState.getParcelable(FOUNDRESULT_KEY);
			}
			catch(Exception e)
			{
				rslt = null;
			}
		}
		
		// The search parameters come from the launching intent, which a recreated activity still
		// has; its extras must hold both stops and the transfer flag, a missing extras bundle fails here.
		final Intent intent = getIntent();		
		m_stopFrom = intent.getExtras().getParcelable(STOP_FROM_KEY);
		m_stopTo = intent.getExtras().getParcelable(STOP_TO_KEY);
		m_transfer = intent.getExtras().getBoolean(TRANSFER_KEY);
		
		// Tabs are added only in transfer mode, before a restored result is shown on them.
		if(m_transfer)
		{
		    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		    ActionBar.Tab tabNoTransfers = getSupportActionBar().newTab();
		    tabNoTransfers.setText(TITLE_NO_TRANSFERS);
		    tabNoTransfers.setTabListener(this);
		    getSupportActionBar().addTab(tabNoTransfers);
		    ActionBar.Tab tabWithTransfers= getSupportActionBar().newTab();
		    tabWithTransfers.setText(TITLE_WITH_TRANSFERS);
		    tabWithTransfers.setTabListener(this);
		    getSupportActionBar().addTab(tabWithTransfers);	    
		}		
		
		if(null == rslt)
		{
			m_finished = false;
			// The completion handler is set before execute, so the result reaches onCompleted.
			m_finder = new RouteFinder(this, m_stopFrom, m_stopTo,m_transfer);
			m_finder.setOnComplete(this);
			m_finder.execute(null, null, null);
		}
		else
		{
			m_result = rslt;
			m_finished = true;
			// A restored result is shown without running the search again and without adding a
			// history entry.
			processResult();
		}
	}

	@Override
	public void onCompleted(FoundResult result) 
	{
		m_result = result;		
		m_finished = true;
		m_finder = null;
		// Only a finished search goes to the history, not a result shown again after recreation.
		if(m_result != null && (m_result.hasDirect() || m_result.hasTransfer()))
			DataProvider.addHistory(this, new Date(), m_stopFrom , m_stopTo , m_transfer);
		processResult();		
	}

	/**
	 * Picks a page: page 0 when there are direct routes, otherwise tab 1 in transfer mode,
	 * otherwise the not-found page (-1). For example, in transfer mode with 0 direct routes and 2
	 * transfers, the tabs read [0] and [2], and selecting tab 1 calls onTabSelected and then
	 * setPage(1).
	 */
	private void processResult()
	{
		if(m_result != null && (m_result.hasDirect() || m_result.hasTransfer()))
		{
			if(m_transfer)
			{				
			    // getTabAt is only valid when the tabs exist, which is why this runs only when
			    // m_transfer is set.
			    getSupportActionBar().getTabAt(0).setText(String.format("%s  [%d]", TITLE_NO_TRANSFERS, m_result.getDirect().size()));
			    getSupportActionBar().getTabAt(1).setText(String.format("%s  [%d]", TITLE_WITH_TRANSFERS, m_result.getTransfer().size()));
			}
			if(m_result.hasDirect())
			{
				setPage(0);
				return;
			}
			else if(m_transfer && m_result.hasTransfer())
			{
				getSupportActionBar().setSelectedNavigationItem(1);
				return;
			}
		}
		
		setPage(-1);
	}

	
	private void setPage(int page)
	{
		// Tab callbacks can arrive before any result exists, so this early return leaves the views
		// as they are until a result is set.
		if(null==m_result)
			return;
		
		final ListView lv = (ListView) findViewById(R.id.foundRoutesListView);
		final TextView tv = (TextView) findViewById(R.id.notFoundTextView);
			
		// A new adapter is built on each call. The list's adapter is replaced only when the chosen
		// page has items; an empty page just hides the list.
		ArrayAdapter adapter = null;
		switch(page)
		{
			case 0:
			{
				if(!m_result.hasDirect())
				{
					lv.setVisibility(View.INVISIBLE);
					tv.setVisibility(View.VISIBLE);								
				}
				else
				{
					tv.setVisibility(View.INVISIBLE);								
					lv.bringToFront();
					lv.setVisibility(View.VISIBLE);
					// The click handlers capture this reordered list, so an adapter index picks
					// the same row the user sees.
					final ArrayList<FoundRoute> direct = orderByActual(m_result.getDirect());
					FoundRoutesArrayAdapter arrayAdapter = new FoundRoutesArrayAdapter(this, direct);							
					arrayAdapter.setMapButtonClickListener(new IArrayAdapterItemClickListener() {								
						@Override
						public void OnItemClick(int index) {
							FoundRoute item = direct.get(index);
							Intent intent = new Intent(FoundRoutesActivity.this, MapActivity.class);
							intent.putExtra("route",item.Rt);
							// The map screen gets the stops only when both are known, while the
							// stop list screen below always receives them.
							if(m_stopFrom != null && m_stopTo != null)
							{
								intent.putExtra("fromStop",m_stopFrom);
								intent.putExtra("toStop",m_stopTo);
							}
							startActivity(intent);						
						}
					});
										
					arrayAdapter.setStopsButtonClickListener(new IArrayAdapterItemClickListener() {								
						@Override
						public void OnItemClick(int index) {
							FoundRoute item = direct.get(index);
							Intent intent = new Intent(FoundRoutesActivity.this, ShowRouteStopsActivity.class);
							intent.putExtra("route",item.Rt);
							intent.putExtra("fromStop",m_stopFrom);
							intent.putExtra("toStop",m_stopTo);
							startActivity(intent);
						}
					});
					adapter = arrayAdapter;
				}
			}
			break;
			case 1:
			{
				if(!m_result.hasTransfer())
				{
					lv.setVisibility(View.INVISIBLE);
					tv.setVisibility(View.VISIBLE);								
				}
				else
				{
					tv.setVisibility(View.INVISIBLE);								
					lv.bringToFront();
					lv.setVisibility(View.VISIBLE);
					// Transfers keep the order in which the result returned them.
					final ArrayList<FoundTransfer> transfers = m_result.getTransfer();
					FoundTransfersArrayAdapter arrayAdapter = new FoundTransfersArrayAdapter(this, transfers);							
					arrayAdapter.setMapButtonClickListener(new IArrayAdapterItemClickListener() {								
						@Override
						public void OnItemClick(int index) {
							FoundTransfer item = transfers.get(index);
							Intent intent = new Intent(FoundRoutesActivity.this, MapActivity.class);
							intent.putExtra("transfer",item);
							startActivity(intent);						
						}
					});
										
					arrayAdapter.setStopsButtonClickListener(new IArrayAdapterItemClickListener() {								
						@Override
						public void OnItemClick(int index) {
							FoundTransfer item = transfers.get(index);
							Intent intent = new Intent(FoundRoutesActivity.this, TransferDetailsActivity.class);
							intent.putExtra("transfer", item);
							startActivity(intent);
						}
					});
					adapter = arrayAdapter;
				}
			}
			break;

			// Reached for page -1 from processResult and for any other value.
			default:
			{				
				lv.setVisibility(View.INVISIBLE);
				tv.bringToFront();
				tv.setVisibility(View.VISIBLE);											
			}
			break;
		}
		
		if(adapter != null)
			lv.setAdapter(adapter);
	}
	
	// Keeps the order but moves deprecated routes to the end
	private ArrayList<FoundRoute> orderByActual(ArrayList<FoundRoute> direct) 
	{
		// Stable split into two lists. For example, [A, B (deprecated), C] becomes [A, C, B]. The
		// result is a new list.
		final ArrayList<FoundRoute> actual = new ArrayList<FoundRoute>();
		final ArrayList<FoundRoute> deprecated = new ArrayList<FoundRoute>();
		
		for(int cnt=0;cnt<direct.size();++cnt)
		{
			FoundRoute item = direct.get(cnt);
			if(item.Rt.isDeprecated())
				deprecated.add(item);
			else
				actual.add(item);
		}
		
		actual.addAll(deprecated);		
		return actual;		
	}

	
	@Override
    protected void onSaveInstanceState (Bundle outState)
	{
		// The saved result lets a recreated activity skip the search. An unfinished search saves
		// nothing, so it is cancelled here and the recreated activity starts a new one.
		if(m_result != null)
			outState.putParcelable(FOUNDRESULT_KEY, m_result);
		if(!m_finished && m_finder != null)
		{
			m_finder.cancel(true);
			m_finder.dismiss();
			m_finder = null;
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onPause()
	{
		// The finder's display is dismissed before the window leaves, and the reference is
		// dropped.
		if(m_finder != null)
		{
			m_finder.dismiss();
			m_finder = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		// After onCreate, this reshows the progress display for a search that is still running.
		if(m_finder != null && m_finder.isRunning())
		{
			m_finder.show();
		}
		super.onResume();
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions 0 and 1 match setPage's direct and transfer pages.
		setPage(tab.getPosition());		
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
