/*
 * Refers to one of up to three positions of a BusStop. An index of 0, 1 or 2 selects the stop's
 * point and emptiness flag, and any other index throws UnsupportedOperationException. Pointers
 * travel through a Parcel as the index and then the stop.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.osmdroid.util.GeoPoint;

public class StopPointer implements Parcelable {
	private int m_index;
	private BusStop m_stop;

	public StopPointer(BusStop stop, int index) {
		m_stop = stop;
		m_index = index;
	}

	/**
	 * Stop id and index joined by an underscore, so id 7 with index 1 gives "7_1".
	 */
	public String getKey() {
		return m_stop.getStopId() + "_" +  getIndex();
	}
	
	@Override
	public String toString() {
		return getStopName();
	}

	public int getIndex() {
		return m_index;
	}

	@Override
	public boolean equals(Object o) {
		// Two pointers are equal only when they share both index and stop. Against a BusStop the
		// index is ignored and only the stop is compared.
		if (o instanceof StopPointer) {
			return getIndex() == ((StopPointer) o).getIndex()
					&& m_stop.equals(((StopPointer) o).m_stop);
		} else if (o instanceof BusStop) {
			return m_stop.equals(o);
		} else {
			return super.equals(o);
		}
	}

	public BusStop getStop() {
		return m_stop;
	}

	public GeoPoint getPoint() {
		if (getIndex() == 0) {
			return m_stop.getPoint();
		} else if (getIndex() == 1) {
			return m_stop.getPoint1();
		} else if (getIndex() == 2) {
			return m_stop.getPoint2();
		} else {
			throw new UnsupportedOperationException();
		}

	}
	
	public boolean isEmpty() {
		if (getIndex() == 0) {
			return m_stop.isEmpty();
		} else if (getIndex() == 1) {
			return m_stop.isEmpty1();
		} else if (getIndex() == 2) {
			return m_stop.isEmpty2();
		} else {
			throw new UnsupportedOperationException();
		}
	}

	public String getStopName() {
		return m_stop.getStopName();
	}

	private StopPointer(Parcel in) {
		m_index = in.readInt();
		m_stop = in.readParcelable(BusStop.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(m_index);
		out.writeParcelable(m_stop, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StopPointer> CREATOR = new Parcelable.Creator<StopPointer>() {
		public StopPointer createFromParcel(Parcel in) {
			return new StopPointer(in);
		}

		public StopPointer[] newArray(int size) {
			return new StopPointer[size];
		}
	};

}
