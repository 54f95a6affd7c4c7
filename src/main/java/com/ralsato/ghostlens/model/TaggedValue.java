package com.ralsato.ghostlens.model;

/**
 * A value with an int tag, e.g. an app event code and its payload.
 */
public class TaggedValue {
    public final int tag;
    public final Object value;

    public TaggedValue(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
