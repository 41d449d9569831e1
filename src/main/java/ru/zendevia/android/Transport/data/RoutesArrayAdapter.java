/*
 * Binds routes to square list cells. Each cell shows the route name, with any parenthesised part
 * split into a second text view, and forwards clicks as positions to the listener set through
 * setClickListener.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.zendevia.android.Transport.R;

public class RoutesArrayAdapter extends ArrayAdapter<Route> {
	private List<Route> m_result;
	private Activity m_activity;
	/**
	 * -1 until the cell size is read once from resources.
	 */
	private int m_size = -1;
	private IArrayAdapterItemClickListener m_listButtonClickListener;
	
	public RoutesArrayAdapter(Activity activity, List<Route> result) {
		super(activity, R.layout.routeslistitem, result);
		m_result = result;
		m_activity = activity;
	}
	
	@Override
	public int getCount() {
		return m_result.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View currentView = convertView;
		
		if (currentView==null) {
			if (m_size < 0)
				m_size = m_activity.getResources().getDimensionPixelSize(R.dimen.routeslist_item_size);
			
			currentView = m_activity.getLayoutInflater().inflate(R.layout.routeslistitem, null);
	
			// Size and padding are applied only to newly inflated views; recycled views keep them.
			currentView.setLayoutParams(new AbsListView.LayoutParams(m_size, m_size));
			currentView.setPadding(1, 1, 1, 1);
		}
		
		// Set on every bind because a recycled view may now show a different position.
		currentView.setOnClickListener(new View.OnClickListener() {
			int index = position;
			@Override
			public void onClick(View v) {
				if (m_listButtonClickListener != null) {
					m_listButtonClickListener.OnItemClick(index);
				}
			}
		});
		
		TextView tv = (TextView) currentView.findViewById(R.id.routeName);
		TextView tvDetail = (TextView) currentView.findViewById(R.id.routeDetail);
		String name = m_result.get(position).getRouteName();
		
		if (name.contains("(")) {
			tvDetail.setVisibility(View.VISIBLE);
			// For "12 (night)" the split yields "12 " and "night", shown trimmed as "12" and
			// "night".
			String[] parts = name.split("\\(|\\)");
			tv.setText(parts[0].trim());
			tvDetail.setText(parts[1].trim());
		} else {
			// Hidden again because a recycled view may still show an earlier detail.
			tvDetail.setVisibility(View.GONE);
			tv.setText(name);
		}
		
		return currentView;
	}
	
	public void setClickListener(IArrayAdapterItemClickListener listener) {
		m_listButtonClickListener = listener;
	}
}
