/*
 * Decodes and draws one shared screen. decodeFrame feeds encoded data to a decoder whose onFrame
 * callback passes each decoded frame to renderFrame, and the manager's worker calls redraw, which
 * repaints the last frame with null input. renderFrame rotates the frame by 90 into yuvBuffer and
 * draws it through MSDrawScale at the current offset and scale, applying at most one queued
 * gesture per call. stateLock guards view, holder, flags, frame and scaler; queueLock guards the
 * gesture queue; decoderLock guards the decoder reference. open must run before anything decodes,
 * and release tears it all down.
 */
package com.renvanix;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.base.config.Packet;
import com.base.config.TouchState;
import com.base.customview.TouchCallback;
import com.base.customview.WHScreenShareView;
import com.base.surface.LogFacade;
import com.base.surface.SurfaceDrawer;
import com.norvira.FrameCallback;
import com.norvira.H264Decoder;
import com.norvira.ImageConvert;
import com.norvira.MSDrawScale;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class ShareDisplay implements SurfaceHolder.Callback, TouchCallback, FrameCallback
{
    private H264Decoder decoder = null;
    private ReentrantLock decoderLock = new ReentrantLock();

    /**
     * Holds width*height*3/2 bytes for the current frame size and is reallocated only when the
     * layout is set up again.
     */
    private byte[] yuvBuffer;
    /**
     * Size from the last key-frame header; 0 until the first key frame, which only records it.
     */
    private short videoWidth = 0;
    private short videoHeight = 0;

    private ImageConvert imageConverter = null;

    private WHScreenShareView view = null;
    private SurfaceHolder holder = null;
    private ReentrantLock stateLock = new ReentrantLock();

    /**
     * Set when a new view is bound, forcing renderFrame to recompute the fit on its next draw.
     */
    private boolean layoutDirty = false;
    private boolean shareEnabled = false;
    /**
     * Set on binding a view or enabling sharing; the next render shows the waiting text if no
     * frame exists yet or forces a draw otherwise, then clears it.
     */
    private boolean waitingForData = false;
    private MSDrawScale drawScaler = null;

    /**
     * View and frame sizes that the current base scale and offsets were computed for; any change
     * triggers setup again.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
	private int lastVideoHeight = 0;
	private int lastVideoWidth = 0;

    /**
     * Fit-to-view scale, never above 1, with offsets that centre the scaled frame.
     */
    private float baseScale = 1.0f;
    private int baseOffsetX = 0;
    private int baseOffsetY = 0;

    /**
     * User zoom on top of baseScale; gestures keep it between 1 and 3/baseScale so the total scale
     * stays at most 3. offsetX and offsetY place the zoomed frame's top-left corner in the view.
     */
    private float zoom = 1.0f ;
    private int offsetX = 0;
    private int offsetY = 0;

    private ReentrantLock queueLock = new ReentrantLock();
    private LinkedList pointQueue = new LinkedList();

    /**
     * Last decoded packet, kept so redraw can repaint it; gestures are queued only while it is
     * set.
     */
    private Packet frame = null;

    public ShareDisplay()
    {
        imageConverter = new ImageConvert();
    }

    /**
     * Called with a new frame from the decoder, or with null from redraw() to draw the last
     * frame. Returns true when it drew or while sharing is disabled. Returns false when nothing
     * changed or the input cannot be drawn. A gesture is dequeued before any early return, so it
     * is consumed even when nothing is drawn.
     */
    private boolean renderFrame(Packet recv)
    {
        try
        {
            boolean shouldRender = false;
            TouchState pt = pollPoint();

            int wsurfaceView;
            int hsurfaceView;
            boolean wasLayoutDirty;
            int iFrameWidth;
            int iFrameHeight;
            int bodyLength;

            stateLock.lock();
            try
            {
                if (null != recv)
                {
                    frame = recv;
                    shouldRender = true;
                }

                if (null == view)
                {
                    return false;
                }

                if (waitingForData) 
                {
                    if (null == frame)
                    {
                        SurfaceDrawer.drawText("等待桌面共享数据 ", view);
                    }
                    else
                    {
                        shouldRender = true;
                    }

                    waitingForData = false;
                }

                wsurfaceView = view.getWidth();
                hsurfaceView = view.getHeight();

                if (!shareEnabled)
                {
                    // Returning true makes the worker count the pass as busy, so while sharing is
                    // disabled it keeps polling without the 3 ms sleep.
                    return true;
                }

                if (null == frame) //没有数据
                {
                    return false;
                }

                shouldRender = shouldRender || null != pt;
                if (!shouldRender) //是否有变化
                {
                    return false;
                }

                // Read and cleared under the lock, so one render consumes each layout change.
                wasLayoutDirty = layoutDirty;
                layoutDirty = false;

                // Swapped on purpose: frame width is read from header.height and height from header.width.
                iFrameWidth = frame.header.height;
                iFrameHeight = frame.header.width;
                bodyLength = (null == frame.body) ? 0 : frame.body.length;
            }
            finally
            {
                stateLock.unlock();
            }

            // Everything up to the drawing step runs without stateLock, using the sizes copied
            // above; an unmeasured view or an empty frame draws nothing.
            if (0 == wsurfaceView || 0 == hsurfaceView || iFrameHeight <= 0 || iFrameWidth <= 0)
            {
                return false;
            }

            // I420 takes 1.5 bytes per pixel, e.g. 1280x720 needs 1,382,400 bytes; the product is
            // taken as a long so a large header cannot overflow, and a shorter body is skipped.
            long yuvSize = (long) iFrameHeight * iFrameWidth * 3 / 2;
            if (yuvSize > bodyLength)
            {
                return false;
            }

            boolean needSetup = wasLayoutDirty
                    || lastWidth != wsurfaceView
                    || lastHeight != hsurfaceView
					|| lastVideoHeight != iFrameHeight
					|| lastVideoWidth != iFrameWidth;

			if(needSetup) 
			{
                lastWidth = wsurfaceView;
                lastHeight = hsurfaceView;
				lastVideoHeight = iFrameHeight;
				lastVideoWidth = iFrameWidth;

                // Rounds the view up to a multiple of 4, e.g. 1081 becomes 1084.
                int alignedWidth = (wsurfaceView + 3) / 4 * 4;
                int alignedHeight = (hsurfaceView + 3) / 4 * 4;
                // fit the frame into the view keeping its aspect ratio, never upscaling
                float fx = (float) alignedWidth / iFrameWidth;
                float fy = (float) alignedHeight / iFrameHeight;
				// The smaller ratio is used so both sides fit: a 1280x720 frame in a 1080x1920
				// view gives fx 0.84375 and fy 2.67, so baseScale is 0.84375, the scaled frame is
				// 1080x607, and offsets are 0 and 656.
				if(fx >= fy)
				{
					if(fy > 1) fy = 1; 
					baseScale = fy;
					
					int wZoom = Float.valueOf(iFrameWidth*fy).intValue();
					int hZoom = Float.valueOf(iFrameHeight*fy).intValue();
					baseOffsetX = (alignedWidth-wZoom)/2; 
					baseOffsetY = (alignedHeight-hZoom)/2;										
				}
				else
				{
					if(fx > 1) fx = 1;
					baseScale = fx;
					
					int wZoom = Float.valueOf(iFrameWidth*fx).intValue();
					int hZoom = Float.valueOf(iFrameHeight*fx).intValue();
					baseOffsetX = (alignedWidth-wZoom)/2; 
					baseOffsetY = (alignedHeight-hZoom)/2;	
				}

                // Any setup resets the user's zoom and pan to the fitted view; the scaler is
                // rebuilt further down.
                offsetX = baseOffsetX;
                offsetY = baseOffsetY;
                zoom = 1;

                yuvBuffer = new byte[(int) yuvSize]; //分配YUVbuffer
            }

            // drawRect is the view area the frame covers at the current zoom, clipped to the view;
            // gestures that start outside it are ignored.
            if (null != pt)
            {
				int wZoom = Float.valueOf(iFrameWidth*baseScale*zoom).intValue();
				int hZoom = Float.valueOf(iFrameHeight*baseScale*zoom).intValue();
				
                Rect drawRect = new Rect();
                drawRect.top = offsetY;
                drawRect.bottom = offsetY+hZoom;
                drawRect.left = offsetX;
                drawRect.right = offsetX+wZoom;

                if (drawRect.top < 0) drawRect.top = 0;
                if (drawRect.bottom > hsurfaceView) drawRect.bottom = hsurfaceView;
                if (drawRect.left < 0) drawRect.left = 0;
                if (drawRect.right > wsurfaceView) drawRect.right = wsurfaceView;

				Log.e("SreenShareDisplay","drawRect.top="+drawRect.top+",drawRect.bottom="+drawRect.bottom+",drawRect.left="+drawRect.left+",drawRect.right="+drawRect.right+",wDrawYUV="+wZoom+",hDrawYUV="+hZoom);
				
                if (pt.isPinch)
                {// 缩放
                	int iCenterStartX = 0;
					int iCenterStartY = 0;
					
					// A touch zooms around the touched point, and a pinch zooms around the
					// midpoint of the two starting fingers.
					if(pt.isTouch){
						iCenterStartX = Float.valueOf(pt.startX0).intValue();
						iCenterStartY = Float.valueOf(pt.startY0).intValue();
					}else{
						iCenterStartX = Float.valueOf((pt.startX0+pt.startX1)/2).intValue();
						iCenterStartY = Float.valueOf((pt.startY0+pt.startY1)/2).intValue();
					}						

					Log.e("SreenShareDisplay","mStartx0="+pt.startX0+",mStarty0="+pt.startY0+",mEndx0="+pt.endX0+",mEndy0="+pt.endY0+",mStartx1="+pt.startX1+",mStarty1="+pt.startY1+",mEndx1="+pt.endX1+",mEndy1="+pt.endY1+",iCenterStartX="+iCenterStartX+",iCenterStartY="+iCenterStartY);	
                    if(drawRect.contains(iCenterStartX,iCenterStartY))
                    {
						float fnewScale = 0;
						
						// A touch toggles: from zoom 1 it asks for 1.8, otherwise 1/zoom brings
						// zoom back to 1. A pinch uses the ratio of finger distances, e.g. 100 px
						// apart growing to 150 px gives 1.5.
						if(pt.isTouch)
						{
							if(zoom==1)
								fnewScale = (float)1.8;
							else
								fnewScale = (float)1.0/zoom;
						}else{
							float scrlen0 =(float) Math.pow((Math.abs(pt.startX1 - pt.startX0) * (Math.abs((pt.startX1 - pt.startX0)))
														+ (Math.abs((pt.startY1 - pt.startY0)) * Math.abs((pt.startY1 - pt.startY0)))), 0.5);
							
							float newscrlen = (float)Math.pow((Math.abs(pt.endX1 - pt.endX0) * (Math.abs((pt.endX1 - pt.endX0)))
													+ (Math.abs((pt.endY1 - pt.endY0)) * Math.abs((pt.endY1 - pt.endY0)))),0.5);
							
							fnewScale = Double.valueOf(newscrlen).floatValue()/Double.valueOf(scrlen0).floatValue();
						}					

						Log.e("SreenShareDisplay","mfScale="+zoom+",fnewScale="+fnewScale+",iCenterStartX="+iCenterStartX+",iCenterStartY"+iCenterStartY);
					
                        // Growing past total scale 3, or shrinking at zoom 1 or less, leaves zoom
                        // and offsets unchanged.
                        if((zoom*baseScale) > 3 && (fnewScale >= 1))
                        {
                        	fnewScale = (float)0;
                        } 
						else if((zoom <= 1) && (fnewScale <= 1))
						{
							fnewScale = (float)0;	
						}else
                        {
                        	float oldScale = zoom; 
                        	zoom = zoom * fnewScale;
                       
                        	// After clamping, fnewScale becomes the factor actually applied so the
                        	// offsets follow zoom; e.g. baseScale 0.5, zoom 4 and factor 2 would
                        	// give 8, so zoom becomes 6 and the factor 1.5.
                        	if (zoom < 1)
                        	{
                        		zoom = 1;
                        		fnewScale = 1/oldScale;                            	
                        	}else if((zoom*baseScale) > 3)
                        	{
                        		zoom = 3/baseScale;                           
                        		fnewScale = 3/oldScale/baseScale;                            	
                        	}

                        	// Keeps the zoom centre fixed on screen by scaling its distance from
                        	// the frame edge, e.g. centre 500, offset 100 and factor 2 give 500 -
                        	// 800 = -300.
                        	int miScaledx =  iCenterStartX - Float.valueOf((iCenterStartX-(offsetX))*fnewScale).intValue();
                        	int miScaledy =  iCenterStartY - Float.valueOf((iCenterStartY-(offsetY))*fnewScale).intValue();

							int wZoom1 = Float.valueOf(iFrameWidth*baseScale*zoom).intValue();
							int hZoom1 = Float.valueOf(iFrameHeight*baseScale*zoom).intValue();
							
							offsetX = miScaledx;
							// A frame no wider than the view is centred; a wider one is clamped so
							// no gap shows at either side. The vertical axis below follows the
							// same rule.
							if(wZoom1 <= wsurfaceView)
							{
								offsetX = (wsurfaceView - wZoom1)/2;
							}
							else if(miScaledx > 0)
							{
								offsetX = 0;
							}
							else if(miScaledx+wZoom1 < wsurfaceView)
							{
								offsetX = wsurfaceView-wZoom1;
							}
			
							offsetY = miScaledy;
							if(hZoom1 <= hsurfaceView)
							{
								offsetY = (hsurfaceView - hZoom1)/2;
							}
							else if(miScaledy > 0)
							{
								offsetY = 0;
							}
							else if(miScaledy+hZoom1 <hsurfaceView)
							{
								offsetY = hsurfaceView-hZoom1;
							}
                        }
                    }
                }
                else
                {// 移动
                	int startx = Float.valueOf(pt.startX0).intValue();
                	int starty = Float.valueOf(pt.startY0).intValue();

                    if(drawRect.contains(startx,starty))
                    {
						Log.e("SreenShareDisplay","mStartx0="+pt.startX0+",mStarty0="+pt.startY0+",mEndx0="+pt.endX0+",mEndy0="+pt.endY0);
						
						// Panning moves only an axis on which the zoomed frame is larger than the
						// view, and keeps the offset between minus the excess and 0, e.g. a
						// 1500-wide frame in a 1000-wide view stays within -500 to 0.
						if(wZoom > wsurfaceView)
						{
							int deltaX = Float.valueOf(pt.endX0-pt.startX0).intValue();
							int miScaledx = offsetX + deltaX;
	
							if(miScaledx < -(wZoom - wsurfaceView))
							{
								miScaledx = -(wZoom - wsurfaceView);
							}
							else if(miScaledx > 0)
							{
								miScaledx = 0;
							}
							offsetX = miScaledx;
						}

					
						if(hZoom > hsurfaceView)
						{
							int deltaY = Float.valueOf(pt.endY0-pt.startY0).intValue();
							int miScaledy =  offsetY +deltaY;
							
							if(miScaledy < -(hZoom - hsurfaceView))
							{
								miScaledy = -(hZoom - hsurfaceView);
							}
							else if(miScaledy > 0)
							{
								miScaledy = 0;
							}
							offsetY = miScaledy;
						}
                    }
                }

                Log.e("SreenShareDisplay","miScaledx="+offsetX+",miScaledy="+offsetY+",scale="+baseScale*zoom);
            }

            stateLock.lock();
            try
            {
                // The scaler is initialised with the view and frame sizes, so a setup has to
                // rebuild it.
                if (needSetup)
                {
                    releaseScaler();
                }

                // The view may have been dropped by surfaceDestroyed or bindView while the lock
                // was released.
                if (null == view)
                {
                    return false;
                }

                if (null == drawScaler)
                {
                    drawScaler = new MSDrawScale();
                    drawScaler.init(view, iFrameWidth, iFrameHeight, wsurfaceView, hsurfaceView);
                }
                if (null == drawScaler)
                {
                    return false;
                }

                imageConverter.I420Rotate(frame.body,yuvBuffer,iFrameWidth,iFrameHeight,90);
                drawScaler.draw(yuvBuffer, offsetX, offsetY, baseScale * zoom);
                return true;
            }
            finally
            {
                stateLock.unlock();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Both callers hold stateLock. A null view or activity unbinds, while a different view
     * rebinds: the surface callback moves to the new holder, the scaler and queued gestures are
     * dropped, and the layout is marked dirty and waiting for data. Binding the same view again
     * changes nothing.
     */
    private void bindView(String strurl,Activity activity, SurfaceView view)
    {
        if (null == view || null == activity)
        {
            if (null != holder)
                holder.removeCallback(this);
            
            holder = null;
            this.view = null;
            releaseScaler();
            clearPoints();
        }
        else if (this.view != view)
        {
            if (null != holder)
                holder.removeCallback(this);

            releaseScaler();
            clearPoints();
            this.view = (WHScreenShareView)view;

            if (null != this.view)
            {
                holder = view.getHolder();
                if (null != holder)
                {
                    holder.addCallback(this);
                }
            }
            layoutDirty = true;
            waitingForData = true;
        }
    }

    private void clearPoints()
    {
        queueLock.lock();
        try
        {
            pointQueue.clear();
        }
        finally
        {
            queueLock.unlock();
        }
    }

    /**
     * Creates a decoder only when none exists and registers this object for decoded frames, so
     * repeated open calls keep one decoder.
     */
    private void startDecoder()
    {
        decoderLock.lock();
        try
        {
            if (null == decoder)
            {
                decoder = new H264Decoder();
                decoder.setCallback(this);
                decoder.start();
            }
        }
        finally
        {
            decoderLock.unlock();
        }
    }

    /**
     * The field is set to null even when no decoder existed.
     */
    private void releaseDecoder()
    {
        decoderLock.lock();
        try
        {
            if (null != decoder)
            {
                decoder.setCallback(null);
                decoder.release();
            }
            decoder = null;
        }
        finally
        {
            decoderLock.unlock();
        }
    }

    /**
     * Reads the reference under decoderLock; decodeFrame then uses it outside the lock.
     */
    private H264Decoder getDecoder()
    {
        decoderLock.lock();
        try
        {
            return decoder;
        }
        finally
        {
            decoderLock.unlock();
        }
    }

    private void releaseScaler()
    {
        if (null != drawScaler)
        {
            drawScaler.release();
            drawScaler = null;
        }
    }

    /**
     * Returns the oldest queued gesture, or null when none is waiting.
     */
    private TouchState pollPoint()
    {
        queueLock.lock();
        try
        {
            if (pointQueue.size() <= 0)
            {
                return null;
            }
            return (TouchState)pointQueue.removeFirst();
        }
        finally
        {
            queueLock.unlock();
        }
    }

    public int open()
    {
        startDecoder();
        return 0;
    }

    /**
     * Queues a one-finger pan from start to end, but only while a frame and a view exist; returns
     * 0 either way.
     */
    public int addPoint(float sx, float sy, float ex, float ey)
    {
        if (null != frame && null != view)
        {
            TouchState pt = new TouchState();

            pt.startX0 = sx;
            pt.startY0 = sy;
            pt.endX0 = ex;
            pt.endY0 = ey;
            pt.isPinch = false;

            queueLock.lock();
            try
            {
                pointQueue.add(pt);
            }
            finally
            {
                queueLock.unlock();
            }
        }
        return 0;
    }

    /**
     * Queues a two-finger pinch given by the start and end of finger 0 and finger 1.
     */
    public int addLine(float sx0, float sy0, float ex0, float ey0, float sx1, float sy1, float ex1, float ey1)
    {
        if (null != frame && null != view)
        {
            TouchState pt = new TouchState();

            pt.startX0 = sx0;
            pt.startY0 = sy0;
            pt.endX0 = ex0;
            pt.endY0 = ey0;
            pt.startX1 = sx1;
            pt.startY1 = sy1;
            pt.endX1 = ex1;
            pt.endY1 = ey1;
            pt.isPinch = true;

            queueLock.lock();
            try
            {
                pointQueue.add(pt);
            }
            finally
            {
                queueLock.unlock();
            }
        }
        return 0;
    }

	/**
	 * Marked as both pinch and touch, so renderFrame treats it as a zoom toggle centred on x, y.
	 */
	public int addTouch(int x,int y)
	{
		if (null != frame && null != view)
		{
			TouchState pt = new TouchState();

			pt.startX0 = x;
			pt.startY0 = y;
			pt.isPinch = true;
			pt.isTouch = true;

			queueLock.lock();
			try
			{
			  pointQueue.add(pt);
			}
			finally
			{
				queueLock.unlock();
			}
		}
		return 0;
	}

    @Override
    public int onFrame(int index, long key, Packet packet)
    {
        // Draws each decoded packet at once; the render result is discarded.
        renderFrame(packet);
        return 0;
    }

    /**
     * Enabling also sets waitingForData, so the next render shows the waiting text or forces a
     * redraw of the stored frame; while disabled, renderFrame returns before drawing.
     */
    public int setReady(boolean enabled)
    {   //控制播放时候是否使能
        stateLock.lock();
        try
        {
            shareEnabled = enabled;

            if (enabled)
            {
                waitingForData = true;
            }
        }
        finally
        {
            stateLock.unlock();
        }
        return 0;
    }

    /**
     * Only key-frame headers update the stored size, and the first one only records it. Frames
     * are dropped while no decoder exists, and exceptions are printed and swallowed.
     */
    public int decodeFrame(byte[] body, int length, int index, long key, ShareFrameHeader header)
    {
		try
		{
	        if (header.keyFrame)
	        {
	            // restart the decoder when the frame size changes
	            if(0!=videoWidth && 0!=videoHeight && (videoWidth!=header.width||videoHeight!=header.height))
	            {
	                releaseDecoder();
	                startDecoder();
	            }
                videoWidth=header.width;
                videoHeight=header.height;
	        }

	        // Each frame is queued and then decoded in turn.
	        H264Decoder decoder = getDecoder();
	        if (null != decoder)
	        {
	            decoder.putFrame(body,length,index,key, header);
	            decoder.decode();
	        }
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
    }

    /**
     * Binds under stateLock, so it cannot interleave with the locked sections of a render.
     */
    public void attachView(String strurl, Activity activity, SurfaceView view)
    {
        stateLock.lock();
        try
        {
            this.bindView(strurl,activity,view);
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Releases the decoder first, then unbinds the view and drops the stored frame, so later
     * gesture calls queue nothing; the gesture queue is cleared last.
     */
    public void release()
    {
        releaseDecoder();

        stateLock.lock();
        try
        {
            bindView("",null,null);
            frame = null;
        }
        catch (Exception ex)
        {
            LogFacade.log(4, 
            			104,
                            "screensharedisplay",
                            "release:"+ex.getMessage());
        }
        finally
        {
            stateLock.unlock();
        }

        clearPoints();
    }

    /**
     * Called by the worker when no frame is queued; draws only if a gesture or pending state calls
     * for it.
     */
    public boolean redraw()
    {
        return renderFrame(null);
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/**
	 * Keeps the screen on while a bound view's surface exists.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
    {
        stateLock.lock();
        try
        {
            if (null != view)
            {
                view.setKeepScreenOn(true);
            }
        }
        finally
        {
            stateLock.unlock();
        }    }

    /**
     * Unbinds completely, so nothing draws until attachView is called again; unlike bindView, it
     * leaves queued gestures and waitingForData as they are.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        stateLock.lock();
        try
        {
            if (null != view)
            {
                view.setKeepScreenOn(false);
            }

            if (null != this.holder)
            {
                this.holder.removeCallback(this);
            }

            view = null;
            this.holder = null;
            releaseScaler();
        }
        finally
        {
            stateLock.unlock();
        }     }
	
}
