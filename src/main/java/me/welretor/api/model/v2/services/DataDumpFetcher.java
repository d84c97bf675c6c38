/*
 * Requests the event dump from the server and, through DumpCallback, stores it in the local
 * database on a background thread. The store step first deletes the whole event through the
 * provider's event URI. It then bulk inserts one item row per session, then one reference row per
 * list membership. Because the old rows are removed before the new ones are written, rows from the
 * previously held event are not kept.
 */
package me.welretor.api.model.v2.services;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import me.welretor.api.ServerApi;
import me.welretor.db.dao.DDProvider;
import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.model.Item;
import me.welretor.ui.SyncStatusUpdaterFragment;

/**
 * Downloads the selected event's sessions and lists and stores them in the local database in place
 * of the event data held before.
 */
public class DataDumpFetcher {

    public static void fetchDump(SyncStatusUpdaterFragment.OnFinishedCallback callback) {
        // The DumpCallback constructor runs before getEventDump is called, so callback.onRunning
        // fires before the request is sent.
        ServerApi.getEventDump(new DumpCallback<EventDump>(callback) {
            @Override
            void store(ContentResolver contentResolver, EventDump dump) {
                // One call clears both the items and the filter references tables;
                // DDProvider.delete treats the event URI specially.
                contentResolver.delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
                List<ContentValues> items = new ArrayList<>();
                for (Item item : dump.items) {
                    ContentValues values = new ContentValues();
                    values.put(ItemTable.ID, item.getId());
                    values.put(ItemTable.NAME, item.getName());
                    values.put(ItemTable.DESCRIPTION, item.getDescription());
                    values.put(ItemTable.LOCATION, item.getLocation());
                    values.put(ItemTable.COLORS, item.getColors());
                    // Dates are stored as milliseconds since the epoch, and a missing date becomes
                    // SQL NULL instead of failing on getTime.
                    values.put(ItemTable.START_DATE, item.getStartDate() == null ? null : item.getStartDate().getTime());
                    values.put(ItemTable.END_DATE, item.getEndDate() == null ? null : item.getEndDate().getTime());
                    values.put(ItemTable.PARENT_ID, item.getParentItemId());
                    items.add(values);
                }
                // All items go in one bulk insert rather than one call per row; an empty item list
                // inserts nothing.
                contentResolver.bulkInsert(ItemTable.CONTENT_URI, items.toArray(new ContentValues[0]));
                List<ContentValues> references = new ArrayList<>();
                for (ItemList list : dump.lists) {
                    // A list with N item ids gives N rows; for example, a list holding 3 sessions
                    // adds 3 rows, each pairing one session id with the list id.
                    for (String itemId : list.itemIds) {
                        ContentValues values = new ContentValues();
                        values.put(FilterReferencesTable.ITEM_ID, itemId);
                        values.put(FilterReferencesTable.LIST_ID, list.id);
                        references.add(values);
                    }
                }
                contentResolver.bulkInsert(FilterReferencesTable.CONTENT_URI, references.toArray(new ContentValues[0]));
            }
        });
    }

    /** The event's data as the server sends it. */
    public static class EventDump {
        /**
         * Both lists are read without null checks, so the dump must carry them, even if empty.
         */
        List<Item> items;
        List<ItemList> lists;
    }

    static class ItemList {
        String id;
        List<String> itemIds;
    }
}
