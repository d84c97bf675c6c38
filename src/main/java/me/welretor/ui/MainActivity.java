/*
 * Sets up the main screen. It titles the action bar, inflates its layout into the root container,
 * places a MyAgendaListFragment in the agenda panel, and makes that fragment the panel's listener.
 */
package me.welretor.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import me.welretor.R;
import me.welretor.ui.agenda.MyAgendaListFragment;
import me.welretor.views.MyAgendaSlidingUpPanelView;

/**
 * The main screen: the panel with my agenda.
 */
public class MainActivity extends BaseNavigationDrawerFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFlockActionBarTitle(R.string.my_agenda);
        getLayoutInflater().inflate(R.layout.main_activity, (ViewGroup) findViewById(R.id.root_container));
        FragmentManager fragmentManager = getSupportFragmentManager();
        MyAgendaListFragment fragment = (MyAgendaListFragment) fragmentManager.findFragmentById(R.id.my_agenda_panel_content);
        // After a recreation the fragment manager has already restored the fragment; adding
        // another would put two in the panel.
        if (fragment == null) {
            fragment = new MyAgendaListFragment();
            fragmentManager.beginTransaction().add(R.id.my_agenda_panel_content, fragment).commit();
        }
        ((MyAgendaSlidingUpPanelView) findViewById(R.id.my_agenda_panel)).setFragmentListener(fragment);
    }
}
