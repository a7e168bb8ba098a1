/*
 * Fills placeholders into message text from three sources: a map passed by the caller, per-player
 * selections through VariableParser, and PlaceholderAPI when it is installed. initPlaceholderApi
 * sets the placeholderApiEnabled flag once when the class loads and again on reload, and
 * applyExternalPlaceholders reads that flag before any reflective call.
 */
package bramerel.minepay.gui;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlaceholderParser {
  /**
   * Each map key is replaced in both forms: with {"item": "Sword"}, both "%item%" and "{item}"
   * become "Sword". Values are cast to CharSequence, so a value that is not text throws
   * ClassCastException.
   */
  public static String applyPlaceholders(String message, Map placeholders) {
    for (Map.Entry entry : (Set<Map.Entry>)placeholders.entrySet()) {
      message = message.replace("%" + (String)entry.getKey() + "%", (CharSequence)entry.getValue())
        .replace("{" + (String)entry.getKey() + "}", (CharSequence)entry.getValue());
    } 
    
    // Runs after the map replacement, so a {variable:…} placeholder introduced by a map value is
    // also resolved.
    if (placeholders.containsKey("player_uuid"))
      try {
        UUID playerUUID = UUID.fromString((String)placeholders.get("player_uuid"));
        message = VariableParser.replaceVariables(message, playerUUID);
      } catch (IllegalArgumentException e) {
        DebugLog.warn("Invalid player UUID in placeholders: " + (String)placeholders.get("player_uuid"));
      }  
    return message;
  }
  
  /**
   * Declared above the static block, so this initializer runs first and the block's result is not
   * overwritten.
   */
  private static boolean placeholderApiEnabled = false;
  
  static {
    initPlaceholderApi();
  }
  
  public static void initPlaceholderApi() {
    try {
      // Enabled only when the plugin is registered and its class can also be loaded.
      if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
        Class.forName("me.clip.placeholderapi.PlaceholderAPI");
        placeholderApiEnabled = true;
        DebugLog.info("PlaceholderAPI integration enabled");
      } else {
        placeholderApiEnabled = false;
        DebugLog.debug("PlaceholderAPI not found, external placeholder parsing disabled");
      } 
    } catch (ClassNotFoundException e) {
      placeholderApiEnabled = false;
      DebugLog.debugf("PlaceholderAPI classes not found: %s", new Object[] { e.getMessage() });
    } 
  }
  
  public static String applyExternalPlaceholders(Player player, String text) {
    if (!placeholderApiEnabled || text == null)
      return text; 
    try {
      // Called reflectively so the plugin runs without PlaceholderAPI present
      Class<?> placeholderAPIClass = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
      Method setPlaceholdersMethod = placeholderAPIClass.getMethod("setPlaceholders", new Class[] { Player.class, String.class });
      return (String)setPlaceholdersMethod.invoke(null, new Object[] { player, text });
    } catch (Exception e) {
      DebugLog.warn("Error parsing external placeholders: " + e.getMessage());
      // Any reflective failure leaves the text as it came in.
      return text;
    } 
  }
  
  public static boolean isPlaceholderApiEnabled() {
    return placeholderApiEnabled;
  }
  
  public static void reload() {
    initPlaceholderApi();
  }
}
