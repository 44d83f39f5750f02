/*
 * Serves the app_error table through a ContentProvider, routing each call by the token that
 * AppErrorContentDescriptor.URI_MATCHER gives for the URI. Insert accepts only the table URI and
 * returns an id URI. Query, update and delete accept both the table URI and an id URI, and on an
 * id URI they add an "_id" condition to the caller's selection. Insert, update and delete notify
 * the content resolver on the given URI, and query registers that URI on its cursor, so cursors
 * from query can learn of changes.
 */
package eu.evratix.kolektor.database.error;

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

/**
 * Database provider for the AppError entity.
 */
public class AppErrorContentProvider extends ContentProvider {

    private DBHelper dbHelper;

    @Override
    public boolean onCreate() {
        // One helper per provider instance; every operation asks it for a writable database.
        this.dbHelper = new DBHelper(this.getContext());
        return false;
    }


    @Override
    public String getType(Uri uri) {

        // The list URI gets the "dir" MIME string and an id URI gets the "item" string; anything
        // else throws.
        switch (AppErrorContentDescriptor.URI_MATCHER.match(uri)) {

            case AppErrorContentDescriptor.Error.PATH_TOKEN:
                return AppErrorContentDescriptor.Error.CONTENT_TYPE_DIR;

            case AppErrorContentDescriptor.Error.PATH_ID_TOKEN:
                return AppErrorContentDescriptor.Error.CONTENT_ITEM_TYPE;

            default:
                throw new UnsupportedOperationException("URI " + uri + " is not supported.");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Only the table URI may insert; an id URI also reaches the default branch and throws.
        int uriType = AppErrorContentDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and that
        // value is what becomes the last segment of the returned URI.
        long rowID = 0;

        switch (uriType) {

            case AppErrorContentDescriptor.Error.PATH_TOKEN:
                // insert and return ID
                rowID = sqLiteDatabase.insert(AppErrorContentDescriptor.Error.NAME, null, values);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // notify client
        this.getContext().getContentResolver().notifyChange(uri, null);
        return AppErrorContentDescriptor.Error.CONTENT_URI.buildUpon().appendPath(String.valueOf(rowID)).build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // match bases on URI type
        int uriType = AppErrorContentDescriptor.URI_MATCHER.match(uri);
        queryBuilder.setTables(AppErrorContentDescriptor.Error.NAME);

        // URIs that match neither token are not rejected here and query the whole table like the
        // list URI.
        switch (uriType) {
            case AppErrorContentDescriptor.Error.PATH_TOKEN:
                // do nothing
                break;
            case AppErrorContentDescriptor.Error.PATH_ID_TOKEN:
                // match on single row
                queryBuilder.appendWhere(AppErrorContentDescriptor.Error.ErrorColumns._ID + " = " + Integer.parseInt(uri.getLastPathSegment()));
                break;
            default:
                break;
        }

        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        // No grouping or having clause is used; the selection and its arguments go to SQLite as
        // given.
        Cursor cursor = queryBuilder.query(sqLiteDatabase, projection, selection, selectionArgs, null, null, sortOrder);

        // set notification URI on cursor, helps cursors refresh if data changes
        cursor.setNotificationUri(this.getContext().getContentResolver(), uri);
        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = AppErrorContentDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int rowsUpdated = 0;

        switch (uriType) {
            case AppErrorContentDescriptor.Error.PATH_TOKEN:
                // With a null selection SQLite updates every row in the table.
                rowsUpdated = sqLiteDatabase.update(AppErrorContentDescriptor.Error.NAME, values, selection, selectionArgs);
                break;
            case AppErrorContentDescriptor.Error.PATH_ID_TOKEN:
                // The id is bound as an argument rather than pasted into the SQL.
                String id = uri.getLastPathSegment();

                // Without a caller selection, the id condition is the whole where clause.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqLiteDatabase.update(AppErrorContentDescriptor.Error.NAME, values,
                            AppErrorContentDescriptor.Error.ErrorColumns._ID + " = ?",
                            new String[] { id });

                } else {
                    // The id goes last so its "?" binds after the caller's arguments. For example,
                    // selection "error_type = ?" with args ["3"] on ".../7" becomes "(error_type =
                    // ?) and _id = ?" with ["3", "7"].
                    ArrayList<String> args = new ArrayList<String>();
                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }
                    args.add(id);

                    rowsUpdated = sqLiteDatabase.update(AppErrorContentDescriptor.Error.NAME, values,
                            "(" + selection + ") and " + AppErrorContentDescriptor.Error.ErrorColumns._ID + " = ?",
                            args.toArray(new String[args.size()]));
                }

                break;
            default:
                // The message includes the token, which is -1 for an unmatched URI.
                throw new UnsupportedOperationException("URI " + uri + " " + uriType + " not supported");
        }

        // notify client
        this.getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = AppErrorContentDescriptor.URI_MATCHER.match(uri);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int rowsAffected = 0;

        switch (uriType) {
            case AppErrorContentDescriptor.Error.PATH_TOKEN:
                // A null selection deletes every row in the table.
                rowsAffected = sqLiteDatabase.delete(AppErrorContentDescriptor.Error.NAME, selection, selectionArgs);
                break;
            case AppErrorContentDescriptor.Error.PATH_ID_TOKEN:
                // Same id handling as update: the id alone, or the caller's selection in
                // parentheses ANDed with the id.
                String id = uri.getLastPathSegment();

                if (TextUtils.isEmpty(selection)) {
                    rowsAffected = sqLiteDatabase.delete(AppErrorContentDescriptor.Error.NAME,
                            AppErrorContentDescriptor.Error.ErrorColumns._ID + " = ?",
                            new String[] { id });
                } else {
                    // The id is appended last to match the final "?" in the combined clause.
                    ArrayList<String> args = new ArrayList<String>();
                    if (selectionArgs != null) {
                        args.addAll(Arrays.asList(selectionArgs));
                    }

                    args.add(id);
                    rowsAffected = sqLiteDatabase.delete(AppErrorContentDescriptor.Error.NAME,
                            "(" + selection + ") and " + AppErrorContentDescriptor.Error.ErrorColumns._ID + " = ?",
                            args.toArray(new String[args.size()]));
                }
                break;

            default:
                throw new UnsupportedOperationException("URI " + uri + " " + uriType + " not supported");
        }

        // notify client
        this.getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffected;
    }
}
