package me.welretor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.db.dao.DDProvider;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.offline.CacheBoundService;
import me.welretor.onboarding.IdentityAuthenticator;

/**
 * The application: holds the object graph and the signed-in state.
 */
public class WelreTorApplication extends Application {

    /**
     * Set in onCreate; null before the application is created.
     */
    private static WelreTorApplication instance;

    private ObjectGraph objectGraph;

    private boolean eventChanged;

    public static WelreTorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        objectGraph = ObjectGraph.create(new ApplicationModule(this));
        // Fills ServerApi's static ServiceInfo; every ServerApi call needs this to have run first.
        objectGraph.injectStatics();
    }

    /**
     * Stores the user signed in to the selected event and the token that signs its requests.
     */
    public void setLoggedIn(Context context, User user, String token) {
        // Writes to StateManager's preference file whatever Context is passed.
        StateManager.keepUser(context, user, token);
    }

    /**
     * Logs out of the selected event: forgets its user and token, the event and its downloaded
     * config; forgetAccount also forgets the account's sign-in.
     */
    public void setLoggedOut(boolean forgetAccount) {
        // keepAccount is the opposite of forgetAccount: true here removes every stored key, false
        // keeps the username and the account.
        StateManager.clearSharedPref(this, !forgetAccount);
        // The downloaded config belongs to the event, so it goes in both cases.
        CloudConfigFileManager.deleteDownloadedConfig(this);
    }

    /**
     * Tells initialize() that the selected event has changed since the last one.
     */
    public void setEventChanged(boolean eventChanged) {
        this.eventChanged = eventChanged;
    }

    public void inject(Object object) {
        objectGraph.inject(object);
    }

    public String getTwitterConsumerKey() {
        return getString(R.string.twitter_consumer_key);
    }

    public String getTwitterConsumerSecret() {
        return getString(R.string.twitter_consumer_secret);
    }

    public String getTwitterRequestUrl() {
        return getString(R.string.twitter_request_url);
    }

    public String getTwitterAccessUrl() {
        return getString(R.string.twitter_access_url);
    }

    public String getTwitterAuthorizeUrl() {
        return getString(R.string.twitter_authorize_url);
    }

    /**
     * Blank for Twitter's PIN code flow.
     */
    public String getTwitterCallbackUrl() {
        return getString(R.string.twitter_callback_url);
    }

    public String getFacebookAuthorizeUrl() {
        return getString(R.string.facebook_authorize_url);
    }

    public String getFacebookAppId() {
        return getString(R.string.facebook_app_id);
    }

    public String getFacebookCallbackUrl() {
        return getString(R.string.facebook_callback_url);
    }

    public String getFacebookConsumerKey() {
        return getString(R.string.facebook_consumer_key);
    }

    public String getFacebookConsumerSecret() {
        return getString(R.string.facebook_consumer_secret);
    }

    public String getLinkedInAppId() {
        return getString(R.string.linkedin_app_id);
    }

    public String getLinkedInSecret() {
        return getString(R.string.linkedin_secret);
    }

    public String getLinkedInRequestTokenUrl() {
        return getString(R.string.linkedin_request_token_url);
    }

    public String getLinkedInAccessTokenUrl() {
        return getString(R.string.linkedin_access_token_url);
    }

    public String getLinkedInAuthorizeUrl() {
        return getString(R.string.linkedin_authorize_url);
    }

    public String getLinkedInCallbackUrl() {
        return getString(R.string.linkedin_callback_url);
    }

    /**
     * Reloads the signed-in user's state in the selected event: after a change of event, the
     * previous event's agenda goes from the local database until the new event's dumps fill it.
     */
    public void initialize() {
        // Nothing here resets eventChanged; it holds until setEventChanged changes it.
        if (eventChanged) {
            getContentResolver().delete(DDProvider.EventUpdater.CONTENT_URI, null, null);
        }
    }

    /**
     * Starts keeping an exhibitor's leads offline.
     */
    public void syncLeads() {
        // Other users start nothing. If the service is already running, it gets the intent instead
        // of a second copy starting.
        if (StateManager.isCurrentUserAnExhibitor(this)) {
            startService(new Intent(this, CacheBoundService.class));
        }
    }

    public User getUser(Context context) {
        return StateManager.getUser(context);
    }

    /**
     * Whether the device is connected to a network now.
     */
    public boolean checkNetworkService() {
        // getActiveNetworkInfo is null when there is no default network.
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * injects lists the classes this graph may inject; library = true lets provisions go unused by
     * them.
     */
    @Module(injects = {WebOAuthActivity.class, IdentityAuthenticator.class}, staticInjections = ServerApi.class, library = true)
    static class ApplicationModule {

        private final Context context;

        ApplicationModule(Context context) {
            this.context = context;
        }

        // One ServiceInfo for the process, read from resources: the API base URL, the identity URL
        // and the identifier.
        @Provides
        @Singleton
        ServiceInfo provideServiceInfo() {
            return new ServiceInfo(context.getString(R.string.api_base_url), context.getString(R.string.identity_url),
                    context.getString(R.string.identity_identifier));
        }
    }
}
