package me.welretor;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import javax.inject.Singleton;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;

/**
 * The application: holds the object graph and the signed-in state.
 */
public class WelreTorApplication extends Application {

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
        objectGraph.injectStatics();
    }

    /**
     * Stores the user signed in to the selected event and the token that signs its requests.
     */
    public void setLoggedIn(Context context, User user, String token) {
        StateManager.keepUser(context, user, token);
    }

    /**
     * Logs out of the selected event: forgets its user and token, the event and its downloaded
     * config; forgetAccount also forgets the account's sign-in.
     */
    public void setLoggedOut(boolean forgetAccount) {
        StateManager.clearSharedPref(this, !forgetAccount);
        CloudConfigFileManager.deleteDownloadedConfig(this);
    }

    /**
     * Tells initialize() that the selected event has changed since the last one.
     */
    public void setEventChnaged(boolean eventChanged) {
        this.eventChanged = eventChanged;
    }

    public User getUser(Context context) {
        return StateManager.getUser(context);
    }

    /**
     * Whether the device is connected to a network now.
     */
    public boolean checkNetworkService() {
        NetworkInfo networkInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Module(staticInjections = ServerApi.class, library = true)
    static class ApplicationModule {

        private final Context context;

        ApplicationModule(Context context) {
            this.context = context;
        }

        @Provides
        @Singleton
        ServiceInfo provideServiceInfo() {
            return new ServiceInfo(context.getString(R.string.api_base_url));
        }
    }
}
