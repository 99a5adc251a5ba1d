package ai.solsavia.code;

/**
 * The position of a clicked item in its list, e.g. "3", or "1:2" for group 1, child 2.
 */
public class ViewPosition {
    /**
     * Set once; callers skip it when it is null or empty.
     */
    public final String value;

    public ViewPosition(String value) {
        this.value = value;
    }
}
