package me.welretor.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import me.welretor.R;

/**
 * An activity whose screens are fragments in its root container, below a Toolbar that is its
 * action bar.
 */
public class BaseFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        // The layout must be set first, since the toolbar comes from it. The theme must not give
        // the window an action bar of its own.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
