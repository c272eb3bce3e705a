/*
 * Opens the attendee screen for a result with request code 1, sliding it in from the right.
 */
package com.zalsabex.wanghuimeeting;

import android.content.Intent;
import android.view.View;

import com.example.wanghuimeeting.R;

class OpenAttendeeClickListener implements View.OnClickListener {
    final MenuActivity activity;

    OpenAttendeeClickListener(MenuActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The intent is cached in the application under key 3, so repeated clicks reuse the same
        // Intent object rather than building a new one.
        Intent intent = activity.app.getIntent(3);
        if (intent == null) {
            intent = new Intent(activity, AttendeeActivity.class);
            activity.app.putIntent(3, intent);
        }

        // Marked foreground before the attendee screen opens with request code 1, so onStop starts no exit timer.
        activity.setAppForeground(true);
        activity.startActivityForResult(intent, 1);
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }
}
