/*
 * Looks up a player's linked Discord ID through DiscordSRV using reflection alone, so this code
 * compiles and loads without DiscordSRV on the classpath. hookDiscordSrv must run first: it stores
 * the DiscordSRV instance and an enabled flag in static state, and getDiscordId returns null until
 * that has succeeded.
 */
package bramerel.minepay.gui;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DiscordHook
{
  private static boolean discordEnabled = false;
  private static Object discordPlugin = null;

  public static void hookDiscordSrv() {
    Plugin discordSrv = Bukkit.getPluginManager().getPlugin("DiscordSRV");
    if (discordSrv != null && discordSrv.isEnabled()) {
      try {
        Class<?> discordClass = Class.forName("github.scarsz.discordsrv.DiscordSRV");
        Method getPluginMethod = discordClass.getMethod("getPlugin");
        // The static getPlugin method is invoked with a null receiver, and the returned instance
        // is kept for every later lookup.
        discordPlugin = getPluginMethod.invoke(null);
        discordEnabled = true;
        DebugLog.info("DiscordSRV integration enabled");
      } catch (Exception e) {
        DebugLog.info("DiscordSRV found but API unavailable: " + e.getMessage());
        discordEnabled = false;
      }
    } else {
      DebugLog.debug("DiscordSRV not found - Discord ID auto-detection disabled");
      discordEnabled = false;
    }
  }

  public static boolean isDiscordHooked() {
    return discordEnabled;
  }

  public static String getDiscordId(Player player) {
    // Returns null instead of throwing in several cases: the hook is off, no link manager exists,
    // the player has no linked account, or any reflective call fails.
    if (!discordEnabled || discordPlugin == null) {
      return null;
    }

    try {
      Class<?> discordSrvClass = discordPlugin.getClass();
      Method getAccountLinkManager = discordSrvClass.getMethod("getAccountLinkManager");
      Object accountLinkManager = getAccountLinkManager.invoke(discordPlugin);

      if (accountLinkManager == null) {
        return null;
      }

      UUID playerUUID = player.getUniqueId();
      // The method is resolved on the manager's runtime class on every call, and the result is
      // converted with toString whatever its type.
      Method getDiscordId = accountLinkManager.getClass().getMethod("getDiscordId", UUID.class);
      Object discordIdResult = getDiscordId.invoke(accountLinkManager, playerUUID);

      if (discordIdResult != null) {
        return discordIdResult.toString();
      }

      return null;
    } catch (Exception e) {
      DebugLog.debugf("Failed to get Discord ID for %s: %s", player.getName(), e.getMessage());
      return null;
    }
  }
}
