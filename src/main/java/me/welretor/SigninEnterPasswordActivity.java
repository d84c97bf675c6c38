/*
 * Shows the shared sign-in form as a password prompt for the username that StateManager holds,
 * then posts that username and the typed password to the account login call. On success, the
 * returned account is stored as the global user, the password-screen flag is saved in the sign-in
 * metrics, and the activity finishes with RESULT_OK. A server error or a missing network leaves
 * the screen open and shows a short toast.
 */
package me.welretor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.GlobalUser;

/**
 * Asks for the password of the kept username and signs the account in on the server.
 */
public class SigninEnterPasswordActivity extends AppCompatActivity {

    @InjectView(R.id.signin_message)
    TextView mMessageTextView;

    @InjectView(R.id.signin_input)
    EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_form);
        ButterKnife.inject(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mMessageTextView.setText(getString(R.string.password_for, StateManager.getUsername(this)));
        mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        findViewById(R.id.signin_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is sent exactly as typed, with no trimming, and is sent even when
                // it is empty.
                signIn(mPasswordEditText.getText().toString());
            }
        });
    }

    private void signIn(String password) {
        ServerApi.loginAccount(StateManager.getUsername(this), password, new NetworkRequestCallBack<GlobalUser>() {
            @Override
            protected void handleResponse(ApiResponse<GlobalUser> response) {
                // The account is stored before finishing, so the caller's result handler can
                // already read it. Through StateManager.getUserToken, the caller can also read the
                // account's password token when no event token is stored.
                StateManager.setGlobalUser(SigninEnterPasswordActivity.this, response.getValue());
                LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
                tracker.setEnterPasswordActivityCalled(true);
                LoginFlowMetricsTracker.save(getApplicationContext(), tracker);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void handleServerError(ResponseException error) {
                // The base handling runs first, and any server error is then shown as a wrong
                // password.
                super.handleServerError(error);
                Toast.makeText(SigninEnterPasswordActivity.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void handleNoNetwork(ResponseException error) {
                super.handleNoNetwork(error);
                Toast.makeText(SigninEnterPasswordActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
