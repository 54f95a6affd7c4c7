package com.ralsato.ghostlens.sprite;

/**
 * A blend value of 0 to 255, the active sprite's alpha times 255.
 */
public interface BlendListener {
    int getBlendValue();
    void setBlendValue(int blend);
}
