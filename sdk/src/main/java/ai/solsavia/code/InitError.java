package ai.solsavia.code;

/**
 * Why an SDK init failed: the HTTP code (or 1004 for a request that could not be made) and a
 * reason.
 */
public class InitError {
    public final int code;
    public final String reason;

    /**
     * Both fields are final, so an InitError never changes after it is built.
     */
    public InitError(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "InitError{code=" + code + ", reason='" + reason + "'}";
    }
}
