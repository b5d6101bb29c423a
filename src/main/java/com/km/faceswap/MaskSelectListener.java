package com.km.faceswap;

/**
 * Told which mask of the strip was picked.
 */
public interface MaskSelectListener {
    void onMaskSelected(int pos);
}
