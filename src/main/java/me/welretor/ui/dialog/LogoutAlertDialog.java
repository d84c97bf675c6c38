package me.welretor.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import me.welretor.R;
import me.welretor.WelreTorApplication;
import me.welretor.ui.OnboardingFlowActivity;

/**
 * Asks to confirm logging out; on yes, logs out of the event and the account and goes back to the
 * start of onboarding.
 */
public class LogoutAlertDialog {

    private final Activity mActivity;

    public LogoutAlertDialog(Activity activity) {
        mActivity = activity;
    }

    public void show() {
        new AlertDialog.Builder(mActivity)
                .setMessage(R.string.logout_confirmation)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WelreTorApplication.getInstance().setLoggedOut(true);
                        mActivity.startActivity(OnboardingFlowActivity.createIntent(mActivity)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                        mActivity.finish();
                    }
                })
                .show();
    }
}
