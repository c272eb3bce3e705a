/*
 * Runs on its own thread while owner.running is true, calling sendPing with the current time
 * whenever 2000 ms have passed since lastPollTime. It checks every 50 ms, so a stop takes effect
 * within about one sleep plus any ping in progress.
 */
package com.ralsaren.hall;

class HeartbeatLoop  implements Runnable {

    final SessionClient owner;

    HeartbeatLoop(SessionClient client) {
       owner = client;
    }

    /**
     * Calls the keep-alive every two seconds while the client is running.
     */
    @Override
    public void run() {
        while (owner.running) {
            try {
                long t = System.currentTimeMillis();
                // lastPollTime is updated before sendPing, so a ping that throws still waits a
                // full interval; the catch keeps the loop alive.
                if (t - owner.lastPollTime >= 2000L) {
                    owner.lastPollTime = t;
                    owner.sendPing(t);
                }
                Thread.sleep(50);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
