/*
 * Map marker that carries its BusStop, titled with the stop name and with an empty snippet, so a
 * tapped item can return the stop it was made for.
 */
package ru.zendevia.android.Transport.data;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

public class BusStopOverlayItem extends OverlayItem {

	private BusStop m_stop;

	public BusStopOverlayItem(BusStop stop, GeoPoint point) {
		super(stop.getStopName(), "", point);
		m_stop = stop;
	}

	public BusStop getStop() {
		return m_stop;
	}
}
