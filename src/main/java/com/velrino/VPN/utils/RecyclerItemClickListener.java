/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks. onInterceptTouchEvent
 * records the child view under each event and its adapter position, then feeds the event to
 * gestureDetector, whose GestureListener reports that child to itemClickListener. The event itself
 * is never consumed. gestureDetector and itemClickListener are public fields that must be set
 * before touches arrive.
 */
package com.velrino.VPN.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
    public OnItemClickListener itemClickListener;
    public GestureDetector gestureDetector;
    public View childView;
    public int childPosition;

    public RecyclerItemClickListener() {

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongPress(View view, int position);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector go on to recognise taps and long presses.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (childView != null) {
                itemClickListener.onItemLongPress(childView, childPosition);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (childView != null) {
                itemClickListener.onItemClick(childView, childPosition);
            }
            return true;
        }

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // With no child under the touch, childView is null and the gesture callbacks do nothing.
        childView = rv.findChildViewUnder(e.getX(), e.getY());
        childPosition = rv.getChildAdapterPosition(childView);
        gestureDetector.onTouchEvent(e);
        // Returning false leaves the event to the RecyclerView, so its normal touch handling such
        // as scrolling goes on.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
