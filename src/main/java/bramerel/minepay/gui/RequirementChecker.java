/*
 * Decides whether a player may buy an item by evaluating each entry of the item's "requirements"
 * list. Each entry names a placeholder, resolved through PlaceholderParser, plus one comparison:
 * equals, not_equals, contains, greater_than or less_than. The first of those keys present, in
 * that order, is the one used. Every entry yields a coloured status line, and the overall result
 * is allowed only when all entries pass.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Handles checking item purchase requirements.
 */
public final class RequirementChecker {
    
    /**
     * Checks if a player meets all requirements for an item
     */
    public static RequirementsResult checkRequirements(Player player, Map config) {
        // An item with no "requirements" key is allowed, with an empty message list.
        if (!config.containsKey("requirements")) {
            return new RequirementsResult(true, new ArrayList());
        }
        
        List requirements = (List) config.get("requirements");
        List messages = new ArrayList();
        boolean allMet = true;
        
        // Checking continues after a failure, so the player sees a line for every requirement.
        for (int i = 0, size = requirements.size(); i < size; i++) {
            Map req = (Map) requirements.get(i);
            RequirementResult result = checkRequirement(player, req);
            messages.add(result.getMessage());
            if (!result.isMet()) {
                allMet = false;
            }
        }
        
        return new RequirementsResult(allMet, messages);
    }
    
    /**
     * Checks a single requirement
     */
    private static RequirementResult checkRequirement(Player player, Map req) {
        // Each entry needs a "placeholder" string; without one this is null and the startsWith
        // call below throws NullPointerException.
        String placeholder = (String) req.get("placeholder");
        String failMessage = (String) req.getOrDefault("fail_message", "Requirement not met");
        
        // Only add % markers if not already present
        String fullPlaceholder = placeholder.startsWith("%") && placeholder.endsWith("%") ? 
            placeholder : "%" + placeholder + "%";
        String value = PlaceholderParser.applyExternalPlaceholders(player, fullPlaceholder);
        
        DebugLog.debugf("Requirement check - Placeholder: %s, Result: %s", fullPlaceholder, value);
        
        // If PlaceholderAPI is not available or placeholder didn't parse
        if (!PlaceholderParser.isPlaceholderApiEnabled()) {
            // LuckPerms primary group placeholders fall back to "default"
            if (placeholder.contains("luckperms_primary_group") || 
                fullPlaceholder.contains("luckperms_primary_group")) {
                value = "default"; // Fallback for testing
                DebugLog.debug("PlaceholderAPI not available, using test value: " + value);
            } else {
                return new RequirementResult(false, 
                    ColorUtil.colorize("&c✗ " + failMessage + " &7(PlaceholderAPI not installed)"));
            }
        } else if (value.equals(fullPlaceholder)) {
            return new RequirementResult(false, 
                ColorUtil.colorize("&c✗ " + failMessage + " &7(Placeholder '" + placeholder + "' not found)"));
        }
        
        boolean met;
        String requirement;
        
        if (req.containsKey("equals")) {
            String expected = String.valueOf(req.get("equals")).trim();
            // The equals and not_equals checks compare trimmed text while ignoring case, so "VIP "
            // matches "vip".
            met = expected.equalsIgnoreCase(value.trim());
            requirement = "Need: " + expected;
        } else if (req.containsKey("not_equals")) {
            String expected = String.valueOf(req.get("not_equals")).trim();
            met = !expected.equalsIgnoreCase(value.trim());
            requirement = "Must not be: " + expected;
        } else if (req.containsKey("contains")) {
            String expected = String.valueOf(req.get("contains"));
            // The contains check ignores case but does not trim either side.
            met = value.toLowerCase().contains(expected.toLowerCase());
            requirement = "Must contain: " + expected;
        } else if (req.containsKey("greater_than")) {
            try {
                // Both sides must parse as doubles; for example, value "12" against greater_than
                // 10 passes, while "12 levels" fails with the invalid-number note.
                double actual = Double.parseDouble(value);
                double expected = Double.parseDouble(String.valueOf(req.get("greater_than")));
                met = actual > expected;
                requirement = "Need > " + expected;
            } catch (NumberFormatException e) {
                return new RequirementResult(false, 
                    ColorUtil.colorize("&c✗ " + failMessage + " &7(Invalid number comparison)"));
            }
        } else if (req.containsKey("less_than")) {
            try {
                double actual = Double.parseDouble(value);
                double expected = Double.parseDouble(String.valueOf(req.get("less_than")));
                met = actual < expected;
                requirement = "Need < " + expected;
            } catch (NumberFormatException e) {
                return new RequirementResult(false, 
                    ColorUtil.colorize("&c✗ " + failMessage + " &7(Invalid number comparison)"));
            }
        } else {
            return new RequirementResult(false, 
                ColorUtil.colorize("&c✗ " + failMessage + " &7(Invalid requirement: missing comparison type)"));
        }
        
        // Strip % markers for display
        String displayPlaceholder = placeholder.startsWith("%") && placeholder.endsWith("%") ? 
            placeholder.substring(1, placeholder.length() - 1) : placeholder;
        
        // A passing line shows the placeholder and its value; a failing line shows fail_message,
        // the expected condition and the actual value.
        if (met) {
            return new RequirementResult(true, 
                ColorUtil.colorize("&a✓ " + displayPlaceholder + ": " + value));
        } else {
            return new RequirementResult(false, 
                ColorUtil.colorize("&c✗ " + failMessage + " &7(" + requirement + ", Have: " + value + ")"));
        }
    }
}
