/*
 * Clusters stop pointers that fall within a box around a left-top point, so nearby pointers can be
 * handled as one group. isImposition decides membership, and addStop records the pointer and, only
 * once, its BusStop.
 */
package ru.zendevia.android.Transport.data;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class StopsGroup {
	/**
	 * Distinct stops only, while m_stopPointers keeps every pointer, so isOneStop and getStopCount
	 * can disagree.
	 */
	private List<BusStop> m_stops;
	private List<StopPointer> m_stopPointers;
	private GeoPoint m_leftTop;
	private int m_widthLat;
	private double m_widthLon;
	private GeoPoint m_center; 

	
	public StopsGroup(StopPointer pointer, GeoPoint leftTop, int widthLon, int widthLat) {
		m_stops = new ArrayList<BusStop>();
		m_stopPointers = new ArrayList<StopPointer>();
		m_leftTop = leftTop;
		m_widthLon = widthLon;
		m_widthLat = widthLat; 
		addStop(pointer);
	}

	public void addStop(StopPointer pointer) {
		m_stopPointers.add(pointer);
		if (m_stops.indexOf(pointer.getStop()) < 0) {
			m_stops.add(pointer.getStop());
		}
	}

	public boolean isImposition(StopPointer pointer) {
		// Differences in E6 units. Each axis passes when within plus or minus its width, so 300
		// east of leftTop passes with a width of 500.
		double lat = pointer.getPoint().getLatitudeE6() - m_leftTop.getLatitudeE6();
		double lon = pointer.getPoint().getLongitudeE6() - m_leftTop.getLongitudeE6();

		if (lon > m_widthLon || lon < -m_widthLon)
			return false;
		if (lat > m_widthLat || lat < -m_widthLat)
			return false;
		
		return true;
	}
	
	public boolean isOneStop() {
		return m_stops.size()  == 1;
	}

	public List<StopPointer> getPointers() {
		return m_stopPointers;
	}
	public int getStopCount() {
		return m_stopPointers.size();
	}

	public GeoPoint getLeftTopPoint() {
		return m_leftTop;
	}
	
	public GeoPoint getCenter() {
		if (m_center == null)
			m_center = new GeoPoint(m_leftTop.getLatitudeE6() - m_widthLat/2, (int)(m_leftTop.getLongitudeE6() + m_widthLon / 2));
		
		return m_center;
	}
}
