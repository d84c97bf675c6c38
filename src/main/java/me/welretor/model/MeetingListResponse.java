/*
 * Holds one meeting as the server lists it: title, place, status, a start and end time, the
 * members with their own invite status, and the requester's details as flat fields.
 * MeetingStartDateComparator sorts these meetings by start time and puts those without a time at
 * the end.
 */
package me.welretor.model;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * One meeting of the signed-in user as the server lists it. Member 0 is the invitee.
 */
public class MeetingListResponse {

    private String meetingID;
    private String title;
    private String description;
    private String location;
    private int statusID;
    /**
     * May be null; the comparator orders such meetings after all timed ones.
     */
    private MeetingTime time;
    /**
     * Not initialized, so it stays null until set. Reading member 0 needs a non-empty list.
     */
    private List<MeetingMember> members;
    /**
     * An int like MeetingMember.memberID, so the requester can be matched against a member by id.
     */
    private int requesterID;
    private String requesterFirstName;
    private String requesterLastName;
    private String requesterImageURL;
    private String requesterTitle;
    private String requesterCompany;

    public static class MeetingTime {
        private Date startTime;
        private Date endTime;

        public Date getStartTime() {
            return startTime;
        }

        public Date getEndTime() {
            return endTime;
        }
    }

    public static class MeetingMember {
        private int memberID;
        private int inviteStatusID;
        private String firstName;
        private String lastName;
        private String imageURL;
        private String title;
        private String company;

        public int getMemberID() {
            return memberID;
        }

        public int getInviteStatusID() {
            return inviteStatusID;
        }

        /**
         * The only setter in the class. It lets one member's invite status change without
         * rebuilding the meeting.
         */
        public void setInviteStatusID(int inviteStatusID) {
            this.inviteStatusID = inviteStatusID;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getTitle() {
            return title;
        }

        public String getCompany() {
            return company;
        }
    }

    /**
     * Orders meetings by start time, earliest first, and those without a time last.
     */
    public static class MeetingStartDateComparator implements Comparator<MeetingListResponse> {
        @Override
        public int compare(MeetingListResponse lhs, MeetingListResponse rhs) {
            if (lhs.getTime() == null || rhs.getTime() == null) {
                // Worked cases: an untimed lhs against a timed rhs gives 1 - 0 = 1, so lhs sorts
                // after. A timed lhs against an untimed rhs gives 0 - 1 = -1. Two untimed meetings
                // give 0.
                return (lhs.getTime() == null ? 1 : 0) - (rhs.getTime() == null ? 1 : 0);
            }
            // Both times are present here, so compareTo runs on their start times. Each
            // MeetingTime that is present must have a start time.
            return lhs.getTime().getStartTime().compareTo(rhs.getTime().getStartTime());
        }
    }

    public String getMeetingID() {
        return meetingID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getLocation() {
        return location;
    }

    public int getStatusID() {
        return statusID;
    }

    public MeetingTime getTime() {
        return time;
    }

    public List<MeetingMember> getMembers() {
        return members;
    }

    public int getRequesterID() {
        return requesterID;
    }

    public String getRequesterFirstName() {
        return requesterFirstName;
    }

    public String getRequesterLastName() {
        return requesterLastName;
    }

    public String getRequesterImageURL() {
        return requesterImageURL;
    }

    public String getRequesterTitle() {
        return requesterTitle;
    }

    public String getRequesterCompany() {
        return requesterCompany;
    }
}
