package ai.solsavia.code;

/**
 * Durations in seconds (ms / 1000) for the #duration property.
 */
public final class DurationCalculator {
    private DurationCalculator() {
    }

    /**
     * @param durationMillis elapsed time in ms
     * @return the duration in seconds, 0 when it is not positive
     */
    public static Float calculate(long durationMillis) {
        if (durationMillis <= 0L) {
            return 0F;
        }
        // Float division keeps the fraction, e.g. 1500 ms gives 1.5.
        return durationMillis / 1000F;
    }

    public static Float calculate(long startMillis, long endMillis) {
        // An end before the start gives a negative difference and so 0.
        return calculate(endMillis - startMillis);
    }
}
