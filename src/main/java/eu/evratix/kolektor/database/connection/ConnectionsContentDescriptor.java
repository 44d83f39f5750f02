/*
 * Describes the connections content URIs and maps between a connections row and a Connections
 * object. The UriMatcher tells the provider whether a URI names the whole table or one row by
 * numeric id. populate reads the current cursor row into an object, and toContentValues turns an
 * object back into column values for insert or update. The column names here must match the table
 * created by DBSchema.
 */
package eu.evratix.kolektor.database.connection;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class ConnectionsContentDescriptor {

    //Authority
    public static final String BASE_AUTHORITY = "eu.evratix.kolektor.database.";
    public static final String AUTHORITY = BASE_AUTHORITY + "connections";

    public static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);


    private ConnectionsContentDescriptor() {
    }

    /**
     * Unmatched URIs give NO_MATCH, which is -1. "connections" maps to PATH_TOKEN, and
     * "connections/#" maps to PATH_ID_TOKEN, where # matches one numeric segment. For example,
     * .../connections/5 matches PATH_ID_TOKEN.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, Connection.PATH, Connection.PATH_TOKEN);
        matcher.addURI(AUTHORITY, Connection.PATH_ID, Connection.PATH_ID_TOKEN);
        return matcher;
    }


    public static class Connection {

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/eu.evratix.kolektor.DataBase.";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/eu.evratix.kolektor.DataBase.";

        /**
         * The provider uses this as the table name, so it must equal DBSchema.TABLE_CONNECTIONS.
         */
        public static final String NAME = "connections"; //DBSchema.TABLE_CONNECTIONS

        public static final String PATH = NAME;
        public static final String PATH_ID = PATH + "/#";

        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath(PATH).build();

        public static final int PATH_TOKEN = 1;
        public static final int PATH_ID_TOKEN = 2;

        /**
         * Lists all six columns. A query for populate must return every one of them, or
         * getColumnIndex gives -1 and reading that column fails.
         */
        public static final String[] projection = { //NOPMD
                Connection.ConnectionsColumns._ID,
                Connection.ConnectionsColumns.CONNECTION_NAME,
                Connection.ConnectionsColumns.CONNECTION_LOGIN,
                Connection.ConnectionsColumns.CONNECTION_PASSWORD,
                Connection.ConnectionsColumns.CONNECTION_URL,
                Connection.ConnectionsColumns.CONNECTION_ACTIVATE
        };

        /**
         * Reads only the row the cursor is on now, so the caller must move it first. A null cursor
         * gives an empty Connections with default fields.
         */
        public static Connections populate(Cursor cursor) {
            Connections connection = new Connections();
            if (cursor != null) {
                connection.setRowID(cursor.getInt(cursor.getColumnIndex(Connection.ConnectionsColumns._ID)));
                connection.setName(cursor.getString(cursor.getColumnIndex(Connection.ConnectionsColumns.CONNECTION_NAME)));
                connection.setLogin(cursor.getString(cursor.getColumnIndex(Connection.ConnectionsColumns.CONNECTION_LOGIN)));
                connection.setPassword(cursor.getString(cursor.getColumnIndex(Connection.ConnectionsColumns.CONNECTION_PASSWORD)));
                connection.setUrl(cursor.getString(cursor.getColumnIndex(Connection.ConnectionsColumns.CONNECTION_URL)));
                connection.setActivate(cursor.getInt(cursor.getColumnIndex(Connection.ConnectionsColumns.CONNECTION_ACTIVATE)));
            }
            return connection;
        }

        /**
         * _id is left out, so inserts get a fresh autoincremented id and updates never change the
         * key.
         */
        public static ContentValues toContentValues(Connections connection) {
            ContentValues values = new ContentValues();
            values.put(Connection.ConnectionsColumns.CONNECTION_NAME, connection.getName());
            values.put(Connection.ConnectionsColumns.CONNECTION_LOGIN, connection.getLogin());
            values.put(Connection.ConnectionsColumns.CONNECTION_PASSWORD, connection.getPassword());
            values.put(Connection.ConnectionsColumns.CONNECTION_URL, connection.getUrl());
            values.put(Connection.ConnectionsColumns.CONNECTION_ACTIVATE, connection.getActivate());

            return values;
        }

        public static class ConnectionsColumns {
            //Columns
            public static final String _ID = "_id";
            public static final String CONNECTION_NAME = "name";
            public static final String CONNECTION_LOGIN = "login";
            public static final String CONNECTION_PASSWORD = "password";
            public static final String CONNECTION_URL = "url";
            public static final String CONNECTION_ACTIVATE = "active";
        }

    }


}
