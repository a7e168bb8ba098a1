/*
 * Combines the overall allowed flag with the per-requirement lines; hasMessages is false for an
 * item without requirements, whose list is empty.
 */
package bramerel.minepay.gui;

import java.util.List;

/**
 * Result of checking requirements.
 */
final class RequirementsResult {
    private final boolean allowed;
    private final List messages;
    
    public RequirementsResult(boolean allowed, List messages) {
        this.allowed = allowed;
        this.messages = messages;
    }
    
    public final boolean isAllowed() {
        return allowed;
    }
    
    public final List getMessages() {
        return messages;
    }
    
    public final boolean hasMessages() {
        return !messages.isEmpty();
    }
}
