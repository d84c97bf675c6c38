package me.welretor.ui.meetings;

import java.util.Iterator;
import java.util.List;

import me.welretor.model.Meeting;

/**
 * The signed-in user's pending meeting invitations.
 */
public class PendingInviteAdapter {

    private final List<Meeting> mPendingInvites;

    public PendingInviteAdapter(List<Meeting> pendingInvites) {
        mPendingInvites = pendingInvites;
    }

    /**
     * Removes the invitation with the meeting's id.
     */
    public void removeMeeting(Meeting meeting) {
        for (Iterator<Meeting> iterator = mPendingInvites.iterator(); iterator.hasNext(); ) {
            if (iterator.next().getMeetingID().equals(meeting.getMeetingID())) {
                iterator.remove();
            }
        }
    }
}
