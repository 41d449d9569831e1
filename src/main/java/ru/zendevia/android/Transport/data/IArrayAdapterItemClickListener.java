/*
 * Callback that the list adapters call with the position of the clicked row.
 */
package ru.zendevia.android.Transport.data;

public interface IArrayAdapterItemClickListener {

	public abstract void OnItemClick(int position);

}
