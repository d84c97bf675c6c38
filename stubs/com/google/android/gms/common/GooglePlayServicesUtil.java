// Stand-in for Play services' availability check (com.google.android.gms.common), a device part
// that cannot be had here: the stand-in push service in this folder is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * Always SUCCESS and ignores context, unlike Play services, which checks the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
