/*
 * Exposes the connections table as a ContentProvider over the URIs defined in
 * ConnectionsContentDescriptor. Every operation matches the URI first: the table URI acts on rows
 * picked by the caller's selection, and an id URI limits the action to that one row. Database
 * access goes through the DBHelper created in onCreate. After an insert, update or delete,
 * observers of the URI are notified, and query cursors are registered on their URI so they can see
 * those notifications.
 */
package eu.evratix.kolektor.database.connection;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import eu.evratix.kolektor.database.DBHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class ConnectionsContentProvider extends ContentProvider {

    private DBHelper dbHelper;

    public ConnectionsContentProvider() {
    }

    @Override
    public boolean onCreate() {
        // The helper opens the database lazily, so no database work happens until the first query
        // or change.
        dbHelper = new DBHelper(getContext());
        return false;
    }

    /**
     * The type strings come from the descriptor; an unmatched URI throws instead of returning
     * null.
     */
    @Override
    public String getType(Uri uri) {
        switch (ConnectionsContentDescriptor.URI_MATCHER
                .match(uri)) {
            case ConnectionsContentDescriptor.Connection.PATH_TOKEN:
                return ConnectionsContentDescriptor.Connection.CONTENT_TYPE_DIR;
            case ConnectionsContentDescriptor.Connection.PATH_ID_TOKEN:
                return ConnectionsContentDescriptor.Connection.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = ConnectionsContentDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        switch (uriType) {
            case ConnectionsContentDescriptor.Connection.PATH_TOKEN:
                long id;
                // SQLiteDatabase.insert returns the new row id, or -1 if the row was not inserted,
                // and that number is appended to CONTENT_URI. For example, id 7 gives
                // .../connections/7.
                id = sqlDB.insert(ConnectionsContentDescriptor.Connection.NAME, null, values);
                // Only the table URI is accepted. Inserting through an id URI throws.
                getContext().getContentResolver().notifyChange(uri, null); //NOPMD
                return ConnectionsContentDescriptor.Connection.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build(); //NOPMD
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriType = ConnectionsContentDescriptor.URI_MATCHER.match(uri);

        queryBuilder.setTables(ConnectionsContentDescriptor.Connection.NAME);

        // Any value other than the two tokens, NO_MATCH included, adds no id filter, so the query
        // covers the caller's selection over the whole table.
        switch (uriType) {
            case ConnectionsContentDescriptor.Connection.PATH_TOKEN:
                break;
            case ConnectionsContentDescriptor.Connection.PATH_ID_TOKEN:
                // The # pattern guarantees a numeric segment, and parsing it to an integer keeps
                // anything but a number out of the appended WHERE text.
                queryBuilder.appendWhere(ConnectionsContentDescriptor.Connection.ConnectionsColumns._ID
                        + " = " + Integer.parseInt(uri.getLastPathSegment()));
                break;
        }

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = queryBuilder.query(database, projection, selection,
                selectionArgs, null, null, sortOrder);

        // Lets a cursor loaded from this URI learn of the notifyChange calls that update, delete
        // and insert make on a matching URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri); //NOPMD

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int uriType = ConnectionsContentDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        int rowsUpdated;

        switch (uriType) {
            case ConnectionsContentDescriptor.Connection.PATH_TOKEN:
                rowsUpdated = sqlDB.update(ConnectionsContentDescriptor.Connection.NAME,
                        values, selection, selectionArgs); //NOPMD
                break;
            case ConnectionsContentDescriptor.Connection.PATH_ID_TOKEN:
                String id = uri.getLastPathSegment();
                // With no caller filter, the id alone picks the row, bound as a parameter.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(ConnectionsContentDescriptor.Connection.NAME,
                            values, ConnectionsContentDescriptor.Connection.ConnectionsColumns._ID + " = ?",
                            new String[]{id}); //NOPMD
                } else {
                    // The caller's filter is kept and narrowed to this id. The id is appended last
                    // because its placeholder comes last. For example, "active = ?" with ["1"] on
                    // .../connections/7 becomes "(active = ?) and _id = ?" with ["1", "7"].
                    ArrayList<String> args = new ArrayList<>(); //NOPMD

                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }
                    args.add(id);

                    rowsUpdated = sqlDB.update(ConnectionsContentDescriptor.Connection.NAME,
                            values,
                            "(" + selection + ") and " + ConnectionsContentDescriptor.Connection.ConnectionsColumns._ID + " = ?",
                            args.toArray(new String[args.size()])); //NOPMD
                }
                break;
            default:
                throw new UnsupportedOperationException("URI " + uri
                        + " " + uriType + " not supported");
        }

        // Sent after every successful update, even one that changed zero rows, on the URI the
        // caller passed.
        getContext().getContentResolver().notifyChange(uri, null); //NOPMD

        return rowsUpdated;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriType = ConnectionsContentDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();

        // Every branch either sets this or throws, so the initial 0 is never returned as it
        // stands.
        int rowsDeleted = 0;

        switch (uriType) {
            case ConnectionsContentDescriptor.Connection.PATH_TOKEN:
                rowsDeleted = sqlDB.delete(ConnectionsContentDescriptor.Connection.NAME,
                        selection, selectionArgs); //NOPMD
                break;
            case ConnectionsContentDescriptor.Connection.PATH_ID_TOKEN:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(ConnectionsContentDescriptor.Connection.NAME,
                            ConnectionsContentDescriptor.Connection.ConnectionsColumns._ID + " = ?",
                            new String[]{id}); //NOPMD
                } else {
                    // Builds the same combined filter as update: the caller's arguments first,
                    // then the id for the final placeholder.
                    ArrayList<String> args = new ArrayList<>(); //NOPMD

                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }
                    args.add(id);

                    rowsDeleted = sqlDB.delete(ConnectionsContentDescriptor.Connection.NAME,
                            "(" + selection + ") and " + ConnectionsContentDescriptor.Connection.ConnectionsColumns._ID + " = ?",
                            args.toArray(new String[args.size()])); //NOPMD
                }
                break;
            default:
                throw new UnsupportedOperationException("URI " + uri
                        + " " + uriType + " not supported");
        }

        // As with update, observers are notified whether or not any row was deleted.
        getContext().getContentResolver().notifyChange(uri, null); //NOPMD

        return rowsDeleted;
    }
}
