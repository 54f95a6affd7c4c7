package com.ralsato.ghostlens.sprite;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ralsato.ghostlens.controllers.TouchListener;
import com.ralsato.ghostlens.sprite.control.SpriteController;

/**
 * Something on the screen that takes touches. bounds is its rectangle and screenBounds the view's,
 * both in view pixels; controller edits the transform the sprite works on.
 */
public class Sprite {
    Rect bounds;
    Rect screenBounds;
    SpriteController controller;

    public Sprite hitTest(int x, int y) {
        return bounds.contains(x, y) ? this : null;
    }

    /**
     * A drag that started at (sx, sy) moved by (dx, dy) since the last call; the sprite follows it.
     */
    public void pan(float sx, float sy, float dx, float dy) {
        bounds.offset(Math.round(dx), Math.round(dy));
    }

    public void dispatchTouch(TouchListener listener, MotionEvent event) {
        listener.onTouch(this, event);
    }

    public void attachController(SpriteController controller) {
        this.controller = controller;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }
}
