// Stand-in for Play services' push registration (com.google.android.gms.gcm.GoogleCloudMessaging),
// a device service that cannot be had here: registering issues this device's registration id for
// the sender ids, the same id for the same app and senders.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Derives the id locally and never throws, unlike Play services, which registers over the
     * network.
     */
    public String register(String... senderIds) throws IOException {
        String key = context.getPackageName() + ":" + String.join(",", senderIds);
        return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
    }
}
