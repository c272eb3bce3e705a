/*
 * Checked-change handler for the camera switch. It stores the new state on the activity first,
 * then resends the layout only when both a video controller and a conference session exist.
 */
package com.zalsabex.wanghuimeeting;

import android.widget.CompoundButton;

import com.ralsaren.callback.ConfSession;

/**
 * Saves the toggle in frontCamera and pushes it to the video layout.
 */
class CameraSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final MenuActivity activity;

    CameraSwitchListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.frontCamera = isChecked;
        // The flag is stored even when no layout update can be sent.
        if (activity.videoController != null) {
            ConfSession confSession = activity.app.getConferenceClient();
            if (confSession != null) {
                // layoutMode and shareLimit are taken from the activity as they stand, so they go
                // out unchanged beside the new frontCamera value.
                activity.videoController.postRemoteChange(confSession.getSelfId(), (byte) 0, activity.layoutMode, activity.shareLimit, activity.frontCamera);
            }
        }
    }
}
