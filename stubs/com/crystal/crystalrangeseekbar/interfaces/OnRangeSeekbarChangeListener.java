// Stand-in for the Crystal range seekbar two-thumb listener (com.crystal.crystalrangeseekbar.interfaces).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
