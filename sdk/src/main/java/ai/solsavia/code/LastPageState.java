package ai.solsavia.code;

/**
 * The URL of the page that started last; the next page reports it as its #referrer.
 */
public class LastPageState {
    /**
     * Volatile so that a URL written on one thread is seen by readers on other threads.
     */
    public static volatile String lastPageUrl;
}
