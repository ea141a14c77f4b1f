/*
 * Feeds every touch on the list to a GestureDetector. On a fling that is mostly horizontal and
 * passes both thresholds, the start point is mapped to a row and onSwipeRight or onSwipeLeft is
 * called. Both hooks do nothing here; a subclass overrides them.
 */
package me.busticket4.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Reports a horizontal fling over a list row with the row's adapter position. Taps and scrolls
 * are left to the list (onTouch returns false).
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * The distance is compared with the x gap between the down and up points, in pixels; the
     * velocity is in pixels per second. Example: a 120 px drag at 80 px/s fails on velocity.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;
    private final ListView list;

    public OnSwipeTouchListener(Context context, ListView list) {
        this.list = list;
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeRight(int pos) {
    }

    public void onSwipeLeft(int pos) {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the down event, so the detector goes on to report the fling.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                return false;
            }
            float diffX = e2.getX() - e1.getX();
            // Mostly vertical moves stay scrolls: dx 150 with dy 200 is rejected before either
            // threshold is checked.
            if (Math.abs(diffX) < Math.abs(e2.getY() - e1.getY()) || Math.abs(diffX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                return false;
            }
            // The down point is used, so the swiped row is the one where the finger started.
            int pos = list.pointToPosition((int) e1.getX(), (int) e1.getY());
            // Only data rows: not between rows, not the header or footer, not before an adapter.
            if (pos == AdapterView.INVALID_POSITION || list.getAdapter() == null || list.getAdapter().getItem(pos) == null) {
                return false;
            }
            if (diffX > 0) {
                onSwipeRight(pos);
            } else {
                onSwipeLeft(pos);
            }
            return true;
        }
    }
}
