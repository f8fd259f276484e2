/*
 * Defines the SQLite schema: version 1 of scheduled.db creates one goods table, keyed by an
 * autoincrement id, with an integer expired_time column.
 */
package scheduled.local.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database, holding the goods whose expiry times the widget counts. */
public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
        super(context, "scheduled.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL("create table goods (_id integer primary key autoincrement, expired_time integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
