/*
 * Tracks the positions of up to two touch pointers across a gesture and, on each move, builds a
 * TouchState with each tracked pointer's position at the previous event and its position now. The
 * first/second fields carry those positions from one event to the next, and every event is still
 * passed to SurfaceView's own handling.
 */
package com.base.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.base.config.TouchState;

public class WHScreenShareView extends SurfaceView {

    TouchCallback callback = null;
    /**
     * Last known position of pointer index 0; the second* fields hold pointer index 1, and 0 marks
     * a cleared slot.
     */
    float firstX = 0;
    float firstY = 0;
    float secondX = 0;
    float secondY = 0;
    
    public WHScreenShareView(Context context) {
        super(context);
    }

    public WHScreenShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHScreenShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            firstX = event.getX();
            firstY = event.getY();
            break;
        case MotionEvent.ACTION_UP:
            firstX = 0;
            firstY = 0;
            secondX = 0;
            secondY = 0;
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            // Only going from one finger to two reloads both slots; a third finger leaves them
            // unchanged.
            if (pointerCount == 2) {
                firstX = event.getX(0);
                firstY = event.getY(0);
                secondX = event.getX(1);
                secondY = event.getY(1);
            }
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The count still includes the lifting pointer, so 2 means one finger remains; if
            // index 0 lifts, the remaining finger becomes index 0, so its position moves into the
            // first slot.
            if (pointerCount == 2) {
                int firstPointIndex = event.getActionIndex();
                if (firstPointIndex == 0) {
                    firstX = secondX;
                    firstY = secondY;
                } else if (firstPointIndex == 1) {
                    secondX = 0;
                    secondY = 0;
                }    
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Each segment runs from the stored position to the current one, then the end is
            // stored: down at (100,200) and a move to (110,205) gives that segment, and the next
            // move starts at (110,205).
            if (pointerCount == 1) {
                TouchState touch = new TouchState();
                touch.startX0 = firstX;
                touch.startY0 = firstY;
                touch.endX0 = event.getX(0);
                touch.endY0 = event.getY(0);
                touch.isPinch = false;
                firstX = touch.endX0;
                firstY = touch.endY0;
            } else if (pointerCount == 2) {
                TouchState touch = new TouchState();
                touch.startX0 = firstX;
                touch.startY0 = firstY;
                touch.startX1 = secondX;
                touch.startY1 = secondY;
                touch.endX0 = event.getX(0);
                touch.endY0 = event.getY(0);
                touch.endX1 = event.getX(1);
                touch.endY1 = event.getY(1);
                touch.isPinch = true;
                
                firstX = touch.endX0;
                firstY = touch.endY0;
                secondX = touch.endX1;
                secondY = touch.endY1;
            }
            break;
        }
        
        // Android sends the gesture's later events to this view only if the base class consumed
        // ACTION_DOWN.
        return super.onTouchEvent(event);
    }
    
    public void setCallBack(TouchCallback cb) {
        this.callback = cb;
    }
}
