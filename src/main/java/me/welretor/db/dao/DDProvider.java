/*
 * Content provider over one SQLite database with an items table and a filter references table.
 * query maps each URI shape to a SQL query, several of which join items with their list
 * references. Path segments and repeated id query parameters become bound arguments. Writes go
 * only to the two plain table URIs through table(), while delete also accepts the event URI, which
 * clears both tables at once. Every insert, update and delete notifies observers afterwards.
 */
package me.welretor.db.dao;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.ItemTable;

/**
 * The local database of the selected event: its sessions and its lists' references to them.
 */
public class DDProvider extends ContentProvider {

    /**
     * Must match the authority the provider is declared with, since every URI below is built on
     * it.
     */
    public static final String AUTHORITY = "me.welretor.provider";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Codes that MATCHER returns for the URI shapes registered in the static block; query and
     * table() switch on them.
     */
    private static final int ITEMS = 1;
    private static final int DAYS = 2;
    private static final int AGENDA = 3;
    private static final int AGENDA_PARENT = 4;
    private static final int ITEM_LIST = 5;
    private static final int MICRO_LIST = 6;
    private static final int MICRO_IDS = 7;
    private static final int FILTER_REFERENCES = 8;
    private static final int EVENT = 9;

    /**
     * Pairs each item with every list that references it, so an item in two lists appears twice
     * unless the query filters on one list.
     */
    private static final String ITEMS_IN_LISTS = ItemTable.TABLE + " JOIN " + FilterReferencesTable.TABLE + " ON "
            + FilterReferencesTable.TABLE + "." + FilterReferencesTable.ITEM_ID + " = " + ItemTable.TABLE + "." + ItemTable.ID;
    private static final String IN_LIST = FilterReferencesTable.TABLE + "." + FilterReferencesTable.LIST_ID + " = ?";
    /**
     * Appended after IN_LIST, so its two placeholders take the second and third arguments; BETWEEN
     * includes both bounds.
     */
    private static final String STARTS_BETWEEN = " AND items.start_date BETWEEN ? AND ?";
    /**
     * Used by the agenda and id queries when the caller gives no order; the plain items query
     * passes the caller's order through as is.
     */
    private static final String DEFAULT_ORDER = "items.start_date, items.end_date, items.name";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE, ITEMS);
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE + "/days", DAYS);
        // Each * matches one segment; for items/agenda/L/A/B the segments are items, agenda, L, A,
        // B, so query reads the list id at index 2 and the start bounds at 3 and 4.
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE + "/agenda/*/*/*", AGENDA);
        // Adds one more segment for the parent id, which query reads at index 5.
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE + "/agenda/*/*/*/*", AGENDA_PARENT);
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE + "/ids", ITEM_LIST);
        // The list id is the fourth segment, index 3.
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE + "/microsessions/list/*", MICRO_LIST);
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE + "/microsessions/ids", MICRO_IDS);
        MATCHER.addURI(AUTHORITY, FilterReferencesTable.TABLE, FILTER_REFERENCES);
        // Only delete handles this code; query throws on it, and insert and update reject it
        // through table().
        MATCHER.addURI(AUTHORITY, "event", EVENT);
    }

    /**
     * Deleting its CONTENT_URI deletes every row of the event's data.
     */
    public static class EventUpdater {
        /**
         * Built from BASE_URI plus the event path, so it matches the EVENT code in delete.
         */
        public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("event").build();
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first read or write, so creating the
        // provider does no disk work.
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<String> segments = uri.getPathSegments();
        // Repeated id parameters: items/ids?id=a&id=b gives [a, b], and none gives an empty list.
        List<String> ids = uri.getQueryParameters("id");
        String order = sortOrder == null ? DEFAULT_ORDER : sortOrder;
        switch (MATCHER.match(uri)) {
            case ITEMS:
                // This is the only case that uses the caller's selection; the other cases ignore
                // selection and selectionArgs.
                return db.query(ItemTable.TABLE, projection, selection, selectionArgs, null, null, sortOrder);
            case DAYS:
                // Ignores projection and returns one row per favourite item, so a day with several
                // favourites appears once per favourite.
                return db.rawQuery("SELECT start_date AS Days FROM items WHERE favourite = ? ORDER BY start_date", new String[]{"1"});
            case AGENDA:
                // Arguments bind in order: the list id, then the lower and upper start_date
                // bounds.
                return db.query(ITEMS_IN_LISTS, projection, IN_LIST + STARTS_BETWEEN,
                        new String[]{segments.get(2), segments.get(3), segments.get(4)}, null, null, order);
            case AGENDA_PARENT:
                return db.query(ITEMS_IN_LISTS, projection, IN_LIST + STARTS_BETWEEN + " AND items.parent_id = ?",
                        new String[]{segments.get(2), segments.get(3), segments.get(4), segments.get(5)}, null, null, order);
            case ITEM_LIST:
                // For ids [a, b] the selection is items.id IN (?,?) bound to a and b, so ids never
                // enter the SQL text.
                return db.query(ItemTable.TABLE, projection, "items.id IN (" + placeholders(ids) + ")",
                        ids.toArray(new String[0]), null, null, order);
            case MICRO_LIST:
                // Groups by parent_id, giving one row per parent with micro sessions in the list;
                // which row of a group fills the other columns is left to SQLite.
                return db.query(ITEMS_IN_LISTS, projection, IN_LIST + " AND items.parent_id IS NOT NULL",
                        new String[]{segments.get(3)}, "items.parent_id", null, null);
            case MICRO_IDS:
                // Same grouping over the parents whose ids are given, one row per parent.
                return db.query(ItemTable.TABLE, projection, "items.parent_id IN (" + placeholders(ids) + ")",
                        ids.toArray(new String[0]), "items.parent_id", null, null);
            default:
                // Unmatched URIs throw, and so do the filter references and event URIs, which
                // query does not handle.
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises on a failed insert instead of returning -1, so the returned URI
        // carries a real row id.
        long id = mHelper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A null selection updates every row of the table.
        int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Checked before table(), which would reject the event URI.
        if (MATCHER.match(uri) == EVENT) {
            // The result counts rows removed from both tables; selection and selectionArgs are
            // ignored for this URI.
            int count = db.delete(ItemTable.TABLE, null, null) + db.delete(FilterReferencesTable.TABLE, null, null);
            // Notifies the two table URIs instead of the event URI, so observers of either table
            // hear about the wipe.
            getContext().getContentResolver().notifyChange(ItemTable.CONTENT_URI, null);
            getContext().getContentResolver().notifyChange(FilterReferencesTable.CONTENT_URI, null);
            return count;
        }
        int count = db.delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Maps a URI to one of the two tables that accept writes; every other code, including the
     * query-only item paths, throws.
     */
    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ITEMS:
                return ItemTable.TABLE;
            case FILTER_REFERENCES:
                return FilterReferencesTable.TABLE;
            default:
                throw new IllegalArgumentException("Cannot write " + uri);
        }
    }

    private static String placeholders(List<String> ids) {
        // Three ids give ?,?,? and an empty list gives an empty string.
        return TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // onCreate builds both tables the first time this file is created at version 1.
            super(context, "welretor.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(ItemTable.CREATE);
            db.execSQL(FilterReferencesTable.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
