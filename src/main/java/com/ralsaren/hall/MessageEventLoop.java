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
        int offset = 0xffff;
        LinkedList activeQueue = new LinkedList();

        while (owner.active) {
            try {
                owner.queueLock.lock();
                try {
                    activeQueue.addAll(owner.pendingQueue);
                    owner.pendingQueue.clear();
                } finally {
                    owner.queueLock.unlock();
                }

                if (activeQueue.size() == 0) {
                    Thread.sleep(50L);
                    continue;
                }
                Iterator localIterator = activeQueue.iterator();
                while (localIterator.hasNext()) {
                    SendItem obj = (SendItem) localIterator.next();
                    offset = obj.offset;
                    switch (obj.offset) {
                        case 45000:
                            owner.onMessage45000(obj.offset, obj.data, obj.length);
                            break;
                        case 45002:
                            owner.onMessage45002(obj.offset, obj.data, obj.length);
                            break;
                        case 45003:
                            owner.onMessage45003(obj.offset, obj.data, obj.length);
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
                            owner.onMessage45199(obj.offset, obj.data, obj.length);
                            break;
                        case 45200:
                            owner.onMessage45200(obj.offset, obj.data, obj.length);
                            break;
                        case 45201:
                            owner.onMessage45201(obj.offset, obj.data, obj.length);
                            break;
                        case 45202:
                            owner.onMessage45202(obj.offset, obj.data, obj.length);
                            break;
                        case 45204:
                            owner.onMessage45204(obj.offset, obj.data, obj.length);
                            break;
                        case 45205:
                            owner.onMessage45205(obj.offset, obj.data, obj.length);
                            break;
                        case 45217:
                            owner.onMessage45217(obj.offset, obj.data, obj.length);
                            break;
                        case 45218:
                            owner.onMessage45218(obj.offset, obj.data, obj.length);
                            break;
                        case 45240:
                            owner.onMessage45240(obj.offset, obj.data, obj.length);
                            break;
                        case 45241:
                            owner.onMessage45241(obj.offset, obj.data, obj.length);
                            break;
                        case 45261:
                            owner.onMessage45261(obj.offset, obj.data, obj.length);
                            break;
                        case 45278:
                            owner.onMessage45278(obj.offset, obj.data, obj.length);
                            break;
                        case 45280:
                            owner.onMessage45280(obj.offset, obj.data, obj.length);
                            break;
                        case 45281:
                            owner.onMessage45281(obj.offset, obj.data, obj.length);
                            break;
                        case 45282:
                            owner.onMessage45282(obj.offset, obj.data, obj.length);
                            break;
                        case 45502:
                            owner.onMessage45502(obj.offset, obj.data, obj.length);
                            break;
                        case 45503:
                            owner.onMessage45503(obj.offset, obj.data, obj.length);
                            break;
                        case 45504:
                            owner.onMessage45504(obj.offset, obj.data, obj.length);
                            break;
                        case 45505:
                            owner.onMessage45505(obj.offset, obj.data, obj.length);
                            break;
                        case 45507:
                            owner.onMessage45507(obj.offset, obj.data, obj.length);
                            break;
                        case 45508:
                            owner.onMessage45508(obj.offset, obj.data, obj.length);
                            break;
                        case 45512:
                            owner.onMessage45512(obj.offset, obj.data, obj.length);
                            break;
                        case 47001:
                            owner.onMessage47001(obj.offset, obj.data, obj.length);
                            break;
                        case 47002:
                            owner.onMessage47002(obj.offset, obj.data, obj.length);
                            break;
                        case 65000:
                            owner.onMessage65000(obj.offset, obj.data, obj.length);
                            break;
                        default:
                            assert false;
                            break;
                    }
                }
                activeQueue.clear();
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("MessageEventThread", String.format("Exception message=%d", offset));
            }
        }
    }
}
