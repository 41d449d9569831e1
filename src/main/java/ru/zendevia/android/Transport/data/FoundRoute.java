/*
 * Parcelable pairing a found route with a stop count. The route is written as a nested parcelable,
 * followed by the count.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FoundRoute implements Parcelable {
	public Route Rt;
	public int StopsCount;
	
	public FoundRoute(Route route, int stopsCount) {
		Rt = route;
		StopsCount = stopsCount;
	}

	public static final Parcelable.Creator<FoundRoute> CREATOR = new Parcelable.Creator<FoundRoute>() {
		public FoundRoute createFromParcel(Parcel in) {
			return new FoundRoute(in);
		}

		public FoundRoute[] newArray(int size) {
			return new FoundRoute[size];
		}
	};

	private FoundRoute(Parcel in) {
		// Route's class loader is passed so the nested Route can be rebuilt. The count is read
		// after it, matching the write order.
		Rt = in.readParcelable(Route.class.getClassLoader());
		StopsCount = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(Rt, 0);
		out.writeInt(StopsCount);
	}
}
