/*
 * Shows favourites records as fixed square cells in a list or grid, and forwards each cell click
 * as its position to a listener. The cell size comes from a dimension resource read once. The
 * count tracks the list passed in.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.zendevia.android.Transport.R;

public class FavoritesArrayAdapter extends ArrayAdapter<FavoritesRecord> {

	private final List<FavoritesRecord> m_favorites;
	private Activity m_activity;
	/**
	 * -1 means the pixel size has not been read yet; it is fetched on the first inflate.
	 */
	private int m_size = -1;
	private IArrayAdapterItemClickListener m_listButtonClickListener;

	public FavoritesArrayAdapter(Activity context, List<FavoritesRecord> list) {
		super(context, R.layout.favoritelistitem, list);
		m_favorites = list;
		m_activity = context;
	}

	@Override
	public int getCount() {
		return m_favorites.size();
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		
		if (v == null){
			// Only newly inflated cells get size and padding; recycled views keep the layout
			// params they already have.
			if (m_size < 0) {
				m_size = m_activity.getResources().getDimensionPixelSize(R.dimen.routeslist_item_size); 
			}
			
			LayoutInflater inflater = m_activity.getLayoutInflater();
			v = inflater.inflate(R.layout.favoritelistitem, null);

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(m_size, m_size);
			v.setLayoutParams(lp);
			v.setPadding(1, 1, 1, 1);
		}

		// The listener is replaced on every call, recycled views included, so the reported index
		// always matches the current position.
		v.setOnClickListener(new View.OnClickListener(){
			int index = position;

			@Override
			public void onClick(View v) {
				// Clicks are ignored until setClickListener has been called.
				if (m_listButtonClickListener != null)
					m_listButtonClickListener.OnItemClick(index);
			}
			
		});
		
		return v;
	}
	
	public void setClickListener(IArrayAdapterItemClickListener listener){
		m_listButtonClickListener = listener;
	}
	
}
