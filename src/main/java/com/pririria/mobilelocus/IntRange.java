/*
 * Inclusive integer range that starts empty, with min at Integer.MAX_VALUE and max at
 * Integer.MIN_VALUE, so callers must widen it before it is usable.
 */
package com.pririria.mobilelocus;

class IntRange {
    public int min = Integer.MAX_VALUE;
    public int max = Integer.MIN_VALUE;

    /**
     * Valid only when both bounds have moved from their start values and differ, so a one-point
     * range such as 5~5 counts as invalid.
     */
    public boolean isValid() {
        return this.min != this.max && this.min != Integer.MAX_VALUE && this.max != Integer.MIN_VALUE;
    }

    public boolean contains(int value) {
        return value >= this.min && value <= this.max;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IntRange) {
            IntRange other = (IntRange) obj;
            return other.max == this.max && other.min == this.min;
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        return this.isValid() + "," + this.min + "~" + this.max;
    }
}
