/*
 * Shows the user's favorited sessions as an agenda, with a card of recommended sessions above it
 * and a button that copies the agenda to the device calendar. Favorites come from an AgendaLoader
 * built with the cached favorite ids. Recommendations start with a server request whose callback
 * records item and algorithm ids in mAlgorithmIdMap, then restarts a second loader over those ids.
 * onLoadFinished tells the loaders apart by id: recommendations feed the card, favorites feed the
 * inherited list and refresh the items used for calendar sync and view tracking.
 */
package me.welretor.ui.agenda;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.model.v2.recommendations.Recommendation;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.cloudconfig.CloudConfigSetting;
import me.welretor.image.Utils;
import me.welretor.ui.cards.SessionRecommendationCard;
import me.welretor.ui.util.UIUtils;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DDLog;
import me.welretor.views.ColoredButton;
import me.welretor.views.MyAgendaSlidingUpPanelView;

import org.apache.commons.lang3.StringUtils;

public class MyAgendaListFragment extends NestedAgendaListFragment implements View.OnClickListener, MyAgendaSlidingUpPanelView.FragmentListener {

    private List<Integer> mFavoriteAgendaIds;
    private List<AgendaViewModel> mActualAgendaItems;
    private ColoredButton mListTaskButton;
    private AgendaCursorAdapter mRecommendationCursorAdapter;
    private SessionRecommendationCard mSessionRecommendationView;
    private TextView mSuggestedSessionHeader;
    /**
     * Recommended item id to its algorithm id; its keys become the recommendation loader's ids and
     * the whole map is handed to the card.
     */
    private Map<String, Integer> mAlgorithmIdMap = new HashMap<>();


    public MyAgendaListFragment() {

    }

    @Override
    public void onSlidingUp() {
        triggerDataSync(); // when slider is panned up, retrigger session recommendation sync.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parentView = inflater.inflate(R.layout.my_agenda_view, container, false);

        mSessionRecommendationView = (SessionRecommendationCard)parentView.findViewById(R.id.session_rec_view);
        mSuggestedSessionHeader = (TextView) parentView.findViewById(R.id.suggested_session_header);
        mSessionRecommendationView.setCardElevation(0f);
        // The task button is looked up in the view from super.onCreateView, so this call must come
        // before the button setup; that view is then nested in this fragment's root layout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mListTaskButton = (ColoredButton) view.findViewById(R.id.task_button);
        mListTaskButton.setVisibility(View.VISIBLE);
        // This fragment is the click listener, so a tap reaches onClick and starts the calendar
        // sync.
        mListTaskButton.setData(getActivity().getString(R.string.sync_with_calendar), UIUtils.getPrimaryColor(getActivity()), this);

        LinearLayout rootlayout = (LinearLayout) parentView.findViewById(R.id.my_agenda_root_layout);
        rootlayout.addView(view);

        mAdapter.setViewTrackerConstant("bookmarks");
        return parentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with a null cursor; onLoaderReset sets it back to null and onStop tears it down.
        mRecommendationCursorAdapter = createCursorAdapter();
    }

    @Override
    public void loadData() {
        if (isAdded() && !getActivity().isFinishing()) {
            // restartLoader makes onCreateLoader run again, so the loader is rebuilt with the
            // current favorite ids instead of reusing an old list.
            getLoaderManager().restartLoader(AgendaLoader.AGENDA_LIST_BY_ITEMIDS, null, this);
        }
    }

    @Override
    public Loader<List<AgendaViewModel>> onCreateLoader(int id, Bundle args) {

        AgendaLoader loader = null;

        if (id == AgendaLoader.AGENDA_LIST_BY_ITEMIDS) {
            // Favorite ids are read when the loader is created; later changes reach it only
            // through another restart.
            loader = new AgendaLoader(mContext, UserContextCacheImpl.getInstance().getFavoriteItemIds(), id);
        } else if (id == AgendaLoader.RECOMMENDED_SESSIONS_LOADERS) {
            // The key set is copied into a new list, so later responses that change the map do not
            // alter this loader's ids.
            List<String> itemids = new ArrayList<>();
            itemids.addAll(mAlgorithmIdMap.keySet());
            loader = new AgendaLoader(mContext, itemids, id);
        }
        return loader;
    }

    @Override
    protected boolean showAddToMyAgendaButton() {
        return false;
    }

    @Override
    public void onLoadFinished(Loader<List<AgendaViewModel>> loader, List<AgendaViewModel> data) {
        if (UIUtils.isFragmentInValidState(this)) {
            if (loader.getId() == AgendaLoader.RECOMMENDED_SESSIONS_LOADERS && isAdded()) {
                mSessionRecommendationView.setItemAlgorithmMap(mAlgorithmIdMap);
                mSessionRecommendationView.setup(data, null);

                // The card is shown only when it holds at least three sessions after setup; no
                // data or fewer sessions hides it and its header. Example: two recommended items
                // left hide the card.
                if (data == null || data.size() <= 0 || mSessionRecommendationView.getSessions().size() < 3) {
                    mSuggestedSessionHeader.setVisibility(View.GONE);
                    mSessionRecommendationView.setVisibility(View.GONE);
                } else {
                    mSuggestedSessionHeader.setVisibility(View.VISIBLE);
                    mSessionRecommendationView.setVisibility(View.VISIBLE);
                    mRecommendationCursorAdapter.notifyDataSetChanged();
                }

            } else {
                if (loader instanceof AgendaLoader) {
                    // Only a list with microsessions swaps in MyAgendaAdapter and drops the
                    // divider decoration; otherwise the parent's adapter stays.
                    mHasMicroSessions = ((AgendaLoader) loader).isHasMicrosessions();
                    if (mHasMicroSessions) {
                        mAdapter = null;
                        mAdapter = new MyAgendaAdapter(mContext, getItemIsOnMyAgendaDrawable(), mHasMicroSessions, showAddToMyAgendaButton());
                        mAdapter.setViewTrackerConstant("bookmarks");
                        mRecyclerView.setAdapter(mAdapter);
                        mRecyclerView.removeItemDecoration(mDividerItemDecorationAgenda);
                    }
                }

                super.onLoadFinished(loader, data); // set the adapter on super class onLoaderFinished()

                // Sync items and tracked ids are rebuilt only from a non-empty result; an empty
                // one keeps the previous lists.
                if (data != null && data.size() > 0) {
                    getActualAgendaItems();
                    trackFragmentView();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AgendaViewModel>> loader) {
        super.onLoaderReset(loader);
        // The recommendation adapter gives up its cursor whenever a loader resets.
        mRecommendationCursorAdapter.swapCursor(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recommendations are requested once the activity exists, since the setting checks read
        // through getActivity().
        triggerDataSync();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mRecommendationCursorAdapter != null) {
            mRecommendationCursorAdapter.tearDown();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackFragmentView();
    }

    @Override
    public void onClick(View v) {
        mListTaskButton.showProgress();

        // Only rows with an id are sync items; with none, a toast reports there is nothing to
        // sync.
        if (mActualAgendaItems != null && mActualAgendaItems.size() > 0)
            new MyAgendaCalendarSync().execute(mActualAgendaItems);
        else
            Toast.makeText(getActivity(), R.string.nothing_to_sync, Toast.LENGTH_SHORT).show();
        mListTaskButton.hideProgress();
    }

    /**
     * Only a response arriving while the fragment is in a valid state updates the map and restarts
     * the recommendation loader.
     */
    class SessionRecommendationCallback extends NetworkRequestCallBack<List<Recommendation>> {

        @Override
        protected void handleResponse(ApiResponse<List<Recommendation>> apiResponse) {
            if (!UIUtils.isFragmentInValidState(MyAgendaListFragment.this)) {
                DDLog.e("MyAgendaListFragment is in an invalid state");
            } else {
                List<Recommendation> recommendedList = apiResponse.getValue();
                List<String> itemIds = UserContextCacheImpl.getInstance().getFavoriteItemIds();

                // Recommendations already in the favorites are left out. Entries from earlier
                // responses stay in the map, unless they have become favorites since.
                for (Recommendation recommendation : recommendedList) {
                    String id = recommendation.getId();
                    if (!itemIds.contains(id)) {
                        mAlgorithmIdMap.put(id, recommendation.getAlgorithmId());
                    }
                }
                mAlgorithmIdMap.keySet().removeAll(itemIds);
                // Restarting makes onCreateLoader read the updated map keys.
                getLoaderManager().restartLoader(AgendaLoader.RECOMMENDED_SESSIONS_LOADERS, null, MyAgendaListFragment.this);
            }
        }

        @Override
        protected void handleServerError(ResponseException e) {
            super.handleServerError(e);
            // Server errors are only logged; the map and the card stay as the last successful load
            // left them.
            DDLog.e("MyAgendaListFragment", "Execute recommendation", e);
        }

        @Override
        protected void handleNoNetwork(ResponseException e) {
            super.handleNoNetwork(e);
        }
    }

    @Override
    protected void trackFragmentView() {

        // Tracks only when a list id is set and at least one favorite id parsed as an integer; on
        // a resume before the first load the ids are still null and nothing is sent.
        if (!StringUtils.isEmpty(mListId) && mFavoriteAgendaIds != null && mFavoriteAgendaIds.size() > 0)
            MetricBuilder.create().setMetricType("view").setIdentifier("bookmarks")
                    .addMetadata("Type", "agenda")
                    .addMetadata("Items", mFavoriteAgendaIds)
                    .track();
    }


    /**
     * Rebuilds both lists from the inherited rows, keeping those with a nonblank id; the header
     * constructor sets no id. A non-numeric id such as "abc" is logged and left out of
     * mFavoriteAgendaIds but is still synced.
     */
    private void getActualAgendaItems() {

        mActualAgendaItems = new ArrayList<>();
        mFavoriteAgendaIds = new ArrayList<>();

        for (AgendaViewModel agendaViewModel : mAgendaViewModels) {

            if (StringUtils.isNotBlank(agendaViewModel.getItem().getId())) {
                mActualAgendaItems.add(agendaViewModel);

                try {
                    mFavoriteAgendaIds.add(Integer.parseInt(agendaViewModel.getItem().getId()));
                } catch (NumberFormatException nfe) {
                    DDLog.e("Problems parsing " + agendaViewModel.getItem().getId());
                }
            }

        }
    }

    private void triggerDataSync() {
        // Requests recommendations only when both the identity service setting and the session
        // recommendation setting pass.
        if (Utils.checkIdentityServiceSetting(getActivity()) && CloudConfigFileManager.isSettingEnabled(getActivity(), CloudConfigSetting.ENABLE_SESSION_RECOMMENDATION, true)) {
            ServerApi.getSessionRecommendations(new SessionRecommendationCallback());
        }
    }

    protected AgendaCursorAdapter createCursorAdapter() {
        return new AgendaCursorAdapter(getActivity(), null, 0, showAddToMyAgendaButton(), getItemIsOnMyAgendaDrawable());
    }
}
