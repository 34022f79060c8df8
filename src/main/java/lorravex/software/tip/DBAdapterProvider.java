/*
 * Opens the same SQLite file as DBAdapter, through its DatabaseHelper, so the content resolver and
 * DBAdapter read and write one set of tables. The helper is created in onCreate before any request
 * arrives. query registers each cursor on the request URI, and insert and delete notify that same
 * URI. Together these reload any loader watching the table.
 */
package lorravex.software.tip;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves DBAdapter's tables: CONTENT_URI_LOG for the data log and CONTENT_URI_LOCATIONS for the
 * location names. The table is the URI's last path segment. Every change is notified, so that
 * loaders on these URIs reload.
 */
public class DBAdapterProvider extends ContentProvider {

	static final String AUTHORITY = "lorravex.software.tip.provider";
	public static final Uri CONTENT_URI_LOG = Uri.parse("content://" + AUTHORITY + "/log");
	public static final Uri CONTENT_URI_LOCATIONS = Uri.parse("content://" + AUTHORITY + "/locations");

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// Building the helper does not open the file; the database is opened on the first
		// getReadableDatabase or getWritableDatabase call below.
		helper = new DBAdapter.DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The URI picks the table: CONTENT_URI_LOG gives "log" and CONTENT_URI_LOCATIONS gives
		// "locations". No grouping or having clause is ever applied.
		Cursor cursor = helper.getReadableDatabase().query(uri.getLastPathSegment(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// A cursor from CONTENT_URI_LOG is told of changes notified on that URI only, so a change
		// on CONTENT_URI_LOCATIONS does not reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row cannot be added, so the returned URI then
		// ends in -1, and the notify still runs.
		long id = helper.getWritableDatabase().insert(uri.getLastPathSegment(), null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// A null selection removes every row of the table. The notify runs even when count is 0.
		int count = helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
