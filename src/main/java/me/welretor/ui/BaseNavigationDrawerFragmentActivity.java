/*
 * Fills a list view with the side navigation's labels. A tap hides the list and starts the
 * matching activity, unless this activity already is one. The home button toggles the list's
 * visibility while mSideNavIndicatorEnabled is true. onCreate turns that flag on, and subclasses
 * or fragments switch it with enableSideNavIndicator and disableSideNavIndicator.
 */
package me.welretor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import me.welretor.R;
import me.welretor.activity.BaseFragmentActivity;
import me.welretor.ui.meetings.MeetingActivity;

/**
 * A BaseFragmentActivity with a side navigation to the app's screens. While the side navigation
 * indicator is on, home opens and closes it; while it is off, home is left to the fragment.
 */
public class BaseNavigationDrawerFragmentActivity extends BaseFragmentActivity {

    /** The screens the side navigation opens, in the order of R.array.side_navigation_items. */
    private static final Class<?>[] SIDE_NAVIGATION_SCREENS = {MainActivity.class, MeetingActivity.class};

    /**
     * Read by onOptionsItemSelected to decide whether the home button belongs to the side
     * navigation.
     */
    private boolean mSideNavIndicatorEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on super.onCreate having set a content view that contains R.id.side_navigation.
        ListView sideNavigation = (ListView) findViewById(R.id.side_navigation);
        sideNavigation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.side_navigation_items)));
        sideNavigation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.GONE);
                // The tapped position indexes SIDE_NAVIGATION_SCREENS directly, so the string
                // array must not be longer than it. isInstance also matches subclasses, so tapping
                // the main screen's entry from MainActivity only closes the list.
                if (!SIDE_NAVIGATION_SCREENS[position].isInstance(BaseNavigationDrawerFragmentActivity.this)) {
                    startActivity(new Intent(BaseNavigationDrawerFragmentActivity.this, SIDE_NAVIGATION_SCREENS[position]));
                }
            }
        });
        enableSideNavIndicator();
    }

    public void setFlockActionBarTitle(int titleRes) {
        getSupportActionBar().setTitle(titleRes);
    }

    public void enableSideNavIndicator() {
        mSideNavIndicatorEnabled = true;
        // Shows the home-as-up arrow so the home button is there to open the list.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void disableSideNavIndicator() {
        mSideNavIndicatorEnabled = false;
        // Also hides the list, so it is not left open once home no longer toggles it.
        findViewById(R.id.side_navigation).setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mSideNavIndicatorEnabled) {
            View sideNavigation = findViewById(R.id.side_navigation);
            sideNavigation.setVisibility(sideNavigation.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        // Home while the indicator is off, and every other item, falls through to the superclass
        // and the fragments.
        return super.onOptionsItemSelected(item);
    }
}
