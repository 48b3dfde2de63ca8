/*
 * Gesture listener that classifies flings into four swipe directions and forwards them to one
 * optional OnSwipeTouchListener. A view must pass its touch events to onTouchEvent, which feeds
 * the wrapped GestureDetector. That detector then calls back onDown and onFling on this same
 * object.
 */
package ru.melnonor.tracker;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

class OnSwipeTouch extends GestureDetector.SimpleOnGestureListener {
    private final GestureDetector gestureDetector;
    private static final int SWIPE_THRESHOLD = 10;
    private static final int SWIPE_VELOCITY_THRESHOLD = 10;

    private OnSwipeTouchListener listener = null;

    OnSwipeTouch(Context context) {
        // The detector is given this object as its listener, so its gesture callbacks land in the
        // overrides below.
        this.gestureDetector = new GestureDetector(context, this);
    }

    void subscribeListener( OnSwipeTouchListener listener ){
        this.listener = listener;
    }

    void unsubscribeListener(){
        listener = null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        // onSwipeRight
                        if(listener != null)
                            listener.onSwipeRight( );
                    } else {
                        // onSwipeLeft
                        if(listener != null)
                            listener.onSwipeLeft( );
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        // onSwipeBottom
                        if(listener != null)
                            listener.onSwipeBottom( );
                    } else {
                        // onSwipeTop
                        if(listener != null)
                            listener.onSwipeTop( );
                    }
                }
            }
            result = true;
        }
        catch (Exception exception) {
            // Any exception, such as one from a null start event, is printed and the fling is
            // reported as not handled.
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
}
