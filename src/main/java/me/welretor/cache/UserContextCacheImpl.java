package me.welretor.cache;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.db.tables.ItemTable;

/**
 * The signed-in user's context in the selected event, as the user dump stored it in the local
 * database.
 */
public class UserContextCacheImpl {

    /**
     * Created eagerly with the class and holds no state; every call reads current values.
     */
    private static final UserContextCacheImpl INSTANCE = new UserContextCacheImpl();

    public static UserContextCacheImpl getInstance() {
        return INSTANCE;
    }

    /**
     * Whether a user is signed in to the selected event, so that there is a context to hold.
     */
    public boolean isInitialized() {
        return StateManager.getUser(WelreTorApplication.getInstance()) != null;
    }

    /**
     * The ids of the sessions on the user's agenda.
     */
    public List<String> getFavoriteItemIds() {
        // Queries the provider on the calling thread; a null cursor gives an empty list, and the
        // cursor is closed either way.
        List<String> ids = new ArrayList<>();
        Cursor cursor = WelreTorApplication.getInstance().getContentResolver().query(ItemTable.CONTENT_URI,
                new String[]{ItemTable.ID}, ItemTable.FAVOURITE + " = ?", new String[]{"1"}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }
}
