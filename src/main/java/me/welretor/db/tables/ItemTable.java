package me.welretor.db.tables;

import android.net.Uri;

import java.util.Date;
import java.util.List;

import me.welretor.db.dao.DDProvider;

/**
 * The event's sessions; favourite marks the signed-in user's agenda.
 */
public class ItemTable {

    public static final String TABLE = "items";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String LOCATION = "location";
    public static final String COLORS = "colors";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String PARENT_ID = "parent_id";
    public static final String FAVOURITE = "favourite";

    /**
     * The id is UNIQUE, so a second row with the same session id conflicts. Dates are INTEGER
     * milliseconds, the same values the agenda URIs carry, and favourite is 0 unless set.
     */
    public static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + ID + " TEXT UNIQUE, " + NAME + " TEXT, " + DESCRIPTION + " TEXT, " + LOCATION + " TEXT, "
            + COLORS + " TEXT, " + START_DATE + " INTEGER, " + END_DATE + " INTEGER, " + PARENT_ID + " TEXT, "
            + FAVOURITE + " INTEGER NOT NULL DEFAULT 0)";

    public static final Uri CONTENT_URI = DDProvider.BASE_URI.buildUpon().appendPath(TABLE).build();

    /** Rows of one column, Days: the start of each favourite, ascending. */
    public static Uri buildMyAgendaDaysUri() {
        return CONTENT_URI.buildUpon().appendPath("days").build();
    }

    /** The list's sessions that start within the range. */
    public static Uri buildAgendaUri(String listId, Date start, Date end) {
        // Start and end become epoch-millisecond path segments and must be non-null. For list L1
        // from 1000 to 2000 the path ends agenda/L1/1000/2000.
        return CONTENT_URI.buildUpon().appendPath("agenda").appendPath(listId)
                .appendPath(String.valueOf(start.getTime())).appendPath(String.valueOf(end.getTime())).build();
    }

    /** The list's children of the parent that start within the range. */
    public static Uri buildAgendaParentUri(String listId, Date start, Date end, String parentId) {
        // The parent form is the plain agenda URI with the parent id as one extra segment.
        return buildAgendaUri(listId, start, end).buildUpon().appendPath(parentId).build();
    }

    /** The sessions with the given ids, in the caller's sort order. */
    public static Uri buildAgendaItemListUri(List<String> itemIds) {
        // Each id becomes its own repeated "id" query parameter, in list order.
        return withIds(CONTENT_URI.buildUpon().appendPath("ids"), itemIds);
    }

    /** Per parent_id, how many of the list's sessions have that parent. */
    public static Uri buildMicroSessionByListIdUri(String listId) {
        // The second segment, list or ids, tells the two microsession counts apart.
        return CONTENT_URI.buildUpon().appendPath("microsessions").appendPath("list").appendPath(listId).build();
    }

    /** Per parent_id among the given ids, how many sessions have that parent. */
    public static Uri buildMicroSessionByItemIdsUri(List<String> itemIds) {
        return withIds(CONTENT_URI.buildUpon().appendPath("microsessions").appendPath("ids"), itemIds);
    }

    /**
     * For ids a and b this gives ?id=a&id=b. An empty list adds no query at all.
     */
    private static Uri withIds(Uri.Builder builder, List<String> itemIds) {
        for (String itemId : itemIds) {
            builder.appendQueryParameter("id", itemId);
        }
        return builder.build();
    }
}
