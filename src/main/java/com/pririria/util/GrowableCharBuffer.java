/*
 * Append-only char buffer whose array at least doubles when it fills; toString returns only the
 * appended characters.
 */
package com.pririria.util;

public final class GrowableCharBuffer {
	private char[] buffer;
	private int size;

	public GrowableCharBuffer(int capacity) {
		if (capacity < 0) {
			throw new IllegalArgumentException("Buffer capacity may not be negative");
		}

		this.buffer = new char[capacity];
	}

	/**
	 * The new length is the larger of twice the old length and the needed size: a 10-char array
	 * receiving 15 more chars grows to max(20, 25) = 25. Only the first size chars are copied.
	 */
	private void grow(int capacity) {
		capacity = Math.max(buffer.length << 1, capacity);
		char[] next = new char[capacity];
		System.arraycopy(buffer, 0, next, 0, size);
		buffer = next;
	}

	/**
	 * Appends {@code count} characters of {@code cbuf} starting at {@code offset}; a null array is ignored.
	 */
    public void append(char[] cbuf, int offset, int count) {
    	if (cbuf == null) {
    		return;
    	}

    	// The (offset + count) < 0 test catches int overflow when both values are large.
    	if ((offset < 0) || (offset > cbuf.length) || (count < 0) ||
            ((offset + count) < 0) || ((offset + count) > cbuf.length)) {
    		throw new IndexOutOfBoundsException();
    	} else if (count == 0) {
    		return;
    	}

        final int capacity = size + count;

        if (capacity > buffer.length) {
        	grow(capacity);
        }

        System.arraycopy(cbuf, offset, buffer, size, count);
        size = capacity;
    }

	public String toString() {
		return new String(buffer, 0, size);
	}
}
