/*
 * Keeps one pending chat prompt per player id in a concurrent map, which chat handling reads off
 * the main thread. Registering again replaces the earlier prompt, and get returns null when none
 * is waiting.
 */
package bramerel.minepay.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PendingInputs {
    private static final Map pending = new ConcurrentHashMap<>();

    public static void register(UUID playerUuid, PendingInput pendingInput) {
        pending.put(playerUuid, pendingInput);
    }

    public static PendingInput get(UUID playerUuid) {
        return (PendingInput) pending.get(playerUuid);
    }

    public static void unregister(UUID playerUuid) {
        pending.remove(playerUuid);
    }
}
