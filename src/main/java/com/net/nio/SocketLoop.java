package com.net.nio;

import com.base.surface.Unsigned;

/**
 * [监听线程] 在本方法中建立连接,监听数据包的接收,
 */
class SocketLoop implements Runnable {
    final NioPoint owner;

    SocketLoop(NioPoint owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.getType() == '\u0001') {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        while (this.owner.running) {
            try {
                if (this.owner.stateConnecting == this.owner.state) {
                    this.owner.openConnection();    //建立连接
                    Thread.sleep(1);
                } else if (this.owner.stateConnected != this.owner.state && this.owner.stateReady != this.owner.state) { /* 没有连接直接睡眠等待,以免占用资源 */
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {//收发数据
                    this.owner.runSelectLoop();
                }
                //心跳计时
                this.owner.checkHeartbeat();
            } catch (Exception e) {
                this.owner.state = this.owner.stateIdle;
                e.printStackTrace();
                if (this.owner.listener != null) {
                    this.owner.listener.onClose(Unsigned.unsignedShort((short) -1), this.owner.handle);
                }
            }
        }
        this.owner.reset();
    }
}
