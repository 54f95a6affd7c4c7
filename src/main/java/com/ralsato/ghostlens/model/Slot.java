/*
 * A numbered slot that starts with no frame, unlocked, with a count of zero and no label; the
 * public constructor ignores its byte argument.
 */
package com.ralsato.ghostlens.model;

import com.ralsato.ghostlens.data.source.BitmapSource;

public final class Slot {
    public int index;
    public BitmapSource frame;
    public boolean locked;
    public int count;
    public String label;

    private Slot(int index) {
        this.index = index;
        frame = null;
        locked = false;
        count = 0;
        label = null;
    }

    public Slot(int index, byte ignored) {
        this(index);
    }
}
