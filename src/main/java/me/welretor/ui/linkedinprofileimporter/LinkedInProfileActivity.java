package me.welretor.ui.linkedinprofileimporter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.welretor.R;
import me.welretor.WebOAuthActivity;
import me.welretor.model.User;

/**
 * The profile form, filled from the user's LinkedIn profile through WebOAuthActivity.
 */
public class LinkedInProfileActivity extends CreateProfileActivity {

    private static final int LINKEDIN_IMPORT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View importButton = findViewById(R.id.profile_linkedin_import);
        importButton.setVisibility(View.VISIBLE);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(WebOAuthActivity.createIntent(LinkedInProfileActivity.this, WebOAuthActivity.MODE_LINKEDIN), LINKEDIN_IMPORT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LINKEDIN_IMPORT && resultCode == RESULT_OK) {
            showProfile((User) data.getSerializableExtra(WebOAuthActivity.INTENT_RESULT_USER));
        }
    }
}
