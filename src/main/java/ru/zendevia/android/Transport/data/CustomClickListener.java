/*
 * Binds a fixed item index to a click handler, so a row's view forwards its own position to the
 * shared IArrayAdapterItemClickListener when clicked.
 */
package ru.zendevia.android.Transport.data;

import android.view.View;

public class CustomClickListener implements android.view.View.OnClickListener {
	private IArrayAdapterItemClickListener m_listener;
	private int m_index;

	public CustomClickListener(IArrayAdapterItemClickListener listener, int index) {
		m_listener = listener;
		m_index = index;
	}

	@Override
	public void onClick(View v) {
		m_listener.OnItemClick(m_index);
	}
}
