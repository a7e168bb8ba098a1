/*
 * Holds one SessionData per player UUID in a static concurrent map shared by every caller;
 * registering again for the same player replaces the earlier session.
 */
package bramerel.minepay.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SessionRegistry {

    private static final Map sessions = new ConcurrentHashMap();

    public static void register(UUID playerUuid, SessionData data) {
        sessions.put(playerUuid, data);
    }

    public static SessionData find(UUID playerUuid) {
        // Returns null when no session is registered for this player.
        return (SessionData) sessions.get(playerUuid);
    }

    public static void unregister(UUID playerUuid) {
        sessions.remove(playerUuid);
    }
}
