package me.welretor.model;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An event the account can sign in to. A new Admin, with a blank id, stands for no event.
 */
public class Admin {

    private String id = "";
    private String name;
    private String description;
    private String icon;
    private Date startDate;
    private Date endDate;
    private String timeZone;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Where the event takes place.
     */
    public String getDescription() {
        return description;
    }

    /**
     * The URL of the event's icon.
     */
    public String getIcon() {
        return icon;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Sorts the events in place, earliest start first; events without a start date come last.
     */
    public static void sortEventsByStartDate(List<Admin> events) {
        // This sorts the caller's list in place, so it must be modifiable. Collections.sort is
        // stable, so equal start dates keep their input order.
        Collections.sort(events, new Comparator<Admin>() {
            @Override
            public int compare(Admin first, Admin second) {
                // A null start sorts after any date: null against a date gives 1, a date against
                // null gives -1, and two nulls give 0.
                if (first.startDate == null || second.startDate == null) {
                    return first.startDate == null ? (second.startDate == null ? 0 : 1) : -1;
                }
                return first.startDate.compareTo(second.startDate);
            }
        });
    }
}
