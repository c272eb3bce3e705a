/*
 * Drains an AttendeeFragment's pending message queue on the Timer thread and applies each message
 * to the fragment's attendee data. One run keeps polling until owner.running turns false, which
 * onDestroy does. Messages are dispatched by what: 1 replaces the list, 2 upserts one attendee, 3
 * removes by id, 4 updates an icon and 5 renames.
 */
package com.zalsabex.wanghuimeeting.fragment;

import android.os.Bundle;
import android.os.Message;

import com.zalsabex.wanghuimeeting.model.SessionInfo;

import java.util.ArrayList;
import java.util.TimerTask;

class MessageLoopTask extends TimerTask {

    final AttendeeFragment owner;

    MessageLoopTask(AttendeeFragment owner){
        super();
        this.owner = owner;
    }

    @Override
    public void run(){
        while (owner.running) {
            try {
                Message msg = null;
                // queueLock is held only while taking one message, so producers can keep queueing
                // while it is handled.
                owner.queueLock.lock();
                try {
                    if (owner.pendingMessages.size() > 0)
                        msg = (Message)owner.pendingMessages.removeFirst();

                } finally {
                    owner.queueLock.unlock();
                }

                if (msg == null) {
                    // An empty queue is polled again after 20 ms.
                    Thread.sleep(20L);
                    continue;
                }

                int type = msg.what;
                switch (type) {
                    case 4:
                        Bundle bundle = msg.getData();
                        long userId = bundle.getLong("userid");
                        int index = bundle.getInt("index");
                        short iconType = bundle.getShort("icontype");
                        owner.updateIconType(userId, index, iconType);
                        break;

                    case 5:
                        bundle = msg.getData();
                        userId = bundle.getLong("userid");
                        String name = bundle.getString("friendname");
                        owner.updateFriendName(userId, name);
                        break;

                    case 1:
                        ArrayList list = (ArrayList)msg.obj;
                        owner.replaceAttendees(list);
                        break;

                    case 2:
                        SessionInfo sessionInfo = (SessionInfo)msg.obj;
                        owner.upsertAttendee(sessionInfo);
                        break;

                    case 3:
                        long removedId = (Long)msg.obj;
                        owner.removeAttendee(removedId);
                        break;

                    default:
                        break;
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
