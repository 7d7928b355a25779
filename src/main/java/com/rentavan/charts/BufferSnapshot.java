package com.rentavan.charts;

/**
 * Holds a float array and an int array, each in a {@link Property}.
 */
class BufferSnapshot {

    /** The integer values. */
    final Property<int[]> intBuffer;

    /** The float values. */
    final Property<float[]> floatBuffer;

    BufferSnapshot() {
        // Both properties start at the shared SeriesPainter default arrays.
        this.floatBuffer = new Property<float[]>(SeriesPainter.DEFAULT_FLOATS);
        this.intBuffer = new Property<int[]>(SeriesPainter.DEFAULT_INTS);
    }

    /** Creates a snapshot from the values of another snapshot. */
    BufferSnapshot(BufferSnapshot sourceBuffer) {
        this.floatBuffer = new Property<float[]>(SeriesPainter.DEFAULT_FLOATS);
        // Keeps the source's isSet flag. The value comes from copyOrDefault, which falls back to
        // the default arrays.
        floatBuffer.assign(
                new FloatArrayWrapper(sourceBuffer.getFloatValues()).copyOrDefault(SeriesPainter.DEFAULT_FLOATS),
                sourceBuffer.floatBuffer.isSet);
        this.intBuffer = new Property<int[]>(SeriesPainter.DEFAULT_INTS);
        // Handled the same way as the float buffer: the source's isSet flag is kept, with the
        // default int array as the fallback.
        intBuffer.assign(
                new IntArrayWrapper(sourceBuffer.getIntValues()).copyOrDefault(SeriesPainter.DEFAULT_INTS),
                sourceBuffer.intBuffer.isSet);
    }

    /** Getter for the integer buffer */
    int[] getIntValues() {
        return intBuffer.value;
    }

    /** Getter for the float buffer */
    float[] getFloatValues() {
        return floatBuffer.value;
    }
}
