/*
 * Reads an email on the shared sign-in form and rejects a blank entry with a field error.
 * Otherwise it records the email-screen flag in the sign-in metrics, stores the address as the
 * username and finishes with RESULT_OK.
 */
package me.welretor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import org.apache.commons.lang3.StringUtils;

/**
 * Asks for the email address the account signs in with, and keeps it as the username.
 */
public class SigninEnterEmailActivity extends AppCompatActivity {

    @InjectView(R.id.signin_message)
    TextView mMessageTextView;

    @InjectView(R.id.signin_input)
    EditText mEmailEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signin_form);
        ButterKnife.inject(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mMessageTextView.setText(R.string.enter_your_email);
        mEmailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        findViewById(R.id.signin_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmailEditText.getText().toString().trim();
                if (StringUtils.isBlank(email)) {
                    mEmailEditText.setError(getString(R.string.email_required));
                    return;
                }
                // The tracker is loaded before the flag is set so that the other stored flags
                // survive, since save writes back the whole map.
                LoginFlowMetricsTracker tracker = LoginFlowMetricsTracker.getLoginFlowMetricsTracker(getApplicationContext());
                tracker.setEnterEmailActivityCalled(true);
                LoginFlowMetricsTracker.save(getApplicationContext(), tracker);
                // This can log out of the previous account when the address differs from the
                // stored username, so it runs last, just before the activity finishes.
                StateManager.keepUsername(SigninEnterEmailActivity.this, email);
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
