/*
 * Holds the pass or fail outcome of one requirement together with the coloured line shown to the
 * player.
 */
package bramerel.minepay.gui;

/**
 * Result of checking a single requirement.
 */
final class RequirementResult {
    private final boolean met;
    private final String message;
    
    public RequirementResult(boolean met, String message) {
        this.met = met;
        this.message = message;
    }
    
    public final boolean isMet() {
        return met;
    }
    
    public final String getMessage() {
        return message;
    }
}
