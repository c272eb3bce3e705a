package com.zalsabex.wanghuimeeting.listener;

import android.support.v4.app.Fragment;

import com.zalsabex.wanghuimeeting.AttendeeActivity;

import java.util.ArrayList;

public interface AttendeeListener {
    /**
     * Called with the page fragment, its video views and its volume views.
     */
    void onViewsCreated(Fragment page, ArrayList screenViews, ArrayList waveViews);

    void attachActivity(AttendeeActivity activity);
}
