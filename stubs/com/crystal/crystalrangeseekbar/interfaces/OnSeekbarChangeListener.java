// Stand-in for the Crystal range seekbar one-thumb listener (com.crystal.crystalrangeseekbar.interfaces).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnSeekbarChangeListener {
    void valueChanged(Number value);
}
