/*
 * Turns a flat list of AgendaViewModel rows into a RecyclerView where date rows become day headers
 * and the rest become session cards. The owning fragment replaces mAgendaViewModels and
 * mHasMicroSessions directly and then calls notifyDataSetChanged. Session cards show the name, a
 * time range in the event's time zone, the location, a colour strip and the my-agenda icon for
 * favourites. Card layouts that have one also show a microsession count.
 */
package me.welretor.ui.agenda;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.cache.UserContextCacheImpl;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows day headers and sessions; with microsessions, a session shows how many it holds.
 */
public class NestedAgendaAdapter extends RecyclerView.Adapter<NestedAgendaAdapter.ViewHolder> {

    /**
     * Replaced as a whole by the fragment rather than changed in place; every replacement must be
     * followed by a notify call.
     */
    protected List<AgendaViewModel> mAgendaViewModels = new ArrayList<>();
    /**
     * Only consulted when view holders are created, so a change affects holders made afterwards.
     */
    protected boolean mHasMicroSessions;
    private final Context mContext;
    private final Drawable mMyAgendaIcon;
    private final List<String> mFavoriteItemIds;
    private final String mEventTimeZone;

    /**
     * With showListTask, sessions on the user's agenda show the my-agenda icon.
     */
    public NestedAgendaAdapter(Context context, Drawable myAgendaIcon, boolean hasMicroSessions, boolean showListTask) {
        mContext = context;
        mMyAgendaIcon = myAgendaIcon;
        mHasMicroSessions = hasMicroSessions;
        // Empty when showListTask is false, so no row shows the icon.
        mFavoriteItemIds = showListTask ? UserContextCacheImpl.getInstance().getFavoriteItemIds() : new ArrayList<String>();
        // Read once here; all row times are formatted in this zone rather than the device's.
        mEventTimeZone = CloudConfigFileManager.getEventConfig(context).getTimeZone();
    }

    /**
     * Names the screen the rows are on, for metrics; no row reports one yet.
     */
    public void setViewTrackerConstant(String viewTrackerConstant) {
    }

    @Override
    public int getItemViewType(int position) {
        // The model's own type serves as the view type, so DATE_TYPE rows get header holders.
        return mAgendaViewModels.get(position).type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header layouts need a TextView as their root, because binding casts itemView to one.
        int layout = viewType == AgendaViewModel.DATE_TYPE ? R.layout.date_section_header_layouts
                : mHasMicroSessions ? R.layout.agenda_card_layout : R.layout.simple_agenda_card_layout;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AgendaViewModel model = mAgendaViewModels.get(position);
        // Header rows stop here; the holder's other fields are left untouched.
        if (model.type == AgendaViewModel.DATE_TYPE) {
            ((TextView) holder.itemView).setText(model.dayString);
            return;
        }
        holder.mTitle.setText(model.item.getName());
        // Sessions without a start date show no time; otherwise start and end are each formatted
        // with TIME_FORMAT and put into the agenda_time string.
        holder.mTime.setText(model.item.getStartDate() == null ? "" : mContext.getString(R.string.agenda_time,
                DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, model.item.getStartDate(), mEventTimeZone),
                DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, model.item.getEndDate(), mEventTimeZone)));
        holder.mLocation.setText(model.item.getLocation());
        // A blank colour falls back to light grey; any other value must be in a form
        // Color.parseColor accepts, such as #RRGGBB.
        holder.mColor.setBackgroundColor(StringUtils.isBlank(model.item.getColors()) ? Color.LTGRAY : Color.parseColor(model.item.getColors()));
        // The icon is always set, then shown only when the session's id is in the favourites list.
        holder.mIcon.setImageDrawable(mMyAgendaIcon);
        holder.mIcon.setVisibility(mFavoriteItemIds.contains(model.item.getId()) ? View.VISIBLE : View.GONE);
        // Null when the inflated layout has no microsession_count view.
        if (holder.mMicroSessionCount != null) {
            // A count of zero or less shows nothing; a count of 2 shows the plural form for 2.
            holder.mMicroSessionCount.setText(model.microSessionsCount > 0
                    ? mContext.getResources().getQuantityString(R.plurals.microsession_count, model.microSessionsCount, model.microSessionsCount) : "");
        }
    }

    @Override
    public int getItemCount() {
        return mAgendaViewModels.size();
    }

    /**
     * Looks up each card view once; ids missing from the inflated layout leave their fields null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView mTitle;
        final TextView mTime;
        final TextView mLocation;
        final View mColor;
        final ImageView mIcon;
        final TextView mMicroSessionCount;

        public ViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.agenda_title);
            mTime = (TextView) itemView.findViewById(R.id.agenda_time);
            mLocation = (TextView) itemView.findViewById(R.id.agenda_location);
            mColor = itemView.findViewById(R.id.agenda_color);
            mIcon = (ImageView) itemView.findViewById(R.id.agenda_icon);
            mMicroSessionCount = (TextView) itemView.findViewById(R.id.microsession_count);
        }
    }
}
