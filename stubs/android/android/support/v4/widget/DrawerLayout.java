package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the support library's DrawerLayout: it holds the content and a left drawer (the
 * child with layout_gravity start), which starts closed. h(view) opens it, i(view) closes it,
 * j(view) tells whether it is open, and a swipe from the left edge opens it.
 */
public class DrawerLayout extends FrameLayout {
    private float swipeStartX = -1;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer();
        if (drawer != null)
            drawer.setVisibility(GONE);
    }

    private View findDrawer() {
        for (int i = 0; i < getChildCount(); i++) {
            int gravity = ((LayoutParams) getChildAt(i).getLayoutParams()).gravity;
            if (gravity != -1 && (Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.LEFT) == Gravity.LEFT)
                return getChildAt(i);
        }
        return null;
    }

    public void h(View drawer) {
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
    }

    public void i(View drawer) {
        drawer.setVisibility(GONE);
    }

    public boolean j(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float edge = 20 * getResources().getDisplayMetrics().density;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swipeStartX = ev.getX() <= edge ? ev.getX() : -1;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && swipeStartX >= 0 && ev.getX() - swipeStartX > 2 * edge) {
            swipeStartX = -1;
            View drawer = findDrawer();
            if (drawer != null)
                h(drawer);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
