/*
 * Pairs a StopPointer with an int path length, so a list can show the stop's name next to that
 * count and the pair can travel in a Parcel. The parcel constructor reads the pointer and then the
 * length, the same order writeToParcel writes them in.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

public class CrossStopPoint implements Parcelable {

	private final StopPointer m_stopPointer;
	private final int m_pathLength;

	public CrossStopPoint(StopPointer stopPointer, int pathLength) {
		m_stopPointer = stopPointer;
		m_pathLength = pathLength;
	}

	public String getStopName() {
		return m_stopPointer.getStopName();
	}

	public StopPointer getStopPointer() {
		return m_stopPointer;
	}

	public int getPathLength() {
		return m_pathLength;
	}

	private CrossStopPoint(Parcel in) {
		// Needs StopPointer's class loader so the nested parcelable can be recreated, and the read
		// order must match writeToParcel.
		m_stopPointer = in.readParcelable(StopPointer.class.getClassLoader());
		m_pathLength = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(m_stopPointer, flags);
		out.writeInt(m_pathLength);
	}

	public static final Parcelable.Creator<CrossStopPoint> CREATOR = new Parcelable.Creator<CrossStopPoint>() {
		public CrossStopPoint createFromParcel(Parcel in) {
			return new CrossStopPoint(in);
		}

		public CrossStopPoint[] newArray(int size) {
			return new CrossStopPoint[size];
		}
	};
}
