package me.welretor.api.model.v2.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Downloads the signed-in user's data in the selected event and stores it in the local database:
 * the sessions on the user's agenda become the favourites.
 */
public class UserDumpFetcher {

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        ServerApi.getUserDump(new DumpCallback<UserDump>(callback) {
            @Override
            void store(ContentResolver contentResolver, UserDump dump) {
                ContentValues values = new ContentValues();
                // Clear every favourite first, so sessions no longer on the server's agenda lose
                // their mark.
                values.put(ItemTable.FAVOURITE, 0);
                contentResolver.update(ItemTable.CONTENT_URI, values, null, null);
                values.put(ItemTable.FAVOURITE, 1);
                // One placeholder per id: three ids give IN (?,?,?), with the ids bound as
                // arguments.
                contentResolver.update(ItemTable.CONTENT_URI, values,
                        ItemTable.ID + " IN (" + TextUtils.join(",", Collections.nCopies(dump.favoriteItemIds.size(), "?")) + ")",
                        dump.favoriteItemIds.toArray(new String[0]));
            }
        });
    }

    /** The user's data as the server sends it. */
    public static class UserDump {
        List<String> favoriteItemIds;
    }
}
