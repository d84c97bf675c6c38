// Stand-in for the support library's android.support.v7.app.AppCompatActivity (not served on Maven
// Central): a FragmentActivity whose action bar is a Toolbar of its layout, through the platform's
// own Activity.setActionBar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.Window;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
        supportActionBar = new ActionBar(getActionBar());
    }

    /**
     * r7's FragmentActivity refuses an options menu without visible items, and the platform then
     * ignores the Toolbar's navigation button; the options panel counts as prepared all the same.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return super.onPreparePanel(featureId, view, menu) || featureId == Window.FEATURE_OPTIONS_PANEL;
    }

    public ActionBar getSupportActionBar() {
        return supportActionBar;
    }
}
