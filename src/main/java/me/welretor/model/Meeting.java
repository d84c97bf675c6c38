/*
 * Holds one meeting: both parties as User objects, the invite status, when it happens, its length
 * in minutes, and its location and reason. The class is Serializable, which holds only while User
 * stays Serializable too, as it is.
 */
package me.welretor.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One meeting between a requestor and a requestee, as requested or as shown in its details.
 * InviteStatusID: 0 pending, 1 accepted, 2 declined, 3 cancelled.
 */
public class Meeting implements Serializable {

    private String meetingID;
    private User meetingRequestor;
    private User meetingRequestee;
    /**
     * An int that defaults to 0, so a Meeting whose status was never set reads as pending under
     * the codes above.
     */
    private int inviteStatusID;
    /**
     * day, time and endTime are separate Dates, and each is null until set.
     */
    private Date day;
    private Date time;
    private Date endTime;
    /**
     * Defaults to 0 until set; nothing in this class ties it to time or endTime.
     */
    private int minutes;
    private String location;
    private String reason;

    public String getMeetingID() {
        return meetingID;
    }

    public void setMeetingID(String meetingID) {
        this.meetingID = meetingID;
    }

    public User getMeetingRequestor() {
        return meetingRequestor;
    }

    public void setMeetingRequestor(User meetingRequestor) {
        this.meetingRequestor = meetingRequestor;
    }

    public User getMeetingRequestee() {
        return meetingRequestee;
    }

    public void setMeetingRequestee(User meetingRequestee) {
        this.meetingRequestee = meetingRequestee;
    }

    public int getInviteStatusID() {
        return inviteStatusID;
    }

    public void setInviteStatusID(int inviteStatusID) {
        this.inviteStatusID = inviteStatusID;
    }

    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    /**
     * location and reason have setters only; this class never reads them back.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
