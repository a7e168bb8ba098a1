/*
 * Tells a player, without blocking the server, when a newer release tag exists. checkForUpdates
 * fetches the latest tag on a background thread, compares it with the plugin's own version, and
 * sends a clickable chat link back on the main thread. fetchLatestVersion keeps the last tag and
 * its fetch time in static fields, so for an hour repeated checks reuse one network call.
 */
package bramerel.minepay.gui;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import bramerel.minepay.MinePay;

public final class UpdateChecker {
  /**
   * The link the player opens by clicking, distinct from the API endpoint that is queried.
   */
  private static final String RELEASES_URL = "https://github.com/example-org/MinePay-Releases/releases/latest";
  
  /**
   * Together with lastCheckTime, updated only after a successful fetch, so a failed fetch is
   * retried on the next call.
   */
  private static String cachedVersion = null;
  
  private static long lastCheckTime = 0L;
  
  public static void checkForUpdates(Player player) {
    // runAsync with no executor runs on the common ForkJoinPool, keeping the HTTP request off the
    // server thread.
    CompletableFuture.runAsync(() -> {
          try {
            String latestVersion = fetchLatestVersion();
            String currentVersion = MinePay.getInstance().getDescription().getVersion();
            // Adds an uppercase V so both strings carry the prefix isNewerVersion strips: "1.2"
            // becomes "V1.2". A leading lowercase "v" is kept, and isNewerVersion then fails to
            // parse it and reports no update.
            if (!currentVersion.startsWith("V") && !currentVersion.startsWith("v"))
              currentVersion = "V" + currentVersion; 
            if (latestVersion == null) {
              DebugLog.debug("Failed to fetch latest version from GitHub");
              return;
            } 
            if (isNewerVersion(latestVersion, currentVersion)) {
              // The chat message is built and sent on the main server thread through the
              // scheduler.
              Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> {
                    String msg = "&e&l\u26a0 MinePay Update Available &8- &7Click here: ";
                    TextComponent message = new TextComponent(ColorUtil.colorize(msg));
                    TextComponent linkComponent = new TextComponent(ColorUtil.colorize("&b&n" + latestVersion));
                    linkComponent.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, RELEASES_URL));
                    linkComponent.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(ColorUtil.colorize("&aClick to open GitHub releases"))));
                    message.addExtra(linkComponent);
                    player.spigot().sendMessage(message);
                  });
            } else {
              DebugLog.debugf("Plugin is up to date: %s", new Object[] { currentVersion });
            } 
          } catch (Exception e) {
            DebugLog.debugf("Error checking for updates: %s", new Object[] { e.getMessage() });
          } 
        });
  }
  
  // Result is cached for one hour
  private static String fetchLatestVersion() {
    long currentTime = System.currentTimeMillis();
    if (cachedVersion != null && currentTime - lastCheckTime < 3600000L)
      return cachedVersion; 
    try {
      // The minepay.releases.url system property overrides the endpoint; by default the GitHub
      // latest-release API is queried.
      String response = HttpClient.get(System.getProperty("minepay.releases.url", "https://api.github.com/repos/example-org/MinePay-Releases/releases/latest"));
      if (response == null || response.isEmpty()) {
        DebugLog.debug("GitHub API returned empty response");
        return null;
      } 
      JsonObject json = new JsonParser().parse(response).getAsJsonObject();
      // A missing tag_name throws NullPointerException, which the catch turns into null, and
      // nothing is cached.
      String tagName = json.get("tag_name").getAsString();
      cachedVersion = tagName;
      lastCheckTime = currentTime;
      return tagName;
    } catch (Exception e) {
      DebugLog.debugf("Error fetching latest version from GitHub: %s", new Object[] { e.getMessage() });
      return null;
    } 
  }
  
  /**
   * Compares dot-separated numbers from left to right: "V1.10" against "V1.9" gives 10 > 9, so
   * true. Missing parts count as 0, so "1.2" and "1.2.0" are equal and give false. A part such as
   * "2-beta" throws NumberFormatException and also gives false.
   */
  private static boolean isNewerVersion(String latest, String current) {
    try {
      if (latest.startsWith("V"))
        latest = latest.substring(1); 
      if (current.startsWith("V"))
        current = current.substring(1); 
      String[] latestParts = latest.split("\\.");
      String[] currentParts = current.split("\\.");
      int maxLength = Math.max(latestParts.length, currentParts.length);
      for (int i = 0; i < maxLength; i++) {
        int latestPart = (i < latestParts.length) ? Integer.parseInt(latestParts[i]) : 0;
        int currentPart = (i < currentParts.length) ? Integer.parseInt(currentParts[i]) : 0;
        if (latestPart > currentPart)
          return true; 
        if (latestPart < currentPart)
          return false; 
      } 
    } catch (Exception e) {
      DebugLog.debugf("Error comparing versions: %s", new Object[] { e.getMessage() });
    } 
    return false;
  }
}
