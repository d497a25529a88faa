/*
 * Defines the local SQLite schema: tables offline_tx, seed_entry and med_yoga_entry, each keyed by
 * an autoincrement _id. SQLiteOpenHelper calls onCreate for a new database file, and onUpgrade or
 * onDowngrade when the stored version differs from the constructor's version. Every such version
 * change drops all three tables and rebuilds them, so all stored rows are lost.
 */
package app.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDbHelper extends SQLiteOpenHelper {

	public AppDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade reuse this method right after its drops without failing.
		db.execSQL("CREATE TABLE IF NOT EXISTS offline_tx ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "account TEXT,"
				+ "api TEXT,"
				+ "fake_id INTEGER,"
				+ "params TEXT,"
				+ "json_files TEXT"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS seed_entry ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "is_private INTEGER,"
				+ "content TEXT,"
				+ "sixtime_index INTEGER,"
				+ "virtue_index INTEGER,"
				+ "virtue_caption TEXT,"
				+ "mood INTEGER,"
				+ "location TEXT,"
				+ "date TEXT,"
				+ "time TEXT,"
				+ "commitment_time TEXT,"
				+ "file_name TEXT,"
				+ "todo TEXT,"
				+ "is_notice_loop INTEGER,"
				+ "notice_time TEXT,"
				+ "finish INTEGER"
				+ ")");
		db.execSQL("CREATE TABLE IF NOT EXISTS med_yoga_entry ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "is_med INTEGER,"
				+ "is_fullmoon INTEGER,"
				+ "length INTEGER,"
				+ "caption TEXT,"
				+ "date TEXT,"
				+ "time TEXT"
				+ ")");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Sending downgrades through the same drop-and-rebuild path means a lower version number
		// rebuilds the schema instead of raising the helper's default error.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS offline_tx");
		db.execSQL("DROP TABLE IF EXISTS seed_entry");
		db.execSQL("DROP TABLE IF EXISTS med_yoga_entry");
		onCreate(db);
	}

}
