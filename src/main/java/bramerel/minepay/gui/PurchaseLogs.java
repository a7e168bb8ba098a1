/*
 * Holds one PurchaseLog per player id in a concurrent map. addEntry creates the log on first use.
 * The read methods return 0 for a player without a log instead of creating one. clear empties and
 * removes the log, so the next addEntry starts a new one, and getLog returns null before any entry
 * exists.
 */
package bramerel.minepay.gui;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchaseLogs {
    private static final Map logs = new ConcurrentHashMap<>();

    public static PurchaseLog getLog(UUID playerUuid) {
        return (PurchaseLog) logs.get(playerUuid);
    }

    public static void addEntry(UUID playerUuid, PurchaseEntry entry) {
        ((PurchaseLog) logs.computeIfAbsent(playerUuid, uuid -> new PurchaseLog())).add(entry);
    }

    public static double getTotal(UUID playerUuid) {
        PurchaseLog log;
        if ((log = (PurchaseLog) logs.get(playerUuid)) != null) {
            return log.getTotal();
        }
        return 0.0D;
    }

    public static double getTotalFor(UUID playerUuid, String couponCode) {
        PurchaseLog log;
        if ((log = (PurchaseLog) logs.get(playerUuid)) != null) {
            return log.getTotalFor(couponCode);
        }
        return 0.0D;
    }

    public static int getCount(UUID playerUuid) {
        PurchaseLog log;
        if ((log = (PurchaseLog) logs.get(playerUuid)) != null) {
            return log.getEntries().size();
        }
        return 0;
    }

    public static void clear(UUID playerUuid) {
        PurchaseLog log;
        if ((log = (PurchaseLog) logs.get(playerUuid)) != null) {
            log.clear();
        }
        logs.remove(playerUuid);
    }
}
