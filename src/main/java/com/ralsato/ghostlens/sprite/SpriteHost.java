package com.ralsato.ghostlens.sprite;

/**
 * Where the sprites live: post runs a task there. A View's own post fits it.
 */
public interface SpriteHost {
    boolean post(Runnable task);
}
