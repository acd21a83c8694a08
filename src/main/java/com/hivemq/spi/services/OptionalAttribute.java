package com.hivemq.spi.services;

import javax.annotation.Nullable;

/**
 * The answer to a conditional write: the value it replaced (null when there was none or nothing
 * was written) and whether it wrote.
 */
public class OptionalAttribute {

    /**
     * The caller's array is kept as given, without a copy. Later changes to it show through
     * getValue.
     */
    private final byte[] value;
    private final boolean replaced;

    public OptionalAttribute(@Nullable final byte[] value, final boolean replaced) {
        this.value = value;
        this.replaced = replaced;
    }

    @Nullable
    public byte[] getValue() {
        return value;
    }

    public boolean isReplaced() {
        return replaced;
    }
}
