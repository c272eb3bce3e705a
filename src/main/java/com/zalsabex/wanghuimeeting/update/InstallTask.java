/*
 * Runnable that calls the manager's installApk on a worker thread, printing and swallowing any
 * exception.
 */
package com.zalsabex.wanghuimeeting.update;

class InstallTask implements Runnable {
	final InstallClickListener listener;
	
	InstallTask(InstallClickListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		try {
			listener.manager.installApk();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
