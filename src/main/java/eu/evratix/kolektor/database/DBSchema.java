/*
 * Holds the database name, SQL type and constraint fragments, table and column names, and the
 * statements that drop or create the two tables. The create strings are built from the name
 * constants, so a renamed column changes the created schema as well. Every column besides the
 * autoincrementing _id key is plain TEXT or INTEGER, with no constraints.
 */
package eu.evratix.kolektor.database;

public interface DBSchema {

    String DATABASE_NAME = "KolektorDatabase";

    String UNIQUE = "UNIQUE";
    /**
     * Column constraint fragments; for example UNIQUE_REPLACE expands to "UNIQUE ON CONFLICT
     * REPLACE".
     */
    String UNIQUE_REPLACE = UNIQUE + " ON CONFLICT REPLACE";
    String UNIQUE_IGNORE = UNIQUE + " ON CONFLICT IGNORE";

    String CONFLICT_REPLACE = "ON CONFLICT REPLACE";
    String CONFLICT_IGNORE  = "ON CONFLICT IGNORE";

    String TEXT_TYPE    = "TEXT";
    String INTEGER_TYPE = "INTEGER";

    String PC_KEY_ID        = "_id";
    /**
     * Each table's _id is an autoincrementing integer primary key, so SQLite assigns ids itself
     * and does not reuse them once they have been given out.
     */
    String PC_ID_OPTIONS     = INTEGER_TYPE + " PRIMARY KEY AUTOINCREMENT";

    //TABLE connections
    String TABLE_CONNECTIONS = "connections";

    /**
     * These names must match the strings in the provider's ConnectionsColumns, which repeats them
     * rather than referring to them.
     */
    String COLUMN_NAME = "name";
    String COLUMN_LOGIN = "login";
    String COLUMN_PASSWORD = "password";
    String COLUMN_URL = "url";
    /**
     * Stored as an INTEGER. The shown code sets no range or default for it.
     */
    String COLUMN_ACTIVE = "active";

    //errors table
    String TABLE_ERROR = "app_error";

    String COLUMN_ERROR_TYPE = "error_type";
    String COLUMN_ERROR_DEVICE_INFO = "error_info";
    String COLUMN_ERROR_MESSAGE = "error_message";
    String COLUMN_ERROR_DATE = "error_date";

    //Drop
    String DROP_TABLE_CONNECTIONS   = "DROP TABLE IF EXISTS " + TABLE_CONNECTIONS;
    String DROP_TABLE_ERRORS        = "DROP TABLE IF EXISTS " + TABLE_ERROR;

    //Create TABLE
    String CREATE_TABLE_CONNECTIONS =   "CREATE TABLE IF NOT EXISTS " + TABLE_CONNECTIONS +
                                        "( " +
                                        PC_KEY_ID + " " + PC_ID_OPTIONS + ", " +
                                        COLUMN_NAME + " " + TEXT_TYPE + ", " +
                                        COLUMN_LOGIN + " " + TEXT_TYPE + ", " +
                                        COLUMN_PASSWORD + " " + TEXT_TYPE + ", " +
                                        COLUMN_URL + " " + TEXT_TYPE + ", " +
                                        COLUMN_ACTIVE + " " + INTEGER_TYPE + "); ";

    String CREATE_TABLE_ERRORS      =   "CREATE TABLE IF NOT EXISTS " + TABLE_ERROR +
                                        "( " +
                                        PC_KEY_ID + " " + PC_ID_OPTIONS + ", " +
                                        COLUMN_ERROR_TYPE + " " + INTEGER_TYPE + ", " +
                                        COLUMN_ERROR_DEVICE_INFO + " " + TEXT_TYPE + ", " +
                                        COLUMN_ERROR_MESSAGE + " " + TEXT_TYPE + ", " +
                                        COLUMN_ERROR_DATE + " " + TEXT_TYPE + "); ";

}
