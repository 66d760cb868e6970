// Stand-in for brigadier's StringRange.
package com.mojang.brigadier.context;

public class StringRange {
    private final int start;

    /**
     * End is ignored here, unlike brigadier, which keeps it for getEnd.
     */
    public StringRange(int start, int end) {
        this.start = start;
    }

    public int getStart() {
        return start;
    }
}
