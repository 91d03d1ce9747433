// Stand-in for the Crystal range seekbar two-thumb widget
// (com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;

public class CrystalRangeSeekbar extends ThumbBar<CrystalRangeSeekbar> {
    private OnRangeSeekbarChangeListener listener;

    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 2);
    }

    public CrystalRangeSeekbar setMaxStartValue(float value) {
        start[1] = value;
        return this;
    }

    /**
     * The library's setter calls a newly set listener at once with the current values; this stub
     * only reports them on apply() or a drag.
     */
    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    void report() {
        if (listener != null) {
            listener.valueChanged(values[0], values[1]);
        }
    }
}
