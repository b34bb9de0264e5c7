/*
 * Owns the app's single SQLite file and creates its events table, whose columns match the keys
 * that Event.getContentValues writes.
 */
package cl.lanrimex.ing.adi.ucursos.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database. The events table holds the schedule that the widget shows; its columns
 * are the keys of models.Event.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ucursos.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices holding an older file.
     */
    private static final int DATABASE_VERSION = 1;

    private static DBHelper INSTANCE;

    private final Context context;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized DBHelper getInstance(Context context) {
        // Keyed to the application context: a call from a different application context replaces
        // the instance instead of reusing the one bound to the old context.
        if (INSTANCE == null || INSTANCE.context != context.getApplicationContext()) {
            INSTANCE = new DBHelper(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "date TEXT, "
                + "start_time_str TEXT, "
                + "end_time_str TEXT, "
                + "day_of_week INTEGER, "
                + "title TEXT, "
                + "channel TEXT, "
                + "type TEXT, "
                + "code TEXT, "
                + "rooms TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate: the stored schedule rows are dropped and the table is recreated
        // empty.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}
