/*
 * Manages an SQLite database shipped as an asset. createDataBase copies the asset into the app's
 * database path when no openable file is there or when forced, and getReadableDatabase then opens
 * that file read-write and keeps one handle. The schema callbacks create nothing, so the tables
 * come only from the copied file. close releases the kept handle before the base helper's own.
 */
package ru.zendevia.android.Transport.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.io.InputStream;

public class DataBaseHelper extends SQLiteOpenHelper {
	private SQLiteDatabase m_dataBase;

	private final Context m_context;

	private final String m_dbName;

	public DataBaseHelper(Context context, String databaseName) {
		super(context, databaseName, null, 1);
		m_context = context;
		m_dbName = databaseName;
	}

	/**
	 * The getReadableDatabase call opens or creates the file at the database path and then closes
	 * it, so a file is there before the copy overwrites it. A failed copy becomes an Error, not
	 * the declared IOException.
	 */
	public void createDataBase(boolean forceDel) throws IOException {
		boolean dbExist = isDataBaseExists();
		if (!dbExist || forceDel) {
			this.getReadableDatabase().close();
			try {
				copyDataBase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	/**
	 * Counts the database as present only if it opens read-only; any open failure, including a
	 * missing or unreadable file, counts as absent.
	 */
	public boolean isDataBaseExists() {
		boolean checkDB = true;

		SQLiteDatabase checkDBHndl = null;

		try {
			checkDBHndl = SQLiteDatabase.openDatabase(getDbPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}
		if (checkDBHndl != null) {
			checkDBHndl.close();
		} else {
			checkDB = false;
		}

		return checkDB;
	}

	/**
	 * Overrides the base method to return this helper's own handle, reopening it if it was closed,
	 * so callers get a read-write handle.
	 */
	public SQLiteDatabase getReadableDatabase(){
		if (isClosed()){
			openDataBase();
		}		
		return m_dataBase;
	}
	
	private String getDbPath() {
		return m_context.getDatabasePath(m_dbName).getPath();
	}
	
	private void copyDataBase() throws IOException {
		try (InputStream dbIS = m_context.getAssets().open(m_dbName)) {
			// Path to the just created empty db
			String outFileName = getDbPath();

			// Writes the asset bytes over whatever is at the database path.
			Utils.copyFile(dbIS, outFileName);
			dbIS.close();
		}
	}

	public void openDataBase() {
		// Opening is skipped while a handle is open, so repeated calls reuse the same connection.
		if (!isClosed()){
			return;
		}
		m_dataBase = m_context.openOrCreateDatabase(getDbPath(),
				SQLiteDatabase.OPEN_READWRITE, null);
	}

	@Override
	public synchronized void close() {
		if (m_dataBase != null) {
			m_dataBase.close();
			m_dataBase = null;
		}

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase arg0) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Drops a table named after the database file; onCreate then does nothing.
		sqLiteDatabase.execSQL(String.format("DROP TABLE IF EXISTS %s", m_dbName));
		onCreate(sqLiteDatabase);
	}
	
	public boolean isClosed() {
		return m_dataBase == null || !m_dataBase.isOpen();
	}
}
