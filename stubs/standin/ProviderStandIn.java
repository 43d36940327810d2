package standin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import dalvik.system.CloseGuard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the content providers of other apps (calendar, contacts, browser, the memo apps, SMS,
 * MMS, settings and call log with their backup tables): one plain SQLite database per authority,
 * with the tables and columns this app reads and writes. A URI's first path segment names the
 * table, an optional second one the row id; openFile opens the file named by the filename
 * parameter. It keeps the sync
 * provider rules the app relies on: a write without caller_is_syncadapter=true marks the row dirty,
 * and such a delete only marks a row deleted where the table has a deleted column; the
 * account_name and account_type query parameters limit a query to that account and fill in the
 * account of a row inserted without one. Like the
 * platform's own providers, the calendar and browser ones drop the rows of an account that is
 * removed (the app clears the contacts settings and memo rows itself).
 */
public class ProviderStandIn extends ContentProvider {

    private static final Map<String, String[]> SCHEMA = new HashMap<String, String[]>();

    static {
        SCHEMA.put("com.android.calendar", new String[] {
                "calendars(account_name TEXT, account_type TEXT, _sync_id TEXT, name TEXT,"
                        + " calendar_displayName TEXT, calendar_access_level INTEGER, visible INTEGER,"
                        + " sync_events INTEGER, calendar_color INTEGER, ownerAccount TEXT, dirty INTEGER,"
                        + " deleted INTEGER DEFAULT 0)",
                "events(calendar_id INTEGER, title TEXT, eventLocation TEXT, description TEXT,"
                        + " eventStatus INTEGER, eventColor INTEGER, eventColor_index TEXT,"
                        + " selfAttendeeStatus INTEGER, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT,"
                        + " eventEndTimezone TEXT, duration TEXT, allDay INTEGER DEFAULT 0,"
                        + " accessLevel INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                        + " hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, rrule TEXT,"
                        + " rdate TEXT, exrule TEXT, exdate TEXT, original_sync_id TEXT, original_id INTEGER,"
                        + " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
                        + " hasAttendeeData INTEGER DEFAULT 0, guestsCanInviteOthers INTEGER DEFAULT 1,"
                        + " guestsCanModify INTEGER DEFAULT 0, guestsCanSeeGuests INTEGER DEFAULT 1,"
                        + " organizer TEXT, _sync_id TEXT, latitude REAL, longitude REAL,"
                        + " availabilityStatus INTEGER, sync_data5 TEXT, dirty INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)",
                "reminders(event_id INTEGER, method INTEGER DEFAULT 0, minutes INTEGER DEFAULT -1)",
                "extendedproperties(event_id INTEGER, name TEXT, value TEXT)",
                "maps(event_id INTEGER, map BLOB)" });
        SCHEMA.put("com.samsung.sec.android", new String[] {
                "memo(title TEXT, content TEXT, color INTEGER, modify_t INTEGER, create_t INTEGER,"
                        + " filecreate_t INTEGER, delete_flag INTEGER DEFAULT 0, synch_t INTEGER,"
                        + " locked INTEGER DEFAULT 0, widget_id INTEGER, widget_layout_id INTEGER, sync1 TEXT,"
                        + " sync2 TEXT, account_name TEXT, account_type TEXT, dirty INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)" });
        String backup = "backup(key TEXT, name TEXT, operation INTEGER, status INTEGER, date TEXT,"
                + " android_version TEXT, software_version TEXT, device_id TEXT)";
        String progress = "backup_progress(operation INTEGER, remoteProgress INTEGER, remoteStatus INTEGER,"
                + " transaction_id INTEGER)";
        String backedUp = " backuped INTEGER DEFAULT 0, key TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)";
        SCHEMA.put("sms", new String[] { backup, progress,
                "sms(thread_id INTEGER, address TEXT, date INTEGER, read INTEGER, type INTEGER,"
                        + " reply_path_present INTEGER, body TEXT, locked INTEGER, delivery_date INTEGER,"
                        + " status INTEGER, pri INTEGER, reserved INTEGER," + backedUp });
        SCHEMA.put("mms", new String[] { backup, progress,
                "pdu(source_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER, m_id TEXT, sub TEXT,"
                        + " ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                        + " m_size INTEGER, pri INTEGER, rr INTEGER, tr_id TEXT, d_rpt INTEGER, locked INTEGER,"
                        + " reserved INTEGER," + backedUp,
                "addr(msg_id INTEGER, address TEXT, backuped INTEGER DEFAULT 0, charset INTEGER, type INTEGER,"
                        + " transaction_id INTEGER)",
                "part(mid INTEGER, backuped INTEGER DEFAULT 0, chset INTEGER, cid TEXT, cl TEXT, ct TEXT,"
                        + " _data TEXT, name TEXT, seq INTEGER, text TEXT, transaction_id INTEGER)",
                "pending(msg_id INTEGER, msg_type INTEGER, err_code INTEGER, err_type INTEGER,"
                        + " retry_index INTEGER, last_try INTEGER, due_time INTEGER, proto_type INTEGER)" });
        SCHEMA.put("settings", new String[] { backup, progress,
                "system(source_id INTEGER, name TEXT, value TEXT," + backedUp });
        SCHEMA.put("call_log", new String[] { backup, progress,
                "calls(number TEXT, name TEXT, date INTEGER, type INTEGER, duration INTEGER, source_id INTEGER,"
                        + " logtype INTEGER, m_subject TEXT, m_content TEXT," + backedUp });
        String browserItem = " account_name TEXT, account_type TEXT, sync1 TEXT, sync5 TEXT,"
                + " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)";
        SCHEMA.put("com.sec.android.app.sbrowser", new String[] {
                "bookmarks(title TEXT, url TEXT, favicon BLOB, parent INTEGER DEFAULT 0, folder INTEGER DEFAULT 0,"
                        + " position INTEGER, insert_after INTEGER, sourceid TEXT, device_name TEXT,"
                        + " device_id TEXT, created INTEGER, modified INTEGER, sync3 TEXT, sync4 TEXT, tags TEXT,"
                        + browserItem,
                "tabs(title TEXT, url TEXT," + browserItem,
                "savedpages(title TEXT, url TEXT," + browserItem,
                "internetsync(SYNC_KEY TEXT, SYNC_VALUE INTEGER)",
                "syncstate(account_name TEXT, account_type TEXT, data TEXT)" });
        SCHEMA.put("com.android.contacts", new String[] {
                "settings(account_name TEXT, account_type TEXT, data_set TEXT, ungrouped_visible INTEGER,"
                        + " should_sync INTEGER)" });
        SCHEMA.put("com.android.browser", new String[] {
                "bookmarks(title TEXT, url TEXT, favicon BLOB, thumbnail BLOB, touch_icon BLOB,"
                        + " folder INTEGER, parent INTEGER, position INTEGER, insert_after INTEGER,"
                        + " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER,"
                        + " created INTEGER, modified INTEGER, sync1 TEXT, sync2 TEXT, sync3 TEXT,"
                        + " sync4 TEXT, sync5 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)" });
        SCHEMA.put("com.sec.android.widgetapp.q1_penmemo", new String[] {
                "PenMemo(Title TEXT, Date INTEGER, Tehme INTEGER, IsLock INTEGER, IsFavorite INTEGER,"
                        + " Drawing BLOB, Tag TEXT, HasVoice INTEGER, Dummy TEXT, Sync INTEGER, Text TEXT,"
                        + " LastMode INTEGER, Content TEXT, PhoneNum TEXT, SwitcherImage TEXT,"
                        + " SwitcherTitleImage TEXT, LinkedMemo INTEGER, IsFolder INTEGER DEFAULT 0,"
                        + " ParentID INTEGER DEFAULT 0, CreateDate INTEGER, PileOrder INTEGER, UserThemePath TEXT,"
                        + " PenMemo_Type INTEGER, PenMemo_ComponentName TEXT, PenMemo_isTemp INTEGER,"
                        + " PenMemo_isMiniTemp INTEGER, Thumb BLOB, sync1 TEXT, sync2 TEXT, sync3 TEXT,"
                        + " sync4 TEXT, account_name TEXT, account_type TEXT, dirty INTEGER DEFAULT 0,"
                        + " deleted INTEGER DEFAULT 0)",
                "ExtData(MemoID INTEGER, Data BLOB, Dummy TEXT, ExtraInfo TEXT, Keynum INTEGER,"
                        + " Position INTEGER, ScaleXY TEXT, Sequence INTEGER, Size INTEGER, TextInfo TEXT,"
                        + " Type INTEGER)",
                "FileTracker(FilePath TEXT, Checksum TEXT, sMemoId INTEGER)" });
    }

    private static final List<String> PURGE_REMOVED_ACCOUNTS = Arrays.asList("com.android.calendar",
            "com.android.browser");

    /** Registers one stand-in under each authority, as an installed app's provider. */
    public static void install(String... authorities) {
        CloseGuard.setEnabled(false);
        for (String authority : authorities) {
            Robolectric.setupContentProvider(ProviderStandIn.class, authority);
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = authority;
            info.name = ProviderStandIn.class.getName();
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        }
    }

    private SQLiteOpenHelper mHelper;
    private String mAuthority;
    private final Map<String, List<String>> mColumns = new HashMap<String, List<String>>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        mAuthority = info.authority;
        if (PURGE_REMOVED_ACCOUNTS.contains(info.authority)) {
            AccountManager.get(context).addOnAccountsUpdatedListener(this::purge, null, false);
        }
        final String[] tables = SCHEMA.get(info.authority);
        mHelper = new SQLiteOpenHelper(context, null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String table : tables) {
                    int open = table.indexOf('(');
                    db.execSQL("CREATE TABLE " + table.substring(0, open)
                            + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + table.substring(open + 1));
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private List<String> columns(String table) {
        List<String> names = mColumns.get(table);
        if (names == null) {
            names = new ArrayList<String>();
            Cursor c = mHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
            c.close();
            mColumns.put(table, names);
        }
        return names;
    }

    private void purge(Account[] accounts) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (c.moveToNext()) {
            String table = c.getString(0);
            if (!columns(table).contains("account_name")) {
                continue;
            }
            StringBuilder where = new StringBuilder("account_name NOT IN (''");
            List<String> args = new ArrayList<String>();
            for (Account account : accounts) {
                where.append(", ?");
                args.add(account.name);
            }
            db.delete(table, where.append(')').toString(), args.toArray(new String[args.size()]));
        }
        c.close();
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    /** The row id of "table/id", the account parameters and the caller's selection, ANDed. */
    private String where(Uri uri, String selection, List<String> args, boolean withAccount) {
        StringBuilder where = new StringBuilder();
        if (uri.getPathSegments().size() > 1) {
            where.append("_id = ?");
            args.add(uri.getPathSegments().get(1));
        }
        String table = uri.getPathSegments().get(0);
        for (String column : new String[] { "account_name", "account_type" }) {
            String value = uri.getQueryParameter(column);
            if (withAccount && value != null && columns(table).contains(column)) {
                where.append(where.length() > 0 ? " AND " : "").append(column).append(" = ?");
                args.add(value);
            }
        }
        if (selection != null && selection.length() > 0) {
            where.append(where.length() > 0 ? " AND " : "").append('(').append(selection).append(')');
        }
        return where.length() > 0 ? where.toString() : null;
    }

    private static String[] allArgs(List<String> args, String[] selectionArgs) {
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                args.add(arg);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, args, true);
        return mHelper.getReadableDatabase().query(uri.getPathSegments().get(0), projection, where,
                allArgs(args, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        ContentValues row = new ContentValues(values);
        if (!isSyncAdapter(uri) && columns(table).contains("dirty")) {
            row.put("dirty", 1);
        }
        for (String column : new String[] { "account_name", "account_type" }) {
            if (!row.containsKey(column) && uri.getQueryParameter(column) != null && columns(table).contains(column)) {
                row.put(column, uri.getQueryParameter(column));
            }
        }
        long id = mHelper.getWritableDatabase().insert(table, null, row);
        return id < 0 ? null : ContentUris.withAppendedId(Uri.parse("content://"
                + uri.getAuthority() + "/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        ContentValues row = new ContentValues(values);
        if (!isSyncAdapter(uri) && columns(table).contains("dirty")) {
            row.put("dirty", 1);
        }
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, args, false);
        return mHelper.getWritableDatabase().update(table, row, where, allArgs(args, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        if (!isSyncAdapter(uri) && columns(table).contains("deleted")) {
            ContentValues row = new ContentValues();
            row.put("deleted", 1);
            return update(uri, row, selection, selectionArgs);
        }
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, args, false);
        return mHelper.getWritableDatabase().delete(table, where, allArgs(args, selectionArgs));
    }

    /** A file of this provider, named by the filename parameter (the MMS parts). */
    private File file(String name) {
        File dir = new File(getContext().getFilesDir(), "standin-" + mAuthority);
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri.getQueryParameter("filename")), mode == null
                ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                : ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets a null type in this stub, whereas the platform's contacts and calendar
        // providers return a MIME type for the contact and event URIs they serve.
        return null;
    }
}
