/*
 * Binds a list of FoundRoute results to rows inflated from foundroutelistitem. Each row shows the
 * route's full name, struck through when the route is deprecated, and a stops button labelled with
 * its stop count. The map and stops buttons pass the row position to CustomClickListener. Their
 * inner listeners forward it to whichever listener the two setters stored. A click made before a
 * setter is called is ignored.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zendevia.android.Transport.R;

public class FoundRoutesArrayAdapter extends ArrayAdapter<FoundRoute> {
	
	/**
	 * The same list given to the base ArrayAdapter, so getCount and getView always read what the
	 * base class holds.
	 */
	private ArrayList<FoundRoute> m_result;
	private Activity m_activity;
	private IArrayAdapterItemClickListener m_mapButtonClickListener;
	private IArrayAdapterItemClickListener m_stopsButtonClickListener;

	public FoundRoutesArrayAdapter(Activity activity, ArrayList<FoundRoute> result) {
		super(activity, R.layout.foundroutelistitem, result);
		m_result = result;
		m_activity = activity;
	}

	@Override
	public int getCount() {
		return m_result.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		// Recycled rows are reused as they are, so every widget state set below must be set in
		// both branches.
		if (convertView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			view = inflater.inflate(R.layout.foundroutelistitem, null);
		}
		else {
			view = convertView;
		}

		TextView foundRouteText = (TextView)view.findViewById(R.id.foundRouteText);
		FoundRoute item = m_result.get(position);
		foundRouteText.setText(item.Rt.getFullRouteName());
		// Both branches are needed because a recycled row keeps the paint flags of the route it
		// showed before.
		if (item.Rt.isDeprecated()) {
			foundRouteText.setPaintFlags(foundRouteText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
		}
		else {
			// ANDing with the complement clears only the strike-through bit and keeps any other
			// paint flags.
			foundRouteText.setPaintFlags(foundRouteText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		}
		
		ImageButton mapButton = (ImageButton)view.findViewById(R.id.foundRouteMapButton);
		// The inner listener reads m_mapButtonClickListener at click time, not at bind time, so a
		// listener set after the rows are drawn still receives clicks.
		mapButton.setOnClickListener(new CustomClickListener(new IArrayAdapterItemClickListener() {
			
			@Override
			public void OnItemClick(int position) {
				if (m_mapButtonClickListener != null) {
					m_mapButtonClickListener.OnItemClick(position);
				}
			}
		}, position));
		
		
		// The count is shown as a plain decimal string, for example 12 becomes "12".
		CharSequence stopsButtonStr = Integer.toString(item.StopsCount);
		Button stopsButton = (Button)view.findViewById(R.id.foundRouteStopsButton);
		stopsButton.setText(stopsButtonStr);
		stopsButton.setOnClickListener(new CustomClickListener(new IArrayAdapterItemClickListener() {
			
			@Override
			public void OnItemClick(int position) {
				if (m_stopsButtonClickListener != null) {
					m_stopsButtonClickListener.OnItemClick(position);
				}
			}
		}, position));
		
		return view;
	}
	
	public void setMapButtonClickListener(IArrayAdapterItemClickListener listener) {
		m_mapButtonClickListener = listener;
	}
	
	public void setStopsButtonClickListener(IArrayAdapterItemClickListener listener) {
		m_stopsButtonClickListener = listener;
	}
	
	
}
