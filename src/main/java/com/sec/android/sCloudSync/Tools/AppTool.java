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
	 * @param mProv ContentProviderClient used to query ContentProvider. Cannot
	 *            be null.
	 * @param uri Uri queried for the application info.
	 */
	public static String getSupportedApplication(ContentProviderClient mProv,
			Uri uri) throws SyncException {
		String mTmp = null;
		try {
			Cursor mCursor = mProv.query(uri, null, null, null, null);

			if (mCursor == null)
				return null;

			// On an empty cursor this move fails, so the count check below is what keeps getString
			// from reading a missing row.
			mCursor.moveToFirst();

			int appIdIndex = mCursor.getColumnIndex(APP_INFO);
			if (appIdIndex >= 0) { // Ensure that index exists
				if (mCursor.getCount() > 0) { // Ensure that at least one app is supported
					mTmp = mCursor.getString(appIdIndex);
				}
			}

			mCursor.close();
		} catch (RemoteException e) {
			e.printStackTrace();
			// Provider failures reach callers as SyncException, so a null result means only no
			// cursor, no AppName column or no rows.
			throw new SyncException(11);
		}
		return mTmp;
	}

	public static String getClientDeviceId(Context mContext) {
		TelephonyManager mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String mClDevId = null;
		int mPhoneType = mTelManager.getPhoneType();
		if (mPhoneType != TelephonyManager.PHONE_TYPE_NONE) {
			/* Phone Device */
			mClDevId = mTelManager.getDeviceId();
		} else {
			/* No telephony: use the hardware serial */
			String mSerial = Build.SERIAL;
			mClDevId = mSerial;
		}

		/* Missing, empty or "0" values are treated as invalid */
		if (mClDevId == null || mClDevId.isEmpty() || mClDevId.equals("0")) {
			mClDevId = null;
		}

		return mClDevId;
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
