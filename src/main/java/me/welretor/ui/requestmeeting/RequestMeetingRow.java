package me.welretor.ui.requestmeeting;

/**
 * What a row of the request-meeting screens stands for: a duration, a person or a meeting time.
 */
public class RequestMeetingRow {

    /**
     * Untyped, so a reader casts it back to whatever its screen put in.
     */
    private final Object data;

    public RequestMeetingRow(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
