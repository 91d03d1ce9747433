// Stand-in for the Crystal range seekbar one-thumb widget (com.crystal.crystalrangeseekbar.widgets.CrystalSeekbar).
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.crystal.crystalrangeseekbar.interfaces.OnSeekbarChangeListener;

public class CrystalSeekbar extends ThumbBar<CrystalSeekbar> {
    private OnSeekbarChangeListener listener;

    public CrystalSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs, 1);
    }

    /**
     * The library's setter calls a newly set listener at once with the current value; this stub
     * only reports it on apply() or a drag.
     */
    public void setOnSeekbarChangeListener(OnSeekbarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    void report() {
        if (listener != null) {
            listener.valueChanged(values[0]);
        }
    }
}
