/*
 * Lists an array of StopPointer items in stoplistitem rows and underlines the stretch between a
 * from stop and a to stop. The constructor finds both stops with indexOf. It keeps the range only
 * when both are present and the from stop comes strictly before the to stop. Otherwise both
 * indices stay -1 and every row is shown as plain text.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.zendevia.android.Transport.R;

public class FoundStopsAdapter extends BaseAdapter {
	private StopPointer[] m_stops;
	private Activity m_activity;
	/**
	 * Either both are -1 (no highlight) or 0 <= m_fromIndex < m_toIndex < m_stops.length.
	 */
	private int m_fromIndex, m_toIndex;
	
	public FoundStopsAdapter(Activity activity, StopPointer[] stops, BusStop fromStop, BusStop toStop) {
		m_activity = activity;
		m_stops = stops;
		m_fromIndex = -1;
		m_toIndex = -1;
		
		if (fromStop == null || toStop == null) {
			return;
		}
		
		int fromIndex = indexOf(stops, fromStop);
		int toIndex = indexOf(stops, toStop);
		if (fromIndex >= 0 && toIndex >= 0) {
			// With from at index 2 and to at index 5, rows 2 through 5 are underlined. With from
			// at 5 and to at 2, or with equal indices, nothing is highlighted.
			if (fromIndex < toIndex) {
				m_fromIndex = fromIndex;
				m_toIndex = toIndex;
			}
		}
	}

	@Override
	public int getCount() {
		return m_stops.length;
	}

	@Override
	public Object getItem(int position) {
		return m_stops[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.stoplistitem, null);
		}

		TextView stopName = (TextView)convertView.findViewById(R.id.stopName);
		StopPointer item = m_stops[position];
		
		if (m_fromIndex < 0 || m_toIndex < 0) {
			stopName.setText(item.getStopName());
		}
		else {
			// Both ends are inclusive, so the boarding stop and the destination stop are
			// underlined too.
			if (m_fromIndex <= position && position <= m_toIndex) {
				SpannableString ss = new SpannableString(item.getStopName());
				ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
				stopName.setText(ss);
			}
			else {
				stopName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				// Setting a plain String replaces any underline span left on a recycled row.
				stopName.setText(item.getStopName());
			}
		}
		
		return convertView;
	}

	private int indexOf(StopPointer[] stops, BusStop stop) {
		for (int i = 0; i < stops.length; i++) {
			StopPointer item = stops[i];
			// The first matching position is returned, so when a stop appears twice the earlier
			// index is used.
			if (item.equals(stop)) {
				return i;
			}
		}
		return -1;
	}

}
