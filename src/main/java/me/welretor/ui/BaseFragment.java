package me.welretor.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import me.welretor.R;

/**
 * A screen shown in the host activity's root container, under the host's action bar.
 */
public class BaseFragment extends Fragment {

    /**
     * Does nothing while the fragment is not attached to an activity with an action bar.
     */
    public void setFlockActionBarTitle(int titleRes) {
        ActionBar actionBar = getFlockActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    public ActionBar getFlockActionBar() {
        // Null when the fragment is detached, when the host is not an AppCompatActivity, or when
        // the host has no support action bar.
        return getActivity() instanceof AppCompatActivity ? ((AppCompatActivity) getActivity()).getSupportActionBar() : null;
    }

    /**
     * Replaces the screen in the root container with the given fragment, tagged "main".
     */
    public void nextFragment(Fragment fragment, boolean addToBackStack) {
        // getActivity() must be non-null, so call this only while attached.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.root_container, fragment, "main");
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Does not throw after the host saved its state, but then the replacement can be lost if
        // the activity is restored.
        transaction.commitAllowingStateLoss();
    }
}
