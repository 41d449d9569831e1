/*
 * Holds transport data as static in-memory caches read from two SQLite databases. initData eagerly
 * loads stops, sorted by name, and route types. getRoutes loads routes on first use, and
 * getCheckPoints memoises path points per stop pair. History is read once and then kept in step
 * with the history database. Each stop is expanded into StopPointers that routes reference by key,
 * and routes look up their type by id, so initData must run before getRoutes. History is held
 * newest first and capped at MAX_HISTORY_SIZE records.
 */
package ru.zendevia.android.Transport.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class DataProvider {
	
	private static final String NAME_COL = "Name";
	private static final String TYPE_COL = "TypeId";
	private static final String ID_COL = "_id";
	private static final String CYCLE_COL = "Cycle";
	private static final String DIRECT_COL = "dst";
	private static final String REVERSE_COL = "rst";
	private static final String LAT_COL = "Lat";
	private static final String LON_COL = "Lon";
	private static final String LAT2_COL = "Lat2";
	private static final String LON2_COL = "Lon2";
	private static final String LAT1_COL = "Lat1";
	private static final String LON1_COL = "Lon1";

	private static DataBaseHelper m_helper;
	
	private static Hashtable<String, RouteType> m_routeTypes = new Hashtable<String, RouteType>();
	
	private static ArrayList<BusStop> m_stops = new ArrayList<BusStop>();
	private static Hashtable<Integer, BusStop> m_stopsHash = new Hashtable<Integer, BusStop>();
	
	private static ArrayList<StopPointer> m_stopPointers = new ArrayList<StopPointer>();
	/**
	 * Keyed by StopPointer.getKey(). addStops resolves each id from a route's decoded stop list
	 * against these keys.
	 */
	private static Hashtable<String, StopPointer> m_stopPointersHash = new Hashtable<String, StopPointer>();
	
	private static ArrayList<Route> m_routes = new ArrayList<Route>();
	
	/**
	 * Only found point lists are stored here. A key with no rows is queried again on every lookup.
	 */
	private static Hashtable<String, CheckPoint[]> m_checkPoints = new Hashtable<String, CheckPoint[]>();
	private static Pattern m_pattern = Pattern.compile(",");
	
	private static final String TABLE_HISTORY = "HISTORY";
	public static final String HISTORY_DB_NAME = "history.db";
	private static final String HISTORY_ID_COL = "_id";
	private static final String HISTORY_SEARCH_DATE_COL = "search_date";
	private static final String HISTORY_TRANSFER_COL = "transfer";
	private static final String HISTORY_FROM_COL = "from_stop";
	private static final String HISTORY_TO_COL = "to_stop";
	
	private static final int MAX_HISTORY_SIZE = 30;
	
	private static DataBaseHelper m_historyHelper;
	private static boolean m_historyInitialized = false;
	private static List<HistoryRecord> m_history = new ArrayList<HistoryRecord>();
	private static List<FavoritesRecord> m_favorites = new ArrayList<FavoritesRecord>();
	
	public static final String MARSHRUTKI_DB_NAME = "marshrutki.db";
	
	/**
	 * Clears every cache, including routes and check points, so the next getRoutes and
	 * getCheckPoints calls re-read the database.
	 */
	public static void initData(Context context){
		m_routeTypes.clear();
		m_stops.clear();
		m_stopsHash.clear();
		m_stopPointers.clear();
		m_stopPointersHash.clear();
		m_routes.clear();
		m_checkPoints.clear();
		
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		// Ordering by name keeps m_stops alphabetical. getStopsFiltered returns matches in that
		// order, and getStopByName returns the first match.
		Cursor c = db.rawQuery(String.format("select * from stops order by %s", NAME_COL), null);
		c.moveToFirst();
		while(!c.isAfterLast()) {
			Integer stopId = c.getInt(c.getColumnIndex(ID_COL));
			String name = c.getString(c.getColumnIndex(NAME_COL));
			String latShow = c.getString(c.getColumnIndex(LAT_COL));
			String lonShow = c.getString(c.getColumnIndex(LON_COL));
			String lat1 = c.getString(c.getColumnIndex(LAT1_COL));
			String lon1 = c.getString(c.getColumnIndex(LON1_COL));
			String lat2 = c.getString(c.getColumnIndex(LAT2_COL));
			String lon2 = c.getString(c.getColumnIndex(LON2_COL));
			
			BusStop stop = new BusStop(stopId, name, latShow, lonShow, lat1, lon1, lat2, lon2);
			m_stops.add(stop);
			m_stopsHash.put(stopId, stop);
			
			appendStopPointers(stop);

			c.moveToNext();
		}
		c.close();
		
		// Type ids are stored as string keys; getRouteType formats its int argument the same way
		// to find them.
		c = db.rawQuery("select * from rtypes", null);
		c.moveToFirst();
		while(!c.isAfterLast()) {
			Integer id = c.getInt(c.getColumnIndex(ID_COL));
			String name = c.getString(c.getColumnIndex(NAME_COL));
			
			RouteType type = new RouteType(id.toString(), name);
			m_routeTypes.put(id.toString(), type);
			
			c.moveToNext();
		}
		c.close();
		db.close();

	}
	
	/**
	 * Returns a new helper on each call; unlike the history helper, it is not cached, so each
	 * caller closes the database it opens.
	 */
	static DataBaseHelper getHelper(Context context) {
		return new DataBaseHelper(context, MARSHRUTKI_DB_NAME);
	}
	
	static DataBaseHelper getHistoryHelper(Context context) {
		// The history helper is created once and reopened whenever it reports closed, so callers
		// always get an open helper.
		if (m_historyHelper == null)
			m_historyHelper = new DataBaseHelper(context, HISTORY_DB_NAME);
		if (m_historyHelper.isClosed())
			m_historyHelper.openDataBase();
		return m_historyHelper;
	}
	
	private static void appendStopPointers(BusStop stop) {
		StopPointer[] pl = createPointers(stop);
		for(int i = 0; i < pl.length; i++) {
			m_stopPointers.add(pl[i]);
			m_stopPointersHash.put(pl[i].getKey(), pl[i]);
		}
	}
	
	/**
	 * If isEmpty1 is true, only index 0 is made. Otherwise, if isEmpty2 is true, indexes 0 and 1
	 * are made; otherwise 0, 1 and 2.
	 */
	private static StopPointer[] createPointers(BusStop stop) {
		if (stop.isEmpty1())
			return new StopPointer[] { new StopPointer(stop, 0)};
		else if (stop.isEmpty2())
			return new StopPointer[] { new StopPointer(stop, 0), new StopPointer(stop, 1) };
		else
			return new StopPointer[] { new StopPointer(stop, 0), new StopPointer(stop, 1), new StopPointer(stop, 2) };
	}
	
	public static void closeDb(){
		try{
			if (m_helper != null) {
				m_helper.close();
				m_helper = null;
			}	
		}
		catch(Exception e) {
			m_helper = null;
		}
	}
	
	public static List<BusStop> getStops() {
		return m_stops;
	}
	
	public static StopPointer getStopPointerById(String id) {
		return m_stopPointersHash.get(id);
	}
	
	public static BusStop getStopById(int id) {
		return m_stopsHash.get(id);
	}
	
	public static ArrayList<Route> getRoutes(Context context) {
		// A non-empty cache is returned as is. If the table yields no routes, the query runs again
		// on each call.
		if(!m_routes.isEmpty())
			return m_routes;
		
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = getHelper(context).getReadableDatabase();
			c = db.rawQuery(String.format("select * from ROUTES  order by %s,%s", TYPE_COL, NAME_COL), null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Integer id = c.getInt(c.getColumnIndex(ID_COL));
				String name = c.getString(c.getColumnIndex(NAME_COL));
				Integer typeId = c.getInt(c.getColumnIndex(TYPE_COL));
				boolean cycle = c.getInt(c.getColumnIndex(CYCLE_COL)) == 1;
				String dst = c.getString(c.getColumnIndex(DIRECT_COL));
				// Stop lists are stored encoded and decoded through CryptoProvider, which must
				// already be initialised.
				String direct = CryptoProvider.getProvider().decode(dst);
				String rst = c.getString(c.getColumnIndex(REVERSE_COL));
				String reverse = CryptoProvider.getProvider().decode(rst);

				// The type comes from m_routeTypes. It is null when the route's TypeId has no row
				// in rtypes.
				Route r = new Route(id.toString(), m_routeTypes.get(typeId.toString()), name, cycle);

				addStops(r, direct, reverse);

				m_routes.add(r);

				c.moveToNext();
			}
		}
		finally{
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
		return m_routes;
	}

	/**
	 * Ids with no matching pointer are skipped, keeping order. For example, direct "a,b,c" where b
	 * has no pointer yields pointers for a then c.
	 */
	private static void addStops(Route r, String direct, String reverse) {
		String[] dst = m_pattern.split(direct);
		String[] rst = m_pattern.split(reverse);
		
		for(int i = 0; i < dst.length; i++) {
			StopPointer sp = getStopPointerById(dst[i]);
			if (sp != null)
				r.addDirectPointer(sp);
		}
		
		for(int i = 0; i < rst.length; i++) {
			StopPointer sp = getStopPointerById(rst[i]);
			if (sp != null)
				r.addReversePointer(sp);
		}
	}
	
	
	/**
	 * Case-insensitive substring match. An empty search matches every stop, since indexOf("") is
	 * 0.
	 */
	public static ArrayList<BusStop> getStopsFiltered(String search) {
		ArrayList<BusStop> filtered = new ArrayList<BusStop>();
		
		for(int i = 0; i < m_stops.size(); i++) {
			BusStop bs = m_stops.get(i);
			if (bs.getStopName().toLowerCase().indexOf(search.toLowerCase()) >= 0)
				filtered.add(bs);
		}
		
		return filtered;
	}
	
	public static BusStop getStopByName(String name) {
		for(int i = 0; i < m_stops.size(); i++) {
			BusStop bs = m_stops.get(i);
			if (bs.getStopName().compareToIgnoreCase(name) == 0)
				return bs;
		}
		return null;
	}

	public static CheckPoint[] getCheckPoints(Context context, StopPointer from, StopPointer to) {
		// The index-specific key is tried first; for example, stop 5 index 1 to stop 9 index 0
		// gives "5(1)_9(0)". If that has no rows, the key falls back to "5_9". If neither has
		// rows, an empty array is returned.
		String key = from.getStop().getStopId() + "(" + from.getIndex() + ")_" + to.getStop().getStopId() + "(" + to.getIndex() + ")";
		CheckPoint[] checkPoints = getCheckPointsByKey(context, key);
		if (checkPoints != null)
			return checkPoints;
		
		key = from.getStop().getStopId() + "_" + to.getStop().getStopId();
		checkPoints = getCheckPointsByKey(context, key);
		return checkPoints == null ? new CheckPoint[0] : checkPoints;
	}
	
	/**
	 * Returns null only when the query finds no rows; this is what lets getCheckPoints try the
	 * fallback key. A cached key or a parse failure gives an array instead.
	 */
	private static CheckPoint[] getCheckPointsByKey(Context context, String key) {
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			if (m_checkPoints.containsKey(key)) {
				CheckPoint[] cpl = m_checkPoints.get(key);
				return cpl == null ? new CheckPoint[0] : cpl;
			}
				
			ArrayList<CheckPoint> list = new ArrayList<CheckPoint>();
			
			db = getHelper(context).getReadableDatabase();
			c = db.rawQuery("select * from chpts where key=? order by ind", new String[] { key });
			if (c.getCount() == 0)
				return null;
			
			c.moveToFirst();
			// A French-locale format parses decimal commas, so a decoded "55,75" becomes 55.75.
			NumberFormat nf = NumberFormat.getInstance(Locale.FRANCE);
			while (!c.isAfterLast()) {
				String lat = c.getString(c.getColumnIndex(LAT_COL));
				lat = CryptoProvider.getProvider().decode(lat);
				double y = nf.parse(lat.trim()).doubleValue();

				String lon = c.getString(c.getColumnIndex(LON_COL));
				lon = CryptoProvider.getProvider().decode(lon);
				double x = nf.parse(lon.trim()).doubleValue();

				// Latitude is passed as y and longitude as x, in that order.
				CheckPoint cp = new CheckPoint(y, x);
				list.add(cp);
				c.moveToNext();
			}

			CheckPoint[] cpl = list.toArray(new CheckPoint[0]);
			m_checkPoints.put(key, cpl);
			return cpl;
		}
		catch(ParseException e) {
			// On a parse failure the empty result is not cached, and the finally block still
			// closes the cursor and database.
			return new CheckPoint[0];
		}
		finally {
			if (c != null)
				c.close();
			if (db != null)
				db.close();
		}
	}

	public static RouteType getRouteType(int typeId) {
		String key = String.format("%d", typeId);
		if (m_routeTypes.containsKey(key))
			return m_routeTypes.get(key);
		return null;
	}

	/**
	 * Loads history once. If any exception is swallowed before the flag is set, a later call tries
	 * again from an empty list.
	 */
	public static void initHistory(Context context) {
		Cursor c = null;
		try {
			if (!m_historyInitialized) {
				m_history = new ArrayList<HistoryRecord>();
				
				SQLiteDatabase db = getHistoryHelper(context).getReadableDatabase();
				c = db.rawQuery(String.format("select * from %s order by %s desc", TABLE_HISTORY, HISTORY_SEARCH_DATE_COL), null);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					int id = c.getInt(c.getColumnIndex(HISTORY_ID_COL));
					int colindex = c.getColumnIndex(HISTORY_SEARCH_DATE_COL);
					// search_date holds epoch milliseconds, the value addHistory writes through
					// getDateLong.
					Date date = new Date(c.getLong(colindex));
					int from = c.getInt(c.getColumnIndex(HISTORY_FROM_COL));
					int to = c.getInt(c.getColumnIndex(HISTORY_TO_COL));
					boolean transfer = c.getInt(c.getColumnIndex(HISTORY_TRANSFER_COL)) == 1;
					
					m_history.add(new HistoryRecord(id, date, from, to, transfer));

					c.moveToNext();
				}
				m_historyInitialized = true;
			}
		}
		catch(Exception e){}
		finally {
			if (c != null)
				c.close();
		}
	}
	
	public static List<HistoryRecord> getHistory() {
		return m_history;
	}
	
	public static List<FavoritesRecord> getFavorites(){ 
		return m_favorites;
	}
	
	/**
	 * A null stop records nothing. All exceptions are swallowed, so callers get no signal of
	 * failure.
	 */
	public static void addHistory(Context context, Date date, BusStop from, BusStop to, boolean transfer) {
		if (from == null || to == null)
			return;
		try {
			// The new id is one above the largest in memory; ids 3, 7 and 5 give 8, and an empty
			// history gives 1.
			int maxId = getMaxHistoryId() + 1;
			HistoryRecord historyRecord = new HistoryRecord(maxId, date, from.getStopId(), to.getStopId(), transfer);
			
			if (m_history.size() > 0)
				m_history.add(0, historyRecord);
			else
				m_history.add(historyRecord);

			SQLiteDatabase db = null;
			try {
				db = getHistoryHelper(context).getWritableDatabase();

				// Past 30 records, the oldest is dropped from the list and its row from the database.
				if (m_history.size() > MAX_HISTORY_SIZE) {
					db.delete(TABLE_HISTORY, HISTORY_ID_COL + "=?", new String[] { ""
							+ m_history.remove(m_history.size() - 1).getId() });
				}

				// Transfer is stored as 1 or 0, which initHistory reads back as true only for 1.
				db.execSQL("INSERT INTO HISTORY(_id,search_date,from_stop,to_stop,transfer) VALUES ('" + historyRecord.getId() + "','"
						+ historyRecord.getDateLong() + "','" + historyRecord.getFromId() + "','" + historyRecord.getToId() + "','"
						+ (historyRecord.getTransfer() ? 1 : 0) + "')");
			} catch (Exception e) {
				// The record stays in memory only if its row was written.
				m_history.remove(historyRecord);
			}

			// db is non-null whenever the open succeeded, so it is closed whether or not the
			// insert worked.
			if (db != null)
				db.close();
		} catch (Exception e) {}
	}

	private static int getMaxHistoryId() {
		int maxId = 0;
		for(int i = 0; i < m_history.size(); i++) {
			HistoryRecord hr = m_history.get(i);
			maxId = Math.max(maxId, hr.getId());
		}
		return maxId;
	}
}
