/*
 * Keeps one SQLite row per BSSID of scanned hotspots, in a database it creates itself on first
 * use, and reads rows back as WiFiNetworkDesc objects. Every write goes through write, which
 * inserts when given no BSSID and otherwise updates that BSSID's row. Every read goes through
 * query, which maps the fixed COLUMNS order onto the entry fields. Both do nothing unless the
 * inherited database is open, so openDatabaseDefault must run before any call, and both hand
 * errors to handleError instead of throwing.
 */
package com.telrezo.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The hotspots seen in scans, one row per BSSID, with the last GPS fix that came with a scan.
 */
public final class HotspotDatabase extends SdCardDatabase {
	/**
	 * Select list for query; the cursor indexes 0 to 6 there follow this order, so a change here
	 * must be matched there.
	 */
	private static final String COLUMNS = "bssid, ssid, capabilities, frequency, level, latitude, longitude";

	HotspotDatabase(Context context, PackageInfo packageInfo) {

		if (WifiUtils.debug) {
			Log.d(logTag, getClass().getName());
		}

		this.context = context;

		this.packageInfo = packageInfo;

		// Creation runs only when the file is missing, so an existing table and its rows are kept
		// across restarts.
		if (!databaseExists()) {
			copyDatabase();
		}
	}

	@Override
	public final String getDatabaseName() {
		return "hotspots.db";
	}

	/**
	 * There is no asset to copy: the first run creates the empty database.
	 */
	@Override
	public final void copyDatabase() {
		File dir = new File(databasePath);
		if (!dir.exists() && !dir.mkdirs()) {
			Log.e(logTag, "Could not create directory " + databasePath);
		}
		try {
			SQLiteDatabase created = SQLiteDatabase.openOrCreateDatabase(databasePath + getDatabaseName(), null);
			// bssid is unique, so a second insert of a known BSSID fails and changes nothing;
			// known rows change through an update instead.
			created.execSQL("create table hotspot (_id integer primary key autoincrement, "
					+ "bssid text unique, ssid text, capabilities text, frequency integer, "
					+ "level integer, latitude real, longitude real, lastSeen integer)");
			created.close();
		} catch (Exception e) {
			Log.e(logTag, e.getClass().getSimpleName() + "/" + e.getMessage());
		}
	}

	public final WiFiNetworkDesc findByBssid(String bssid) {
		List<WiFiNetworkDesc> found = query("bssid = ?", new String[] { bssid });
		// Null when no row has the BSSID; the unique column means at most one row can match.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * The entries with a position within span degrees of the point.
	 */
	public final List<WiFiNetworkDesc> findAround(double latitude, double longitude, double span) {
		// A square of side 2*span degrees, not a circle: latitude 51.5 with span 0.01 gives bounds
		// of about 51.49 and 51.51. Rows whose latitude or longitude is NULL never satisfy
		// between, so every returned entry has a position.
		return query("latitude between ? and ? and longitude between ? and ?", new String[] {
				String.valueOf(latitude - span), String.valueOf(latitude + span),
				String.valueOf(longitude - span), String.valueOf(longitude + span) });
	}

	public final void recordScan(ScanResult result, Location location) {
		// Inserted with no BSSID passed to write; without a location the position columns are left
		// out and stay NULL.
		ContentValues values = scanValues(result, location);
		values.put("bssid", result.BSSID);
		values.put("ssid", result.SSID);
		values.put("capabilities", result.capabilities);
		write(values, null);
	}

	public final void updateEntry(WiFiNetworkDesc entry) {
		ContentValues values = new ContentValues();
		values.put("ssid", entry.ssid);
		values.put("capabilities", entry.capabilities);
		write(values, entry.bssid);
	}

	/**
	 * Takes the level and channel of the new scan, and its position when it came with a fix.
	 */
	public final void refreshEntry(WiFiNetworkDesc entry, ScanResult result, Location location) {
		// When location is null the update omits latitude and longitude, so the row keeps its
		// earlier position.
		write(scanValues(result, location), entry.bssid);
	}

	private ContentValues scanValues(ScanResult result, Location location) {
		ContentValues values = new ContentValues();
		values.put("frequency", result.frequency);
		values.put("level", result.level);
		// lastSeen is written on each insert and refresh but is not read back by query.
		values.put("lastSeen", System.currentTimeMillis());
		if (location != null) {
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
		}
		return values;
	}

	/* Inserts the values, or updates the row of the BSSID when one is given. */
	private void write(ContentValues values, String bssid) {
		if (isOpen()) {
			try {
				if (bssid == null) {
					database.insert("hotspot", null, values);
				} else {
					database.update("hotspot", values, "bssid = ?", new String[] { bssid });
				}
			} catch (Exception e) {
				handleError(e);
			}
		}
	}

	private List<WiFiNetworkDesc> query(String where, String[] args) {

		List<WiFiNetworkDesc> ret = new ArrayList<WiFiNetworkDesc>();

		// A closed database yields an empty list, not null.
		if (isOpen()) {
			Cursor cursor = null;

			try {
				cursor = database.rawQuery("select " + COLUMNS + " from hotspot where " + where, args);
				while (cursor.moveToNext()) {
					WiFiNetworkDesc entry = new WiFiNetworkDesc();
					entry.bssid = cursor.getString(0);
					entry.ssid = cursor.getString(1);
					entry.capabilities = cursor.getString(2);
					entry.frequency = cursor.getInt(3);
					entry.level = cursor.getInt(4);
					// isNull keeps a missing position as null instead of reading a number from the
					// NULL column.
					entry.latitude = cursor.isNull(5) ? null : cursor.getDouble(5);
					entry.longitude = cursor.isNull(6) ? null : cursor.getDouble(6);
					ret.add(entry);
				}
			} catch (Exception e) {
				handleError(e);
			} finally {
				// Closed in finally so a failing row read does not leave the cursor open; an error
				// from close is ignored.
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
}
