/*
 * Holds one agenda list row, either a session read from a query cursor or a day header built from
 * a timestamp and a display string, and orders rows by start date so headers and sessions
 * interleave by day.
 */
package me.welretor.ui.agenda;

import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

import me.welretor.model.Item;

public class AgendaViewModel implements Serializable, Comparable<AgendaViewModel> {

   protected final static int AGENDA_TYPE = 0;
   protected final static int DATE_TYPE = 1;

   int type = AGENDA_TYPE;

   Item item;
   String dayString;
   /**
    * Filled in by AgendaLoader from a separate count query; stays zero unless that query reports
    * this item as a parent.
    */
   int microSessionsCount;

   // Column indexes follow UtilCursor.IAgendaQuery.PROJECTION
   public AgendaViewModel(Cursor cursor) {
      item = new Item();
      item.setId(cursor.getString(1));
      item.setName(cursor.getString(3));
      item.setDescription(cursor.getString(4));
      item.setLocation(cursor.getString(8));
      item.setColors(cursor.getString(10));
      item.setStartDate(cursor.isNull(6) ? null : new Date(cursor.getLong(6)));
      item.setEndDate(cursor.isNull(7) ? null : new Date(cursor.getLong(7)));
      item.setParentItemId(cursor.getString(12));
   }

   public AgendaViewModel(long date, String dateString) {
      item = new Item();
      item.setStartDate(new Date(date));
      item.setEndDate(item.getStartDate());
      this.dayString = dateString;
      this.type = DATE_TYPE;
   }

   public Item getItem() {
      return item;
   }

   /**
    * When start dates are equal, a header goes before a session; rows of the same type are equal.
    * Sessions without a start go last.
    */
   @Override
   public int compareTo(AgendaViewModel another) {
      if (item.getStartDate() == null || another.item.getStartDate() == null) {
         // Example: this without a start and another with one gives 1 - 0 = 1, so this sorts
         // after; two rows without a start give 0.
         return (item.getStartDate() == null ? 1 : 0) - (another.item.getStartDate() == null ? 1 : 0);
      }
      int returnInt = 1;
      if (item.getStartDate().equals(another.item.getStartDate())) {
         // When this is the header: 0 - 1 = -1, so it sorts before the session.
         returnInt = another.type - type;
      } else {
         returnInt = item.getStartDate().compareTo(another.item.getStartDate());
      }
      return returnInt;
   }
}
