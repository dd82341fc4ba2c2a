package com.welrerio.wifi.view.WheelView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel. The selected item sits in the middle between two divider lines, with
 * offset items shown above and below it. Dragging scrolls the items; on release the wheel rests on
 * the item nearest the middle and, if it changed, reports its index. With cycling on, the list
 * wraps around; with it off, the wheel stops at the first and last items.
 */
public class WheelView extends View {
    private final List<WheelItem> items = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnItemSelectListener onItemSelectListener;
    private DividerConfig dividerConfig = new DividerConfig();
    private int offset = 1;
    private int selectedIndex = 0;
    private int textColorNormal = Color.GRAY;
    private int textColorFocus = Color.BLACK;
    private boolean cycleDisable = false;
    /**
     * How far the items are dragged up from their resting place, in pixels.
     */
    private float scrollOffset = 0f;
    private float lastTouchY;
    private int indexAtTouchDown;

    public interface OnItemSelectListener {
        void onSelected(int index);
    }

    /**
     * The look of the two lines around the selected item.
     */
    public static class DividerConfig {
        private int color = 0xFFCCCCCC;

        public DividerConfig setColor(int color) {
            this.color = color;
            return this;
        }

        public int getColor() {
            return color;
        }
    }

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        setTextSize(16);
    }

    /**
     * Shows the entries in list order. The selection is kept where it can be, else moved to the
     * last entry.
     */
    public void setItems(List<? extends WheelItem> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        selectedIndex = items.isEmpty() ? 0 : Math.min(selectedIndex, items.size() - 1);
        scrollOffset = 0f;
        requestLayout();
        invalidate();
    }

    /**
     * How many items are shown above and below the selected one.
     */
    public void setOffset(int offset) {
        this.offset = Math.max(0, offset);
        requestLayout();
        invalidate();
    }

    /**
     * In sp.
     */
    public void setTextSize(float size) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    public void setCycleDisable(boolean cycleDisable) {
        this.cycleDisable = cycleDisable;
        invalidate();
    }

    public void setDividerConfig(DividerConfig config) {
        this.dividerConfig = config == null ? new DividerConfig() : config;
        invalidate();
    }

    /**
     * The colours of the other items and of the selected one.
     */
    public void setTextColor(int normalColor, int focusColor) {
        this.textColorNormal = normalColor;
        this.textColorFocus = focusColor;
        invalidate();
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.onItemSelectListener = listener;
    }

    /**
     * Moves the wheel to the index, kept within the list, without reporting it.
     */
    public void setSelectedIndex(int index) {
        if (items.isEmpty()) {
            selectedIndex = 0;
        } else {
            selectedIndex = Math.max(0, Math.min(items.size() - 1, index));
        }
        scrollOffset = 0f;
        invalidate();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    private float itemHeight() {
        return textPaint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(itemHeight() * (offset * 2 + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float centerY = getHeight() / 2f;
        dividerPaint.setColor(dividerConfig.getColor());
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, dividerPaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, dividerPaint);
        if (items.isEmpty()) {
            return;
        }
        float textCenter = (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = -offset - 1; i <= offset + 1; i++) {
            int index = selectedIndex + i;
            if (!cycleDisable) {
                index = ((index % items.size()) + items.size()) % items.size();
            } else if (index < 0 || index >= items.size()) {
                continue;
            }
            float y = centerY + i * itemHeight - scrollOffset;
            float distance = Math.abs(y - centerY) / itemHeight;
            textPaint.setColor(distance < 0.5f ? textColorFocus : textColorNormal);
            // Items fade out towards the edges of the wheel.
            textPaint.setAlpha((int) (255 * Math.max(0.2f, 1f - distance / (offset + 1))));
            String name = items.get(index).getName();
            canvas.drawText(name == null ? "" : name, getWidth() / 2f, y - textCenter, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchY = event.getY();
                indexAtTouchDown = selectedIndex;
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollBy(lastTouchY - event.getY());
                lastTouchY = event.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                scrollBy(lastTouchY - event.getY());
                // Rests on the item nearest the middle.
                scrollOffset = 0f;
                invalidate();
                if (selectedIndex != indexAtTouchDown && onItemSelectListener != null) {
                    onItemSelectListener.onSelected(selectedIndex);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Drags the items up by dy pixels (down for a negative dy), moving the selection each time an
     * item crosses the middle.
     */
    private void scrollBy(float dy) {
        float itemHeight = itemHeight();
        scrollOffset += dy;
        while (scrollOffset > itemHeight / 2) {
            if (selectedIndex < items.size() - 1) {
                selectedIndex++;
            } else if (!cycleDisable) {
                selectedIndex = 0;
            } else {
                scrollOffset = Math.min(scrollOffset, itemHeight / 2);
                break;
            }
            scrollOffset -= itemHeight;
        }
        while (scrollOffset < -itemHeight / 2) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else if (!cycleDisable) {
                selectedIndex = items.size() - 1;
            } else {
                scrollOffset = Math.max(scrollOffset, -itemHeight / 2);
                break;
            }
            scrollOffset += itemHeight;
        }
    }
}
