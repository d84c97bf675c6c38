package me.welretor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Callable;

import backend.BackendServer;
import me.welretor.model.Admin;
import me.welretor.model.User;

/**
 * Starts the backend stand-in from its seed on the port the app's settings name, signs a seed user
 * in, and waits for the app's asynchronous work on the main looper.
 */
public class TestBackend {

    /**
     * Reads the seed file relative to the working directory. It listens on the port in
     * api_base_url so the app's requests reach this server, which means that URL must name a port
     * explicitly. Uri.getPort gives -1 without one. The caller must stop the server.
     */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer(new FileReader("stubs/backend/seed.json"));
        server.start(Uri.parse(WelreTorApplication.getInstance().getString(R.string.api_base_url)).getPort());
        return server;
    }

    /**
     * Selects the seed's event and signs the user in to it.
     */
    public static User signIn(String userId, String firstName, String token) throws IOException {
        // Takes the event from the seed file on disk, not from the running server's state, so
        // changes a test makes to that state do not reach it.
        Admin event = fromServer(JsonParser.parseReader(new FileReader("stubs/backend/seed.json")).getAsJsonObject().get("Event"), Admin.class);
        StateManager.setCurrentEvent(WelreTorApplication.getInstance(), event);
        // The user carries only the id and first name; every other field passed here is null.
        User user = User.createUserForCircularPersonView(userId, firstName, null, null, null);
        WelreTorApplication.getInstance().setLoggedIn(WelreTorApplication.getInstance(), user, token);
        return user;
    }

    /** Reads the stand-in's JSON the way the app reads the server's answers. */
    public static <T> T fromServer(JsonElement json, Class<T> type) {
        // UPPER_CAMEL_CASE maps a field such as userId to the key "UserId", which matches the
        // seed's keys ("Users", "IsProfileSetup").
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(json, type);
    }

    /** Taps the Toolbar's navigation (up) button. */
    public static void tapUp(Activity activity) throws Exception {
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton that is a direct child of the Toolbar, not only the first one,
        // and does not stop after a match.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        waitUntil(() -> true);
    }

    /** The item of the Toolbar's menu, once the menu holds it. */
    public static MenuItem menuItem(Activity activity, int id) throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The menu can be filled after the activity is set up, so this waits for the item before
        // returning it.
        waitUntil(() -> toolbar.getMenu().findItem(id) != null);
        return toolbar.getMenu().findItem(id);
    }

    /** Taps the button that the Toolbar shows for the menu item, once it shows it. */
    public static void tapButton(Activity activity, int id) throws Exception {
        View toolbar = activity.findViewById(R.id.toolbar);
        // isShown needs the view and all of its ancestors to be visible. A lookup match alone can
        // still be a hidden button.
        waitUntil(() -> toolbar.findViewById(id) != null && toolbar.findViewById(id).isShown());
        toolbar.findViewById(id).performClick();
        waitUntil(() -> true);
    }

    /** Taps the item in the Toolbar's overflow menu, which shows no button for it; a user sees only visible items. */
    public static void tapMenu(Activity activity, int id) throws Exception {
        assertTrue(menuItem(activity, id).isVisible());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // An item kept in the overflow has no view with its id in the Toolbar. A non-null view
        // here would mean the item shows as a button, and tapButton applies instead.
        assertNull(toolbar.findViewById(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        waitUntil(() -> true);
    }

    /** Scrolls the list to the row, as a user does before reading or tapping it, and returns the row. */
    public static View row(RecyclerView list, int position) throws Exception {
        // scrollToPosition only requests the scroll; the row is bound by a later layout on the
        // main looper. A position outside the adapter's range never binds and times out.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Polls for up to 10000 ms of wall-clock time. fail throws, which ends the loop, and an
     * exception from the condition propagates.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so a condition that is already true returns
        // without running queued main-looper tasks.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
            // Runs the tasks due on the main looper between checks, so the app's posted work can
            // make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
