/*
 * Lists HistoryRecord entries in historylistitem rows. Each row shows the date string, the from
 * and to stop names, and whether the trip had a transfer. A click on the whole row or on its
 * select button reports the row position to the one listener stored by setClickListener. The row
 * click uses an inner listener that captures the position; the button goes through
 * CustomClickListener. Stop names are looked up through the record's DataProvider calls each time
 * a row is bound.
 */
package ru.zendevia.android.Transport.data;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zendevia.android.Transport.R;

public class HistoryArrayAdapter extends ArrayAdapter<HistoryRecord> {
	/**
	 * The same list given to the base ArrayAdapter.
	 */
	private final List<HistoryRecord> m_history;
	private Activity m_activity;
	private IArrayAdapterItemClickListener m_listButtonClickListener;

	public HistoryArrayAdapter(Activity activity, List<HistoryRecord> history) {
		super(activity, R.layout.historylistitem, history);
		m_history = history;
		m_activity = activity;
	}

	@Override
	public int getCount() {
		return m_history.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			LayoutInflater inflater = m_activity.getLayoutInflater();
			view = inflater.inflate(R.layout.historylistitem, null);
			// Padding is set only on fresh inflation; recycled rows already carry it.
			view.setPadding(1, 1, 1, 1);
		}
		else {
			view = convertView;
		}
		
		// A new listener that captures this position replaces the old one, so a recycled row
		// reports its current index.
		View.OnClickListener listener = new View.OnClickListener() {
			int index = position;
			
			@Override
			public void onClick(View v) {
				// The field is read at click time, so a listener set after binding still works,
				// and a click with none set is ignored.
				if (m_listButtonClickListener != null) {
					m_listButtonClickListener.OnItemClick(index);
				}
			}
		};
		view.setOnClickListener(listener);

		TextView dateText = (TextView)view.findViewById(R.id.historyEntryDate);
		TextView fromStopText = (TextView)view.findViewById(R.id.fromStopNameText);
		TextView toStopText = (TextView)view.findViewById(R.id.toStopNameText);
		TextView hasCrossStopText = (TextView)view.findViewById(R.id.hasTransferText);
		HistoryRecord item = m_history.get(position);
		
		dateText.setText(item.getDateStr());
		fromStopText.setText(item.getFromStop().getStopName());
		toStopText.setText(item.getToStop().getStopName());
		boolean hasCross = item.hasTransfer();
		
		ImageView crossImage = (ImageView)view.findViewById(R.id.crossStopImageView);
		if (hasCross) {
			// переиспользуемая строка могла скрыть значок
			crossImage.setVisibility(View.VISIBLE);
			// The label text is also set in both branches, so a recycled row never shows the
			// previous record's text.
			hasCrossStopText.setText("С пересадкой");
		}
		else {
			// INVISIBLE keeps the icon's space, so the row layout does not shift between records
			// with and without a transfer.
			crossImage.setVisibility(View.INVISIBLE);
			hasCrossStopText.setText("Без пересадки");
		}

		ImageButton listButton = (ImageButton)view.findViewById(R.id.historySelectButton);
		listButton.setOnClickListener(new CustomClickListener(new IArrayAdapterItemClickListener() {
			
			@Override
			public void OnItemClick(int position) {
				if (m_listButtonClickListener != null) {
					m_listButtonClickListener.OnItemClick(position);
				}
			}
		}, position));
		return view;
	}
	
	public void setClickListener(IArrayAdapterItemClickListener listener) {
		m_listButtonClickListener = listener;
	}
	
}
