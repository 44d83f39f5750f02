/*
 * Opens the app's SQLite database under the name and version set here and creates the connections
 * and error tables. On upgrade it runs the same create statements, and because they use CREATE
 * TABLE IF NOT EXISTS, existing tables and their rows stay as they are.
 */
package eu.evratix.kolektor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 3;
    private static final String TAG = "KolektorDB";

    public DBHelper(Context context) {
        super(context, DBSchema.DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBSchema.CREATE_TABLE_CONNECTIONS);
        db.execSQL(DBSchema.CREATE_TABLE_ERRORS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
