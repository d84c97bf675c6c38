package me.welretor.social;

import me.welretor.model.User;

/**
 * Receives the user as the app's server stored it with a social network's token; null when the
 * server refused or could not be reached.
 */
public interface UpdateUserCallback {
    /**
     * Check user for null before reading it; both failure cases arrive as null.
     */
    void userUpdated(User user);
}
