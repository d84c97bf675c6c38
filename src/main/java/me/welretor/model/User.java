/*
 * Holds one attendee: name, title, company, image URL, exhibitor flag, sign-in token, LinkedIn id
 * and profile state. createUserForCircularPersonView builds a partial User with only the id,
 * names, image URL and title set, and getName joins the name parts.
 */
package me.welretor.model;

import java.io.Serializable;

/**
 * An attendee of the selected event.
 */
public class User implements Serializable {

    private String userId;
    private String firstName;
    private String lastName;
    private String title;
    private String company;
    private String imageUrl;
    private boolean isExhibitor;
    private String passwordToken;
    private String linkedInId;
    private boolean isProfileSetup;

    public static User createUserForCircularPersonView(String userId, String firstName, String lastName, String imageUrl, String title) {
        // Every field not set below keeps its default: company, token, image-free fields and
        // LinkedIn id stay null, and both flags stay false.
        User user = new User();
        user.setUserId(userId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setImageUrl(imageUrl);
        user.setTitle(title);
        return user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        // A null part becomes nothing, and the space goes in only before a lastName that exists.
        // Ana and Ruiz give "Ana Ruiz", Ana with null gives "Ana", and null with Ruiz gives "
        // Ruiz" with a leading space.
        return (firstName == null ? "" : firstName) + (lastName == null ? "" : " " + lastName);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * imageUrl and linkedInId have setters but no getters in this class.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isExhibitor() {
        return isExhibitor;
    }

    /**
     * The token that signs the user's requests to the server.
     */
    public String getPasswordToken() {
        // passwordToken has no setter here, so it keeps whatever value the instance was built
        // with.
        return passwordToken;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    /**
     * Whether the user saved a profile at the event.
     */
    public boolean isProfileSetup() {
        return isProfileSetup;
    }
}
