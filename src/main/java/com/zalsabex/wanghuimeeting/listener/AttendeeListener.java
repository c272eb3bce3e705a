package com.zalsabex.wanghuimeeting.listener;

import a.a.a.a.f;

import com.zalsabex.wanghuimeeting.AttendeeActivity;

import java.util.ArrayList;

public interface AttendeeListener {
    /**
     * Called with the page fragment, its video views and its volume views.
     */
    void onAttendeesUpdated(f page, ArrayList extra, ArrayList attendees);

    void attachActivity(AttendeeActivity activity);
}
