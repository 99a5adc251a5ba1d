/*
 * One compiled email regex: a local part, @, labels that neither start nor end with a hyphen, and
 * a top label of two or more letters.
 */
package ai.solsavia.code;

import java.util.regex.Pattern;

/**
 * Patterns for checking user attributes.
 */
public final class ValidationPatterns {
    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");

    private ValidationPatterns() {
    }
}
