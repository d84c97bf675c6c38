/*
 * Loads agenda rows from the content provider on a background thread and hands them to a loader
 * callback. The loader id given at construction picks the path in loadInBackground. It is either a
 * day-bounded query for one list (optionally for one parent), an item-id query merged with day
 * header rows and sorted, or a plain item-id query. The first two paths then run a second query
 * for per-parent microsession counts, which also sets the flag read through isHasMicrosessions.
 * The last delivered result is cached for redelivery on restart, and a content observer on the
 * item and filter reference tables triggers reloads.
 */
package me.welretor.ui.agenda;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.google.gson.internal.LinkedHashTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import me.welretor.db.tables.FilterReferencesTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class AgendaLoader extends AsyncTaskLoader<List<AgendaViewModel>> {

   protected final static int DAYS_QUERY = 123;
   /**
    * Loader ids compared with mLoaderId in loadInBackground and used by the fragment as
    * LoaderManager ids; each selects one query path.
    */
   protected final static int AGENDA_LIST_FRAGMENT_IDENTIFIER = 110;
   protected final static int RECOMMENDED_SESSIONS_LOADERS = 1;
   protected final static int AGENDA_LIST_BY_ITEMIDS = 131;

   private Context mContext;
   /**
    * mDate, mListId and mParentId are set only by the date constructor, and mItemIds only by the
    * id constructor, so each loader id must be paired with the matching constructor.
    */
   private String mParentId;
   private String mListId;
   private Date mDate;
   private String mEventTimeZone;
   private List<String> mItemIds;
   private List<AgendaViewModel> mAgendaViewModels;
   private Loader<List<AgendaViewModel>>.ForceLoadContentObserver mObserver;
   private int mLoaderId;
   /**
    * Written on the loader's background thread in getMicroSessionCount and read on the callback
    * side through isHasMicrosessions; once true it stays true for this instance.
    */
   private volatile boolean mHasMicrosessions;

   public AgendaLoader(Context context, Date date, String listId, String parentId, String eventTimeZone, int loaderId) {
      super(context);
      mContext = context;
      mDate = date;
      mParentId = parentId;
      mListId = listId;
      mEventTimeZone = eventTimeZone;
      mLoaderId = loaderId;
   }

   public AgendaLoader(Context context, List<String> itemIds, int loaderId) {
      super(context);
      mContext = context;
      mItemIds = itemIds;
      // On this path mDate stays null, so the zone only affects how day headers are formatted.
      mEventTimeZone = CloudConfigFileManager.getEventConfig(context).getTimeZone();
      mLoaderId = loaderId;
   }

   public boolean isHasMicrosessions() {
      return mHasMicrosessions;
   }

   /**
    * Returns null when the query gives no cursor; a read error midway is logged and the days read
    * so far are still used. Sessions without a start make no day.
    */
   public List<AgendaViewModel> getAgendaDays(ContentResolver contentResolver) {
      List<AgendaViewModel> viewModels = null;
      // Reads one column whose values are taken as millisecond timestamps; rows with a null value
      // are skipped.
      Cursor cursor = contentResolver.query(ItemTable.buildMyAgendaDaysUri(), new String[]{"Days"}, null, null, null);
      List<Long> days = new ArrayList<>();
      if (cursor != null) {
         try {
            while (cursor.moveToNext()) {
               if (!cursor.isNull(0)) {
                  days.add(cursor.getLong(0));
               }
            }
         } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
         } finally {
            cursor.close();
         }
         viewModels = getDaysListFromDates(days);
      }
      return viewModels;
   }

   /**
    * Turns timestamps into one header per distinct formatted calendar day. The first timestamp
    * seen for a day becomes that header's start date, and later ones that format to the same day
    * are dropped. Example: 09:00 and 14:00 on one event-zone day give a single header dated 09:00.
    * Values come from a HashMap, so the list order is arbitrary and callers sort it.
    */
   private List<AgendaViewModel> getDaysListFromDates(List<Long> dateList) {

      HashMap<Long, AgendaViewModel> returnMap = new HashMap<>();
      SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d, yyyy", Locale.US);

      // Same zone choice as calcTimezoneOffset: the event zone when set, else the device default
      // zone.
      if (!StringUtils.isEmpty(mEventTimeZone)) {
         sdf.setTimeZone(TimeZone.getTimeZone(mEventTimeZone));
      }

      Set<String> daysWithHeader = new LinkedHashSet<>();
      for (Long date : dateList) {
         Date dt = new Date(date);
         String dateStr = sdf.format(dt);

         if (!daysWithHeader.contains(dateStr)) {
            daysWithHeader.add(sdf.format(dt));
            AgendaViewModel item = new AgendaViewModel(date, sdf.format(dt));
            returnMap.put(date, item);
         }

      }

      return new ArrayList<>(returnMap.values());
   }

   /**
    * Returns the sessions of mListId on the event-zone day containing mDate, keyed by item id, or
    * null when the query gives no cursor. Without mDate both ends of the window are the current
    * instant.
    */
   public Map<String, AgendaViewModel> getAgendaList(ContentResolver contentResolver) {
      Map<String, AgendaViewModel> returnMap = null;
      Map<String, AgendaViewModel> tempMap = new LinkedHashTreeMap<>();
      Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      Date start_date = new Date();
      Date end_date = new Date();
      if (mDate != null) {

         // Example: a device at UTC+2 and an event at UTC-5 give 7200000 - (-18000000) = 25200000
         // ms. Device midnight is 22:00 UTC the day before; adding 7 h gives 05:00 UTC, which is
         // midnight in the event zone.
         int timezoneOffset = calcTimezoneOffset();

         // truncate and ceiling work in the device default zone, giving device midnight and the
         // following device midnight.
         start_date = DateUtils.truncate(mDate, Calendar.DAY_OF_MONTH);
         gmtCalendar.setTime(start_date);
         // Adding milliseconds moves the absolute instant; the GMT zone of the calendar does not
         // change the amount added.
         gmtCalendar.add(Calendar.MILLISECOND, timezoneOffset);
         start_date = gmtCalendar.getTime();

         Date newEndDate = DateUtils.ceiling(mDate, Calendar.DAY_OF_MONTH);
         // Stepping back one millisecond makes the end 23:59:59.999, so the window stops short of
         // the next day's midnight.
         newEndDate = DateUtils.addMilliseconds(newEndDate, -1);
         gmtCalendar.setTime(newEndDate);
         gmtCalendar.add(Calendar.MILLISECOND, timezoneOffset);
         end_date = gmtCalendar.getTime();

      }

      Cursor cursor = null;
      if (mParentId != null) {
         Uri agendaParentUri = ItemTable.buildAgendaParentUri(mListId, start_date, end_date, mParentId);
         cursor = contentResolver.query(agendaParentUri, UtilCursor.IAgendaQuery.PROJECTION, null, null, null);
      } else {
         Uri agendaUri = ItemTable.buildAgendaUri(mListId, start_date, end_date);
         cursor = contentResolver.query(agendaUri, UtilCursor.IAgendaQuery.PROJECTION, null, null, null);
      }

      if (cursor != null) {
         try {
            while (cursor.moveToNext()) {
               AgendaViewModel item = new AgendaViewModel(cursor);

               // If mParentId is null, we are not filtering for a specific agenda item
               // so we need to only load sessions that don't have a parent id
               if (mParentId == null) {
                  if (StringUtils.isBlank(item.getItem().getParentItemId())) {
                     // A repeated item id replaces the earlier row, so each id appears once in the
                     // result.
                     tempMap.put(item.getItem().getId(), item);
                  }
               } else {
                  tempMap.put(item.getItem().getId(), item);
               }
            }
         } catch (Exception e) {
            // A failing row ends the loop; rows read before it are still returned.
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
         } finally {
            cursor.close();
         }
         returnMap = tempMap;
      }

      return returnMap;
   }

   public Map<String, AgendaViewModel> getItemByIds(ContentResolver contentResolver) {

      Map<String, AgendaViewModel> returnMap = null;
      Map<String, AgendaViewModel> tempMap = new LinkedHashTreeMap<>();
      // Rows with a start date come first, ordered by start, then end, then name in localized
      // collation; rows without a start come last.
      Cursor cursor = contentResolver.query(ItemTable.buildAgendaItemListUri(mItemIds), UtilCursor.IAgendaQuery.PROJECTION, null, null, "case when start_date is  null then 1 else 0 end , start_date , end_date , items.name COLLATE LOCALIZED");

      if (cursor != null) {
         try {
            while (cursor.moveToNext()) { // create the item list
               AgendaViewModel item = new AgendaViewModel(cursor);
               tempMap.put(item.getItem().getId(), item);
            }
         } catch (Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
         } finally {
            cursor.close();
         }
         returnMap = tempMap;
      }
      return returnMap;
   }

   /**
    * Returns null when a query yields no cursor.
    */
   @Override
   public List<AgendaViewModel> loadInBackground() {
      ContentResolver contentResolver = mContext.getContentResolver();

      // Starts as an empty map so an unknown loader id yields an empty list rather than null.
      Map<String, AgendaViewModel> agendaViewModelMap = new HashMap<>();
      List<AgendaViewModel> agendaViewModelDaysList = null;

      switch (mLoaderId) {

         case AGENDA_LIST_FRAGMENT_IDENTIFIER:
            agendaViewModelMap = getAgendaList(contentResolver);
            // Counts are written into models already in the map, so they must be fetched after the
            // list.
            getMicroSessionCount(AGENDA_LIST_FRAGMENT_IDENTIFIER, agendaViewModelMap, contentResolver);
            break;

         case AGENDA_LIST_BY_ITEMIDS:
            agendaViewModelMap = getItemByIds(contentResolver);
            getMicroSessionCount(AGENDA_LIST_BY_ITEMIDS, agendaViewModelMap, contentResolver);

            // Headers are fetched only when the item query gave a cursor; a null from either query
            // makes the whole result null.
            agendaViewModelDaysList = agendaViewModelMap == null ? null : getAgendaDays(contentResolver);

            if (agendaViewModelDaysList != null) {
               // getAgendaDays returns a new ArrayList, so the sessions can be added to it and the
               // mix sorted by start date through AgendaViewModel.compareTo.
               agendaViewModelDaysList.addAll(agendaViewModelMap.values());
               Collections.sort(agendaViewModelDaysList);
            }

            return agendaViewModelDaysList;

         case RECOMMENDED_SESSIONS_LOADERS:
            // Falls through to default, so recommended items get neither microsession counts nor
            // day headers.
            agendaViewModelMap = getItemByIds(contentResolver);

         default:
            break;
      }

      return agendaViewModelMap == null ? null : new ArrayList<>(agendaViewModelMap.values());
   }

   @Override
   protected void onStopLoading() {
      // Attempt to cancel the current load task if possible
      super.onStopLoading();
      // Cancels a running load so a stopped loader does no further background work.
      cancelLoad();
   }

   @Override
   protected void onStartLoading() {
      super.onStartLoading();
      // A restarted loader gets the cached list at once, before any reload finishes.
      if (mAgendaViewModels != null) {
         deliverResult(mAgendaViewModels);
      }

      // One observer is kept for the loader's lifetime and registered once, until a reset drops
      // it; while stopped it still marks the content as changed.
      if (mObserver == null) {
         mObserver = new Loader.ForceLoadContentObserver();
         getContext().getContentResolver().registerContentObserver(ItemTable.CONTENT_URI, true, mObserver);
         getContext().getContentResolver().registerContentObserver(FilterReferencesTable.CONTENT_URI, true, mObserver);
      }

      // Reloads when the observer flagged a change while stopped, or when nothing has been loaded
      // yet.
      if (takeContentChanged() || mAgendaViewModels == null) {
         forceLoad();
      }
   }

   @Override
   protected void onReset() {
      super.onReset();

      // Ensure the loader is stopped
      onStopLoading();

      // Dropping the cache makes the next start run a fresh load.
      mAgendaViewModels = null;

      if (mObserver != null) {
         getContext().getContentResolver().unregisterContentObserver(mObserver);
         mObserver = null;
      }
   }

   @Override
   public void deliverResult(List<AgendaViewModel> data) {
      if (isReset() && mAgendaViewModels != null) {
         return;
      }

      // The result is cached even when the loader is not started, so onStartLoading can redeliver
      // it; only a started loader passes it on.
      mAgendaViewModels = data;

      if (isStarted()) {
         super.deliverResult(mAgendaViewModels);
      }

   }

   /**
    * Columns for the microsession count query; each row pairs a parent item id with its count, and
    * the constants are the column indexes.
    */
   public interface IMicroSessionQuery {

      /**
       * Projection used for microsession tab.
       */
      String[] projection = {
            "items.parent_id",
            "count(*)", // Count of Microsessions per parent id.
      };

      int PARENT_ID = 0;
      int COUNT = 1;
   }

   /**
    * Writes each parent's count into the matching model of agendaViewModelMap, so the map must
    * already hold the parents; rows for parents not in the map are ignored. The list loader id
    * counts by mListId, any other id by mItemIds.
    */
   private void getMicroSessionCount(int loaderId, Map<String, AgendaViewModel> agendaViewModelMap, ContentResolver contentResolver) {

      Cursor cursor = null;

      if (loaderId == AgendaLoader.AGENDA_LIST_FRAGMENT_IDENTIFIER) {
         cursor = contentResolver.query(ItemTable.buildMicroSessionByListIdUri(mListId), IMicroSessionQuery.projection, null, null, null);
      } else {
         cursor = contentResolver.query(ItemTable.buildMicroSessionByItemIdsUri(mItemIds), IMicroSessionQuery.projection, null, null, null);
      }

      try {
         // moveToFirst with a do-while visits every row; an empty cursor skips the loop.
         if (cursor != null && cursor.moveToFirst()) {
            do {
               String parentId = cursor.getString(IMicroSessionQuery.PARENT_ID);
               if (agendaViewModelMap.containsKey(parentId)) {
                  agendaViewModelMap.get(parentId).microSessionsCount = cursor.getInt(IMicroSessionQuery.COUNT);
                  if (agendaViewModelMap.get(parentId).microSessionsCount > 0)
                     mHasMicrosessions = true;
               }
            } while (cursor.moveToNext());
         }
      } catch (Exception e) {
         DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
   }

   /**
    * Milliseconds to add so that a device-zone time reads as the same wall clock in the event
    * zone: device offset minus event offset, both taken at mDate. Without an event zone the
    * device zone is the event's, as for the day headers.
    */
   private int calcTimezoneOffset() {
      int deviceOffset = TimeZone.getDefault().getOffset(mDate.getTime());
      int eventOffset = StringUtils.isEmpty(mEventTimeZone) ? deviceOffset : TimeZone.getTimeZone(mEventTimeZone).getOffset(mDate.getTime());
      return deviceOffset - eventOffset;
   }

}
