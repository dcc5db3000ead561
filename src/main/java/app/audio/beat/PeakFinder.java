package app.audio.beat;

/**
 * Finds the strongest local maximum of magnitude in a window; peakIndex is its offset from the
 * window start, and 0 means the window holds none.
 */
final class PeakFinder {
    int peakIndex;
    int peakValue;

    final void findPeak(short[] data, int start, int window) {
        // Copies window + 1 samples, because the last offset is read only as a right neighbour.
        int[] values = new int[window + 1];
        for (int i = 0; i <= window; i++) {
            values[i] = data[start + i];
        }
        findPeak(values, 0, window);
    }

    /**
     * Offset 0 is never a peak: it only serves as the left neighbour of offset 1.
     */
    final void findPeak(int[] data, int start, int window) {
        peakIndex = 0;
        peakValue = 0;

        for (int i = 1; i < window; i++) {
            int value = Math.abs(data[start + i]);
            // The left test is strict and the right is not, so a flat top counts at its first
            // sample; a tie with an earlier peak keeps the earlier one.
            if (value > Math.abs(data[start + i - 1]) && value >= Math.abs(data[start + i + 1]) && value > peakValue) {
                peakIndex = i;
                peakValue = value;
            }
        }
    }
}
