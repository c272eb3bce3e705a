/*
 * Checks for idle exit every 60 seconds on a java.util.Timer, starting immediately. Repeated
 * startExitTimer calls reset lastActiveTime without adding a second timer. stopExitTimer cancels
 * and clears the timer, so a later start creates a fresh one.
 */
package com.zalsabex.wanghuimeeting.application;

import com.base.surface.LogFacade;

import java.util.Timer;

public class ExitTimer {
	private Timer timer = null;
	long lastActiveTime = System.currentTimeMillis();
	MeetingRoomApplication app = null;

	public void stopExitTimer() {
		LogFacade.log(2, 103, "TimerApplicationExit", "cancleExitTimer");
		if(timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public void startExitTimer(MeetingRoomApplication app_, String title) {
		lastActiveTime = System.currentTimeMillis();
		app = app_;
		LogFacade.log(2, 103, "TimerApplicationExit", String.format("runExitTimer mApp=%d, activity=%s", app==null?0:1,title));
		if (timer == null) {
			timer = new java.util.Timer();
			LogFacade.log(2, 103, "TimerApplicationExit", "new Timer()");
			// 60s执行一次
			timer.schedule(new ExitTask(this), 0, 60000);
		}
	}
}
