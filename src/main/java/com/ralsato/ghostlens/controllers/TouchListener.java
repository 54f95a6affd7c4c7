package com.ralsato.ghostlens.controllers;

import android.view.MotionEvent;

import com.ralsato.ghostlens.sprite.Sprite;

/**
 * Receives the touches a sprite dispatches; returns whether the touch was used.
 */
public interface TouchListener {
    boolean onTouch(Sprite sprite, MotionEvent event);
}
