/*
 * Consumer thread for SessionClient's pendingQueue. While owner.active is true it moves all
 * pending SendItems into a local list under queueLock, then releases the lock and dispatches each
 * item by cmd to the matching SessionClient handler, so producers are never blocked during
 * handling. The group of codes in one case is consumed with no action. An exception from a handler
 * is logged with its cmd and the loop carries on with the next round.
 */
package com.ralsaren.hall;

import android.util.Log;

import java.util.Iterator;
import java.util.LinkedList;

class MessageEventLoop implements Runnable {

    final SessionClient owner;

    MessageEventLoop(SessionClient client) {
        owner = client;
    }

    @Override
    public void run() {
        // Holds the cmd of the last dispatched item for the error log; 0xffff until the first item
        // arrives.
        int cmd = 0xffff;
        // Touched only by this thread, so it needs no locking.
        LinkedList activeQueue = new LinkedList();

        while (owner.active) {
            try {
                owner.queueLock.lock();
                try {
                    // addAll appends, so items left over after an exception stay ahead of newly
                    // drained ones and are handled first in the next pass.
                    activeQueue.addAll(owner.pendingQueue);
                    owner.pendingQueue.clear();
                } finally {
                    owner.queueLock.unlock();
                }

                if (activeQueue.size() == 0) {
                    // Polls every 50 ms when nothing is pending, instead of waiting on a signal.
                    Thread.sleep(50L);
                    continue;
                }
                Iterator localIterator = activeQueue.iterator();
                while (localIterator.hasNext()) {
                    SendItem obj = (SendItem) localIterator.next();
                    // Each item is removed before dispatch, so one that makes its handler throw is
                    // dropped rather than retried.
                    localIterator.remove();
                    cmd = obj.cmd;
                    switch (obj.cmd) {
                        case 45000:
                            owner.handleConnectPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45002:
                            owner.handleConnectResultPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45003:
                            owner.handleDisconnectPacket(obj.cmd, obj.data, obj.length);
                            break;
                        // messages that need no handling here
                        case 45007:
                        case 45011:
                        case 45203:
                        case 45235:
                        case 45236:
                        case 45244:
                        case 45248:
                        case 45249:
                        case 45252:
                        case 45253:
                        case 45270:
                        case 45276:
                        case 45277:
                        case 45300:
                        case 45301:
                        case 45305:
                        case 45602:
                        case 45603:
                        case 45605:
                        case 45609:
                        case 45613:
                        case 45615:
                        case 45617:
                        case 45627:
                        case 45802:
                            break;
                        case 45199:
                            owner.handleChatPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45200:
                            owner.handleScreenPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45201:
                            owner.handleWhiteboardPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45202:
                            owner.handleMemberPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45204:
                            owner.handleQueryVideoPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45205:
                            owner.handleFlushPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45217:
                            owner.handleTimePacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45218:
                            owner.handleAuthPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45240:
                            owner.handleMediaPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45241:
                            owner.handleResetPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45261:
                            owner.handleRelayModePacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45278:
                            owner.handleCommandPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45280:
                            owner.handleVideoPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45281:
                            owner.handleNamePacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45282:
                            owner.handleLevelPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45502:
                            owner.handleRecordPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45503:
                            owner.handleRoomStatusPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45504:
                            owner.handleRightsPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45505:
                            owner.handleWbdPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45507:
                            owner.handleSessionPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45508:
                            owner.handleStatePacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 45512:
                            owner.handleSyncPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 47001:
                            owner.handleMediaDataPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 47002:
                            owner.handleAckPacket(obj.cmd, obj.data, obj.length);
                            break;
                        case 65000:
                            owner.handleMemberMessagePacket(obj.cmd, obj.data, obj.length);
                            break;
                        default:
                            // Only fails when assertions are enabled; otherwise an unknown cmd is
                            // dropped silently.
                            assert false;
                            break;
                    }
                }
                // Reached only after a full pass; after an exception the unhandled items remain in
                // the list for the next round.
                activeQueue.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Uses cmd, the code of the item whose handler threw.
                Log.e("MessageEventThread", String.format("Exception message=%d", cmd));
            }
        }
    }
}
