/*
 * Loads one day's agenda rows with an AgendaLoader and hands them to a NestedAgendaAdapter.
 * onCreate keeps the list id from the arguments, and onCreateView builds the RecyclerView and the
 * adapter. onActivityCreated then starts the loader, whose result replaces the adapter's rows and
 * microsession flag. Subclasses change the my-agenda icon and whether it shows through the
 * protected hooks.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.welretor.R;
import me.welretor.ui.util.DividerItemDecoration;
import me.welretor.util.CloudConfigFileManager;

/**
 * The sessions of one day of a list (arguments ARG_LIST_ID, ARG_DATE), or of one parent's
 * microsessions on that day (ARG_PARENT_ID), in the event's time zone.
 */
public class NestedAgendaListFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<AgendaViewModel>> {

    public static final String ARG_LIST_ID = "list_id";
    public static final String ARG_DATE = "date";
    public static final String ARG_PARENT_ID = "parent_id";

    /**
     * The host activity, taken in onCreate and used for the views, the adapter, the loader and the
     * event config.
     */
    protected Context mContext;
    protected NestedAgendaAdapter mAdapter;
    protected RecyclerView mRecyclerView;
    protected DividerItemDecoration mDividerItemDecorationAgenda;
    /**
     * False until the first load finishes; afterwards it keeps the last loader's answer, so a
     * recreated view starts with that value.
     */
    protected boolean mHasMicroSessions;
    protected List<AgendaViewModel> mAgendaViewModels;
    protected String mListId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        if (getArguments() != null) {
            // Read once here; the loader takes the date and parent id straight from the arguments
            // bundle.
            mListId = getArguments().getString(ARG_LIST_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nested_agenda_list, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mDividerItemDecorationAgenda = new DividerItemDecoration(mContext, null, false, false);
        mRecyclerView.addItemDecoration(mDividerItemDecorationAgenda);
        // Built before any data arrives, so the adapter starts empty and gets its rows and
        // microsession flag from onLoadFinished.
        mAdapter = new NestedAgendaAdapter(mContext, getItemIsOnMyAgendaDrawable(), mHasMicroSessions, showAddToMyAgendaButton());
        mRecyclerView.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started only once the view and adapter exist, because onLoadFinished writes into the
        // adapter.
        loadData();
    }

    public void loadData() {
        // initLoader keeps an existing loader with this id, so the arguments matter only the first
        // time, and a repeat call delivers the last result again.
        getLoaderManager().initLoader(AgendaLoader.AGENDA_LIST_FRAGMENT_IDENTIFIER, getArguments(), this);
    }

    @Override
    public Loader<List<AgendaViewModel>> onCreateLoader(int id, Bundle args) {
        // ARG_DATE is read as epoch milliseconds; if the key is absent, getLong returns 0. The
        // loader id is passed on as well.
        return new AgendaLoader(mContext, new Date(args.getLong(ARG_DATE)), mListId, args.getString(ARG_PARENT_ID),
                CloudConfigFileManager.getEventConfig(mContext).getTimeZone(), id);
    }

    @Override
    public void onLoadFinished(Loader<List<AgendaViewModel>> loader, List<AgendaViewModel> data) {
        // The loader reports whether the day has microsessions, which the adapter uses to choose
        // its card layout.
        mHasMicroSessions = ((AgendaLoader) loader).isHasMicrosessions();
        // A null result is shown as an empty list.
        mAgendaViewModels = data == null ? new ArrayList<AgendaViewModel>() : data;
        mAdapter.mHasMicroSessions = mHasMicroSessions;
        mAdapter.mAgendaViewModels = mAgendaViewModels;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<List<AgendaViewModel>> loader) {
        // Drops the rows so the adapter holds nothing from the reset loader.
        mAdapter.mAgendaViewModels = new ArrayList<>();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Whether rows show which sessions are on the user's agenda.
     */
    protected boolean showAddToMyAgendaButton() {
        return true;
    }

    /**
     * A list tracks no view of its own.
     */
    protected void trackFragmentView() {
    }

    protected Drawable getItemIsOnMyAgendaDrawable() {
        // The icon shown on rows whose session is a favourite.
        return getResources().getDrawable(R.drawable.ic_my_agenda);
    }
}
