/*
 * Shows the single sign-on screen and reports back to its caller with a result code. The continue
 * button opens WebOAuthActivity in either plain SSO or identity-service mode. On return, plain SSO
 * results become a stored username and GlobalUser at once, while identity-service results pass an
 * authorization code to IdentityAuthenticator, whose listener callbacks store the user or show an
 * error. Optional texts and links appear only when their string resources are not blank, and
 * login-flow metrics are tracked when the web login starts and when plain SSO succeeds.
 */
package me.welretor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Date;

import me.welretor.LoginFlowMetricsTracker;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WebOAuthActivity;
import me.welretor.analytics.MetricBuilder;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;
import me.welretor.onboarding.IdentityAuthenticator;
import me.welretor.util.DDLog;
import me.welretor.util.offline.CacheBoundService;
import me.welretor.views.ColoredButton;

import org.apache.commons.lang3.StringUtils;

public class SSOLoginActivity extends ActionBarActivity implements IdentityAuthenticator.AuthenticatorListener {

    /**
     * The only request code this screen uses; onActivityResult ignores all others.
     */
    private static final int SSO_ACTIVITY = 0;
    private Context mContext;
    @InjectView(R.id.signin_tv_sign_in_with) TextView mSignInWelcomeTextView;
    @InjectView(R.id.sso_reset_password) TextView mResetPasswordLink;
    @InjectView(R.id.sso_button) ColoredButton mSSOButton;
    @InjectView(R.id.signin_tv_privacy_policy) TextView mPrivacyPolicyTextView;
    @InjectView(R.id.signin_tv_footer_bold) TextView mFooterBoldTextView;
    @InjectView(R.id.signin_tv_footer_normal) TextView mFooterNormalTextView;
    @InjectView(R.id.signin_tv_learn_more) TextView mLearnMoreTextView;
    /**
     * Created only for identity-service results and cleaned in onDestroy.
     */
    private IdentityAuthenticator mIdentityAuthenticator;

    @Override
    public void onAuthenticationSuccess(GlobalUser globalUser) {
        String username = globalUser.getUserName();
        // The username and global user are stored before RESULT_OK, so the caller's state check
        // finds a global user and moves on, to event choice when no event is selected.
        StateManager.keepUsername(this, username);
        StateManager.setGlobalUser(this, globalUser);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onAuthenticationError(String email, ResponseException e) {
        DDLog.e(e.getMessage(),e);
        Toast.makeText(this, getString(R.string.authentication_failed_sso), Toast.LENGTH_SHORT).show();
        // Errors also report RESULT_OK, so the caller recomputes its state from stored values
        // instead of taking its cancel path.
        setResult(RESULT_OK);
        finish();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mContext = this;
		setContentView(R.layout.sso_login);
        // Views are bound after setContentView and before SetupUI touches them.
        ButterKnife.inject(this);
        SetupUI();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled web login leaves this screen open, and data is read only on RESULT_OK.
        if(requestCode == SSO_ACTIVITY && resultCode == RESULT_OK) {
            // A result without the mode extra is treated as plain SSO.
            int mode = data.getIntExtra(WebOAuthActivity.INTENT_ARG_MODE, WebOAuthActivity.MODE_SSO);
            if(mode==WebOAuthActivity.MODE_SSO) {
                storeEmail(data);
                storeGlobalUser(data);
                trackSSOSuccessMetric();
                setResult(RESULT_OK);
                finish();
            } else {
                // The outcome arrives later through onAuthenticationSuccess or
                // onAuthenticationError, and the activity stays open until one of them finishes
                // it.
                mIdentityAuthenticator = new IdentityAuthenticator(SSOLoginActivity.this, SSOLoginActivity.this);
                mIdentityAuthenticator.authenticateCode(data.getStringExtra("IS_AUTH_CODE"), getResources().getString(R.string.sso_url_IS_redirect_uri));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIdentityAuthenticator != null) {
            mIdentityAuthenticator.clean();
        }
    }

    private void SetupUI(){
        showViewAndUpdateText(R.string.sso_signin_welcome, mSignInWelcomeTextView);

        final String resetPasswordUrl = getString(R.string.sso_reset_password_url);
        // The link is shown and wired only for a non-blank URL resource; otherwise it keeps the
        // visibility set in the layout.
        if (StringUtils.isNotBlank(resetPasswordUrl)){
            mResetPasswordLink.setVisibility(View.VISIBLE);
            mResetPasswordLink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = WebViewActivity.createIntent(SSOLoginActivity.this, resetPasswordUrl);
                    startActivity(intent);
                }
            });
        }
        mSSOButton.setData(getString(R.string.continue_text), getResources().getColor(R.color.grey_color),new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackSSOLoadingMetric();
                launchSSOLoginActivity();
            }
        });

        mPrivacyPolicyTextView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view){
                // The metric metadata names the view "accountPicker" even though it is sent from
                // this SSO screen.
                MetricBuilder.create().setMetricType("action").setIdentifier("privacyPolicy").addMetadata("View", "accountPicker").track();
                startActivity(WebViewActivity.createIntent(mContext, getResources().getString(R.string.privacy_policy_url)));
            }
        });
        showViewAndUpdateText(R.string.sso_signin_footer_bold, mFooterBoldTextView);
        showViewAndUpdateText(R.string.sso_signin_footer_normal, mFooterNormalTextView);

        final String ssoLearnMoreUri = getString(R.string.sso_signin_learn_more_uri);
        if (StringUtils.isNotBlank(ssoLearnMoreUri)){
            mLearnMoreTextView.setVisibility(View.VISIBLE);
            mLearnMoreTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            mLearnMoreTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ssoLearnMoreUri));
                    startActivity(browserIntent);
                }
            });
        }
    }

    /**
     * Only ever shows a view: for blank text the view keeps its layout visibility and text.
     */
    private void showViewAndUpdateText(int textResourceId, TextView textView){
        String text=getString(textResourceId);
        if(StringUtils.isNotBlank(text)){
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }


    private void launchSSOLoginActivity(){

        // A resource flag picks the identity service or the SSO mode for WebOAuthActivity.
        // onActivityResult reads the same mode extra back.
        boolean isISservice = getResources().getBoolean(R.bool.identity_service_authentication);
        // The same extra is read back in onActivityResult to choose between storing the user
        // directly and exchanging an authorization code.
        int mode = WebOAuthActivity.MODE_SSO;
        if(isISservice){
            mode = WebOAuthActivity.MODE_SSO_IS;
        }

        Intent intent = new Intent(this, WebOAuthActivity.class);
        intent.putExtra(WebOAuthActivity.INTENT_ARG_MODE , mode);
        startActivityForResult(intent, SSO_ACTIVITY);

    }


    private void storeEmail(Intent data) {
            String email = data.getStringExtra("USER_EMAIL");
            // The email is kept as the username only when the extra is present and non-empty.
            if (!StringUtils.isEmpty(email)) {
                keepUserEmail(email);
            }

    }

    /**
     * Fields come straight from the result extras, so a missing extra leaves that field null; the
     * update time is set to now.
     */
    private GlobalUser storeGlobalUser(Intent data){
        GlobalUser globalUser = new GlobalUser();
        globalUser.setId(data.getStringExtra("GLOBAL_USER_ID"));
        globalUser.setEmailAddress(data.getStringExtra("USER_EMAIL"));
        globalUser.setPasswordToken(data.getStringExtra("TOKEN"));
        globalUser.setUpdated(new Date());
        StateManager.setGlobalUser(this, globalUser);
        return globalUser;
    }

    private void syncLeads() {
        // Starts the cache service only for a current user that StateManager reports as an
        // exhibitor.
        if (StateManager.isCurrentUserAnExhibitor(this)) {
            Intent intent = new Intent(this, CacheBoundService.class);
            startService(intent);
        }
    }

    protected void keepUserEmail(String email) {
        StateManager.keepUsername(this, email);
    }

    private void trackSSOLoadingMetric() {
        // The initial-login flag comes from the stored tracker and is sent alongside "web" as the
        // first view.
        boolean isInitialLogin = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext).getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("loginFlowStart")
                .addMetadata("InitialLogin", isInitialLogin)
                .addMetadata("InitialView", "web")
                .track();
    }

    private void trackSSOSuccessMetric() {
        LoginFlowMetricsTracker loginFlow = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(mContext);
        loginFlow.setSSOLoginSuccess(true);
        // The success flag is saved before the metric is sent, so it is kept even if tracking does
        // nothing.
        LoginFlowMetricsTracker.save(mContext,loginFlow);
        boolean isInitialLogin = loginFlow.getInitialLogin();
        MetricBuilder.create()
                .setMetricType("checkpoint")
                .setIdentifier("webLoginSuccess")
                .addMetadata("InitialLogin", isInitialLogin)
                .track();
    }
}
