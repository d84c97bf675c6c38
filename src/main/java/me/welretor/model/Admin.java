package me.welretor.model;

/**
 * An event the account can sign in to. A new Admin, with a blank id, stands for no event.
 */
public class Admin {

    private String id = "";
    private String name;
    private String timeZone;

    public String getTimeZone() {
        return timeZone;
    }
}
