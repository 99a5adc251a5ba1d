package ai.solsavia.code

/**
 * In-app enter / exit animation, parsed from the server's codes 0..5.
 */
enum class AnimationType {
    NONE, SLIDE_UP, SLIDE_DOWN, SLIDE_LEFT, SLIDE_RIGHT, FADE
}
