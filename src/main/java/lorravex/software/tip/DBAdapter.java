package lorravex.software.tip;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's SQLite database: the location names and the data log. DBAdapterProvider serves the
 * same tables to the content resolver.
 */
public class DBAdapter {

	static final String DATABASE_NAME = "tip.db";
	static final int DATABASE_VERSION = 1;

	private final DatabaseHelper helper;
	private SQLiteDatabase db;

	public DBAdapter(Context context) {
		helper = new DatabaseHelper(context);
	}

	static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL)");
			db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT, location TEXT, date TEXT, "
					+ "billtotal TEXT, tpercent TEXT, tamount TEXT, people TEXT, priceperperson TEXT, finaltotal TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	/** How many entries the data log holds. */
	public long rowcount() {
		return DatabaseUtils.queryNumEntries(db, "log");
	}

	/** The location names, in the order they were added. */
	public List<String> getAllLabels() {
		List<String> labels = new ArrayList<String>();
		Cursor cursor = db.query("locations", new String[] {"name"}, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			labels.add(cursor.getString(0));
		}
		cursor.close();
		return labels;
	}
}
