package me.welretor.util.offline;

import android.app.IntentService;
import android.content.Intent;

/**
 * Started when an exhibitor signs in, to keep the exhibitor's leads cached offline. No screen of
 * this program shows leads, so there is nothing to fetch yet.
 */
public class CacheBoundService extends IntentService {

    public CacheBoundService() {
        super(CacheBoundService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
