/*
 * Sends plugin messages to the MinePay logger, with debug output controlled by the "debug.enabled"
 * config key. The flag is cached in a static field when the class loads and refreshed only by
 * reload, so config edits need a reload to take effect. info, warn and debug drop their message
 * when no plugin instance exists.
 */
package bramerel.minepay.gui;

import bramerel.minepay.MinePay;

public final class DebugLog {
  private static boolean debugEnabled = false;

  static {
    loadDebugSettings();
  }

  public static void loadDebugSettings() {
    try {
      MinePay plugin = MinePay.getInstance();
      if (plugin != null) {
        debugEnabled = plugin.getConfig().getBoolean("debug.enabled", false);
      }
    } catch (Exception e) {
      // Any failure while reading the config turns debug output off instead of propagating.
      debugEnabled = false;
    }
  }

  public static void debug(String msg) {
    if (debugEnabled) {
      MinePay plugin = MinePay.getInstance();
      if (plugin != null) {
        plugin.getLogger().info("[DEBUG] " + msg);
      }
    }
  }

  public static void debugf(String format, Object... args) {
    // The flag is checked before formatting, so disabled debug calls skip String.format entirely.
    if (debugEnabled) {
      debug(String.format(format, args));
    }
  }

  public static void info(String msg) {
    MinePay plugin = MinePay.getInstance();
    if (plugin != null) {
      plugin.getLogger().info(msg);
    }
  }

  public static void warn(String msg) {
    MinePay plugin = MinePay.getInstance();
    if (plugin != null) {
      plugin.getLogger().warning(msg);
    }
  }

  public static void error(String msg, Throwable throwable) {
    MinePay plugin = MinePay.getInstance();
    if (plugin != null) {
      plugin.getLogger().severe(msg + ": " + throwable.getMessage());
      throwable.printStackTrace();
    } else {
      throwable.printStackTrace();
    }
  }

  public static void reload() {
    loadDebugSettings();
  }
}
