/*
 * Supplies bus stop suggestions to an autocomplete view from its own list instead of the base
 * adapter's storage. Typed text goes to the filter, which asks DataProvider for matching stops off
 * the UI thread. publishResults then swaps that list in and notifies the view, and getCount and
 * getItem read whichever list is current.
 */
package ru.zendevia.android.Transport.data;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<BusStop> implements Filterable {

	private ArrayList<BusStop> mData;

	public AutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		mData = new ArrayList<BusStop>();
	}

	public int getCount() {
		return mData.size();
	}

	/**
	 * Returns null instead of throwing when position is outside the current list, for example
	 * position 3 after a filter has narrowed the list to two stops.
	 */
	public BusStop getItem(int position) {
		try {
			return mData.get(position);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint leaves values null and count zero, so publishResults keeps the
				// old list and invalidates the view.
				if (constraint != null) {
					// Runs on a worker thread, so the list is only handed to publishResults.
					ArrayList<BusStop> data = mData;
					try {
						// If the lookup throws, the current list is reported again unchanged.
						data = DataProvider.getStopsFiltered(constraint.toString());
					} catch (Exception e) {
					}
					filterResults.values = data;
					filterResults.count = data.size();
				}
				return filterResults;
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Replaced here, on the UI thread, just before the view is told of the change.
				if (results != null && results.values != null)
					mData = (ArrayList<BusStop>) results.values;
				// An empty match list invalidates the view instead of reporting a change.
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
