package me.welretor.ui.requestmeeting;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import me.welretor.R;
import me.welretor.events.RequestMeetingEvent;
import me.welretor.model.User;

/**
 * The meeting request form: the requestee, the duration, the location and the description. Each
 * edit of the two text fields is posted on the bus as a String.
 */
public class RequestMeetingMainAdapter extends RecyclerView.Adapter<RequestMeetingMainAdapter.RowHolder> {

    private static final int REQUESTEE_ROW = 0;
    private static final int DURATION_ROW = 1;
    private static final int LOCATION_ROW = 2;
    private static final int DESCRIPTION_ROW = 3;

    private String userName;
    private String title;
    private String meetingText;
    private String location = "";
    private String description = "";
    private boolean exhibitor;
    private User user;

    static class RowHolder extends RecyclerView.ViewHolder {

        TextView mText1;
        TextView mText2;
        EditText mInput;

        RowHolder(View itemView) {
            super(itemView);
            mText1 = (TextView) itemView.findViewById(android.R.id.text1);
            mText2 = (TextView) itemView.findViewById(android.R.id.text2);
            mInput = (EditText) itemView.findViewById(R.id.input);
        }
    }

    public void setMeetingText(String meetingText) {
        this.meetingText = meetingText;
        notifyDataSetChanged();
    }

    public void setUserName(String userName) {
        this.userName = userName;
        notifyDataSetChanged();
    }

    public void setTitle(String title) {
        this.title = title;
        notifyDataSetChanged();
    }

    /**
     * In exhibitor mode the requestee row opens the booth staff list.
     */
    public void setExhibitor(boolean exhibitor) {
        this.exhibitor = exhibitor;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == REQUESTEE_ROW || viewType == DURATION_ROW ? android.R.layout.simple_list_item_2 : R.layout.request_meeting_input_row;
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        Context context = holder.itemView.getContext();
        switch (position) {
            case REQUESTEE_ROW:
                holder.mText1.setText(userName == null ? context.getString(R.string.choose_booth_staff) : userName);
                holder.mText2.setText(title);
                if (exhibitor) {
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow(user), 4));
                        }
                    });
                }
                break;
            case DURATION_ROW:
                holder.mText1.setText(R.string.duration);
                holder.mText2.setText(meetingText == null ? context.getString(R.string.time_meeting,
                        MeetingRequestHandler.THIRTY_MINUTES, context.getString(R.string.minute)) : meetingText);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new RequestMeetingEvent<>(new RequestMeetingRow(meetingText), 3));
                    }
                });
                break;
            case LOCATION_ROW:
            case DESCRIPTION_ROW:
                final boolean isLocation = position == LOCATION_ROW;
                holder.mInput.setHint(isLocation ? R.string.location : R.string.description);
                holder.mInput.setText(isLocation ? location : description);
                holder.mInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (isLocation) {
                            location = s.toString();
                        } else {
                            description = s.toString();
                        }
                        EventBus.getDefault().post(s.toString());
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
