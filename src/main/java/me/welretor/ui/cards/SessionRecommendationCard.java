/*
 * Fills a vertical LinearLayout inside the card with one simple agenda row per recommended
 * session, showing name, a time range in the event's time zone and location. Each call to setup
 * rebuilds all the rows. Every row is tagged from the item-to-algorithm map and sends taps to the
 * shared listener, which can read the tag from the clicked view.
 */
package me.welretor.ui.cards;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.welretor.R;
import me.welretor.ui.agenda.AgendaViewModel;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

/**
 * A card listing recommended sessions as the agenda's rows show them; each row's tag is the
 * algorithm that recommended its session.
 */
public class SessionRecommendationCard extends CardView {

    /**
     * The card's only child; setup clears and refills it.
     */
    private final LinearLayout mRows;
    private List<AgendaViewModel> mSessions = new ArrayList<>();
    /**
     * Must be set before setup, because tags are read only while the rows are built.
     */
    private Map<String, Integer> mItemAlgorithmMap = new HashMap<>();

    public SessionRecommendationCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        addView(mRows);
    }

    public void setItemAlgorithmMap(Map<String, Integer> itemAlgorithmMap) {
        mItemAlgorithmMap = itemAlgorithmMap;
    }

    /**
     * Shows the sessions, none for null; a tap on a row goes to the listener.
     */
    public void setup(List<AgendaViewModel> sessions, OnClickListener listener) {
        // A null list becomes an empty one, leaving the card with no rows.
        mSessions = sessions == null ? new ArrayList<AgendaViewModel>() : sessions;
        // Removes the earlier rows so repeated calls do not stack them.
        mRows.removeAllViews();
        String timeZone = CloudConfigFileManager.getEventConfig(getContext()).getTimeZone();
        for (AgendaViewModel session : mSessions) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.simple_agenda_card_layout, mRows, false);
            ((TextView) row.findViewById(R.id.agenda_title)).setText(session.getItem().getName());
            ((TextView) row.findViewById(R.id.agenda_time)).setText(session.getItem().getStartDate() == null ? "" : getContext().getString(R.string.agenda_time,
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, session.getItem().getStartDate(), timeZone),
                    DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, session.getItem().getEndDate(), timeZone)));
            ((TextView) row.findViewById(R.id.agenda_location)).setText(session.getItem().getLocation());
            // Null when the session's id is not in the map.
            row.setTag(mItemAlgorithmMap.get(session.getItem().getId()));
            row.setOnClickListener(listener);
            mRows.addView(row);
        }
    }

    /**
     * The list given to setup, or the empty list that replaced a null.
     */
    public List<AgendaViewModel> getSessions() {
        return mSessions;
    }
}
