/*
 * Holds no state, so the speaker follows the last state the switch reported. A setChecked call
 * that changes the switch fires this too.
 */
package com.zalsabex.wanghuimeeting;

import android.widget.CompoundButton;

/**
 * Maps the checked state straight to the speaker: on when checked, off when cleared.
 */
class SpeakerphoneCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final MenuActivity activity;

    SpeakerphoneCheckedListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            activity.enableSpeaker();
        } else {
            activity.disableSpeaker();
        }
    }
}
