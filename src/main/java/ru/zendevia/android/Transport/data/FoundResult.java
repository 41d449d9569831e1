/*
 * Parcelable holder for one search result: a list of direct routes and a list of transfer options.
 * It is filled by addRoute and addAllTransfers and read through getters that return the live
 * lists. It is written as two typed lists, directs then transfers, and the Parcel constructor
 * reads them back in that same order.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FoundResult implements Parcelable {
	
	public static final Parcelable.Creator<FoundResult> CREATOR = new Parcelable.Creator<FoundResult>() {
        public FoundResult createFromParcel(Parcel in) {
            return new FoundResult(in);
        }

        public FoundResult[] newArray(int size) {
            return new FoundResult[size];
        }
    };

	private ArrayList<FoundRoute> m_directRoutes = new ArrayList<FoundRoute>();
	private ArrayList<FoundTransfer> m_transfers = new ArrayList<FoundTransfer>();
	
	public FoundResult(){}
	
	private FoundResult(Parcel in) {
		m_directRoutes = new ArrayList<FoundRoute>();
		m_transfers = new ArrayList<FoundTransfer>();
		// The read order must match writeToParcel: direct routes first, then transfers.
		in.readTypedList(m_directRoutes, FoundRoute.CREATOR);
		in.readTypedList(m_transfers, FoundTransfer.CREATOR);
	}
	
	public void addRoute(FoundRoute fr) {
		m_directRoutes.add(fr);
	}

	public void addAllTransfers(ArrayList<FoundTransfer> transfers) {
		m_transfers.addAll(transfers);
	}
	
	/**
	 * True when at least one direct route was added; hasTransfer does the same for transfers.
	 */
	public boolean hasDirect() {
		return m_directRoutes.size() > 0;
	}
	
	public boolean hasTransfer() {
		return m_transfers.size() > 0;
	}
	
	public ArrayList<FoundRoute> getDirect() {
		return m_directRoutes;
	}
	
	public ArrayList<FoundTransfer> getTransfer() {
		return m_transfers;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeTypedList(m_directRoutes);
		out.writeTypedList(m_transfers);
	}
}
