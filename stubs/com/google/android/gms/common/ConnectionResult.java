// Stand-in for Play services' com.google.android.gms.common.ConnectionResult: the result code of
// the availability check.
package com.google.android.gms.common;

public class ConnectionResult {

    /**
     * Only SUCCESS here; Play services defines error codes too.
     */
    public static final int SUCCESS = 0;
}
