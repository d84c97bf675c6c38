package me.welretor.ui.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.gson.JsonObject;

import me.welretor.R;
import me.welretor.util.CloudConfigFileManager;

public class UIUtils {

    /**
     * The event's colour from its downloaded configuration, else the app's.
     */
    public static int getPrimaryColor(Context context) {
        JsonObject config = CloudConfigFileManager.getDownloadedConfig(context);
        if (config != null && config.has("PrimaryColor")) {
            // Color.parseColor throws IllegalArgumentException for a value it cannot read. It
            // takes forms such as #RRGGBB or #AARRGGBB.
            return Color.parseColor(config.get("PrimaryColor").getAsString());
        }
        return context.getResources().getColor(R.color.material_color_primary);
    }

    /**
     * Whether the fragment can still touch its views: it is added and its activity is not finishing.
     */
    public static boolean isFragmentInValidState(Fragment fragment) {
        // isAdded is checked first, because getActivity is null for a fragment that is not added.
        return fragment != null && fragment.isAdded() && !fragment.getActivity().isFinishing();
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so nothing is
        // done.
        if (focus != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Below API 17 a page can reach any public method of a JavaScript interface, so none is added.
     */
    public static boolean isTwitterOffForSecurity(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
}
