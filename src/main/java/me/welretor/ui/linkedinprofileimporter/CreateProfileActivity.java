package me.welretor.ui.linkedinprofileimporter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.WelreTorApplication;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.User;

/**
 * The signed-in user's profile at the event: done saves it on the server, which sets it up.
 */
public class CreateProfileActivity extends AppCompatActivity {

    @InjectView(R.id.profile_first_name)
    EditText mFirstNameEditText;

    @InjectView(R.id.profile_last_name)
    EditText mLastNameEditText;

    @InjectView(R.id.profile_title)
    EditText mTitleEditText;

    @InjectView(R.id.profile_company)
    EditText mCompanyEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_profile);
        ButterKnife.inject(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        showProfile(StateManager.getUser(this));
    }

    protected void showProfile(User user) {
        mFirstNameEditText.setText(user.getFirstName());
        mLastNameEditText.setText(user.getLastName());
        mTitleEditText.setText(user.getTitle());
        mCompanyEditText.setText(user.getCompany());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            saveProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveProfile() {
        User user = StateManager.getUser(this);
        user.setFirstName(mFirstNameEditText.getText().toString().trim());
        user.setLastName(mLastNameEditText.getText().toString().trim());
        user.setTitle(mTitleEditText.getText().toString().trim());
        user.setCompany(mCompanyEditText.getText().toString().trim());
        ServerApi.updateProfile(user, new NetworkRequestCallBack<User>() {
            @Override
            protected void handleResponse(ApiResponse<User> response) {
                WelreTorApplication.getInstance().setLoggedIn(CreateProfileActivity.this, response.getValue(),
                        StateManager.getUserToken(CreateProfileActivity.this));
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void handleServerError(ResponseException error) {
                super.handleServerError(error);
                Toast.makeText(CreateProfileActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void handleNoNetwork(ResponseException error) {
                super.handleNoNetwork(error);
                Toast.makeText(CreateProfileActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
