/*
 * Pairs an integer tag with any object, passing both to the TaggedValue constructor.
 */
package com.ralsato.ghostlens.model;

public final class TaggedObject extends TaggedValue {
    public TaggedObject(int tag, Object value) {
        super(tag, value);
    }
}
