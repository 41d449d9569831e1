/*
 * Shows each FoundTransfer in a foundtransferlistitem row: the first and second route names, the
 * transfer stop name, and a stops button labelled with the transfer's stop count. The map and
 * stops buttons pass the row position to CustomClickListener. Their inner listeners forward it to
 * the listener a setter stored, reading the field at click time. Listeners can therefore be set
 * before or after the rows are built, and clicks are ignored while none is set.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zendevia.android.Transport.R;

public class FoundTransfersArrayAdapter extends ArrayAdapter<FoundTransfer> {
	
	/**
	 * The same list given to the base ArrayAdapter, so getCount matches what the base class holds.
	 */
	private final ArrayList<FoundTransfer> m_result;
	private final Activity m_activity;
	private IArrayAdapterItemClickListener m_mapButtonClickListener;
	private IArrayAdapterItemClickListener m_stopsButtonClickListener;

	public FoundTransfersArrayAdapter(Activity activity, ArrayList<FoundTransfer> result) {
		super(activity, R.layout.foundtransferlistitem, result);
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
		// Recycled rows keep their old text and listeners until the code below overwrites them.
		if (convertView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			view = inflater.inflate(R.layout.foundtransferlistitem, null);
		}
		else {
			view = convertView;
		}

		TextView firstRouteText = (TextView)view.findViewById(R.id.firstRouteText);
		TextView secondRouteText = (TextView)view.findViewById(R.id.secondRouteText);		
		TextView stopNameText = (TextView) view.findViewById(R.id.stopNameText);
		
		FoundTransfer item = m_result.get(position);
		firstRouteText.setText(item.getFirstRouteName());
		secondRouteText.setText(item.getSecondRouteName());
		// This is an empty string when the transfer found no cross stop with a length below
		// Integer.MAX_VALUE.
		stopNameText.setText(item.getTransferStopName());
		
		ImageButton mapButton = (ImageButton)view.findViewById(R.id.foundTransferMapButton);
		mapButton.setOnClickListener(new CustomClickListener(new IArrayAdapterItemClickListener() {
			
			@Override
			public void OnItemClick(int position) {
				if (m_mapButtonClickListener != null) {
					m_mapButtonClickListener.OnItemClick(position);
				}
			}
		}, position));
		
		
		// Shows "0" when there is no such cross stop, and for example "7" for a path length of 7.
		CharSequence stopsButtonStr = Integer.toString(item.getStopsCount());
		Button stopsButton = (Button)view.findViewById(R.id.foundTransferStopsButton);
		stopsButton.setText(stopsButtonStr);
		// Listeners are set again on each bind, so a recycled row reports its current position,
		// not an old one.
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
