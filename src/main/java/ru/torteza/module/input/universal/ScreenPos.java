/*
 * Immutable pairing of a screen sequence with an index into it, with a toString that prints both.
 */
package ru.torteza.module.input.universal;

import ru.torteza.input.model.field.ScreenSequence;

public class ScreenPos {
    private final ScreenSequence sequence;
    /**
     * The index is not checked against the sequence's length.
     */
    private final int index;

    public ScreenPos(ScreenSequence sequence, int index) {
        this.sequence = sequence;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public ScreenSequence getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        return "ScreenPos{" +
                "sequence=" + sequence +
                ", index=" + index +
                '}';
    }
}
