/*
 * Runs on the looper passed in and drives the attendee screen's exit flow through fields it reads
 * straight off the activity: exitDialog, handler and app. The countdown path is a loop. Each
 * code-3 message ticks the dialog. Once the count passes zero, the dialog is cleared and one more
 * code 3 is posted through activity.handler; that message finds no dialog and exits the
 * application. Exceptions are printed and swallowed, so handling a message never throws on the
 * looper.
 */
package com.zalsabex.wanghuimeeting;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Message 3 drives the countdown, 133 exits showing msg.obj, 137 starts the exit countdown with arg1
 * and obj.
 */
class AttendeeHandler extends Handler {
    final AttendeeActivity activity;

    AttendeeHandler(AttendeeActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 3:
                    if (activity.exitDialog != null) {
                        activity.exitDialog.updateCountdown();
                        activity.exitDialog.scheduleTick(1000L);
                        // At -1 or below the task is cleared, so the message re-sent 500 ms later
                        // goes to exitApplication().
                        if (activity.exitDialog.getSecondsLeft() <= -1) {
                            activity.exitDialog.dismiss();
                            // Nulling the field is what routes the next code-3 message to the else
                            // branch.
                            activity.exitDialog = null;
                            activity.shareOrBackText.setText("正在退出");
                            activity.shareOrBackLayout.setVisibility(View.VISIBLE);
                            activity.handler.sendEmptyMessageDelayed(3, 500L);
                        }
                    } else {
                        activity.app.exitApplication();
                    }
                    break;
                case 133:
                    // The cast throws ClassCastException if obj is not a String, and the catch
                    // below prints it.
                    String message = (String) msg.obj;
                    activity.exitWithMessage(message);
                    break;
                case 137:
                    activity.showExitCountdown(msg.arg1, (String) msg.obj);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
