package me.welretor;

import android.content.Context;

import me.welretor.model.Admin;

/**
 * Gives the selected event.
 */
public class EventConfigManager {

    private static EventConfigManager instance;

    private final Context context;

    private EventConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * One instance per application context; a call with a different application context replaces
     * it.
     */
    public static synchronized EventConfigManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EventConfigManager(context);
        }
        return instance;
    }

    /**
     * The selected event, or an Admin with a blank id when none is selected; never null.
     */
    public Admin getEventConfig() {
        // Read from storage on every call, so a newly selected event shows at once.
        Admin event = StateManager.getCurrentEvent(context);
        return event == null ? new Admin() : event;
    }
}
