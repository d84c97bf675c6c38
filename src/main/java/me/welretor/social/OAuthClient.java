package me.welretor.social;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import me.welretor.api.ServerApi;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.model.OAuthPartner;

/**
 * What the social networks share: their calls run off the main thread and are waited for, and the
 * token they give goes to the app's server.
 */
public abstract class OAuthClient {

    /**
     * This only moves the work to another thread. The caller still blocks until the work ends, and
     * anything the call throws comes back wrapped in ExecutionException.
     */
    static <T> T offMainThread(Callable<T> call) throws InterruptedException, ExecutionException {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    static String read(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // "\A" matches only at the start of input, so next() returns the whole body as one
            // token; an empty body makes next() throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }

    /**
     * Stores the token on the signed-in user at the app's server; the callback gets the updated
     * user, or null.
     */
    public void updateToken(Context context, OAuthPartner partner, OAuthTokenRequest request, UpdateUserCallback callback) {
        ServerApi.updateOAuthToken(partner, request, callback);
    }
}
