package me.welretor.util;

import android.content.Context;

/**
 * Helps the event's support apps on the device; nothing on the device listens for them here.
 */
public class SupportAppHelper {

    /**
     * The context is not kept.
     */
    public SupportAppHelper(Context context) {
    }
}
