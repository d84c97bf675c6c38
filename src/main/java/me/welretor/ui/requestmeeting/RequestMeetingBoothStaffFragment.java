package me.welretor.ui.requestmeeting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import me.welretor.R;
import me.welretor.api.ServerApi;
import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.network.NetworkRequestCallBack;
import me.welretor.api.services.ResponseException;
import me.welretor.model.User;
import me.welretor.ui.util.UIUtils;

/**
 * Picks whom of the booth staff of the exhibitor whose profile opened the request to meet, or
 * anyone available (null), in place of the person chosen so far.
 */
public class RequestMeetingBoothStaffFragment extends RequestMeetingChoiceFragment {

    public static RequestMeetingBoothStaffFragment createInstance(User requestee) {
        return new RequestMeetingBoothStaffFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        setFlockActionBarTitle(R.string.booth_staff);
        User exhibitor = (User) getActivity().getIntent().getSerializableExtra(RequestMeetingActivity.USER);
        ServerApi.getBoothStaff(exhibitor.getUserId(), new NetworkRequestCallBack<List<User>>() {
            @Override
            protected void handleResponse(ApiResponse<List<User>> response) {
                if (UIUtils.isFragmentInValidState(RequestMeetingBoothStaffFragment.this)) {
                    List<String> labels = new ArrayList<>();
                    List<User> staff = new ArrayList<>();
                    labels.add(getString(R.string.anyone_available));
                    staff.add(null);
                    for (User user : response.getValue()) {
                        labels.add(user.getName());
                        staff.add(user);
                    }
                    showChoices(labels, staff, 1);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                showSyncError();
            }

            @Override
            protected void handleServerError(ResponseException error) {
                super.handleServerError(error);
                showSyncError();
            }
        });
    }
}
