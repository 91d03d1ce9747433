// Shared part of the stand-ins for the Crystal range seekbar widgets (CrystalSeekbar, CrystalRangeSeekbar):
// a track with thumbs holding whole-number values between a minimum (default 0) and a maximum (default 100),
// which a layout may set with android:min and android:max (the library's min_value and max_value).
// The setters return the bar for chaining; apply() places the thumbs and reports their values, and
// dragging a thumb moves it and reports the new values.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

abstract class ThumbBar<T extends ThumbBar<T>> extends View {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float min = 0;
    private float max = 100;
    final float[] start;
    final long[] values;
    private int dragged = -1;

    ThumbBar(Context context, AttributeSet attrs, int thumbs) {
        super(context, attrs);
        if (attrs != null) {
            min = attrs.getAttributeIntValue(ANDROID, "min", 0);
            max = attrs.getAttributeIntValue(ANDROID, "max", 100);
        }
        radius = 10 * getResources().getDisplayMetrics().density;
        start = new float[thumbs];
        values = new long[thumbs];
        Arrays.fill(start, Float.NaN);
        place();
    }

    abstract void report();

    @SuppressWarnings("unchecked")
    T self() {
        return (T) this;
    }

    public T setMinValue(float value) {
        min = value;
        return self();
    }

    public T setMaxValue(float value) {
        max = value;
        return self();
    }

    public T setMinStartValue(float value) {
        start[0] = value;
        return self();
    }

    /** Places the thumbs at their start values (first thumb: min, last: max, when not set) and reports them. */
    public void apply() {
        place();
        report();
    }

    private void place() {
        for (int i = 0; i < values.length; i++) {
            float value = Float.isNaN(start[i]) ? (i == 0 ? min : max) : start[i];
            values[i] = Math.round(Math.max(min, Math.min(max, value)));
            if (i > 0) {
                values[i] = Math.max(values[i], values[i - 1]);
            }
        }
        invalidate();
    }

    private float x(long value) {
        float left = getPaddingLeft() + radius;
        float width = getWidth() - getPaddingRight() - radius - left;
        return left + (max > min ? (value - min) / (max - min) * width : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x(Math.round(min)), y, x(Math.round(max)), y, paint);
        paint.setColor(0xFF3F51B5);
        float from = values.length > 1 ? x(values[0]) : x(Math.round(min));
        canvas.drawLine(from, y, x(values[values.length - 1]), y, paint);
        for (long value : values) {
            canvas.drawCircle(x(value), y, radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * radius;
        if (!isEnabled() || width <= 0) {
            return false;
        }
        long value = Math.round(min + (event.getX() - getPaddingLeft() - radius) / width * (max - min));
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            dragged = 0;
            for (int i = 1; i < values.length; i++) {
                long distance = Math.abs(value - values[i]);
                long best = Math.abs(value - values[dragged]);
                if (distance < best || (distance == best && value >= values[i])) {
                    dragged = i;
                }
            }
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragged = -1;
            return true;
        } else if (action != MotionEvent.ACTION_MOVE || dragged < 0) {
            return false;
        }
        long low = dragged > 0 ? values[dragged - 1] : Math.round(min);
        long high = dragged < values.length - 1 ? values[dragged + 1] : Math.round(max);
        values[dragged] = Math.max(low, Math.min(high, value));
        invalidate();
        report();
        return true;
    }
}
