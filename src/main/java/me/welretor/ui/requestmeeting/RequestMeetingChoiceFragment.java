package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;

import java.util.List;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.ui.BaseFragment;

/**
 * A list of choices of the request-meeting flow; picking one posts it on the bus as a
 * RequestMeetingEvent of the given type, and home goes back to the form.
 */
public abstract class RequestMeetingChoiceFragment extends BaseFragment {

    private ListView mList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mList = new ListView(getActivity());
        return mList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ((RequestMeetingActivity) getActivity()).onFragmentReturn();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void showChoices(List<String> labels, final List<?> choices, final int eventType) {
        mList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow(choices.get(position)), eventType));
            }
        });
    }

    protected void showSyncError() {
        nextFragment(RequestErrorFragment.createInstance(getString(R.string.trouble_syncing_title), getString(R.string.trouble_syncing_message),
                ((RequestMeetingActivity) getActivity()).getMeetingRequestHandler().getMeetingRequest(), RequestErrorFragment.SYNC_ERROR_TYPE), true);
    }
}
