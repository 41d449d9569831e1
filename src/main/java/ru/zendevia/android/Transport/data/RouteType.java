/*
 * Pairs a route type's id with its display name and carries both through a Parcel, writing the id
 * and then the name. Only the name is exposed, and Route uses it as the prefix of a route's full
 * name.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteType implements Parcelable {
	private String m_id;
	private String m_name;
	
	public RouteType(String id, String name) {
		m_id = id;
		m_name = name;
	}
	
	public String getName() {
		return m_name;
	}
	
	private RouteType(Parcel in) {
		m_id = in.readString();
		m_name = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(m_id);
		out.writeString(m_name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<RouteType> CREATOR = new Parcelable.Creator<RouteType>() {
		public RouteType createFromParcel(Parcel in) {
			return new RouteType(in);
		}

		public RouteType[] newArray(int size) {
			return new RouteType[size];
		}
	};
	
}
