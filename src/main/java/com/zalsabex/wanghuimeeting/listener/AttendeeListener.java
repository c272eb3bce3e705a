package com.zalsabex.wanghuimeeting.listener;

import meeting.sdk.protocol.update.UpdateType;

import com.zalsabex.wanghuimeeting.AttendeeActivity;

import java.util.ArrayList;

public interface AttendeeListener {
    /**
     * Called with the update type, the extra data and the attendee list.
     */
    void onAttendeesUpdated(UpdateType type, ArrayList extra, ArrayList attendees);

    void attachActivity(AttendeeActivity activity);
}
