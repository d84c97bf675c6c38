/*
 * Holds the account that IdentityAuthenticator reads from the identity service's account endpoint.
 * Gson fills the fields by name under UPPER_CAMEL_CASE, so userName comes from the JSON key
 * UserName.
 */
package me.welretor.model;

import java.util.Date;

/**
 * The account, across events: who signed in through SSO or the identity service.
 */
public class GlobalUser {

    private String id;
    private String userName;
    private String emailAddress;
    private String passwordToken;
    /**
     * IdentityAuthenticator sets this to the device time when the account response arrives; it
     * does not come from the server.
     */
    private Date updated;

    public String getUserName() {
        return userName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPasswordToken() {
        return passwordToken;
    }

    public void setPasswordToken(String passwordToken) {
        this.passwordToken = passwordToken;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
