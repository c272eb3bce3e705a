/*
 * Worker loop for BrowseVideoManager. While autoBrowse is set, it moves every queued Message out
 * of messageQueue under queueLock. It then runs that batch without the lock, calling one manager
 * method per msg.what, so the lock is held only for the copy and not for the video work. An empty
 * queue costs a 25 ms sleep before the next check.
 */
package com.zalsabex.wanghuimeeting;

import android.os.Message;
import android.support.v4.app.Fragment;

import com.base.config.TouchState;
import com.base.surface.LogFacade;

import java.util.LinkedList;

class MessageDispatcher implements Runnable {
    final BrowseVideoManager owner;
	MessageDispatcher(BrowseVideoManager manager){
		owner=manager;
	}
    public void run() {
        int count;
        LinkedList<Message> tasks=new LinkedList<Message>();
        StreamMessage browse=null;
        // autoBrowse is read once per pass, so a stop takes effect after the current batch or
        // sleep.
        while (owner.autoBrowse) {
            try {
            	count=0;
            	owner.queueLock.lock();
                try {
                	count=owner.messageQueue.size();
                	if(count>0){
	                	// The whole queue is copied and cleared in one lock hold, so each pass
	                	// handles everything queued up to that moment, in the queue's order.
	                	tasks.addAll(owner.messageQueue);
	                	owner.messageQueue.clear();
                	}
				} catch (Exception e) {
					e.printStackTrace();
				} finally{
					owner.queueLock.unlock();
				}
                if(count>0){
                  
                	for (Message message:tasks) {
                		 switch (message.what) {
                        case 13:
                            // obj holds the user id as a Long; arg1 and arg2 are passed through
                            // unchanged.
                            owner.updateBrowseFlag(((Long) message.obj).longValue(), message.arg1, message.arg2);
                            break;
                        case 101:
                            owner.setCurFragment((Fragment) message.obj);
                            break;
                        case 103:
                        	owner.handleClick(message.arg1,message.arg2);
                        	break;
                        case 104:
                        	owner.resumeDesktopShare();
                        	break;
                        case 106:
                        	// Codes 106 and 129 both lead to allocateUserBrowse.
                        	owner.allocateUserBrowse();
                        	break;
                        case 107:
                        {
                            // Codes 107, 108 and 111 carry a StreamMessage with id, type and
                            // listener; 107 and 108 skip a null one.
                            browse=(StreamMessage) message.obj;
                            if(browse!=null)
                            	owner.browseVideo(browse.id,browse.type,browse.listener);
                        }
                            break;
                        case 108:
                             browse=(StreamMessage) message.obj;
                            if(browse!=null)
                            	owner.stopBrowse(browse.id,browse.type,browse.listener);
                            break ;
                        case 109:
                            owner.updateBrowseMode(message.arg1);
                            break;
                        case 111:
                            browse=(StreamMessage) message.obj;
                            owner.cancelBrowse(browse.id,browse.type,browse.listener);
                            break ;
                        case 113:

                            // obj is a PendingVideo, passed as it is to applyRemoteChange.
                            PendingVideo temp = (PendingVideo) message.obj;

                            owner.applyRemoteChange(temp);

                            break;
                        case 116:
                        	owner.refreshBrowseInfo();
                        	break;
						case 117:

							// The user id travels in the message Bundle under id, and the new name
							// travels in obj.
							long userid = message.getData().getLong("id"); //获取被改变昵称的userid
							String nickname = (String) message.obj;
							owner.setBrowseName(userid, nickname);

							break;
                        case 118:
							owner.stopOtherBrowse();
							break;
                        case 119:
                            owner.showNoDesktopToast((Long) message.obj);
                            break;
                        case 121:
                        	owner.applyRemoteState((TouchState)message.obj);
                        	break;
                        case 122:
                        	owner.setRemoteParams(message.arg1,message.arg2);
                        	break;
                        case 129:
                        	owner.allocateUserBrowse();
                        	break;
                    }
                	}

                }else{
                    Thread.sleep(25L);
                }
                count=0;
                // Cleared after each batch so the next pass starts empty.
                tasks.clear();
            } catch (Exception e) {
                // The failed batch is dropped too, so its messages are not handled again.
                tasks.clear();
				e.printStackTrace();
                LogFacade.log(4,
                        103,
                        "menuactivity_error", "videobrows exception");
            }
        }
    }
}
