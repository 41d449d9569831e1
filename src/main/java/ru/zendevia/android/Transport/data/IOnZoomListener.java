/*
 * Callback that receives the new zoom level whenever a zoom change is reported.
 */
package ru.zendevia.android.Transport.data;

public interface IOnZoomListener {
	
	void onZoomChanged(int newZoom);
}
