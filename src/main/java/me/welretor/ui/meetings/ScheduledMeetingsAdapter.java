/*
 * Backs the scheduled-meetings RecyclerView: row 0 is a header, and each later row binds one
 * MeetingListResponse from the list given to setAllMeetings. A row shows the title, the start date
 * and times in the event's configured time zone, the location, a status text and a coloured dot
 * for the first member's invite status. Tapping a row converts the response into a Meeting,
 * records two analytics metrics and posts the Meeting as event 9 on EventBus.
 * updateMeetingInviteStatus edits a row's status in place and redraws every row.
 */
package me.welretor.ui.meetings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import me.welretor.WelreTorApplication;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.analytics.MetricBuilder;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.Admin;
import me.welretor.model.Meeting;
import me.welretor.model.MeetingListResponse;
import me.welretor.model.User;
import me.welretor.util.CloudConfigFileManager;
import me.welretor.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class ScheduledMeetingsAdapter extends RecyclerView.Adapter<ScheduledMeetingsAdapter.RowHolder> {

    private LayoutInflater layoutInflater;
    /**
     * Row i + 1 shows element i; an empty list still yields one row, the header.
     */
    private List<MeetingListResponse> allMeetings = new ArrayList<>();
    /**
     * Read from the event config in setAllMeetings and null until then.
     */
    private String timeZone;


    /**
     * Invite status values, compared with MeetingMember.getInviteStatusID.
     */
    public static final int PENDING = 0;
    public static final int ACCEPTED = 1;
    public static final int DECLINED = 2;
    /**
     * View types returned by getItemViewType; they reuse the numbers 0 and 1 but have no link to
     * the invite statuses.
     */
    public static final int SCHEDULED_TITLE = 0;
    public static final int SCHEDULE = 1;

    /**
     * Finds the first row whose meeting ID matches, sets its first member's status and redraws all
     * rows; an unknown ID changes nothing. Each row's meeting ID must be non-null, since equals is
     * called on it, and the matching row needs at least one member.
     */
    public void updateMeetingInviteStatus(String meetingID, int inviteStatusID) {
        for (int i = 0; i < allMeetings.size(); i++) {
            if (allMeetings.get(i).getMeetingID().equals(meetingID)) {
                allMeetings.get(i).getMembers().get(0).setInviteStatusID(inviteStatusID);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void setAllMeetings(List<MeetingListResponse> allMeetings) {
        // Keeps the caller's list object itself, so later changes to that list appear in the rows
        // after the next notify.
        this.allMeetings = allMeetings;
        Admin eventConfig = CloudConfigFileManager.getEventConfig(WelreTorApplication.getInstance());
        // Read again on every call, so a changed config reaches the rows the next time data is
        // set.
        timeZone = eventConfig.getTimeZone();
        notifyDataSetChanged();
    }


    static class RowHolder extends RecyclerView.ViewHolder {

        TextView mMeetingTitle;
        ImageView mStatusIndicatorIcon;
        TextView   mDateTime;
        TextView mLocation;
        TextView mMeetingStatus;
        TextView mNumScheduled;

        public RowHolder(View itemView) {
            super(itemView);

            mMeetingTitle = (TextView) itemView.findViewById(R.id.meeting_title);
            mDateTime   = (TextView) itemView.findViewById(R.id.date_time);
            mLocation = (TextView) itemView.findViewById(R.id.location);
            mMeetingStatus = (TextView) itemView.findViewById(R.id.meeting_status);
            mStatusIndicatorIcon = (ImageView) itemView.findViewById(R.id.status_indicator_icon);
            mNumScheduled = (TextView) itemView.findViewById(R.id.num_scheduled);

        }
    }


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View inflatedView = null;
        // Created once from the first parent's context. onBindViewHolder and
        // trackMetricOnMeetingListItemClick also take their context from it; both run only after a
        // holder has been created.
        if (layoutInflater == null) {
            Context context = parent.getContext();
            layoutInflater = LayoutInflater.from(context);
        }
        switch (viewType) {
            case SCHEDULED_TITLE:
                inflatedView = layoutInflater.inflate(R.layout.scheduled_meeting_header, parent, false);
                break;
            case SCHEDULE:
                inflatedView = layoutInflater.inflate(R.layout.scheduled_meeting_row, parent, false);
                break;
        }

        // Header rows also get a RowHolder, and binding leaves them alone because getMeeting
        // returns null for position 0.
        return new RowHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {

        final MeetingListResponse meetingListItem = getMeeting(position);

        // the header row has no meeting
        if (meetingListItem != null) {
            holder.mMeetingTitle.setText(meetingListItem.getTitle());

            MeetingListResponse.MeetingTime meetingTime = meetingListItem.getTime();
            if(meetingTime != null) {
                // Three format arguments: the start day, the start time and the end time, each
                // rendered in timeZone.
                holder.mDateTime.setText(
                        layoutInflater.getContext().getString(R.string.scheduled_date_time,
                                DateUtils.getDateString(DateUtils.DATE_FORMAT.DATE_MONTH_DAY_FORMAT, meetingTime.getStartTime(), timeZone),
                                DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, meetingTime.getStartTime(), timeZone),
                                DateUtils.getDateString(DateUtils.DATE_FORMAT.TIME_FORMAT, meetingTime.getEndTime(), timeZone)));
            }

            List<MeetingListResponse.MeetingMember> meetingMemberList = meetingListItem.getMembers();
            if(meetingMemberList != null && !meetingMemberList.isEmpty()) {
                MeetingListResponse.MeetingMember meetingMember = meetingMemberList.get(0);
                if(meetingMember != null) {
                    setMeetingStatusIndicatorColor(holder, meetingMember);
                    int inviteStatusId = meetingMember.getInviteStatusID();
                    String meetingMemberId = String.valueOf(meetingMember.getMemberID());
                    // The status text uses the same first member as the coloured dot.
                    String meetingStatus = MeetingDetailsFragment.getMeetingStatus(layoutInflater.getContext(), meetingMemberId, inviteStatusId);
                    holder.mMeetingStatus.setText(meetingStatus);
                }
            }
            holder.mLocation.setText(meetingListItem.getLocation());

            // Set listeners
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                // Set when the listener is created during binding, so the Meeting is a snapshot of
                // the row at bind time. A status change through updateMeetingInviteStatus redraws
                // the rows and builds a new snapshot.
                Meeting meeting = formMeetingObject(meetingListItem);
                @Override
                public void onClick(View view) {
                    if(meeting != null) {
                        trackMetricOnMeetingListItemClick(meeting.getMeetingID(), meeting.getInviteStatusID(), meeting.getMeetingRequestee().getUserId());
                        // MeetingListFragment handles event 9 by opening the details screen for
                        // this Meeting.
                        EventBus.getDefault().post(new RequestMeetingEvent<>(meeting, 9));
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Adds one for the header, which is why MeetingListFragment.checkEmpty reads a count of 1
        // as no meetings.
        return allMeetings.size() + 1;
    }


    @Override
    public int getItemViewType(int position) {
        return position == 0 ? SCHEDULED_TITLE : SCHEDULE;
    }

    private MeetingListResponse getMeeting(int position) {
        // Shifts by one for the header: position 3 maps to allMeetings.get(2).
        return position == 0 ? null : allMeetings.get(position - 1);
    }

    /**
     * The requestee is always the first member. A meeting without a time gets no day or times.
     */
    private Meeting formMeetingObject(@NonNull MeetingListResponse meetingListItem) {
        // The requestor is built from the list item's requester fields. Day and time both receive
        // the full start timestamp.
        Meeting meeting = new Meeting();
        meeting.setMeetingID(meetingListItem.getMeetingID());
        User meetingRequestUser = formMeetingUserObject(
                String.valueOf(meetingListItem.getRequesterID()),
                meetingListItem.getRequesterFirstName(),
                meetingListItem.getRequesterLastName(),
                meetingListItem.getRequesterImageURL(),
                meetingListItem.getRequesterTitle(),
                meetingListItem.getRequesterCompany());
        meeting.setMeetingRequestor(meetingRequestUser);
        MeetingListResponse.MeetingMember meetingMember = meetingListItem.getMembers().get(0);
        User meetingRequestedUser = formMeetingUserObject(
                String.valueOf(meetingMember.getMemberID()),
                meetingMember.getFirstName(),
                meetingMember.getLastName(),
                meetingMember.getImageURL(),
                meetingMember.getTitle(),
                meetingMember.getCompany());
        meeting.setMeetingRequestee(meetingRequestedUser);
        meeting.setInviteStatusID(meetingMember.getInviteStatusID());
        if (meetingListItem.getTime() != null) {
            meeting.setDay(meetingListItem.getTime().getStartTime());
            meeting.setTime(meetingListItem.getTime().getStartTime());
            meeting.setEndTime(meetingListItem.getTime().getEndTime());
        }
        meeting.setLocation(meetingListItem.getLocation());
        meeting.setReason(meetingListItem.getDescription());
        return meeting;
    }

    private void setMeetingStatusIndicatorColor(@NonNull RowHolder rowHolder, @NonNull MeetingListResponse.MeetingMember meetingMember) {
        Context context = WelreTorApplication.getInstance().getApplicationContext();
        String userId = StateManager.getUserId(context);
        int inviteStatusId = meetingMember.getInviteStatusID();
        String meetingMemberId = String.valueOf(meetingMember.getMemberID());
        // The row's own copy of the indicator drawable is recoloured in place; any status other
        // than pending or accepted (declined, canceled) is shown red.
        GradientDrawable indicatorShape = (GradientDrawable) rowHolder.mStatusIndicatorIcon.getDrawable().mutate();
        switch(inviteStatusId) {
            case PENDING:
                // Member IDs are compared as strings: member ID 42 becomes "42" and matches a
                // stored user ID of "42", giving orange; any other member gets gray.
                if(StringUtils.isNotBlank(meetingMemberId) && userId.equals(meetingMemberId)) {
                    //highlight invites waiting for the current user's response
                    indicatorShape.setColor(context.getResources().getColor(android.R.color.holo_orange_dark));
                } else {
                    indicatorShape.setColor(context.getResources().getColor(R.color.dark_gray_text_color));
                }
                break;
            case ACCEPTED:
                indicatorShape.setColor(context.getResources().getColor(android.R.color.holo_green_dark));
                break;
            default:
                indicatorShape.setColor(context.getResources().getColor(android.R.color.holo_red_dark));
        }
        rowHolder.mStatusIndicatorIcon.setImageDrawable(indicatorShape);
    }

    /**
     * Records an action metric and a view metric with the same meeting ID and status. Pending
     * status is split by whether the given member ID equals the signed-in user's ID, the same rule
     * the indicator colour uses.
     */
    private void trackMetricOnMeetingListItemClick(String meetingId, int inviteStatusId, String meetingMemberId) {
        String userId = StateManager.getUserId(layoutInflater.getContext());
        // For a status other than pending or accepted the metadata value stays null.
        String meetingStatusForMetric = null;
        switch(inviteStatusId) {
            case PENDING:
                if(StringUtils.isNotBlank(meetingMemberId) && userId.equals(meetingMemberId)) {
                    meetingStatusForMetric = "pendingYourResponse";
                } else {
                    meetingStatusForMetric = "pendingTheirResponse";
                }
                break;
            case ACCEPTED:
                meetingStatusForMetric = "confirmed";
                break;
        }

        // track metric
        MetricBuilder.create()
                .setMetricType("action")
                .setIdentifier("meetingDetailsSetButton")
                .addMetadata("MeetingId", meetingId)
                .addMetadata("MeetingStatus", meetingStatusForMetric)
                .track();

        MetricBuilder.create()
                .setMetricType("view")
                .setIdentifier("meetingDetailsSet")
                .addMetadata("MeetingId", meetingId)
                .addMetadata("MeetingStatus", meetingStatusForMetric)
                .track();
    }

    /**
     * Builds the user through the circular-person-view factory, then sets the ID again along with
     * the title and company, which the factory call does not receive.
     */
    private User formMeetingUserObject(String userId, String fName, String lName, String image, String title, String org) {
        User user = User.createUserForCircularPersonView(userId, fName, lName, image, null);
        user.setUserId(userId);
        user.setTitle(title);
        user.setCompany(org);
        return user;
    }
}
