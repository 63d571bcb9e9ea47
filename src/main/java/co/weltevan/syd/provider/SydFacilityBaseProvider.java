/*
 * Read-only content provider over a local SQLite file, facility.db, with two tables: config and
 * location. onCreate opens the database through FacilityDbHelper. On first creation the helper
 * builds both tables and fills them by running the SQL statements in a gzipped asset. query turns
 * a URI match code into a table, plus an optional _id filter taken from the path, and registers
 * the result for change notification. delete, insert and update all throw.
 */
package co.weltevan.syd.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class SydFacilityBaseProvider extends ContentProvider {

    /**
     * Content URIs of the two tables; the accessibility screen's loaders query them.
     */
    public static Uri CONFIG_URI;
    public static Uri LOCATION_URI;

    /**
     * getType and query both read this static matcher. Code 1 is the whole config table and 2 is
     * one config row; 3 is the whole location table and 4 is one location row. Any other result is
     * unsupported.
     */
    protected static UriMatcher URI_MATCHER;

    /**
     * Opened once in onCreate and set to null if opening fails; every query runs against it.
     */
    private SQLiteDatabase database;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every write path throws, so rows only ever come from the asset import.
        throw new SQLException("Failed to delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Whole-table codes get a dir type and single-row codes an item type; an unknown URI
        // throws rather than returning null.
        switch (SydFacilityBaseProvider.URI_MATCHER.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/vnd.nornevik.config";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.nornevik.config";
                break;
            case 3:
                type = "vnd.android.cursor.dir/vnd.nornevik.location";
                break;
            case 4:
                type = "vnd.android.cursor.item/vnd.nornevik.location";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        boolean success = true;

        Context context = getContext();
        // Version 1. Raising it makes the helper call onUpgrade, which drops both tables and
        // rebuilds them from the asset.
        FacilityDbHelper dbHelper = new FacilityDbHelper(context, "facility.db",
            null, 1);

        try {
            // The first call creates the file and runs FacilityDbHelper.onCreate, so the whole
            // asset import happens here, during provider startup.
            database = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            database = null;
            ex.printStackTrace();
        }

        // Returning false tells the system the provider could not start.
        if (database == null) {
            success = false;
        }
        return success;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Stays null for an unmatched URI, because neither switch picks a table or runs a query
        // for it.
        Cursor c = null;

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (SydFacilityBaseProvider.URI_MATCHER.match(uri)) {
            case 1:
                builder.setTables("config");
                break;
            case 2:
                builder.setTables("config");
                builder.appendWhere("_id=");
                // For codes 2 and 4 the row id is the second path segment, quoted as a string. For
                // example, a path config/7 gives _id='7', which the builder ANDs with any caller
                // selection.
                builder.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            case 3:
                builder.setTables("location");
                break;
            case 4:
                builder.setTables("location");
                builder.appendWhere("_id=");
                builder.appendWhereEscapeString(uri.getPathSegments().get(1));
                break;
            default:
                break;
        }

        String sortOrderFinal;
        // Without a caller order, rows come back by ascending _id, which is their import order.
        if (TextUtils.isEmpty(sortOrder)) {
            sortOrderFinal = "_id ASC";
        } else {
            sortOrderFinal = sortOrder;
        }

        // Both pairs run the same query; this switch only keeps unmatched codes from querying.
        switch (SydFacilityBaseProvider.URI_MATCHER.match(uri)) {
            case 1:
            case 2:
                c = builder.query(database, projection, selection, selectionArgs, null, null, sortOrderFinal);
                break;
            case 3:
            case 4:
                c = builder.query(database, projection, selection, selectionArgs, null, null, sortOrderFinal);
                break;
        }

        if (null != c) {
            // Ties the cursor to this URI so that observers of it are told of changes; nothing in
            // this class writes, so no change is sent from here.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new SQLException("Failed to update " + uri);
    }

    /**
     * Creates and fills facility.db on first open. It keeps the Context so that onCreate can reach
     * the app's assets.
     */
    private static class FacilityDbHelper extends SQLiteOpenHelper {

        private Context context;

        public FacilityDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // Config rows hold a facility code (fac_id), a description, a type and an order.
            // Location rows tie a stop (tsn) to comma lists of such codes in facilities, access
            // and transport.
            db.execSQL("CREATE TABLE IF NOT EXISTS config (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, fac_id TEXT DEFAULT '',"
                + "fac_desc TEXT DEFAULT '',type TEXT DEFAULT '',"
                + "ord NUMBER DEFAULT 0);");

            db.execSQL("CREATE TABLE IF NOT EXISTS location (_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, location_name TEXT DEFAULT '',"
                + "tsn TEXT DEFAULT '',"
                + "x_coord NUMBER DEFAULT 0,y_coord NUMBER DEFAULT 0,"
                + "efa_id TEXT DEFAULT '',phone TEXT DEFAULT '',"
                + "address TEXT DEFAULT '',"
                + "facilities TEXT DEFAULT '',"
                + "access TEXT DEFAULT '',"
                + "transport TEXT DEFAULT '');");

            // Fill the tables from the gzipped SQL asset
            try {
                // The asset named facilities is read through gzip decompression, one text line at
                // a time.
                InputStream is = context.getAssets().open("facilities");
                InputStream buffer = new BufferedInputStream(is);
                GZIPInputStream gis = new GZIPInputStream(buffer);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(gis));
                    String line;
                    String strQuery = "";
                    // A statement may span several lines; it is run once a line ends it with ");"
                    while ((line = reader.readLine()) != null) {
                        // Lines of three characters or fewer, such as empty lines, are dropped
                        // before they reach the statement buffer.
                        if (line.length() > 3) {
                            // Kept lines are appended with no separator added between them.
                            strQuery = strQuery.concat(line);
                            // The buffer is run and cleared when a line contains ");" anywhere,
                            // not only at its end.
                            if (line.contains(");")) {
                                db.execSQL(strQuery);
                                strQuery = "";
                            }
                        }
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } finally {
                    // Closing the gzip stream also closes the buffered and asset streams it wraps.
                    // Because it sits in finally, it also runs when a read or SQL error escapes.
                    gis.close();
                }
                is.close();
            } catch (IOException e) {
                // An IOException is only logged; the tables keep the rows inserted so far and the
                // database still opens.
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all rows in both tables, then refills them from the
            // asset.
            db.execSQL("DROP TABLE IF EXISTS config");
            db.execSQL("DROP TABLE IF EXISTS location");
            onCreate(db);
        }
    }
}
