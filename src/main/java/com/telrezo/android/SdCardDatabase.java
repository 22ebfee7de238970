package com.telrezo.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for SQLite files kept in a TelrezoAX folder on external storage. The subclass's name is
 * both the file name and the asset copied in.
 */
public abstract class SdCardDatabase
{
	public Context context;
	public SQLiteDatabase database;

	/**
	 * The path ends in "/", so the file name is appended directly.
	 */
	public String databasePath = Environment.getExternalStorageDirectory()+"/TelrezoAX/";
	
	protected String logTag = "TelrezoService/"+getClass().getSimpleName();
	protected PackageInfo packageInfo;
	public void copyDatabase() {
		
		try {
			copyDatabaseFromAssets();

		} catch (IOException e) {
			// an error occurred copying the database
			Log.e(logTag, e.getMessage());
		}
	}

	/**
	 * Logs the error, then closes and reopens the database so later calls get a fresh handle.
	 * Returns the same exception for the caller to use.
	 */
	public final synchronized Exception handleError(Exception e) {
		Log.e(logTag, e.getClass().getSimpleName() + " / "
				+ e.getMessage());
		closeDatabase();
		
		openDatabaseDefault();
		return e;
	}

	public abstract String getDatabaseName();

	public void openDatabaseDefault()
	{
		openDatabase(openFlags);
	}
	
	/**
	 * Default argument for openDatabaseDefault and databaseExists.
	 */
	protected int openFlags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;
	
	/**
	 * Existence is probed by opening the file. Any SQLiteException counts as absent, and the probe
	 * handle is closed again.
	 */
	public boolean databaseExists() {
		SQLiteDatabase checkDatabase = null;
		try {
			checkDatabase = SQLiteDatabase.openDatabase(databasePath+getDatabaseName(), null,
					this.openFlags);
		} catch (SQLiteException e) {
			
		}
		if (checkDatabase != null) {
			checkDatabase.close();
		}
		return checkDatabase != null;
	}

	/**
	 * Copies the database from the assets to the SD card directory.
	 * 
	 * @throws IOException
	 */
	protected final void copyDatabaseFromAssets() throws IOException {
		// Open your local db as the input stream

		Log.i(logTag, "Copying database " + getDatabaseName() + " to " + databasePath);
		
		// The asset and the target file share one name.
		InputStream myInput = context.getAssets().open(getDatabaseName());

		// Path of the database file on the SD card
		String path = databasePath + getDatabaseName();

		File dir = new File(databasePath);
		// A failed mkdirs is only logged. The FileOutputStream below then throws an IOException,
		// which copyDatabase logs.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				Log.e(logTag, "Could not create directory " + databasePath);
			}
		}

		// Open the target file as the output stream
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(path);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams, also when the copy failed
			if (myOutput != null) myOutput.close();
			myInput.close();
		}
	}

	/**
	 * On failure the handle is null, so isOpen is false and countRows returns 0. It also shows a
	 * toast, so it must run on a thread with a Looper.
	 */
	public final void openDatabase(int flags) {
		try {
			database = SQLiteDatabase.openDatabase(databasePath+getDatabaseName(), null,
					flags);
		} catch (Exception e) {
			Log.e(logTag, e.getClass().getSimpleName() + "/"
					+ e.getMessage());
			Toast.makeText(context,"SD card database unavailable.", Toast.LENGTH_SHORT).show();
			database = null;
		}
	}

	protected final boolean isOpen() {
		return database != null;
	}

	/**
	 * Close errors are ignored, and the handle is always cleared.
	 */
	public final synchronized void closeDatabase() {
		if (database != null) {
			try {
				database.close();
				
			} catch (Exception x) {
				
			}
			database = null;
		}
	}

	/**
	 * Returns 0 when closed or on error, and the error path reopens the database. The table name
	 * goes straight into the SQL, so it must be a known table name.
	 */
	public final int countRows(String table) {
		int rows = 0;
		if (isOpen()) {
			try {
				String count = "SELECT count(*) FROM "+table;
				SQLiteStatement statement = database.compileStatement(count);
				rows = (int) statement.simpleQueryForLong();
				statement.close();
			} catch (Exception e) {
				handleError(e);
			}
		}
		return rows;
	}
}
