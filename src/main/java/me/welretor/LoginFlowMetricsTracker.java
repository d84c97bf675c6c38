package me.welretor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The steps the sign-in flow has taken so far, kept for its checkpoint metrics.
 */
public class LoginFlowMetricsTracker {

    private static final String PREFERENCES = "login_flow_metrics";
    private static final String INITIAL_LOGIN = "initial_login";
    private static final String ENTER_PASSWORD_ACTIVITY_CALLED = "enter_password_activity_called";
    private static final String ENTER_EMAIL_ACTIVITY_CALLED = "enter_email_activity_called";
    private static final String SSO_LOGIN_SUCCESS = "sso_login_success";

    private boolean initialLogin;
    private boolean enterPasswordActivityCalled;
    private boolean enterEmailActivityCalled;
    private boolean ssoLoginSuccess;

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static LoginFlowMetricsTracker getLoginFlowMetricsTracker(Context context) {
        SharedPreferences preferences = getPreferences(context);
        LoginFlowMetricsTracker tracker = new LoginFlowMetricsTracker();
        tracker.initialLogin = preferences.getBoolean(INITIAL_LOGIN, false);
        tracker.enterPasswordActivityCalled = preferences.getBoolean(ENTER_PASSWORD_ACTIVITY_CALLED, false);
        tracker.enterEmailActivityCalled = preferences.getBoolean(ENTER_EMAIL_ACTIVITY_CALLED, false);
        tracker.ssoLoginSuccess = preferences.getBoolean(SSO_LOGIN_SUCCESS, false);
        return tracker;
    }

    public static void save(Context context, LoginFlowMetricsTracker tracker) {
        getPreferences(context).edit()
                .putBoolean(INITIAL_LOGIN, tracker.initialLogin)
                .putBoolean(ENTER_PASSWORD_ACTIVITY_CALLED, tracker.enterPasswordActivityCalled)
                .putBoolean(SSO_LOGIN_SUCCESS, tracker.ssoLoginSuccess)
                .apply();
    }

    public boolean getInitialLogin() {
        return initialLogin;
    }

    public void setInitialLogin(boolean initialLogin) {
        this.initialLogin = initialLogin;
    }

    public boolean getEnterPasswordActivityCalled() {
        return enterPasswordActivityCalled;
    }

    public void setEnterPasswordActivityCalled(boolean enterPasswordActivityCalled) {
        this.enterPasswordActivityCalled = enterPasswordActivityCalled;
    }

    /**
     * Set by the email screen.
     */
    public boolean getEnterEmailActivityCalled() {
        return enterEmailActivityCalled;
    }

    public boolean getSSOLoginSuccess() {
        return ssoLoginSuccess;
    }

    public void setSSOLoginSuccess(boolean ssoLoginSuccess) {
        this.ssoLoginSuccess = ssoLoginSuccess;
    }
}
