package utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose pages change only from code. Touch is ignored, and page scrolls use a fixed
 * duration.
 */
public class NoneSwipableViewPager extends ViewPager {
    public NoneSwipableViewPager(Context context) {
        super(context);
        setMyScroller(false);
    }

    public NoneSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMyScroller(false);
    }

    /**
     * Puts a FixedSpeedScroller into the ViewPager field named "mScroller" by reflection. If that field is
     * missing or cannot be set, the exception is printed and the pager keeps its current scroller.
     */
    private void setMyScroller(boolean animated) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            if (animated) {
                scroller.set(this, new FixedSpeedScroller(getContext(), animated));
            } else {
                scroller.set(this, new FixedSpeedScroller(getContext()));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false for every touch means a drag never starts.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Never allow swiping to switch between pages
        return false;
    }

    /**
     * Switches between the 350 ms animated page change and the instant one.
     */
    public void setScrollAnimation(boolean animated) {
        setMyScroller(animated);
    }

    public class FixedSpeedScroller extends Scroller {
        private boolean animated = false;

        public FixedSpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        public FixedSpeedScroller(Context context, boolean animated) {
            super(context, new DecelerateInterpolator());
            this.animated = animated;
        }

        /**
         * A duration of 0 makes page changes jump without animation. Animated mode takes
         * 350 ms instead.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, this.animated ? 350 : 0);
        }
    }
}
