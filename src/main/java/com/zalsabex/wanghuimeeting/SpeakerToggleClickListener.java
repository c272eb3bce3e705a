/*
 * Toggles the local member's speaker state in the conference session and logs which way it went,
 * using the fixed log codes 4 and 103.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

import com.base.surface.LogFacade;
import com.ralsaren.callback.ConfSession;

/**
 * Removes selfId's stream if flag 2 or 4 is set on it, otherwise calls makeSpeaker with selfId for
 * both ends.
 */
class SpeakerToggleClickListener implements View.OnClickListener {
    final MenuActivity activity;

    SpeakerToggleClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ConfSession confSession = activity.app.getConferenceClient();
        // With no session, the click does nothing and nothing is logged.
        if (confSession != null) {
            String logMsg;
            // Member info is fetched fresh on each check, so the toggle follows the session's
            // current state rather than a cached one.
            if (activity.app.getConferenceClient().getMemberInfo(activity.selfId).hasFlag(2) || activity.app.getConferenceClient().getMemberInfo(activity.selfId).hasFlag(4)) {
                confSession.stopSpeaker(activity.selfId);
                logMsg = "mRl_ShangMai cancelSpeaker;";
            } else {
                confSession.makeSpeaker(activity.selfId, activity.selfId);
                logMsg = "mRl_ShangMai tryMakeASpeaker;";
            }
            LogFacade.log(4, 103, "toolerro", logMsg);
        }
    }
}
