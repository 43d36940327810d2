package com.sec.android.sCloudSync.Tools;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.sec.android.sCloudSync.Util.SyncException;

import java.util.Set;

public class AppTool {

	private static final String APP_INFO = "AppName";

	/**
	 * Returns the Application Name for the requested application
	 * 
	 * @param provider ContentProviderClient used to query ContentProvider. Cannot
	 *            be null.
	 * @param uri Uri queried for the application info.
	 */
	public static String getSupportedApplication(ContentProviderClient provider,
			Uri uri) throws SyncException {
		String appName = null;
		try {
			Cursor cursor = provider.query(uri, null, null, null, null);

			if (cursor == null)
				return null;

			// On an empty cursor this move fails, so the count check below is what keeps getString
			// from reading a missing row.
			cursor.moveToFirst();

			int appIdIndex = cursor.getColumnIndex(APP_INFO);
			if (appIdIndex >= 0) { // Ensure that index exists
				if (cursor.getCount() > 0) { // Ensure that at least one app is supported
					appName = cursor.getString(appIdIndex);
				}
			}

			cursor.close();
		} catch (RemoteException e) {
			e.printStackTrace();
			// Provider failures reach callers as SyncException, so a null result means only no
			// cursor, no AppName column or no rows.
			throw new SyncException(11);
		}
		return appName;
	}

	public static String getClientDeviceId(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		int phoneType = telephonyManager.getPhoneType();
		if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
			/* Phone Device */
			deviceId = telephonyManager.getDeviceId();
		} else {
			/* No telephony: use the hardware serial */
			deviceId = Build.SERIAL;
		}

		/* Missing, empty or "0" values are treated as invalid */
		if (deviceId == null || deviceId.isEmpty() || deviceId.equals("0")) {
			deviceId = null;
		}

		return deviceId;
	}

	/**
	 * Each position is an independent decimal digit 0-9 with leading zeros kept, e.g. length 4 may
	 * give "0371"; length 0 or less gives "".
	 */
	public static String generateCTID(int length) {
		StringBuilder creTransId = new StringBuilder();

		for (int i = 0; i < length; i++) {
			creTransId.append((int) (Math.random() * 10));
		}

		return creTransId.toString();
	}

	public static void appendIds(StringBuilder where, Set<String> ids) {
		for (String server_id : ids) {
			// Quotes inside an id are doubled so the quoted literal stays intact
			where.append('\'').append(server_id.replace("'", "''")).append('\'').append(',');
		}
		// Drops the trailing comma, so ids {"a","b"} append 'a','b'; an empty set appends nothing
		// and removes nothing.
		if (ids.size() > 0) {
			where.setLength(where.length() - 1);
		}
	}

}
