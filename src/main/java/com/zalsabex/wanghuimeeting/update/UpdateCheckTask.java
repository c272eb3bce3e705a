/*
 * Background update check started by UpdateManager.start. The steps run in this order because each
 * reads fields the previous one sets. A newer remote version leads to an APK download and an
 * install prompt, sent even when notifications are off. Other outcomes post a fixed result
 * message, and a failed APK download posts nothing.
 */
package com.zalsabex.wanghuimeeting.update;

class UpdateCheckTask implements Runnable {
	final UpdateManager manager;
	
	UpdateCheckTask(UpdateManager manager) {
		this.manager = manager;
	}
	
	public void run() {				
		try{			
			manager.loadUrls();
			
			if (manager.downloadAppInfo()) {
				if (manager.needsUpdate(manager.remoteVersion)) {
					if (manager.downloadApk()) {
						manager.handler.sendEmptyMessage(UpdateManager.HANDLER_UPDATE_SHOWDIALOG_INSTALL);
					}
				} else {
					manager.sendResultMessage("\u5f53\u524d\u5df2\u662f\u6700\u65b0\u7248\u672c\uff01");					
				}
			} else {
				manager.sendResultMessage("\u4e0b\u8f7d\u5931\u8d25");				
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
