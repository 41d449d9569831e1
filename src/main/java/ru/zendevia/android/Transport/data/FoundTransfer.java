/*
 * Describes one journey with a transfer: a first route boarded at a from stop, a second route
 * ridden to a to stop, and the candidate cross stops between them. The constructor takes the last
 * cross stop with a path length below Integer.MAX_VALUE. That stop supplies the transfer stop name
 * and the stop count shown in lists. getPath walks the first route until it reaches any cross
 * stop, then continues along the second route from that stop to its end. The object is passed as a
 * Parcelable, and writeToParcel and the Parcel constructor use the same field order.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoundTransfer implements Parcelable {
	
	private final Route m_routeFrom;
	private final Route m_routeTo;
	private final StopPointer m_fromPointer;
	private final StopPointer m_toPointer;
	private final ArrayList<CrossStopPoint> m_crossStops;
	/**
	 * Stays 0, and the name stays "", when no cross stop has a length below Integer.MAX_VALUE.
	 */
	private int m_stopsCount;
	private String m_transferStopName;

	public FoundTransfer(Route routeFrom, Route routeTo, StopPointer fromPointer, StopPointer toPointer, ArrayList<CrossStopPoint> crossStops) {
		m_stopsCount = 0;
		m_transferStopName = "";
		m_routeFrom = routeFrom;
		m_routeTo = routeTo;
		m_fromPointer = fromPointer;
		m_toPointer = toPointer;
		m_crossStops = crossStops;
		
		// берём последнюю пересадку с конечной длиной пути
		int crossIndex = -1;
		// With lengths [3, MAX, 7, MAX], crossIndex ends at 2, so the third stop's name and a
		// count of 7 are used.
		for (int i = 0; i < crossStops.size(); i++) {
			if (crossStops.get(i).getPathLength() < Integer.MAX_VALUE) {
				crossIndex = i;
			}
		}
		
		if (crossIndex >= 0) {
			m_transferStopName = crossStops.get(crossIndex).getStopName();
			m_stopsCount = crossStops.get(crossIndex).getPathLength();
		}
		
      }
	
	public String getFirstRouteName() {
		return m_routeFrom.getFullRouteName();
	}
	
	public String getSecondRouteName() {
		return m_routeTo.getFullRouteName();
	}
	
	public String getFromStopName() {
		return m_fromPointer.getStopName();
	}
	
	public String getToStopName() {
		return m_toPointer.getStopName();
	}
	
	public String getTransferStopName() {
		return m_transferStopName;
	}
	
	public int getStopsCount() {
		return m_stopsCount;
	}
	
	/**
	 * Returns the field itself, so changes a caller makes to this list affect later getPath calls.
	 */
	public ArrayList<CrossStopPoint> getCrossStops() {
		return m_crossStops;
	}
	
	/**
	 * The result mixes StopPointer and CrossStopPoint objects, hence List<Object>.
	 */
	public List<Object> getPath() {
		List<Object> result = new ArrayList<Object>();
		List<StopPointer> pathFrom = m_routeFrom.getStopsFrom(m_fromPointer);
		List<StopPointer> pathTo = m_routeTo.getStopsTo(m_toPointer);
		HashMap<StopPointer, CrossStopPoint> crossMap = getCrossMap(m_crossStops);
		
		StopPointer gapPoint = null;
		
		// проходим от начала маршрута получения
		for (int i = 0; i < pathFrom.size(); i++) {
			StopPointer stopPointer = pathFrom.get(i);
			// This lookup uses getValue's equals scan rather than a hash lookup.
			CrossStopPoint gap = getValue(crossMap, stopPointer);
			if (gap != null) {
				// дошли до разрыва							
				gapPoint = stopPointer;
				// The cross stop itself is not added here; the second loop adds it when it starts
				// at gapIndex.
				break;
			}
			else {
				result.add(stopPointer);
			}
		}

		
		// If no stop of the first leg is a cross stop, there is no join point, and an empty path
		// is returned.
		if (gapPoint == null) {
			return new ArrayList<Object>();
		}
		
		// нужно теперь пройтись по второму пути
		// найти в нем разрыв, и пройти дальше до конца
		int gapIndex = pathTo.indexOf(gapPoint);
		// If the join stop is not on the second route's path, the two legs cannot be joined, and
		// an empty list is returned.
		if (gapIndex < 0) {
			return new ArrayList<Object>();
		}
		
		// For example, if the first leg is A, B, X and the second leg is W, X, Y with X a cross
		// stop, the result is A, B, the cross point for X, then Y.
		for (int i = gapIndex; i < pathTo.size(); i++) {
			StopPointer stopPointer = pathTo.get(i);
			CrossStopPoint gap = getValue(crossMap, stopPointer);
			if (gap != null) {
				// дошли до разрыва							
				result.add(gap);
			}
			else {
				result.add(stopPointer);
			}
		}
		
		
		return result;
	}

	/**
	 * If two cross points share a StopPointer, put keeps the later one.
	 */
	private static HashMap<StopPointer, CrossStopPoint> getCrossMap(ArrayList<CrossStopPoint> crossStops) {
		HashMap<StopPointer, CrossStopPoint> crossMap = new HashMap<StopPointer, CrossStopPoint>();
		for (int i = 0; i < crossStops.size(); i++) {
			CrossStopPoint c = crossStops.get(i);
			crossMap.put(c.getStopPointer(), c);
		}
		return crossMap;
	}
	
	/**
	 * Each entry is compared with equals, so a match never depends on hashCode. Each call costs
	 * one pass over the map.
	 */
	private CrossStopPoint getValue(HashMap<StopPointer, CrossStopPoint> crossMap,
			StopPointer pointer) {
		for (Map.Entry<StopPointer, CrossStopPoint> i : crossMap.entrySet()) {
			if (i.getKey().equals(pointer)) {
				return i.getValue();
			}
		}
		
		return null;
	}

	public static final Creator<FoundTransfer> CREATOR = new Creator<FoundTransfer>() {  
        public FoundTransfer createFromParcel(Parcel in) {  
            return new FoundTransfer(in);  
        }  
  
        public FoundTransfer[] newArray(int size) {  
            return new FoundTransfer[size];  
        }  
    };  
    /**
     * Reads the fields in exactly the order writeToParcel writes them. The defaults set first are
     * overwritten by the last two reads.
     */
    private FoundTransfer(Parcel in) {  
    	m_stopsCount = 0;
		m_transferStopName = "";
		m_routeFrom = in.readParcelable(Route.class.getClassLoader());
		m_routeTo = in.readParcelable(Route.class.getClassLoader());
		m_fromPointer = in.readParcelable(StopPointer.class.getClassLoader());
		m_toPointer = in.readParcelable(StopPointer.class.getClassLoader());
		m_crossStops = new ArrayList<CrossStopPoint>();
		// Must be paired with writeTypedList on the writing side.
		in.readTypedList(m_crossStops, CrossStopPoint.CREATOR);
		m_stopsCount = in.readInt();
		m_transferStopName = in.readString();
    }  

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override  
	public void writeToParcel(Parcel dest, int flags) {  
		dest.writeParcelable(m_routeFrom, flags);
		dest.writeParcelable(m_routeTo, flags);
		dest.writeParcelable(m_fromPointer, flags);
		dest.writeParcelable(m_toPointer, flags);
		dest.writeTypedList(m_crossStops);
		dest.writeInt(m_stopsCount);
		dest.writeString(m_transferStopName);
	}
	
	/**
	 * For example, routes named "12" and "45" give "12 - 45".
	 */
	public String getTransferName() {
		return String.format("%s - %s", getFirstRouteName(), getSecondRouteName());
	}
}
