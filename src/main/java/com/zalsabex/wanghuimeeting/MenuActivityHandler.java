/*
 * Runs MenuActivity's UI work on the given Looper, choosing the action by msg.what and reading
 * text, lists, views or packed bytes from msg.obj and arg1. Codes with no case are ignored. Any
 * exception is printed and logged through LogFacade, so one bad message does not stop later ones.
 */
package com.zalsabex.wanghuimeeting;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;
import android.view.View;

import com.base.surface.LogFacade;
import com.base.surface.ProtoBuffer;
import com.base.surface.SurfaceDrawer;

import java.util.ArrayList;

class MenuActivityHandler extends Handler {
	final MenuActivity activity;

	MenuActivityHandler(MenuActivity activity, Looper theLooper) {
		super(theLooper);
		this.activity = activity;
	}

	public void handleMessage(Message msg) {
		try {
			switch (msg.what) {
			case 33: {
				String text = (String) msg.obj;
				activity.showToast(text);

				break;
			}
			case 34: {
				String text = (String) msg.obj;
				activity.titleText.setText(text);
				break;
			}
			case 36:
				activity.showToastByResId(msg.arg1);
				break;
			case 38: {
				if (msg.obj != null) {
					activity.wheelIndex = 0;
					ArrayList temp = (ArrayList) msg.obj;
					if (temp.size() > 0)
						activity.fadeOutIcons(temp);
				}
				break;
			}
			case 13: {
				// The bytes are read in order: a skipped short, then a long id, a session int and
				// a status int. Only a message about the activity's own id changes its mic and
				// video state.
				ProtoBuffer data = new ProtoBuffer((byte[]) msg.obj, msg.arg1,
						true);
				data.readShort();

				long uid = data.readLong();
				int session = data.readInt();
				int status = data.readInt();
				if (uid == activity.selfId) {
					activity.updateMicApplyState(session, status);
					activity.updateMicState(session, status);
					activity.updateVideoState((byte) -1, status, session);
				}
				break;
			}
			case 109: {
				SurfaceView draw = (SurfaceView) msg.obj;
				// arg1 0 hides the view and shows it again at once, 1 hides it, 2 shows it, and 3
				// makes it invisible while it keeps its space.
				if (msg.arg1 == 0) {
					draw.setVisibility(View.GONE);
					draw.setVisibility(View.VISIBLE);
				} else if (msg.arg1 == 1) {
					draw.setVisibility(View.GONE);

				} else if (msg.arg1 == 2) {
					draw.setVisibility(View.VISIBLE);
				} else if (msg.arg1 == 3) {
					draw.setVisibility(View.INVISIBLE);
				}

				break;

			}
			case 105: {
				SurfaceView draw = (SurfaceView) msg.obj;
				SurfaceDrawer.drawBackground(draw);
				break;

			}
			case 37:

				activity.showSpeakWaiting();
				break;

			case 128:
				activity.hideWheelIfIdle();
				break;
			case 123:
				activity.refreshMenu();
				break;
			case 2:
				// A running fade animation is stopped and reset before the mic apply state
				// changes.
				if (!activity.fadeAnimation.hasEnded()) {
					activity.fadeAnimation.cancel();
					activity.fadeAnimation.reset();
				}
				activity.updateMicApplyState(2, 1);
				break;
			case 10:
				if (!activity.fadeAnimation.hasEnded()) {
					activity.fadeAnimation.cancel();
					activity.fadeAnimation.reset();
				}
				activity.updateMicApplyState(2, 0);
				break;
			case 124:
				activity.stopTapThread();
				break;
			case 3:
				// one-second tick: count down while a countdown is shown
				if (activity.exitDialog != null) {
					activity.exitDialog.updateCountdown();
					activity.exitDialog.scheduleTick(1000L);
					if (activity.exitDialog.getSecondsLeft() <= -1) {
						activity.exitDialog.dismiss();
						activity.exitDialog = null;
						activity.showExitProgress(500L);
					}
					break;
				}
				activity.app.exitApplication();
				break;
			case 120: {
				if (activity.videoPager != null) {
					activity.videoPager.setCurrentItem(msg.arg1, false);
					activity.wheelView.setSeletion(msg.arg1);
				}
				break;
			}
			case 137:

					activity.showExitCountdown(msg.arg1,(String)msg.obj);

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();

			LogFacade.log(4, 104,
					"menuact_surface_error", "handler:" + e.getMessage());

		}
	}

}
