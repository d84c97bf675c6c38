package me.welretor.ui.itemlists;

/**
 * Column sets of the item queries.
 */
public class UtilCursor {

    /**
     * The session columns that AgendaViewModel reads by index: 1 id, 3 name, 4 description,
     * 6 start_date, 7 end_date, 8 location, 10 colors, 12 parent_id; the others are not read.
     */
    public interface IAgendaQuery {
        String[] PROJECTION = {
                "items._id", "items.id", "items.favourite", "items.name", "items.description", "NULL",
                "items.start_date", "items.end_date", "items.location", "NULL", "items.colors", "NULL",
                "items.parent_id",
        };
    }
}
