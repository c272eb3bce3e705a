/*
 * Runs one render worker. While the pipeline is running, it visits the sessions assigned to its
 * start offset and calls drawFrame on each VideoRender. It then sleeps briefly, for a length that
 * depends on whether anything was drawn.
 */
package com.norravo.session.video;

class RenderLoop implements Runnable{
    final VideoPipeline source;
    int startOffset = -1;
    int idleCount = 0;

    RenderLoop(VideoPipeline videoPipeline,int offset) {
        this.source = videoPipeline;
        startOffset = offset;
    }

    @Override
    public void run() {
        while (source.running) {
            try {
                // -1 means no slot has been assigned yet, so the loop polls every 30ms.
                if(startOffset == -1) {
                    Thread.sleep(30);
                    continue;
                }

                int draw = 0;
                long eKey = 0;
                // walks every session assigned to this loop, stepping by the pipeline's stride
                for (int n = startOffset; (eKey = source.getOrderedKey(n)) != 0; n += source.renderThreadCount) {
                    VideoRender render = source.getSession(eKey);
                    if (render != null) {
                        if (render.drawFrame()) {
                            draw++;
                        }
                    }
                    // Called for every visited key, even when getSession returned no session.
                    source.releaseSession(eKey);
                }

                // Nothing was drawn this pass, so the loop backs off before polling again.
                if(draw == 0) {
                    idleCount = 0;
                    if(eKey != 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    Thread.sleep(10);
                    continue;
                }
                else {
                    // After 32 consecutive passes that drew something, the loop sleeps 3ms once
                    // and restarts the count.
                    if(idleCount++>(30)){
                        idleCount = 0;
                        Thread.sleep(3);
                    }
                }
            } catch(Exception ex) {
                // Exceptions are printed and the loop goes on for as long as running stays true.
                ex.printStackTrace();
            }
        }
    }
}
