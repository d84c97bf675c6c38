/*
 * Runs the identity service sign-in as two chained Volley requests. authenticateCode posts the
 * authorization code to connect/token, and its listener pulls out the access token and calls
 * getAccount, which fetches the account with a Bearer header and turns it into a GlobalUser. Both
 * requests share one error listener that maps any failure to a ResponseException. serviceInfo
 * supplies the base URL and the client id.
 */
package me.welretor.onboarding;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;

/**
 * Signs the account in at the identity service: exchanges the authorization code for an access
 * token, then reads the account with it. The listener hears the outcome on the main thread.
 */
public class IdentityAuthenticator {

    public interface AuthenticatorListener {
        void onAuthenticationSuccess(GlobalUser globalUser);

        void onAuthenticationError(String email, ResponseException e);
    }

    @Inject
    ServiceInfo serviceInfo;

    private final AuthenticatorListener listener;
    private final RequestQueue requestQueue;

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // When there is no network response, as on a timeout or lost connection, the status is
            // 0 and the message is the error's own text. Otherwise both come from the HTTP reply.
            int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
            // The body bytes are decoded with the platform's default charset.
            String message = error.networkResponse == null ? error.toString() : new String(error.networkResponse.data);
            // The email argument is always null when it comes from here.
            listener.onAuthenticationError(null, new ResponseException(status, message));
        }
    };

    public IdentityAuthenticator(Context context, AuthenticatorListener listener) {
        // Injection must run before any request, because authenticateCode and getAccount both read
        // serviceInfo.
        WelreTorApplication.getInstance().inject(this);
        this.listener = listener;
        // Each instance owns its own queue, built on the application context, so the queue holds
        // no reference to the caller's Context.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public void authenticateCode(String code, String redirectUri) {
        final Map<String, String> form = new HashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", redirectUri);
        form.put("client_id", serviceInfo.getIdentityIdentifier());
        requestQueue.add(new StringRequest(Request.Method.POST, serviceInfo.getIdentityUrl() + "connect/token",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The token comes from the top-level access_token field of the JSON reply
                        // and goes straight into the second request.
                        getAccount(JsonParser.parseString(response).getAsJsonObject().get("access_token").getAsString());
                    }
                }, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }
        });
    }

    private void getAccount(final String accessToken) {
        requestQueue.add(new StringRequest(Request.Method.GET, serviceInfo.getIdentityUrl() + "account", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // UPPER_CAMEL_CASE maps JSON keys such as UserName and PasswordToken onto
                // GlobalUser's fields.
                GlobalUser globalUser = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()
                        .fromJson(response, GlobalUser.class);
                globalUser.setUpdated(new Date());
                listener.onAuthenticationSuccess(globalUser);
            }
        }, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Collections.singletonMap("Authorization", "Bearer " + accessToken);
            }
        });
    }

    /**
     * Drops the requests still running; the listener hears nothing more.
     */
    public void clean() {
        // A filter that accepts every request cancels all of them, and Volley delivers nothing for
        // a cancelled request. stop then halts the queue's dispatchers, so requests added after
        // clean do not run.
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
        requestQueue.stop();
    }
}
