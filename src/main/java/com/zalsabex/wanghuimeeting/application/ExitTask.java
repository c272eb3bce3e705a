/*
 * Exits the whole application, from the Timer's thread, once more than 30 minutes (1,800,000 ms)
 * have passed since the owning ExitTimer's lastActiveTime; exit failures are only printed.
 */
package com.zalsabex.wanghuimeeting.application;

import com.base.surface.LogFacade;

import java.util.TimerTask;

class ExitTask extends TimerTask 
{ 
	final ExitTimer owner; 

	ExitTask(ExitTimer owner) { 
		this.owner = owner; 
	} 

	@Override 
	public void run() 
	{ 
		if (System.currentTimeMillis() - owner.lastActiveTime > 30*60*1000) 
		{ 
			LogFacade.log(2, 103, "TimerApplicationExit", "mApp.exitApplication_1");
			try {
				owner.app.exitApplication();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}
}
