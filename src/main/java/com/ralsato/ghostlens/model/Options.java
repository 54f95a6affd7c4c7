/*
 * Holds an integer type and a map of named values created only on the first put. putInt returns
 * this for chaining, and getInteger returns null for a missing map, a missing key or a non-Integer
 * value.
 */
package com.ralsato.ghostlens.model;

import java.util.HashMap;
import java.util.Map;

public final class Options {

    public Map<String, Object> values = null;
    public int type;

    public Options(int type) {
        this.type = type;
    }

    public final Options putInt(String key, int value) {
        if (values == null) {
            values = new HashMap<>();
        }
        values.put(key, value);
        return this;
    }

    public final Integer getInteger(String key) {
        Object object;
        if (this.values == null) {
            object = null;
        } else {
            object = values.get(key);
            object = (object == null || !(object instanceof Integer)) ? null : object;
        }
        return (Integer) object;
    }
}
