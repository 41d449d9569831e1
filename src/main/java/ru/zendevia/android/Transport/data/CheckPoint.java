/*
 * Plain latitude and longitude pair whose GeoPoint is built on first request, with the same 1e6
 * scaling as BusStop, and then reused; the coordinates never change after construction.
 */
package ru.zendevia.android.Transport.data;

import org.osmdroid.util.GeoPoint;

public class CheckPoint {

	private double m_lat;
	private double m_lon;
	private GeoPoint m_point;

	public CheckPoint(double lat, double lon) {
		m_lat = lat;
		m_lon = lon;
	}

	public double getLong() {
		return m_lon;
	}

	public double getLat() {
		return m_lat;
	}

	public GeoPoint getPoint() {
		if (m_point == null) {
			m_point = BusStop.GeoPointFromLonLat(m_lon, m_lat);
		}
		return m_point;
	}
}
