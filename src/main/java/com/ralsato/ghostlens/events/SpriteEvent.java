package com.ralsato.ghostlens.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Posted on the event bus: type 1 carries the active sprite's state in extras, type 2 means no
 * sprite is active.
 */
public final class SpriteEvent {
    public final int type;
    public Map<String, Object> extras;

    public SpriteEvent(int type) {
        this.type = type;
    }

    public SpriteEvent putInt(String key, int value) {
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }
}
