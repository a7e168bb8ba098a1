/*
 * Keeps one shop item context per player UUID in a static map, so a later click can find the item
 * chosen earlier. Storing again for the same player replaces the previous context.
 */
package bramerel.minepay.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ItemContextRegistry {
    private static final Map<UUID, ShopItemContext> contexts = new HashMap<>();

    public static void store(UUID playerId, ShopItemContext context) {
        contexts.put(playerId, context);
    }

    public static ShopItemContext find(UUID playerId) {
        return contexts.get(playerId);
    }

    public static void remove(UUID playerId) {
        contexts.remove(playerId);
    }
}
