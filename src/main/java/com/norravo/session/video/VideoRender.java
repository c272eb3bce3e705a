/*
 * Holds one video session's frame queue and paints it onto a SurfaceView. addFrame queues packets
 * under queueLock and tracks arrival jitter. A render loop calls drawFrame repeatedly; drawFrame
 * first drives the LevelMeter, then asks isFrameDue whether the head packet is due and dequeues
 * it. Under stateLock, drawFrame then does one of three things: it paints status text through
 * SurfaceDrawer when the dirty flag is set, drops the packet when video is not shown, or hands the
 * packet body to an MSDraw drawer. The drawer is rebuilt whenever the surface or video size
 * changes. setView, the setters and the surface callbacks change this shared state and mark it
 * dirty.
 */
package com.norravo.session.video;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.base.config.Packet;
import com.base.surface.LogFacade;
import com.base.surface.SurfaceDrawer;
import com.base.surface.Unsigned;
import com.norvira.ImageConvert;
import com.norvira.MSDraw;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class VideoRender implements SurfaceHolder.Callback {
    private LevelMeter levelMeter = null;
    private long wallStart;//墙上时钟的开始时间系统时间毫秒
    private long mediaStart;//媒体时间的开始 rtp.ts时间 与系统时间 一一对应
    private int jitter;//抖动量=当前系统时间-wallStart-（当前帧时间戳-mediaStart)

    private ReentrantLock queueLock = new ReentrantLock();
    private LinkedList frameQueue = new LinkedList();//播放队列
    private Activity activity = null;
    private boolean firstFrame;
    private SurfaceView surfaceView = null;
    private SurfaceHolder holder = null;
    private String message = "";
    private long lastWallTime;//墙上时钟
    private long lastMediaTime;//上一帧媒体时间戳
    private long startTime = System.currentTimeMillis();
    private ByteBuffer buffer = null;
    private ReentrantLock stateLock = new ReentrantLock();
    private boolean unpaced = false;

    /**
     * Set when a new view is attached and consumed by the next video draw. It forces a fresh
     * drawer even if the sizes are unchanged.
     */
    private boolean forceRedraw = false;
    /**
     * Only mode 1 lets video reach the drawer; any other value shows a status message instead.
     */
    private int renderMode = 0;
    private boolean visible = false;
    private boolean watched = false;
    private boolean dirty = false;//脏标记
    private MSDraw drawer = null;
    private ImageConvert converter = null;
    private byte frameBytes[] = null;
    private byte convertedBytes[] = null;
    private int spareA = 0;
    private int spareB = 0;

    /**
     * Surface and video sizes from the last drawer setup. Any difference with the next packet
     * triggers a new MSDraw.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    private int lastVideoWidth = 0;
    private int lastVideoHeight = 0;

    /**
     * When unpaced is true, drawFrame takes a queued frame on every call and skips the isFrameDue
     * pacing.
     */
    VideoRender(boolean unpaced){
        this.unpaced = unpaced;
        converter = new ImageConvert();
        levelMeter = new LevelMeter(this);
    }

    /**
     * Called only with stateLock held, from setView and release. A null activity also detaches the
     * level meter. A null activity or null video view detaches everything and frees the drawer.
     */
    private void attachView(String message,Activity activity,SurfaceView videoView,SurfaceView levelView){
        if(this.levelMeter != null){
            if(activity == null)
                this.levelMeter.setSurface(null);
            else
                this.levelMeter.setSurface(levelView);
        }
        if(activity == null || videoView == null){
            if(this.holder != null)
                this.holder.removeCallback(this);
            this.activity = null;
            this.surfaceView = null;
            this.holder = null;
            this.releaseDrawer();
            return;
        }
        // For an unchanged view the message is stored without setting dirty, so it appears at the
        // next dirty redraw.
        this.message = message;
        if(this.surfaceView != videoView){
            if(this.holder != null)
                this.holder.removeCallback(this);
            this.releaseDrawer();
            this.activity = activity;
            this.surfaceView = videoView;
            if(this.surfaceView != null){
                this.holder = this.surfaceView.getHolder();
                if(this.holder != null)
                    this.holder.addCallback(this);
            }
            // The drawer was released and the new surface is blank, so the next drawFrame redraws
            // status text and rebuilds the drawer.
            this.forceRedraw = true;
            this.dirty = true;
        }
    }
    private void releaseDrawer(){
        if(this.drawer != null){
            this.drawer.release();
            this.drawer = null;
        }
    }

    /**
     * Peeks at the head packet without removing it; drawFrame dequeues only when this returns
     * true. A null head is discarded. The first call after reset seeds lastMediaTime and
     * lastWallTime and lets the frame through at once.
     */
    private boolean isFrameDue(){
        Packet packet = null;
        int n;
        this.queueLock.lock();
        try{
            n = this.frameQueue.size();//队列帧数量
            if(n <= 0)
                return false;
            packet = (Packet)this.frameQueue.getFirst();//队列首帧
            if(packet == null){
                this.frameQueue.removeFirst();
                return false;
            }
        }
        finally{
            this.queueLock.unlock();
        }
        if(n > 0){
            if(0L == this.lastMediaTime && 0L == this.lastWallTime){
                this.lastMediaTime = Unsigned.unsignedInt(packet.header.timestamp);
                this.lastWallTime = System.currentTimeMillis();
                return true;
            }
            //队列越长,放行越快
            float f = 1.0F;
            // Factor f by queue depth n: 40 or more gives 2.0, 30 or more 1.5, 20 or more 1.35, 10
            // or more 1.2, 3 or more 1.15, and anything less 1.0.
            if(n >= 40)
                f = 2.0F;
            else
            if(n >= 30)
                f = 1.5F;
            else
            if(n >= 20)
                f = 1.35F;
            else
            if(n >= 10)
                f = 1.2F;
            else
            if(n >= 3)
                f = 1.15F;
            // The frame is due when the timestamp step is no more than f times the elapsed
            // milliseconds, comparing timestamp units to milliseconds directly. Example: with a
            // step of 90 and n=12, f=1.2. After 60ms, 72 is less than 90, so the frame waits.
            // After 75ms, 90 is not above 90, so it passes.
            if((float)(Unsigned.unsignedInt(packet.header.timestamp) - this.lastMediaTime) > f * (float)((int)(System.currentTimeMillis() - this.lastWallTime)))
                return false;
            // Both clocks advance only when a frame is released, so the next step is measured from
            // this frame.
            this.lastMediaTime = Unsigned.unsignedInt(packet.header.timestamp);
            this.lastWallTime = System.currentTimeMillis();
        }
        return true;
    }

    /**
     * Only becoming visible marks dirty; hiding does not force a redraw. Always returns 0.
     */
    public int setVisible(boolean v){
        this.stateLock.lock();
        try{
            this.visible = v;
            if(v)
                this.dirty = true;
        }
        finally{
            this.stateLock.unlock();
        }
        return 0;
    }

    /**
     * Detaches and drops the level meter first. Then, under stateLock, it detaches the view, frees
     * the drawer, and clears the timing state and the queue. Exceptions are logged instead of
     * thrown.
     */
    public void release(){
        if(this.levelMeter != null){
            this.levelMeter.setSurface(null);
            this.levelMeter.clear();
            this.levelMeter = null;
        }
        this.stateLock.lock();
        try{
            this.attachView("", null, null, null);
            this.reset();
        }
        catch(Exception exception){
            LogFacade.log(4, 104, "videorender_error", (new StringBuilder("release:")).append(exception.getMessage()).toString());
        }
        finally{
            this.stateLock.unlock();
        }
    }

    public void setRenderMode(int mode){
        this.stateLock.lock();
        try{
            this.renderMode = mode;
            this.dirty = true;
        }
        finally{
            this.stateLock.unlock();
        }
    }

    /**
     * 帧进入的地方 只是入列
     */
    public void addFrame(Packet p){
        this.queueLock.lock();
        try{
            // Key frames trim the backlog. With 55 queued, the 15 oldest are removed, leaving 40,
            // and the key frame makes 41. Non-key frames never trigger trimming.
            if(p.header.keyFrame && this.frameQueue.size() > 40){
                int k;
                for(k = this.frameQueue.size() - 40; k > 0; k--)
                    this.frameQueue.removeFirst();

            }
            this.frameQueue.add(p);
        }
        finally{
            this.queueLock.unlock();
        }
        //mediaStart是视频媒体时间戳
        if(0L == this.wallStart && 0L == this.mediaStart){
            this.wallStart = System.currentTimeMillis();/*系统时钟开始时间*/
            this.mediaStart = Unsigned.unsignedInt(p.header.timestamp);/*媒体时间*/
            this.jitter = 0;
            this.firstFrame = true;
        } else{
            //系统开始时间与媒体时间一一对应.代表一组 系统间隔与媒体间隔都需要一致的节奏.若不一致产生差值抖动
            long intervalWallTs = System.currentTimeMillis() - this.wallStart;//系统时间经过时间
            long intervalMediaTs = Unsigned.unsignedInt(p.header.timestamp) - this.mediaStart;// 媒体时间
            this.wallStart = System.currentTimeMillis();
            this.mediaStart = Unsigned.unsignedInt(p.header.timestamp);
            // Wall gap minus media gap between consecutive frames, since both starts are reseeded
            // on every call. Example: frames 40 timestamp units apart that arrive 50ms apart give
            // jitter 10; arriving 30ms apart gives -10.
            this.jitter = intervalWallTs >= intervalMediaTs ? (int)(intervalWallTs - intervalMediaTs) : -(int)(intervalMediaTs - intervalWallTs);
        }
    }

    public void setMessage(String s){
        this.stateLock.lock();
        try{
            this.message = s;
            this.dirty = true;
        }
        finally{
            this.stateLock.unlock();
        }
    }

    /**
     * 绑定真实的界面组件
     */
    public void setView( String message, Activity activity, SurfaceView videoView,SurfaceView levelView){
        this.stateLock.lock();
        try{
            this.attachView(message, activity, videoView, levelView);
        }catch(Exception exception){
            LogFacade.log(4, 104, "videorender_error", (new StringBuilder("setView:")).append(exception.getMessage()).toString());
        } finally{
            this.stateLock.unlock();
        }
    }

    public int setWatched(boolean watched){
        this.stateLock.lock();
        try{
            this.watched = watched;
            this.dirty = true;
        }
        finally{
            this.stateLock.unlock();
        }
        return 0;
    }

    public void setLevel(int level){
        // Read once: release may clear the field from another thread.
        LevelMeter meter = this.levelMeter;
        if(meter != null)
            meter.pushLevel(level);
    }

    /**
     * Returns true after drawing video, or after dropping a dequeued packet while video is not
     * shown. Returns false after painting status text, or when nothing was dequeued in those drop
     * cases. Returns the level meter's result when the video path has no packet, the surface has
     * no size, or an exception is caught.
     */
    public boolean drawFrame(){
        boolean retValue = false;
        try{
            boolean isFrameDue = true;

            // The level bar is serviced on every pass before any video work, so it keeps updating
            // while video is paused or hidden.
            if(this.levelMeter != null) {
                retValue = this.levelMeter.drawLevel();
            }
            if(!this.unpaced){
                isFrameDue = this.isFrameDue();
            }
            Packet pkt = null;

            // The packet is removed here even if the display checks below end up dropping it.
            if(isFrameDue){
                this.queueLock.lock();

                try{
                    if(this.frameQueue.size() > 0)
                        pkt = (Packet) this.frameQueue.removeFirst();
                }
                finally{
                    this.queueLock.unlock();
                }
            }

            boolean toForce;
            int surfaceWidth;
            int surfaceHeight;
            this.stateLock.lock();
            try{
                if (this.surfaceView != null) {
                    label0: {
                        if (!this.dirty) {
                            break label0;
                        }
                        String msg = "";
                        boolean toDraw = false;
                        // In mode 1, watched with a packet draws no text and falls through to
                        // video. When not watched and unpaced is set, a message is chosen but not drawn.
                        if(this.renderMode == 1){
                            if(this.watched){
                                if(pkt == null){
                                    msg = "等待视频";
                                    toDraw = true;
                                }
                            }else{
                                if(unpaced){
                                    msg = "等待视频";
                                    toDraw = false;
                                }else{
                                    msg = "长按观看";
                                    toDraw = true;
                                }
                            }
                        }else{
                            msg = "视频禁止";
                            toDraw = true;
                        }

                        // Cleared before drawing so the message is painted once per change, not on
                        // every pass.
                        this.dirty = false;
                        if(toDraw){
                            if(message.isEmpty() && msg.isEmpty()){
                                return false;
                            }
                            // Draws the bound message and the chosen status line; the packet
                            // dequeued this pass is discarded.
                            SurfaceDrawer.drawTextLines(message, msg, this.surfaceView);
                            return false;
                        }
                    }
                    // Video is drawn only in mode 1 while watched and visible. In every other case
                    // the packet is dropped.
                    if(this.renderMode == 1 && this.watched){
                        if(visible){
                            // Read and cleared under the lock, so a request set by attachView is
                            // either consumed here or kept for the next pass.
                            toForce = this.forceRedraw;
                            this.forceRedraw = false;
                            // The size is captured under the lock, but the drawing below happens
                            // after the lock is released.
                            surfaceWidth = this.surfaceView.getWidth();
                            surfaceHeight = this.surfaceView.getHeight();
                        }else{
                            if(pkt == null){
                                return false;
                            }
                            return true;
                        }
                    }else{
                        if(pkt == null){
                            return false;
                        }
                        return true;
                    }
                }else{
                    if(pkt == null){
                        return false;
                    }
                    return true;
                }
            }catch(Exception exception){
                exception.printStackTrace();
                return retValue;
            } finally {
                this.stateLock.unlock();
            }

            if(pkt == null){
                return retValue;
            }
            // A surface that is not yet laid out reports 0. The packet is then dropped rather than
            // used to initialise a drawer with no area.
            if(surfaceWidth == 0 || surfaceHeight == 0){
                return retValue;
            }
            boolean changed = true;
            // Example: a 1280x720 surface with 640x360 packets that match the last pass reuses the
            // drawer. A packet switching to 1280x720, or a rotated surface, rebuilds it.
            if(!toForce &&
                    lastWidth == surfaceWidth &&
                    lastHeight == surfaceHeight &&
                    lastVideoWidth == pkt.header.width &&
                    lastVideoHeight == pkt.header.height){
                changed = false;
            }else{
                lastWidth = surfaceWidth;
                lastHeight = surfaceHeight;
                lastVideoWidth = pkt.header.width;
                lastVideoHeight = pkt.header.height;
                changed = true;
            }

            this.stateLock.lock();
            try{
                if(changed){
                    this.releaseDrawer();
                }
                // Checked again because surfaceDestroyed or setView may have cleared the view
                // between the two lock sections.
                if(this.surfaceView != null){
                    if(drawer == null){
                        // A new drawer is sized from this packet's video dimensions and the
                        // surface size captured above.
                        drawer = new MSDraw();
                        drawer.init(surfaceView,pkt.header.width,pkt.header.height,surfaceWidth,surfaceHeight);
                    }
                    if(drawer != null){
                        drawer.draw(pkt.body);
                    }
                    return true;
                }
                return false;
            } finally {
                this.stateLock.unlock();
            }

        }catch(Exception ex){
            ex.printStackTrace();
            return retValue;
        }
    }


    /**
     * Zeroing both clock pairs makes addFrame and isFrameDue reseed from their next frame.
     */
    public void reset(){
        wallStart = 0L;
        mediaStart = 0L;
        jitter = 0;
        firstFrame = false;
        lastWallTime = 0L;
        lastMediaTime = 0L;
        queueLock.lock();
        try{
            frameQueue.clear();
        }
        finally{
            queueLock.unlock();
        }
        if(levelMeter != null)
            levelMeter.clear();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int param1, int param2, int param3){
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
        this.stateLock.lock();
        try{
            if(this.surfaceView != null){
                this.surfaceView.setKeepScreenOn(true);
                // The fresh surface is blank, so dirty makes the next drawFrame repaint the status
                // text.
                this.dirty = true;
            }
        }
        finally{
            this.stateLock.unlock();
        }

    }


    /**
     * After this, drawFrame drops dequeued packets until setView attaches another view.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        this.stateLock.lock();
        try{
            if(this.surfaceView != null)
                this.surfaceView.setKeepScreenOn(false);
            if(this.holder != null)
                this.holder.removeCallback(this);
            this.surfaceView = null;
            this.holder = null;
        }
        finally{
            this.stateLock.unlock();
        }

    }
}
