/*
 * Map view that tells an optional listener about each new touch before the map handles it. The
 * constructors only pass their arguments to MapView. onTouchEvent calls the listener on
 * ACTION_DOWN and then always lets the base class process the event, so panning and zooming behave
 * as usual.
 */
package ru.zendevia.android.Transport.data;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.MapView;

public class CustomMapView extends MapView {

	private OnBeforeDownListener m_onBeforeDownListener;

	public CustomMapView(Context context, MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs,
			boolean hardwareAccelerated) {
		super(context, tileProvider, tileRequestCompleteHandler, attrs,
				hardwareAccelerated);
	}

	public CustomMapView(Context context, MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attrs) {
		super(context, tileProvider, tileRequestCompleteHandler, attrs);
	}

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomMapView(Context context) {
		super(context);
	}

	public CustomMapView(Context context, MapTileProviderBase tileProvider) {
		super(context, tileProvider);
	}

	public CustomMapView(Context context, MapTileProviderBase tileProvider,
			Handler tileRequestCompleteHandler) {
		super(context, tileProvider, tileRequestCompleteHandler);
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		// Only the initial down of a gesture triggers the callback, not moves or later pointers.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if (m_onBeforeDownListener != null) {
				m_onBeforeDownListener.onBeforeDown();				
			}
		}
	    return super.onTouchEvent(ev);
	}
	
	/**
	 * A null listener is ignored, so once a callback is set it cannot be cleared through this
	 * method.
	 */
	public void setOnBeforeDownListener(OnBeforeDownListener listener) {
		// Set the listener
		if (listener != null) {
			m_onBeforeDownListener = listener;
		}
	}
}
