/*
 * Opens the app's SQLite database at version 1 and, on first use, creates its single table of IGC
 * file records.
 */
package asi.app.earfly.dataacces;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database of the stored IGC files and their synchronization status.
 */
public class FilesManagerHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "earfly.db";
	private static final int DATABASE_VERSION = 1;

	public FilesManagerHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite assigns id; filename and status must be present, while create_date may be null.
		db.execSQL("CREATE TABLE igcfiles (id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT NOT NULL, create_date TEXT, status TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
