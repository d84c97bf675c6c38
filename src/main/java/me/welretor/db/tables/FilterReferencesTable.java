/*
 * Defines the schema and content URI of a table in which each row links one item id to one list
 * id.
 */
package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.dao.DDProvider;

/**
 * Which sessions each list of the event holds.
 */
public class FilterReferencesTable {

    public static final String TABLE = "filter_references";
    public static final String ITEM_ID = "item_id";
    public static final String LIST_ID = "list_id";

    /**
     * Neither id column is UNIQUE or NOT NULL, so an item can appear in several lists.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ITEM_ID + " TEXT, " + LIST_ID + " TEXT)";

    public static final Uri CONTENT_URI = DDProvider.BASE_URI.buildUpon().appendPath(TABLE).build();
}
