package me.welretor.util.offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Keeps an exhibitor's leads cached offline; started when an exhibitor signs in. No screen of this
 * program shows leads, so it has nothing to fetch.
 */
public class CacheBoundService extends IntentService {

    public CacheBoundService() {
        // The name is given to the service's worker thread.
        super(CacheBoundService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
