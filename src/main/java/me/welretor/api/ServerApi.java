/*
 * Each public method names a path, an optional body and the ApiResponse type it expects, and hands
 * them to send. send appends the path to the injected API base URL and signs the URL with the
 * OAuth consumer and the user token. It then serialises the body with an upper-camel-case Gson and
 * queues an uncached Volley request. ApiRequest decodes the answer with the same Gson into the
 * given type and passes it to the callback, which serves as both the success listener and the
 * error listener. serviceInfo has to be injected before the first call.
 */
package me.welretor.api;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.List;

import javax.inject.Inject;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.impl.base.ServiceInfo;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.model.v2.services.DataDumpFetcher;
import me.welretor.api.model.v2.services.UserDumpFetcher;
import me.welretor.api.model.v2.requests.OAuthTokenRequest;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.model.Admin;
import me.welretor.model.CurrentUserSettings;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.MeetingRequestResponse;
import me.welretor.model.OAuthPartner;
import me.welretor.model.User;
import me.welretor.social.UpdateUserCallback;
import me.welretor.util.DDLog;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.QueryStringSigningStrategy;

/**
 * The app's server calls. Each request URL is signed with OAuth 1.0a for the signed-in user, and
 * the answer, an ApiResponse envelope, reaches the callback on the main thread.
 */
public class ServerApi {

    /**
     * Filled by Dagger's static injection when the application builds its object graph; send reads
     * the base URL from it.
     */
    @Inject
    static ServiceInfo serviceInfo;

    /**
     * Field names go out and come back capitalised, so a Java field named reason maps to the JSON
     * key "Reason"; the hand-built bodies below use capitalised keys to match.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            .create();

    /**
     * Created from the application context on the first send and reused for every later request.
     */
    private static RequestQueue requestQueue;

    /**
     * The value the callback receives is a List of MeetingListResponse.
     */
    @SuppressWarnings("unchecked")
    public static void getAllMeetings(NetworkRequestCallBack<MeetingListResponse> callBack) {
        // The raw cast lets a callback typed for one item receive the list that the type token
        // decodes, so its handler must cast getValue to a List.
        send(Request.Method.GET, "meetings", null,
                new TypeToken<ApiResponse<List<MeetingListResponse>>>() {}.getType(), (NetworkRequestCallBack) callBack);
    }

    public static void getMeetingAvailability(String userId, String minutes, NetworkRequestCallBack<MeetingRequestResponse> callBack) {
        // Parameters are joined into the query as given, so userId 42 and minutes 30 give
        // meetings/availability?userId=42&minutes=30.
        send(Request.Method.GET, "meetings/availability?userId=" + userId + "&minutes=" + minutes, null,
                new TypeToken<ApiResponse<MeetingRequestResponse>>() {}.getType(), callBack);
    }

    /**
     * Cancels the meeting for all its members; hide also takes it off the lists.
     */
    public static void cancelMeeting(String meetingId, String reason, boolean hide, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Reason", reason);
        body.addProperty("Hide", hide);
        // Sends a body such as {"Reason":"clash","Hide":true}.
        send(Request.Method.POST, "meetings/" + meetingId + "/cancel", body, new TypeToken<ApiResponse<Boolean>>() {}.getType(), callBack);
    }

    /**
     * Answers the signed-in user's invitation to the meeting.
     */
    public static void acceptOrDeclineMeeting(String meetingId, boolean accept, NetworkRequestCallBack<Boolean> callBack) {
        JsonObject body = new JsonObject();
        body.addProperty("Accept", accept);
        send(Request.Method.POST, "meetings/" + meetingId + "/respond", body, new TypeToken<ApiResponse<Boolean>>() {}.getType(), callBack);
    }

    /**
     * Requests the meeting; without a requestee, the server picks one of the exhibitor's staff. The
     * value is the new meeting's id.
     */
    public static void requestMeeting(Meeting meeting, String exhibitorId, NetworkRequestCallBack<String> callBack) {
        // The meeting object is serialised whole, each field under its capitalised name, while the
        // exhibitor goes in the query rather than the body.
        send(Request.Method.POST, "meetings?exhibitorId=" + exhibitorId, meeting, new TypeToken<ApiResponse<String>>() {}.getType(), callBack);
    }

    public static void getBoothStaff(String exhibitorId, NetworkRequestCallBack<List<User>> callBack) {
        send(Request.Method.GET, "exhibitors/" + exhibitorId + "/staff", null, new TypeToken<ApiResponse<List<User>>>() {}.getType(), callBack);
    }

    /**
     * The events of the signed-in account.
     */
    public static void listApplicationsV2(NetworkRequestCallBack<List<Admin>> callBack) {
        send(Request.Method.GET, "applications", null, new TypeToken<ApiResponse<List<Admin>>>() {}.getType(), callBack);
    }

    /**
     * Links the signed-in account to the event; the value holds the account's user in the event.
     */
    public static void linkUser(String eventId, NetworkRequestCallBack<List<User>> callBack) {
        // An empty JSON object is sent instead of no body, so the POST carries {}.
        send(Request.Method.POST, "applications/" + eventId + "/link", new JsonObject(),
                new TypeToken<ApiResponse<List<User>>>() {}.getType(), callBack);
    }

    public static void getCurrentUserSettings(NetworkRequestCallBack<CurrentUserSettings> callBack) {
        send(Request.Method.GET, "users/me/settings", null, new TypeToken<ApiResponse<CurrentUserSettings>>() {}.getType(), callBack);
    }

    /**
     * The event's configuration: its colour, settings and the URLs of its assets.
     */
    public static void getEventConfig(String eventId, NetworkRequestCallBack<JsonObject> callBack) {
        send(Request.Method.GET, "applications/" + eventId + "/config", null, new TypeToken<ApiResponse<JsonObject>>() {}.getType(), callBack);
    }

    /**
     * The people who use the app at the selected event.
     */
    public static void getUsersInApp(NetworkRequestCallBack<List<User>> callBack) {
        send(Request.Method.GET, "users", null, new TypeToken<ApiResponse<List<User>>>() {}.getType(), callBack);
    }

    /**
     * Sessions of the selected event recommended to the signed-in user.
     */
    public static void getSessionRecommendations(NetworkRequestCallBack<List<Recommendation>> callBack) {
        send(Request.Method.GET, "sessions/recommendations", null, new TypeToken<ApiResponse<List<Recommendation>>>() {}.getType(), callBack);
    }

    public static void getEventDump(NetworkRequestCallBack<DataDumpFetcher.EventDump> callBack) {
        send(Request.Method.GET, "event/dump", null, new TypeToken<ApiResponse<DataDumpFetcher.EventDump>>() {}.getType(), callBack);
    }

    public static void getUserDump(NetworkRequestCallBack<UserDumpFetcher.UserDump> callBack) {
        send(Request.Method.GET, "users/me/dump", null, new TypeToken<ApiResponse<UserDumpFetcher.UserDump>>() {}.getType(), callBack);
    }

    public static void trackMetric(MetricBuilder metric) {
        // The metric is sent and forgotten. A success does nothing here, and a failure goes only
        // to the base class's handlers.
        send(Request.Method.POST, "metrics", metric, new TypeToken<ApiResponse<Boolean>>() {}.getType(), new NetworkRequestCallBack<Boolean>() {
            @Override
            protected void handleResponse(ApiResponse<Boolean> response) {
            }
        });
    }

    /**
     * Stores a social network's token on the signed-in user; the callback gets the updated user, or
     * null when the server refused or could not be reached.
     */
    public static void updateOAuthToken(OAuthPartner partner, OAuthTokenRequest request, final UpdateUserCallback callback) {
        send(Request.Method.POST, "users/oauth/" + partner, request, new TypeToken<ApiResponse<User>>() {}.getType(), new NetworkRequestCallBack<User>() {
            @Override
            protected void handleResponse(ApiResponse<User> response) {
                callback.userUpdated(response.getValue());
            }

            @Override
            protected void handleServerError(ResponseException error) {
                // A server error and a transport error both report null to the caller, after the
                // base handling has run.
                super.handleServerError(error);
                callback.userUpdated(null);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                callback.userUpdated(null);
            }
        });
    }

    /**
     * Signs the account in with its password; the value is the account, with the token that signs
     * its requests.
     */
    public static void loginAccount(String username, String password, NetworkRequestCallBack<GlobalUser> callBack) {
        // The credentials go in the JSON body rather than the signed URL, which keeps the password
        // out of the query string.
        JsonObject body = new JsonObject();
        body.addProperty("UserName", username);
        body.addProperty("Password", password);
        send(Request.Method.POST, "accounts/login", body, new TypeToken<ApiResponse<GlobalUser>>() {}.getType(), callBack);
    }

    /**
     * Saves the signed-in user's profile, which sets it up; the value is the updated user.
     */
    public static void updateProfile(User user, NetworkRequestCallBack<User> callBack) {
        send(Request.Method.POST, "users/me/profile", user, new TypeToken<ApiResponse<User>>() {}.getType(), callBack);
    }

    /**
     * Adds the OAuth 1.0a parameters for the signed-in user to the URL's query.
     */
    public static String signWithOauth(String url) throws OAuthException {
        WelreTorApplication application = WelreTorApplication.getInstance();
        // The consumer key and secret come from string resources, and the token comes from
        // StateManager with an empty token secret.
        OAuthConsumer consumer = new DefaultOAuthConsumer(application.getString(R.string.oauth_consumer_key),
                application.getString(R.string.oauth_consumer_secret));
        consumer.setTokenWithSecret(StateManager.getUserToken(application), "");
        // The oauth_ parameters and the signature are appended to the URL's query rather than sent
        // as a header, so the returned URL carries the whole signature by itself.
        consumer.setSigningStrategy(new QueryStringSigningStrategy());
        // Any query already in the URL, as in meetings/availability, is part of what gets signed.
        return consumer.sign(url);
    }

    private static <T> void send(int method, String path, Object body, Type type, NetworkRequestCallBack<T> callBack) {
        String url;
        try {
            // Signing needs the full URL, so the base URL and the path are joined first.
            url = signWithOauth(serviceInfo.getApiUrl() + path);
        } catch (OAuthException e) {
            DDLog.e("Could not sign " + path, e);
            // A signing failure reaches the callback as a ParseError, through the same error path
            // as a failed request, and nothing is queued.
            callBack.onErrorResponse(new ParseError(e));
            return;
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(WelreTorApplication.getInstance());
        }
        // A null body stays null, so getBody sends none; anything else becomes JSON with
        // capitalised field names.
        ApiRequest<T> request = new ApiRequest<>(method, url, body == null ? null : GSON.toJson(body), type, callBack);
        // Caching is turned off on every request, so each call goes to the server.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private static class ApiRequest<T> extends Request<ApiResponse<T>> {

        private final String body;
        private final Type type;
        private final Response.Listener<ApiResponse<T>> listener;

        ApiRequest(int method, String url, String body, Type type, NetworkRequestCallBack<T> callBack) {
            // The callback is given to Volley as the error listener here and is kept below as the
            // success listener.
            super(method, url, callBack);
            this.body = body;
            this.type = type;
            this.listener = callBack;
        }

        @Override
        protected Response<ApiResponse<T>> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded as UTF-8 whatever charset the response declares, then parsed
                // into the full ApiResponse type the caller gave, for example
                // ApiResponse<List<User>>.
                ApiResponse<T> apiResponse = GSON.fromJson(new String(response.data, "UTF-8"), type);
                return Response.success(apiResponse, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JsonParseException e) {
                // Malformed JSON becomes a ParseError, which Volley delivers to the callback's
                // error side.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(ApiResponse<T> response) {
            // Volley calls this on the main thread with the decoded envelope.
            listener.onResponse(response);
        }

        @Override
        public String getBodyContentType() {
            // Matches the UTF-8 bytes that getBody produces.
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            try {
                return body == null ? null : body.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
    }
}
