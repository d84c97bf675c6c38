package me.welretor.util;

import android.content.Context;
import android.content.Intent;

import me.welretor.StateManager;

/**
 * Tells the event's support apps on the device who is now signed in to which event, by a
 * broadcast they can listen for.
 */
public class SupportAppHelper {

    public static final String ACTION_SIGNED_IN = "me.welretor.action.SIGNED_IN";

    public SupportAppHelper(Context context) {
        context.sendBroadcast(new Intent(ACTION_SIGNED_IN)
                .putExtra("eventId", CloudConfigFileManager.getEventConfig(context).getId())
                .putExtra("userId", StateManager.getUserId(context)));
    }
}
