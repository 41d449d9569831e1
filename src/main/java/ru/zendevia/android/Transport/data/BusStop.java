/*
 * Holds one stop's id, name and up to three coordinate pairs, which arrive as encoded strings and
 * are decoded through CryptoProvider only when first read. Each private getter decodes its string
 * once, keeps the double and nulls the string. The isEmpty checks and the getPoint methods build
 * on those getters, and each getPoint caches one GeoPoint per pair. Parcelling writes the doubles
 * and strings together, so a copy keeps whichever form each coordinate is in, and equality goes by
 * stop id, also against a StopPointer.
 */
package ru.zendevia.android.Transport.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.osmdroid.util.GeoPoint;

public class BusStop implements Parcelable {
	
	private int m_id;
	private GeoPoint m_point;
	private double m_lat;
	private double m_long;
	private GeoPoint m_point1;
	private double m_lat1;
	private double m_long1;
	private GeoPoint m_point2;
	private double m_lat2;
	private double m_long2;
	
	/**
	 * Encoded coordinate strings; each one is set to null after its first decode.
	 */
	private String m_latStr;
	private String m_longStr;
	private String m_lat1Str;
	private String m_long1Str;
	private String m_lat2Str;
	private String m_long2Str;

	/**
	 * Both are 1e6, the same factor GeoPointFromLonLat applies.
	 */
	public static final double MULT_LAT = 1e6;
	public static final double MULT_LON = 1e6;
	
	private String m_stopName;

	/**
	 * Coordinates are stored here only in encoded form; the double fields stay 0 until a getter
	 * decodes them.
	 */
	public BusStop(int id, String stopName, String lat, String lon,
			String lat1, String lon1, String lat2, String lon2) {
		m_id = id;
		m_stopName = stopName;
		m_latStr = lat;
		m_longStr = lon;
		m_lat1Str = lat1;
		m_long1Str = lon1;
		m_lat2Str = lat2;
		m_long2Str = lon2;
	}

	@Override
	public String toString() {
		return getStopName();
	}

	public int getStopId() {
		return m_id;
	}

	public String getStopName() {
		return m_stopName;
	}
	
	/**
	 * Two stops match when their ids match, and a stop also matches a StopPointer whose stop has
	 * the same id; any other object falls back to identity.
	 */
	@Override
	public boolean equals(Object rhs) {
		
		if (rhs instanceof BusStop) {
			int id = ((BusStop)rhs).getStopId(); 
			return m_id == id;
		} else if (rhs instanceof StopPointer) {
			return getStopId() == ((StopPointer)rhs).getStop().getStopId();
		}
		return super.equals(rhs);
	}

	public static final Parcelable.Creator<BusStop> CREATOR = new Parcelable.Creator<BusStop>() {
		public BusStop createFromParcel(Parcel in) {
			return new BusStop(in);
		}

		public BusStop[] newArray(int size) {
			return new BusStop[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; changing one order without
	 * the other shifts every later value.
	 */
	private BusStop(Parcel in) {
		m_id = in.readInt();
		m_stopName = in.readString();
		m_lat = in.readDouble();
		m_long = in.readDouble();
		m_lat1 = in.readDouble();
		m_long1 = in.readDouble();
		m_lat2 = in.readDouble();
		m_long2 = in.readDouble();
		m_latStr = in.readString();
		m_longStr = in.readString();
		m_lat1Str = in.readString();
		m_long1Str = in.readString();
		m_lat2Str = in.readString();
		m_long2Str = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(m_id);
		out.writeString(m_stopName);
		out.writeDouble(m_lat);
		out.writeDouble(m_long);
		out.writeDouble(m_lat1);
		out.writeDouble(m_long1);
		out.writeDouble(m_lat2);
		out.writeDouble(m_long2);
		out.writeString(m_latStr);
		out.writeString(m_longStr);
		out.writeString(m_lat1Str);
		out.writeString(m_long1Str);
		out.writeString(m_lat2Str);
		out.writeString(m_long2Str);
	}

	public int describeContents() {
		return 0;
	}

	private double getLat() {
		// A 0 double with a non-empty string means the value is not yet decoded. The string is
		// nulled after decoding, so a coordinate that decodes to 0 is not decoded again.
		if ((m_lat == 0) && (!Utils.isEmpty(m_latStr))) {
			m_lat = CryptoProvider.getProvider().decodeDouble(m_latStr);
			m_latStr = null;
		}
		return m_lat;
	}

	private double getLat1() {
		if ((m_lat1 == 0) && (!Utils.isEmpty(m_lat1Str))) {
			m_lat1 = CryptoProvider.getProvider().decodeDouble(m_lat1Str);
			m_lat1Str = null;
		}
		return m_lat1;
	}

	private double getLat2() {
		if ((m_lat2 == 0) && (!Utils.isEmpty(m_lat2Str))) {
			m_lat2 = CryptoProvider.getProvider().decodeDouble(m_lat2Str);
			m_lat2Str = null;
		}
		return m_lat2;
	}
	
	private double getLong() {
		if ((m_long == 0) && (!Utils.isEmpty(m_longStr))) {
			m_long = CryptoProvider.getProvider().decodeDouble(m_longStr);
			m_longStr = null;
		}
		return m_long;
	}
	
	private double getLong1() {
		if ((m_long1 == 0) && (!Utils.isEmpty(m_long1Str))) {
			m_long1 = CryptoProvider.getProvider().decodeDouble(m_long1Str);
			m_long1Str = null;
		}
		return m_long1;
	}

	private double getLong2() {
		if ((m_long2 == 0) && (!Utils.isEmpty(m_long2Str))) {
			m_long2 = CryptoProvider.getProvider().decodeDouble(m_long2Str);
			m_long2Str = null;
		}
		return m_long2;
	}

	/**
	 * True when both coordinates of the main pair are 0, which covers a pair with no strings as
	 * well as one whose strings decode to 0.
	 */
	public boolean isEmpty() {
		return (getLat() == 0) && (getLong() == 0);
	}

	public boolean isEmpty1() {
		return (getLat1() == 0) && (getLong1() == 0);
	}

	public boolean isEmpty2() {
		return (getLat2() == 0) && (getLong2() == 0);
	}

	/**
	 * Scales degrees by 1e6 and truncates to int; for example, lat 55.75 and lon 37.5 become
	 * 55750000 and 37500000. Longitude is the first argument.
	 */
	public static GeoPoint GeoPointFromLonLat(double lon_d, double lat_d) {
		int latitude = (int) (lat_d * MULT_LAT);
		int longitude = (int) (lon_d * MULT_LON);
		return new GeoPoint(latitude, longitude);
	}

	/**
	 * The point is built on the first call and cached, so it reflects the coordinates as they were
	 * decoded at that moment.
	 */
	public GeoPoint getPoint() {
		if (m_point == null){
			m_point = GeoPointFromLonLat(getLong(), getLat());
		}
		return m_point;
	}

	public GeoPoint getPoint1() {
		if (m_point1 == null){
			m_point1 = GeoPointFromLonLat(getLong1(), getLat1());
		}
		return m_point1;
	}

	public GeoPoint getPoint2() {
		if (m_point2 == null) {
			m_point2 = GeoPointFromLonLat(getLong2(), getLat2());
		}
		return m_point2;
	}
}
