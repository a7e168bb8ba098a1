/*
 * Per-player store of variable choices, keyed by player id and then variable name, so selecting
 * again for a variable replaces the earlier choice. getAll returns the player's own inner map when
 * one exists, or a fresh empty map otherwise. getTotalPrice sums the prices of every choice stored
 * for the player.
 */
package bramerel.minepay.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SelectionRegistry {
    private static final Map selections = new HashMap<>();

    public static void select(UUID playerUuid, String variableName, String optionValue,
                              int optionPrice) {
        ((Map) selections.computeIfAbsent(playerUuid, uuid -> new HashMap<>()))
                  .put(variableName, new Selection(variableName, optionValue, optionPrice));
    }

    public static Selection get(UUID playerUuid, String variableName) {
        Map playerSelections;
        if ((playerSelections = (Map) selections.get(playerUuid)) != null) {
            return (Selection) playerSelections.get(variableName);
        }
        return null;
    }

    public static Map getAll(UUID playerUuid) {
        return (Map) selections.getOrDefault(playerUuid, new HashMap<>());
    }

    public static boolean isSelected(UUID playerUuid, String variableName) {
        Map playerSelections;
        if ((playerSelections = (Map) selections.get(playerUuid)) != null
                && playerSelections.containsKey(variableName)) {
            return true;
        }
        return false;
    }

    /**
     * For example, choices priced 5 and 3 give 8, and a player with no choices gives 0.
     */
    public static int getTotalPrice(UUID playerUuid) {
        Map playerSelections;
        if ((playerSelections = (Map) selections.get(playerUuid)) != null
                && !playerSelections.isEmpty()) {
            return playerSelections.values().stream().mapToInt(s -> ((Selection) s).price).sum();
        }
        return 0;
    }

    public static void clear(UUID playerUuid) {
        selections.remove(playerUuid);
    }
}
