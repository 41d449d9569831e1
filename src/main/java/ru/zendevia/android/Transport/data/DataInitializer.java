/*
 * Runs the app's one-time data setup on a background thread while a progress dialog is shown, then
 * tells the completion handler on the UI thread. The route database is rebuilt when the stored
 * version differs from DB_VERSION. The history database is created if absent and given its HISTORY
 * table if that table is missing. CryptoProvider is then initialised before DataProvider loads
 * stops, route types and history. A static flag makes any later run skip the work, and dismiss
 * closes the dialog and the helper kept from the rebuild.
 */
package ru.zendevia.android.Transport.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class DataInitializer extends AsyncTask<Object, Object, Object> {
	
	private static final String DBVERSION_SETTING = "dbVersion";
	private static final String SETTINGS_NAME = "TransportSettings";
	private DataBaseHelper m_dbHelper;
	private ProgressDialog m_dialog;
	private Context m_context;
	private ILoadCompleteHandler m_completeHandler;
	/**
	 * Static, so it is shared by every instance. It is set only after all loading returns, so an
	 * Error thrown during setup leaves it false.
	 */
	private static boolean m_dataLoaded = false;
	
	private static final int DB_VERSION=40;
	
	public DataInitializer(Context context) {
		m_context = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		show();
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		// After one successful load, a later task returns at once. Its dialog is still shown in
		// onPreExecute and closed in onPostExecute.
		if (m_dataLoaded)
			return null;
		
		CryptoProvider.MESSAGEDIGEST_ALGORITHM = new String(new byte[]{(byte)'M', (byte)'D', (byte)'5'});
		
		if (hasDbUpdate()) {
			updateMarshrutkiDb();
		}
				
		if (!hasHistoryDb()) {
			createHistoryDb();
		}
		if (!rightHistoryDb()) {
			fixHistoryDb();
		}
		
		CryptoProvider.init(m_context);
		
		DataProvider.initData(m_context);
		DataProvider.initHistory(m_context);
		
		m_dataLoaded = true;
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		dismiss();
		if (m_completeHandler != null && !isCancelled()) {
			m_completeHandler.onCompleted();
		}
	}

	public void setOnComplete(ILoadCompleteHandler h) {
		m_completeHandler = h;
	}

	/**
	 * A missing setting defaults to DB_VERSION - 1, so a first run counts as needing an update: 39
	 * != 40 gives true. Any failure reading the preferences also returns true.
	 */
	private boolean hasDbUpdate() {
		try {
			SharedPreferences settings = m_context.getSharedPreferences(SETTINGS_NAME, Context.MODE_WORLD_READABLE);
			int dbVersion = settings.getInt(DBVERSION_SETTING, DB_VERSION - 1);
			return dbVersion != DB_VERSION;
		}
		catch(Exception e) {
			Log.e("Check log error. ", e.getMessage());
		}
		return true;
	}
	
	private void updateMarshrutkiDb()
	{
		try {
			DataProvider.getHelper(m_context).createDataBase(true);
		} catch (IOException ioe) {
			// The IOException is wrapped in an Error, which is not caught anywhere in
			// doInBackground.
			throw new Error("Unable to create database", ioe);
		}
	 
		try {
			// Kept in m_dbHelper, which dismiss closes.
			m_dbHelper = DataProvider.getHelper(m_context);
			m_dbHelper.openDataBase();
		}catch(SQLException sqle){
			throw sqle;
		}
	}
	
	private boolean hasHistoryDb() {
		return DataProvider.getHistoryHelper(m_context).isDataBaseExists();
	}

	private boolean rightHistoryDb() {
		try {
			SQLiteDatabase db = DataProvider.getHistoryHelper(m_context).getReadableDatabase();
			// Counts sqlite_master entries for a table named HISTORY, so 1 means it exists. Any
			// exception, such as a failed open, returns false, so fixHistoryDb runs.
			Cursor c = db.rawQuery("SELECT count(name) FROM sqlite_master WHERE type='table' AND name='HISTORY';", new String[]{});
			c.moveToFirst();
			boolean ok = c.getInt(0) > 0;
			c.close();
			db.close();
			return ok;
		}
		catch(Exception e) {
			return false;
		}
	}
	
	private void fixHistoryDb() {
		try {
			SQLiteDatabase db = DataProvider.getHistoryHelper(m_context).getWritableDatabase();
			// The columns match those that DataProvider.initHistory reads and addHistory writes.
			db.execSQL("CREATE TABLE \"HISTORY\" (\"_id\" INTEGER PRIMARY KEY NOT NULL DEFAULT (0) ,\"search_date\" LONG,\"from_stop\" INTEGER,\"to_stop\" INTEGER,\"transfer\" BOOL)");
		}
		catch(Exception e) {}
	}
	
	private void createHistoryDb(){
		try {
			DataProvider.getHistoryHelper(m_context).createDataBase(true);
		} catch (IOException ioe) {
			throw new Error("Unable to create database", ioe);
		}
	 
		try {
			DataProvider.getHistoryHelper(m_context).openDataBase();
		}catch(SQLException sqle){
			throw sqle;
		}
	}
	
	public boolean isLoaded() {
		return m_dataLoaded;
	}
	
	/**
	 * Each resource is released and then set to null, so calling this again only reaches
	 * DataProvider.closeDb.
	 */
	public void dismiss(){
		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
		if (m_dbHelper != null){
			m_dbHelper.close();
			m_dbHelper = null;
		}
		DataProvider.closeDb();
	}
	
	public boolean isRunning() {
		// True only between execute starting the task and its completion. It is false both before
		// execute and once finished.
		return getStatus() == AsyncTask.Status.RUNNING;
	}

	public void show() {
		// The guard keeps repeated calls from stacking a second dialog.
		if (m_dialog != null)
			return;
		m_dialog = ProgressDialog.show(m_context, "Инициализация", "Инициализация данных");
	}
}
