/*
 * Turns a drag across this layout and its children into one swipe event on an OnSwipeListener,
 * limited to the axis set by the XML direction attribute. onInterceptTouchEvent records the start
 * point on DOWN and leaves the gesture to the children until the finger has moved more than 20
 * pixels; from then on the layout's own touch listener receives the events. Each move past that
 * distance reports progress through onMoveProgress, and UP passes start and end points to
 * onMoveFinished, which fires one of the four swipe callbacks or else onSwipeCancelled.
 * startSwipingPoint is the shared state: it is set on DOWN and cleared on UP or CANCEL.
 */
package com.quaritor.smartantenna.gui.swipe;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class SwipableLayout extends RelativeLayout {

    public static final String TAG = "SmartAntenna_SwipableLayout";

    /** if vertical swipe is detected only swipes below MAX_OFF_PATH will be detected */
    private static final float SWIPE_MAX_OFF_PATH = 200;
    /** swipes more than MIN_DISTANCE will be detected  */
    private static final float SWIPE_MIN_DISTANCE = 200;

    /**
     * Which axes a finished swipe may be classified on; with Both, onMoveFinished picks whichever
     * of dx and dy is larger.
     */
    private enum Direction {
        Both,
        Vertical,
        Horizontal;
    }
    
    private Direction direction;
    /**
     * Where the current gesture went down, in this layout's coordinates; onTouchUp ignores an UP
     * while this is null, so a gesture is classified at most once.
     */
    private PointF startSwipingPoint;
    private OnSwipeListener onSwipeListener;
    
    public SwipableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Get the attribute values
        String directionValue = attrs.getAttributeValue("http://schemas.android.com/apk/lib/com.quaritor.smartantenna.gui.swipe", "direction");
        if (directionValue == null) {
            directionValue = Direction.Both.name();
        }
        // Capitalizing the first letter lets lower-case XML values such as vertical match the
        // constant Vertical; a value matching no constant makes valueOf throw
        // IllegalArgumentException, so the layout cannot be inflated.
        directionValue = Character.toUpperCase(directionValue.charAt(0)) + directionValue.substring(1);
        direction = Direction.valueOf(directionValue);
        Log.d(TAG, "swipe direction: " + direction);
        
        // Handles touch events that reach this layout itself; only DOWN is consumed
        setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                
                int action = MotionEventCompat.getActionMasked(event);
                // Reached only for events no child consumed, including the rest of a gesture after
                // interception; returning true on DOWN makes the framework keep sending this view
                // the following MOVE and UP.
                if (action == MotionEvent.ACTION_MOVE ) {
                    
                    // The result is ignored because the layout already owns the gesture; it
                    // matters only in onInterceptTouchEvent.
                    onTouchMove( event);
                } else if (action == MotionEvent.ACTION_UP ) {
                    ret = onTouchUp( event );
                } else if (action == MotionEvent.ACTION_DOWN) {
                    ret = true;
                }
                return ret;
            }
        });
        
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent event) {
        boolean intercept = false;
        
        int action = MotionEventCompat.getActionMasked(event);
        switch(action) {
            
            case MotionEvent.ACTION_DOWN:
                Log.v(TAG, "touch down" );
                // DOWN is not intercepted, so children still receive taps; the point is kept so
                // later moves can measure how far the finger went.
                startSwipingPoint = new PointF(event.getX(), event.getY());
                intercept = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Returning true takes the gesture from the child once the finger is more than 20
                // pixels away; the child then gets CANCEL and later events go to the touch
                // listener.
                intercept =  onTouchMove( event );
                break;
                
            case MotionEvent.ACTION_CANCEL:
                // The listener is told and the start point is dropped, so a late UP does nothing.
                onSwipeCancelled();
                intercept=false;
                break;

            case MotionEvent.ACTION_UP:
                intercept= onTouchUp( event );
                break;
                
            default:
                intercept = false;
        }
        
        return intercept;
    }
    
    private boolean onTouchMove(MotionEvent event) {
        
        // Movement of 20 pixels or less is treated as jitter, so a tap on a child is not taken
        // over.
        final int swipeOffset = 20;
        boolean swipe = false;
        
        Log.v(TAG, "move intercepted! ");
        PointF moved = new PointF(event.getX(), event.getY());
        if( distance( moved, startSwipingPoint ) > swipeOffset ) {
            onMoveProgress( event );
            swipe = true;
        }
        
        return swipe;
    }
    
    
    private void onSwipeCancelled() {
        Log.i(TAG, "swipe cancelled");
        startSwipingPoint = null;
        onSwipeListener.onSwipeCancelled();
    }

    /**
     * Straight-line distance in pixels; for (0,0) and (30,40) it returns 50.
     */
    private double distance(PointF startPoint, PointF endPoint) {
        return Math.abs( Math.sqrt( Math.pow((startPoint.x - endPoint.x), 2) + Math.pow((startPoint.y - endPoint.y),2)) );
    }

    private boolean onTouchUp(MotionEvent event ) {
        
        final double minMoveThreshold = 80;
        if( startSwipingPoint != null ) {
            PointF startPoint = startSwipingPoint;
            PointF endPoint = new PointF(event.getX(), event.getY());
            // Cleared before classifying, so any later UP without a new DOWN is ignored.
            startSwipingPoint = null;

            Log.i(TAG, "touch up - moved from " + startPoint + " to " + endPoint);
            // A release within 80 pixels of the start is reported as cancelled without reaching
            // the stricter limits in onMoveFinished.
            if( distance( startPoint, endPoint) > minMoveThreshold ) {
                if( onMoveFinished(startPoint, endPoint) ) {

                } else {
                    onSwipeCancelled();
                }
            } else {
                onSwipeCancelled();
            }

        }
        
        // Always false, so an UP is never intercepted here and children still receive it.
        return false;
    }


    /**
     * Must be set before a gesture moves past 20 pixels or ends, since every callback path calls
     * the listener without a null check.
     */
    public void setOnSwipeListener( OnSwipeListener listener ) {
        this.onSwipeListener = listener;
    }
    
    private void onMoveProgress(MotionEvent event) {
        PointF point = new PointF(event.getX(), event.getY());
        // Reports straight-line distance from the start rather than distance along one axis, so a
        // diagonal drag also increases the value.
        onSwipeListener.onMoveProgress( distance(startSwipingPoint, point) );
    }
    
    private boolean onMoveFinished(PointF startPoint, PointF endPoint) {

        boolean detected = false;

        float dx = Math.abs( startPoint.x  - endPoint.x );
        float dy = Math.abs( startPoint.y - endPoint.y );
        // Vertical and Horizontal fix the axis; with Both the larger movement wins, and a tie
        // counts as horizontal.
        final boolean vertical = (direction ==  Direction.Vertical || ((direction == Direction.Both) && (dy > dx)));
 
        Log.d(TAG, "flinge detected: dx=" + dx + " dy=" + dy);
        
        // Reject swipes that stray too far from the main axis
        if( vertical && (dx>SWIPE_MAX_OFF_PATH)) {
            Log.v(TAG, "swipe vertical too large > " + SWIPE_MAX_OFF_PATH + " was " + dx );
        } else if( !vertical && (dy>SWIPE_MAX_OFF_PATH)) {
            Log.v(TAG, "swipe horizontal too high > " + SWIPE_MAX_OFF_PATH + " was " + dy );
        } else {

            // Example with Both: start (100,500) and end (150,200) give dx 50 and dy 300, so the
            // swipe is vertical; 50 stays within the 200 off-path limit, 300 reaches 200, and y
            // fell, so onSwipeUp fires.
            float sizeOfSwipe = vertical ? dy : dx;
            
            // check minimmum distance
            if ( sizeOfSwipe < SWIPE_MIN_DISTANCE) {
                Log.v(TAG, "swipe too short < " + SWIPE_MIN_DISTANCE + " was " + sizeOfSwipe );
            } else {
                if (vertical) {
                    // check vertical direction 
                    if (startPoint.y - endPoint.y > 0) {
                        // Screen y grows downward, so a smaller end y means the finger moved up.
                        Log.d(TAG, "swipe up");
                        onSwipeListener.onSwipeUp();
                    } else {
                        Log.d(TAG, "swipe down");
                        onSwipeListener.onSwipeDown();
                    }
                } else {
                    // check horizontal direction (left/right)
                    if (startPoint.x - endPoint.x > 0) {
                        Log.d(TAG, "swipe left");
                        onSwipeListener.onSwipeLeft();
                    } else {
                        Log.d(TAG, "swipe right");
                        onSwipeListener.onSwipeRight();
                    }                    
                }
                
                detected = true;
            }
        }

        // True only when a swipe callback ran; false makes onTouchUp report a cancel instead.
        return detected;
    }

}
