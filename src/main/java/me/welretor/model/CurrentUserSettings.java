package me.welretor.model;

/**
 * The signed-in user's settings for the selected event, as the server keeps them.
 */
public class CurrentUserSettings {
}
