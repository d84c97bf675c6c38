package me.welretor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.robolectric.Robolectric;

/**
 * Plays the WebView of WebOAuthActivity: fetches the stand-in's pages and tells the activity's
 * WebViewClient what a WebView would.
 */
public class WebPages {

    public static WebOAuthActivity open(Intent intent) {
        // setup() runs create, start and resume, so the activity's first loadUrl has happened
        // before url() is read.
        return Robolectric.buildActivity(WebOAuthActivity.class, intent).setup().get();
    }

    public static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webOAuthView);
    }

    public static WebViewClient client(Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    public static String url(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * Calls onPageStarted before onPageFinished, the order a WebView reports them in, with no
     * favicon.
     */
    public static void loaded(Activity activity, String url) {
        client(activity).onPageStarted(webView(activity), url, null);
        client(activity).onPageFinished(webView(activity), url);
    }

    /** GETs the URL, or POSTs the form to it; answers a redirect's location, else the page. */
    public static String fetch(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so that the Location can be returned; the app's callback URLs
        // need not be reachable over HTTP.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (connection.getResponseCode() == 302) {
            return new URL(new URL(url), connection.getHeaderField("Location")).toString();
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body makes next() throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
