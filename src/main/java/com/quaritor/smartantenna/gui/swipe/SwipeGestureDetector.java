/*
 * Wraps Android's GestureDetector so that a fling becomes one up, down, left or right call on an
 * OnSwipeListener. The owner feeds touch events to the detector. The framework then calls onFling
 * with the starting DOWN, the final event and the release velocity, and the private listener
 * classifies the fling against fixed limits. Compared with SwipableLayout, those limits are
 * tighter on distance and also require a minimum speed. onFling never reports the fling as
 * handled, and the listener is the only state kept.
 */
package com.quaritor.smartantenna.gui.swipe;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeGestureDetector extends GestureDetector {
 
    final private static String TAG = "SmartAntenna_SwipeGestureDetector";
    
    public SwipeGestureDetector(Context context, OnSwipeListener listener) {
        super(context, new SwipeGestureListener(listener));
    }
    
    /**
     * Static, so it holds no reference to an outer instance.
     */
    private static class SwipeGestureListener extends SimpleOnGestureListener {
        
        /** if vertical swipe is detected only swipes below MAX_OFF_PATH will be detected */
        private static final float SWIPE_MAX_OFF_PATH = 100;
        /** swipes more than MIN_DISTANCE will be detected  */
        private static final float SWIPE_MIN_DISTANCE = 50;
        /** swipes more than SWIPE_THRESHOLD_VELOCITY will be detected  */
        private static final float SWIPE_THRESHOLD_VELOCITY = 50;

        private OnSwipeListener onSwipeListener;

        public SwipeGestureListener(OnSwipeListener onSwipeListener) {
            this.onSwipeListener = onSwipeListener;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            try {
                float deltaVx = Math.abs(velocityX);
                float deltaVy = Math.abs(velocityY);
                Log.d(TAG, "e1x=" + e1.getX() + " e2x=" + e2.getX());
                float deltaX = Math.abs(e1.getX() - e2.getX());
                float deltaY = Math.abs(e1.getY() - e2.getY());

                Log.d(TAG, "flinge detected: dx=" + deltaX + " dy=" + deltaY + " vx=" + deltaVx + " vy=" + deltaVy);

                // Reject swipes that stray too far from the main axis
                final boolean vertical = (deltaY > deltaX);
                if( vertical && (deltaX>SWIPE_MAX_OFF_PATH)) {
                    Log.v(TAG, "swipe vertical too large > " + SWIPE_MAX_OFF_PATH + " was " + deltaX );
                } else if( !vertical && (deltaY>SWIPE_MAX_OFF_PATH)) {
                    Log.v(TAG, "swipe horizontal too high > " + SWIPE_MAX_OFF_PATH + " was " + deltaY );
                } else {

                    // check velocity
                    float deltaV = vertical ? deltaVy : deltaVx;
                    if (deltaV < SWIPE_THRESHOLD_VELOCITY) {
                        Log.v(TAG, "swipe too slow < " + SWIPE_THRESHOLD_VELOCITY + " was " + deltaV );
                    } else {

                        // Example: e1 at (0,0), e2 at (-120,30) and velocityX -800 give dx 120 and
                        // dy 30, so the fling is horizontal; 30 stays within the 100 off-path
                        // limit, 800 passes 50 and 120 passes 50, and x fell, so onSwipeLeft
                        // fires.
                        float deltaD = vertical ? deltaY : deltaX;

                        // check minimmum distance
                        if ( deltaD < SWIPE_MIN_DISTANCE) {
                            Log.v(TAG, "swipe too short < " + SWIPE_MIN_DISTANCE + " was " + deltaD );
                        } else {
                            if (vertical) {
                                // check vertical direction 
                                if (e1.getY() - e2.getY() > 0) {
                                    Log.d(TAG, "swipe up");
                                    onSwipeListener.onSwipeUp();
                                } else {
                                    Log.d(TAG, "swipe down");
                                    onSwipeListener.onSwipeDown();
                                }
                            } else {
                                // check horizontal direction (left/right)
                                if (e1.getX() - e2.getX() > 0) {
                                    Log.d(TAG, "swipe left");
                                    onSwipeListener.onSwipeLeft();
                                } else {
                                    Log.d(TAG, "swipe right");
                                    onSwipeListener.onSwipeRight();
                                }                    
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while classifying, including one from a listener callback,
                // is printed and dropped, so touch handling continues.
                e.printStackTrace();
            }
            // Always false, which reports the fling as unhandled even when a callback ran.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.i(TAG, "onDown");
            // Returning true on DOWN marks the gesture as handled, so a view that returns the
            // detector's result from onTouchEvent keeps receiving the events that end in onFling.
            return true;
        }

    }
}
