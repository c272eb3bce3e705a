/*
 * Toggles the local microphone on each click. It reads voice status 3, writes the opposite through
 * setAudioState, then reports the new value through setOwnFlag with 128. With no conference
 * session the click does nothing.
 */
package com.zalsabex.wanghuimeeting;

import android.view.View;

import com.ralsaren.callback.ConfSession;

class MicToggleClickListener implements View.OnClickListener {
	final MenuActivity activity;

	MicToggleClickListener(MenuActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		int state = -1;
		ConfSession session = activity.app.getConferenceClient();
		if (session != null) {
			// A status of 0 turns the state to 1, and any other status turns it to 0.
			if (session.getVoiceStatus(3) == 0) {
				session.setAudioState(3, 1);
				state = 1;
			} else {
				session.setAudioState(3, 0);
				state = 0;
			}
			if (state != -1)
				session.setOwnFlag(128, state);
		}
	}
}
