package me.welretor.model;

import java.util.Date;
import java.util.List;

/**
 * The start times at which the server found a user free for the requested number of minutes.
 */
public class MeetingRequestResponse {

    /**
     * This has no default and can be null.
     */
    private List<Date> availableSlots;

    public List<Date> getAvailableSlots() {
        return availableSlots;
    }
}
