package me.welretor.events;

/**
 * Posted on the default EventBus by the meeting screens; the event type says what happened to the
 * data.
 */
public class RequestMeetingEvent<T> {

    private final T data;
    private final int eventType;

    /**
     * The data is held by reference, and the type is any int, unchecked here.
     */
    public RequestMeetingEvent(T data, int eventType) {
        this.data = data;
        this.eventType = eventType;
    }

    public T getData() {
        return data;
    }

    public int getEventType() {
        return eventType;
    }
}
