/*
 * Renders CrossStopPoint rows from the crossstopitem layout, each showing the stop name and its
 * path length. The adapter keeps the caller's list and reads it directly in getCount and getView,
 * so changes the caller makes to that list appear after the view is refreshed.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zendevia.android.Transport.R;

public class CrossStopsArrayAdapter extends ArrayAdapter<CrossStopPoint> {

	private ArrayList<CrossStopPoint> m_result;
	private Activity m_activity;

	public CrossStopsArrayAdapter(Activity context,
			ArrayList<CrossStopPoint> resultData) {
		super(context, R.layout.crossstopitem, resultData);

		m_result = resultData;
		m_activity = context;
	}

	@Override
	public int getCount() {
		return m_result.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		// Inflates a new row only when no recycled view is given; a reused row just has its two
		// text fields overwritten.
		if (row == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			row = inflater.inflate(R.layout.crossstopitem, null);
		}
		TextView stopName = (TextView) row.findViewById(R.id.crossStopName);
		CrossStopPoint point = m_result.get(position);
		stopName.setText(point.getStopName());
		TextView stopsCount = (TextView) row
				.findViewById(R.id.crossStopStopsCount1);
		// setText with an int would be taken as a resource id, so the length is turned into a
		// string first.
		stopsCount.setText(Integer.toString(point.getPathLength()));

		return row;
	}
}
