/*
 * Defines the provider authority, the content URIs, the MIME strings and the column names for app
 * error rows, and converts AppError objects to and from those rows. The shared URI_MATCHER maps
 * ".../app_error" to PATH_TOKEN and ".../app_error/<number>" to PATH_ID_TOKEN, and the provider
 * switches on these two tokens for every operation. toContentValues builds the values written on
 * insert or update, and populate reads one cursor row back into an AppError.
 */
package eu.evratix.kolektor.database.error;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * API Contract of app error content provider
 */
public class AppErrorContentDescriptor {

    /**
     * Base authority for all content providers
     */
    public static final String BASE_AUTHORITY = "eu.evratix.kolektor.database.";
    /**
     * The provider's authority: "eu.evratix.kolektor.database.app_error".
     */
    public static final String AUTHORITY = BASE_AUTHORITY + "app_error";
    /**
     * Built during class initialization; it reads only constant strings and ints, so it does not
     * depend on BASE_URI being declared after it.
     */
    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static final Uri BASE_URI = Uri.parse( "content://" + AUTHORITY);

    /**
     * Holds only static members and is never instantiated.
     */
    private AppErrorContentDescriptor() {
    }

    /**
     * @return UriMatcher for this content provider
     */
    private static UriMatcher buildUriMatcher() {

        // Any URI that matches neither pattern, including the bare authority, gives NO_MATCH (-1),
        // which lands in the callers' default branches.
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, Error.PATH, Error.PATH_TOKEN);
        uriMatcher.addURI(AUTHORITY, Error.PATH_ID, Error.PATH_ID_TOKEN);
        return uriMatcher;
    }

    /**
     * App error item
     */
    public static class Error {

        public static final String NAME = "app_error";
        public static final String PATH = NAME;
        /**
         * "#" matches only a numeric segment, so ".../app_error/7" gives PATH_ID_TOKEN while
         * ".../app_error/abc" gives NO_MATCH.
         */
        public static final String PATH_ID = NAME + "/#";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();
        
        // match uri on base path
        public static final int PATH_TOKEN = 1;

        // match uri on base path and id
        public static final int PATH_ID_TOKEN = 2;
        /**
         * The provider's getType returns these two strings for the list URI and the single-row
         * URI.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/eu.evratix.kolektor.DataBase.";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/eu.evratix.kolektor.DataBase.";
        
        /**
         * Column list in cursor order, usable as the projection argument of a query.
         */
        public static final String[] projection = {
                Error.ErrorColumns._ID,
                Error.ErrorColumns.TYPE,
                Error.ErrorColumns.INFO,
                Error.ErrorColumns.MESSAGE,
                Error.ErrorColumns.DATE
        };

        public static class ErrorColumns {
            public static final String _ID = "_id";
            public static final String TYPE = "error_type";
            public static final String INFO = "error_info";
            public static final String MESSAGE = "error_message";
            public static final String DATE = "error_date";
        }

        /**
         * Create a ContentValues object set with the
         * specified object's fields
         *
         * @param data AppError
         * @return ContentValues
         */
        public static ContentValues toContentValues(AppError data) {
            // The _id column is left out, so the object's id is never written and an update
            // through these values cannot change a row's key.
            ContentValues values = new ContentValues();
            values.put(Error.ErrorColumns.TYPE, data.getType());

            values.put(Error.ErrorColumns.INFO, data.getInfo());
            values.put(Error.ErrorColumns.MESSAGE, data.getMessage());
            values.put(Error.ErrorColumns.DATE, data.getDate());

            return values;
        }

        /**
         * Create an AppError object set with the cursors fields
         *
         * @param cursor Cursor
         * @return AppError
         */
        public static AppError populate(Cursor cursor) {
            // A null cursor yields a new AppError with only its default field values; otherwise
            // the cursor must already sit on a row and contain all five columns.
            AppError cc = new AppError();
            if (cursor != null) {
                cc.setId(cursor.getInt(cursor.getColumnIndex(Error.ErrorColumns._ID)));
                cc.setType(cursor.getInt(cursor.getColumnIndex(Error.ErrorColumns.TYPE)));
                cc.setInfo(cursor.getString(cursor.getColumnIndex(Error.ErrorColumns.INFO)));
                cc.setMessage(cursor.getString(cursor.getColumnIndex(ErrorColumns.MESSAGE)));
                cc.setDate(cursor.getString(cursor.getColumnIndex(ErrorColumns.DATE)));

            }
            return cc;
        }
    }
}
