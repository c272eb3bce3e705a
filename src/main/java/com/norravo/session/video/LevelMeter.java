/*
 * Draws a horizontal level bar on a SurfaceView for its VideoRender. Levels arrive from any thread
 * through pushLevel into a FIFO guarded by stateLock. VideoRender.drawFrame calls drawLevel on
 * each render pass, which takes one entry and decides whether to repaint the bar. setSurface and
 * the holder callbacks swap the target view and holder under drawLock. drawLevel holds the same
 * lock while it paints, so the surface cannot be detached mid-draw.
 */
package com.norravo.session.video;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

class LevelMeter implements SurfaceHolder.Callback{
    final VideoRender owner;
    /**
     * Guards only the levels queue, so pushLevel never waits for a canvas draw held under
     * drawLock.
     */
    private ReentrantLock stateLock;
    private ReentrantLock drawLock;
    private SurfaceView surface;
    private SurfaceHolder holder;
    /**
     * Integer levels in arrival order. drawLevel removes one per call whether or not a redraw
     * follows, so levels that arrive between throttled redraws are dropped.
     */
    private LinkedList levels;
    private long lastDrawTime;
    private long lastLevelTime;
    /**
     * Starts at -1 so the first quiet redraw still paints the blank bar once. After that, a 0 here
     * suppresses repeated blank redraws.
     */
    private int lastLevel;


    LevelMeter(VideoRender vr){
        owner = vr;
        stateLock = new ReentrantLock();
        drawLock = new ReentrantLock();
        surface = null;
        holder = null;
        levels = new LinkedList();
        lastDrawTime = System.currentTimeMillis();
        lastLevelTime = System.currentTimeMillis();
        lastLevel = -1;
    }

    public void clear(){
        stateLock.lock();
        try{
            levels.clear();
        }finally{
            stateLock.unlock();
        }
    }

    public void pushLevel(int level){
        stateLock.lock();
        try{
            levels.add(Integer.valueOf(level));
        }finally{
            stateLock.unlock();
        }
    }

    public void setSurface(SurfaceView surfaceView){
        drawLock.lock();
        try {
        if(surfaceView == null){
            if(holder != null)
                    holder.removeCallback(this);
                surface = null;
                holder = null;
                return;
            }
            // Registering the same view again is skipped, so the callback is never added twice.
            if(surface != surfaceView){
                if(holder != null)
                    holder.removeCallback(this);
                surface = surfaceView;
                if(surface != null){
                    holder = surface.getHolder();
                    if(holder != null)
                        holder.addCallback(this);
                }
            }
        }finally{
            drawLock.unlock();
        }

    }

    /**
     * Returns true once a redraw passes the timing checks while a surface is set, and false when
     * it paints nothing.
     */
    public boolean drawLevel(){
        int level;

        stateLock.lock();
        try {
            if(levels.size() > 0){
                level = (Integer) levels.removeFirst();
            }else{
                level = 0;
            }
        } finally {
            stateLock.unlock();
        }

        long nowTime = System.currentTimeMillis();

        // Only positive levels restart the one-second silence timer; zero or negative levels leave
        // it running.
        if(level > 0){
            lastLevelTime = nowTime;
        }

        // redraw after a second of silence, or at most every 200ms while there is a level
        if(nowTime - lastLevelTime >= 1000L || (level != 0 && nowTime - lastDrawTime >= 200L)){
            // The previous and current levels are both 0, so the black strip already on screen is
            // left alone.
            if(lastLevel == 0 && level == 0){
                return false;
            }
            lastLevel = level;
            lastDrawTime = nowTime;
            float width = 0.00001F;
            if(level > 0){
                // Fraction of full scale. For example, 16384 gives about 0.5, so on an
                // 800-pixel-wide surface the bar ends near x=400.
                width = (float)level / 32767F;
            }
            Path path = null;
            Paint paint = null;
            drawLock.lock();

            try {
                // setSurface(null) or surfaceDestroyed cleared the surface, so nothing is painted
                // until a new view is set.
                if(surface == null){
                    return false;
                }

                if(level > 0){
                    float endX = surface.getWidth() * width;
                    Shader shader = new LinearGradient(
                            0.0F, 0.0F, 5.0F,surface.getWidth(),
                            new int[] { Color.GREEN, Color.YELLOW, Color.RED},
                         null, android.graphics.Shader.TileMode.CLAMP);
                    Matrix matrix = new Matrix();
                    matrix.setRotate(270F);
                    shader.setLocalMatrix(matrix);
                    // A 5-pixel stroke along the top edge from x=0 to the scaled end. It is dashed
                    // 10 on and 3 off and coloured by the green-yellow-red gradient turned by the
                    // rotation matrix.
                    path = new Path();
                    path.moveTo(0.0F, 1.0F);
                    path.lineTo(Math.round(endX), 1.0F);
                    PathEffect pathEffect = new DashPathEffect(new float[]{
                            10F, 3F
                    }, 0.0F);
                    paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5F);
                    paint.setPathEffect(pathEffect);
                    paint.setAntiAlias(true);
                    paint.setShader(shader);
                }

                if(holder != null){
                    Canvas canvas = holder.lockCanvas();
                    try {
                        if(canvas != null){
                            // Clearing to black first erases the previous bar, so a zero level
                            // leaves an empty strip.
                            canvas.drawColor(Color.BLACK);
                            if(level > 0 && path != null && paint != null){
                                canvas.drawPath(path, paint);
                            }
                        }
                    } finally {
                        if(canvas != null){
                            holder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                return true;
            } finally {
                drawLock.unlock();
            }
        }else{
            return false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int param1, int width, int height){

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder){
        drawLock.lock();
        try {
            if(surface != null)
                surface.setKeepScreenOn(true);
        } finally {
            drawLock.unlock();
        }
    }

    /**
     * Detaches this callback and drops the view, so later drawLevel calls return false until
     * setSurface supplies a new one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder){
        drawLock.lock();
        try {
            if(surface != null){
                surface.setKeepScreenOn(false);
            }
            if(this.holder != null){
                this.holder.removeCallback(this);
            }

            surface = null;
            this.holder = null;
        } finally {
            drawLock.unlock();
        }
    }
}
