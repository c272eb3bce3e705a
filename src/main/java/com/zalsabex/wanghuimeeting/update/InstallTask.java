package com.zalsabex.wanghuimeeting.update;

class InstallTask implements Runnable {
	final InstallClickListener task;
	
	InstallTask(InstallClickListener task) {
		this.task = task;
	}
	
	/**
	 * Any failure while starting the install is only logged.
	 */
	public void run() {
		try {
			task.manager.installApk();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
