/*
 * A WebView that reports every scroll change to an optional callback and watches for fling
 * gestures only while the page is scrolled to the top. onScrollChanged keeps the vertical offset
 * that onTouchEvent checks before feeding events to the GestureDetector. A long, fast downward
 * fling shows the button passed to setBinLayout and hides it again after 2.5 seconds. Each
 * constructor creates the detector with the shared listener field.
 */
package com.belmeno.tinycast.functions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

public class CustomWebView extends WebView {
    public interface ScrollChangedCallback {
        void onScrolled(int x, int y);
    }

    /**
     * Vertical offset from the last scroll change; 0 means the page is at the top, and only then
     * are gestures detected.
     */
    private int yScrollPosition = 0;
    private ScrollChangedCallback mOnScrollChangedCallback;
    private GestureDetector gestureDetector;
    private ImageButton binImageButton;

    @SuppressWarnings("unused")
    public CustomWebView(Context context) {
        super(context);
        // The listener field initializer runs after super() and before this line, so
        // simpleOnGestureListener is already set here.
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    @SuppressWarnings("unused")
    public CustomWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    @SuppressWarnings("unused")
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // The callback sees the new offset before yScrollPosition is updated.
        if (mOnScrollChangedCallback != null) {
            mOnScrollChangedCallback.onScrolled(x, y);
        }
        yScrollPosition = y;
    }

    GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onDown(MotionEvent e) {
            // The return value does not matter here, because onTouchEvent ignores the detector's
            // result and always passes the event to the WebView.
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;

            // The detector can report a fling without a recorded down event, so a null start event
            // ends the check.
            if (e1 == null || e2 == null)
                return false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger movement wins, and it must pass 300 in both distance
                // and velocity; for example, diffX=-400, diffY=100 and velocityX=-500 is a left
                // swipe, while diffY=350 with velocityY=200 does nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 300 && Math.abs(velocityX) > 300) {
                        if (diffX > 0) {
                            swipeRight();
                        } else {
                            swipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 300 && Math.abs(velocityY) > 300) {
                        // Screen y grows downward, so a positive diffY is a downward fling, which
                        // reveals the bin button.
                        if (diffY > 0) {
                            showBinButton();
                        } else {
                            swipeUp();
                        }
                    }
                }
                // True whenever no exception occurred, even if no threshold was reached.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }

        private void swipeUp() {

        }
        private void swipeRight() {

        }

        private void swipeLeft() {

        }

        // Method to show the bin button
        private void showBinButton() {
            // The button must exist and be hidden, so flings while it is visible do not queue
            // extra hide timers.
            if (binImageButton != null && binImageButton.getVisibility() == View.GONE) {
                binImageButton.setVisibility(View.VISIBLE);
                // This Handler uses the looper of the calling thread; gesture callbacks arrive on
                // the UI thread, so the hide also runs there 2500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        binImageButton.setVisibility(View.GONE);
                    }
                }, 2500);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Gestures are checked only at the top of the page, so normal scrolling through content
        // does not trigger them; the WebView still receives every event below.
        if (yScrollPosition == 0) {
            gestureDetector.onTouchEvent(ev);
        }

        return super.onTouchEvent(ev);
    }

    /**
     * May be null or never set; showBinButton checks for null before using it.
     */
    public void setBinLayout(ImageButton binImageButton) {
        this.binImageButton = binImageButton;
    }

    @SuppressWarnings("unused")
    public void setOnScrollChangedCallback(final ScrollChangedCallback onScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback;
    }
}
