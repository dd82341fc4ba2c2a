/*
 * Lets a text button be dragged by changing its translation, while still passing plain taps to the
 * normal click handling. ACTION_DOWN records the raw finger position and the current translation.
 * A move past the system touch slop switches to dragging, after which each move sets the
 * translation to the start plus the finger's offset, clamped to the parent. A drag is consumed on
 * release, so it does not also count as a click.
 */
package com.welrerio.wifi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A button that floats over the screen: it can be dragged anywhere within its parent, and a tap
 * that did not move it is a click.
 */
public class FloatButton extends AppCompatTextView {
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private float startTranslationX;
    private float startTranslationY;
    private boolean dragging;

    public FloatButton(Context context) {
        this(context, null);
    }

    public FloatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are needed because the view moves under the finger;
                // view-local coordinates would shift with every translation.
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startTranslationX = getTranslationX();
                startTranslationY = getTranslationY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    // Once dragging starts, the pending long press and the pressed state are
                    // dropped, so the drag is not also read as a press.
                    cancelLongPress();
                    setPressed(false);
                }
                if (dragging) {
                    moveWithinParent(startTranslationX + dx, startTranslationY + dy);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Returning here without calling super keeps the release that ends a drag from
                // firing a click.
                if (dragging) {
                    dragging = false;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void moveWithinParent(float translationX, float translationY) {
        View parent = (View) getParent();
        if (parent != null) {
            // Keeps the whole button inside the parent's bounds.
            translationX = Math.max(-getLeft(), Math.min(parent.getWidth() - getRight(), translationX));
            translationY = Math.max(-getTop(), Math.min(parent.getHeight() - getBottom(), translationY));
        }
        setTranslationX(translationX);
        setTranslationY(translationY);
    }
}
