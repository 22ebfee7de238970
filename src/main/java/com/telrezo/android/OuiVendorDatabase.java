/*
 * Resolves an OUI string to a vendor company name from a read-only SQLite file named static.db,
 * which is copied from the app's assets when no current copy is found. Each copy is stamped with
 * the app's versionName as a row in the vendor table. databaseExists treats the file as present
 * only when that stamp equals the current versionName, so a version change triggers a fresh copy.
 * A lookup goes from OUI to vendorId in the oui table, then from vendorId to companyName in the
 * vendor table.
 */
package com.telrezo.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.IOException;

public final class OuiVendorDatabase extends SdCardDatabase {
	OuiVendorDatabase(Context context, PackageInfo packageInfo) {

		if (WifiUtils.debug) {
			Log.d(logTag, getClass().getName());
		}

		this.context = context;

		// Read-only is ORed into the inherited flags; copyDatabase opens read-write on its own to
		// write the version stamp.
		this.openFlags |= SQLiteDatabase.OPEN_READONLY;

		this.packageInfo = packageInfo;

		// With a null packageInfo, databaseExists always returns false, so the file is copied
		// again on every construction.
		if (!databaseExists()) {
			copyDatabase();
		}
	}

	private String lookupVendorName(Integer vendorId) {

		String ret = null;

		if (isOpen()) {
			Cursor cursor = null;

			try {
				cursor = database.rawQuery(
						"select companyName from vendor where _id = "
								+ vendorId, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					ret = cursor.getString(0);
				}
			} catch (Exception e) {
				handleError(e);
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return ret;
	}

	private Integer lookupVendorId(String oui) {

		Integer ret = null;

		if (isOpen()) {
			Cursor cursor = null;

			try {
				cursor = database
						.rawQuery(
								"select vendorId from oui where oui = ?",
								new String[] { oui });
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					ret = cursor.getInt(0);
				}
			} catch (Exception e) {
				handleError(e);
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			// A closed database gives -1 here rather than null; getVendorName checks isOpen first,
			// so it does not reach this branch.
			ret = -1;
		}

		return ret;
	}

	public final String getVendorName(String oui) {

		String ret = null;

		if (isOpen()) {
			// The result stays null when the database is closed, the OUI is unknown, or the
			// vendorId has no companyName row.
			Integer vendorId = lookupVendorId(oui);
			if (vendorId != null) {
				ret = lookupVendorName(vendorId);
			}
		}

		return ret;
	}

	@Override
	public final String getDatabaseName() {
		return "static.db";
	}

	@Override
	public final void copyDatabase() {
		try {

			copyDatabaseFromAssets();

			// record the app version in the vendor table so that
			// databaseExists() can detect a stale copy

			if (packageInfo != null) {
				openDatabase(SQLiteDatabase.OPEN_READWRITE);
				// The stamp uses organization '__database_version__' with the version name in
				// companyName, the same pair databaseExists reads back.
				database.execSQL("insert into vendor "
						+ "(organization,companyName) " + "values "
						+ "('__database_version__', '"
						+ packageInfo.versionName + "');");
				closeDatabase();
			}

		} catch (IOException e) {
			Log.e(logTag, e.getMessage());
		}
	}

	@Override
	public final boolean databaseExists() {

		boolean ret = false;

		SQLiteDatabase database = null;
		try {
			// Uses the same flags as the lookups; an open failure is caught and leaves database
			// null, which reports the file as missing.
			database = SQLiteDatabase.openDatabase(databasePath
					+ "static.db", null, openFlags);
		} catch (SQLiteException e) {
		}

		if (database != null) {

			if (packageInfo != null) {
				Cursor cursor = null;
				String currentVersion = null;

				try {
					cursor = database
							.rawQuery(
									"select companyName from vendor where organization = ?",
									new String[] { "__database_version__" });
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						currentVersion = cursor.getString(0);
					}
				} catch (Exception e) {
					handleError(e);
				} finally {
					if (cursor != null) {
						try {
							cursor.close();
						} catch (Exception e) {
						}
					}
				}

				if (currentVersion != null
						&& currentVersion.equals(packageInfo.versionName)) {
					ret = true;
				}
			}

			// This closes the method's own local handle, not the inherited database field.
			database.close();

		}

		return ret;
	}
}
