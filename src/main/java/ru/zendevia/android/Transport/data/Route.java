/*
 * Holds one route as ordered stop lists, a direct one and, for non-cycle routes, a reverse one,
 * and answers trip questions over them. getStops slices a list between two stops, wrapping around
 * the direct list on cycle routes, and stopsCount turns that slice into a length or -1.
 * getTransfers pairs the direction lists of two routes and records shared stops where a rider can
 * change. Stop lookups use equals between the BusStop and each StopPointer.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Route implements Parcelable {
	private final String m_id;
	private RouteType m_type;
	private String m_name;
	private boolean m_cycle;
	/**
	 * Stops in riding order, and a stop may repeat. Cycle routes use only this list for trips and
	 * transfers.
	 */
	private ArrayList<StopPointer> m_directStops = new ArrayList<>();
	private ArrayList<StopPointer> m_reverseStops = new ArrayList<>();

	
	public Route(String id, RouteType type, String name, boolean cycle) {
		m_id = id;
		m_type = type;
		m_name = name;
		m_cycle = cycle;
	}

	public void addDirectPointer(StopPointer pointer) {
		m_directStops.add(pointer);
	}

	public void addReversePointer(StopPointer pointer) {
		m_reverseStops.add(pointer);
	}

	public int stopsCount(BusStop from, BusStop to) {
		StopPointer[] stops = getStops(from, to);
		// -1 when no single list runs from one stop to the other; otherwise both end stops are
		// counted.
		if (stops == null )
			return -1;

		return stops.length;
	}

	public String getRouteName() {
		return m_name;
	}

	@Override
	public String toString() {
		return getFullRouteName();
	}

	public StopPointer[] getDirectStops() {
		return m_directStops.toArray(new StopPointer[]{});
	}
	public StopPointer[] getReverseStops() {
		return m_reverseStops.toArray(new StopPointer[]{});
	}
	
	public String getFullRouteName() {
		return m_type.getName() + " " + getRouteName();
	}

	/**
	 * Reads in the same order writeToParcel writes, so both must change together.
	 */
	private Route(Parcel in) {
		m_id = in.readString();
		m_type = in.readParcelable(RouteType.class.getClassLoader());
		m_name = in.readString();
		m_cycle = in.readInt() == 1;
		m_directStops = in.readArrayList(StopPointer.class.getClassLoader());
		m_reverseStops = in.readArrayList(StopPointer.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(m_id);
		out.writeParcelable(m_type, 0);
		out.writeString(m_name);
		out.writeInt(m_cycle ? 1 : 0);
		out.writeList(m_directStops);
		out.writeList(m_reverseStops);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Route> CREATOR = new Parcelable.Creator<Route>() {
		public Route createFromParcel(Parcel in) {
			return new Route(in);
		}

		public Route[] newArray(int size) {
			return new Route[size];
		}
	};

	public boolean isCycle() {
		return m_cycle;
	}

	// takes trips only one type in route: direct or reverse(if not cycle)
	public StopPointer[] getStops(BusStop from, BusStop to) {

		// These are first occurrences on the direct list. If from comes at or before to, the
		// inclusive slice is returned, with one stop when they are equal.
		int d1 = m_directStops.indexOf(from);
		int d2 = -1; 
		if (d1 >= 0) {
			d2 = m_directStops.indexOf(to);
			if (d1 <= d2)
				return m_directStops.subList(d1, d2 + 1).toArray(new StopPointer[] {});
		}

		if (isCycle()){
			if (d1 < 0 || d2 < 0)
				return null;
			
			// start is the distance past d2 of a second to, searched without the last element. For
			// [A,B,C,D,B,E], from C (d1 2) and to B (d2 1): start is 2, the end bound d2+2+start
			// is 5, and the slice is [C,D,B].
			int start = m_directStops.subList(d2 + 1, m_directStops.size() - 1).indexOf(to);
			if (start < 0)
				return null;
			
			// A later copy of from sits at d1+1+offset; it is used when it still lies before the
			// second to at d2+1+start.
			int offset = m_directStops.subList(d1 + 1, m_directStops.size() - 1).indexOf(from);
			if ((offset >= 0) && (d1 - d2 + offset < start))
				d1 += 1 +  offset;
			
			if (d1 >= 0 && d2 + 2 + start >= 0 && d1 <= d2 + 2 + start && d2 + 2 + start < m_directStops.size()) {
				return m_directStops.subList(d1, d2 + 2 + start).toArray(new StopPointer[] {});
			} else
				return null;
		} else {
			// Same in-order test, on the reverse list.
			d1 = m_reverseStops.indexOf(from);
			if (d1 >= 0) {
				d2 = m_reverseStops.indexOf(to);
				if (d1 <= d2)
					return m_reverseStops.subList(d1, d2 + 1).toArray(new StopPointer[] {});
			}

			return null;
		}
	}

	public RouteType getRouteType() {
		return m_type;
	}

	public boolean hasStop(BusStop stop) {
		return m_directStops.indexOf(stop) >= 0 || m_reverseStops.indexOf(stop) >= 0;
	}

	public ArrayList<FoundTransfer> getTransfers(Route to, BusStop from, BusStop toStop) {
		ArrayList<FoundTransfer> transfers = new ArrayList<FoundTransfer>();

		// Empty, not null, when either route lacks its stop, so callers can addAll.
		if (!hasStop(from))
			return transfers;

		if (!to.hasStop(toStop))
			return transfers;
		
		// Pairs each list of this route with each of the other; reverse lists join only on
		// non-cycle routes.
		transfers.addAll(getTransfers(m_directStops, from, to, to.m_directStops, toStop));
		if (!to.isCycle())
			transfers.addAll(getTransfers(m_directStops, from, to, to.m_reverseStops, toStop));
		
		if (!isCycle()) {
			transfers.addAll(getTransfers(m_reverseStops, from, to, to.m_directStops, toStop));
			if (!to.isCycle())
				transfers.addAll(getTransfers(m_reverseStops, from, to, to.m_reverseStops, toStop));
		}

		return transfers;
	}

	private ArrayList<FoundTransfer> getTransfers(ArrayList<StopPointer> fromRoute, BusStop from, Route to, ArrayList<StopPointer> toRoute, BusStop toStop) {
		ArrayList<FoundTransfer> foundTransfers = new ArrayList<FoundTransfer>();

		ArrayList<StopPointer> fromPointers = getAllExistingStopPointers(fromRoute, from);
		ArrayList<StopPointer> toPointers = getAllExistingStopPointers(toRoute, toStop);


		// For each occurrence pair, route1 is fromRoute after boarding and route2 is toRoute
		// before alighting; pointers in both are the change stops.
		for (int f = 0; f < fromPointers.size(); f++) {
			StopPointer fromStop = fromPointers.get(f);
			for (int t = 0; t < toPointers.size(); t++) {
				int index = fromRoute.indexOf(fromStop);
				if (index < 0)
					continue;

				index++;
				List<StopPointer> route1 = fromRoute.subList(index, fromRoute.size());

				StopPointer toPointer = toPointers.get(t);
				index = toRoute.indexOf(toPointer);
				if (index < 0)
					continue;

				List<StopPointer> route2 = toRoute.subList(0, index);

				if (isReturningRoute(route1, route2))
					continue;

				List<StopPointer> crossStops = getCrossStops(route1, route2);
				if (crossStops.size() == 0)
					continue;

				ArrayList<CrossStopPoint> correctCrossStops = new ArrayList<CrossStopPoint>();
				for (int i = 0; i < crossStops.size(); i++) {
					StopPointer cross = crossStops.get(i);
					if (fromRoute.indexOf(cross) == 0 || toRoute.indexOf(cross) == toRoute.size() + 1)
						continue;

					// Stops ridden on both legs: for route1 [B,C,D] and route2 [X,C,Y] meeting at
					// C, 1+1 plus 3-1 gives 4.
					index = route1.indexOf(cross) + 1 + route2.size() - route2.indexOf(cross);
					correctCrossStops.add(new CrossStopPoint(crossStops.get(i), index));
				}
				if (correctCrossStops.size() > 0) {
					foundTransfers.add(new FoundTransfer(this, to, fromStop, toPointer, correctCrossStops));
				}
			}
		}

		return foundTransfers;
	}

	private boolean isReturningRoute(List<StopPointer> route1, List<StopPointer> route2) {
		// Looks at up to the last three stops of route2 and is true when at least check/2 of them,
		// by integer division, are on route1. Three stops need one match; with one stop or none
		// the threshold is 0, so the result is always true.
		int check = 3;
		if (route2.size() <= check)
			check = route2.size();

		int count = 0;
		for (int i = route2.size() - 1; i >= route2.size() - check; i--) {
			if (route1.contains(route2.get(i).getStop()))
				count++;
		}

		return count >= check / 2;
	}

	private List<StopPointer> getCrossStops(List<StopPointer> route1, List<StopPointer> route2) {
		List<StopPointer> crossStops = new ArrayList<StopPointer>();

		for (int i = 0; i < route1.size(); i++) {
			StopPointer stop = route1.get(i);
			if (route2.contains(stop))
				crossStops.add(stop);
		}

		return crossStops;
	}

	/**
	 * Every pointer matching stop, in order, found by searching again after each hit; empty when
	 * none match.
	 */
	private ArrayList<StopPointer> getAllExistingStopPointers(List<StopPointer> stops, BusStop stop) {
		ArrayList<StopPointer> foundStops = new ArrayList<StopPointer>();
		int index;
		do {
			index = stops.indexOf(stop);
			if (index >= 0) {
				foundStops.add(stops.get(index));
				stops = stops.subList(index + 1, stops.size());
			}
		} while (index >= 0);

		return foundStops;
	}

	public List<StopPointer> getStopsFrom(StopPointer stop) {
		List<StopPointer> distance = null;

		// Returns a subList view of the internal list. A one-stop remainder is not enough, so the
		// reverse list (non-cycle only) and then a new empty list are tried.
		int index = m_directStops.indexOf(stop);
		if (index >= 0)
			distance = m_directStops.subList(index, m_directStops.size());

		if (distance != null && distance.size() > 1)
			return distance;

		if (!isCycle()) {
			index = m_reverseStops.indexOf(stop);
			if (index >= 0)
				distance = m_reverseStops.subList(index, m_reverseStops.size());
		}

		if (distance != null && distance.size() > 1)
			return distance;

		return new ArrayList<StopPointer>();
	}

	public List<StopPointer> getStopsTo(StopPointer stop) {
		List<StopPointer> distance = null;

		// Same as getStopsFrom, but returns the prefix up to and including the stop.
		int index = m_directStops.indexOf(stop);
		if (index >= 0)
			distance = m_directStops.subList(0, index + 1);

		if (distance != null && distance.size() > 1)
			return distance;

		if (!isCycle()) {
			index = m_reverseStops.indexOf(stop);
			if (index >= 0)
				distance = m_reverseStops.subList(0, index + 1);
		}

		if (distance != null && distance.size() > 1)
			return distance;

		return new ArrayList<StopPointer>();

	}
	
	public boolean isDeprecated() {
		// Lowercases the full name, type name included, and looks for either marker substring.
		return getFullRouteName().toLowerCase().contains("отм.") || getFullRouteName().toLowerCase().contains("стар.");
	}
	

}
