/*
 * Posts purchase success and failure notices to a Discord webhook, building each message from the
 * "discord" section of the plugin config. notifySuccess and notifyFailed check the enable flags,
 * fill a placeholder map and hand it to sendWebhook. sendWebhook validates the URL, builds the
 * JSON payload on the calling thread through buildPayload and applyPlaceholders, and then performs
 * the HTTP POST on a Bukkit async task. Failures at every stage are reported only through debug
 * logging, so callers never receive an exception.
 */
package bramerel.minepay.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

import bramerel.minepay.MinePay;

public final class DiscordWebhook
{
  private static final Gson gson = new Gson();
  /**
   * Formats with the JVM default locale and time zone; the word 'at' is a quoted literal in the
   * pattern.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy 'at' hh:mm a");

  public static void notifySuccess(String player, double amount, String currency, List<String> items, String transactionId, String orderId) {
    // Both the global discord.enabled flag and the per-event notify_success flag must be true. The
    // per-event flag defaults to true when absent, and the global one defaults to false.
    if (!isNotifyEnabled() || !MinePay.getInstance().getConfig().getBoolean("discord.settings.notify_success", true)) {
      return;
    }

    Map<String, String> placeholders = new HashMap<>();
    placeholders.put("{player}", player);
    // The amount is rendered with two decimals, so 4.5 becomes "4.50"; the decimal separator
    // follows the default locale.
    placeholders.put("{amount}", String.format("%.2f", amount));
    placeholders.put("{currency}", currency);
    placeholders.put("{items}", formatItems(items));
    // Null IDs become "N/A" because applyPlaceholders calls String.replace, which throws on a null
    // replacement.
    placeholders.put("{transaction_id}", transactionId != null ? transactionId : "N/A");
    placeholders.put("{order_id}", orderId != null ? orderId : "N/A");
    placeholders.put("{timestamp}", dateFormat.format(new Date()));

    sendWebhook("success_message", placeholders);
  }

  public static void notifyFailed(String player, double amount, String currency, List<String> items, String orderId, String reason) {
    if (!isNotifyEnabled() || !MinePay.getInstance().getConfig().getBoolean("discord.settings.notify_failed", true)) {
      return;
    }

    Map<String, String> placeholders = new HashMap<>();
    placeholders.put("{player}", player);
    placeholders.put("{amount}", String.format("%.2f", amount));
    placeholders.put("{currency}", currency);
    placeholders.put("{items}", formatItems(items));
    placeholders.put("{order_id}", orderId != null ? orderId : "N/A");
    // This map has {reason} but no {transaction_id}, so that token stays literal in failed-message
    // templates.
    placeholders.put("{reason}", reason != null ? reason : "Unknown");
    placeholders.put("{timestamp}", dateFormat.format(new Date()));

    sendWebhook("failed_message", placeholders);
  }

  private static void sendWebhook(String messageKey, Map<String, String> placeholders) {
    try {
      String webhookUrl = getWebhookUrl();
      // An empty URL, or one still containing the YOUR_WEBHOOK marker, counts as unconfigured, and
      // nothing is sent.
      if (webhookUrl == null || webhookUrl.isEmpty() || webhookUrl.contains("YOUR_WEBHOOK")) {
        DebugLog.debug("Discord webhook URL not configured");
        return;
      }

      // Reads discord.success_message or discord.failed_message; a missing section aborts before
      // any network work.
      ConfigurationSection messageConfig = MinePay.getInstance().getConfig()
          .getConfigurationSection("discord." + messageKey);

      if (messageConfig == null) {
        DebugLog.debugf("Discord message configuration not found: %s", messageKey);
        return;
      }

      // The payload is built here, so all config reads happen on the calling thread. The async
      // task captures only the finished JsonObject and the URL string.
      JsonObject payload = buildPayload(messageConfig, placeholders);

      // The request runs on a Bukkit async worker, so the caller returns before Discord responds
      // and the outcome shows only in debug logs.
      MinePay.getInstance().getServer().getScheduler().runTaskAsynchronously(MinePay.getInstance(), () -> {
        try {
          URL url = new URL(webhookUrl);
          HttpURLConnection connection = (HttpURLConnection) url.openConnection();
          connection.setRequestMethod("POST");
          connection.setRequestProperty("Content-Type", "application/json");
          connection.setRequestProperty("User-Agent", "MinePay-Webhook/1.0");
          connection.setDoOutput(true);

          String payloadString = payload.toString();
          try (OutputStream os = connection.getOutputStream()) {
            // The body is the UTF-8 encoding of the JSON string, matching the Content-Type header
            // set above.
            byte[] input = payloadString.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
          }

          // getResponseCode blocks until the server replies; any 2xx code counts as success.
          int responseCode = connection.getResponseCode();
          if (responseCode >= 200 && responseCode < 300) {
            DebugLog.debug("Discord webhook sent successfully");
          } else {
            DebugLog.debugf("Discord webhook failed with response code: %d", responseCode);
          }

          connection.disconnect();
        } catch (Exception ex) {
          DebugLog.debugf("Error sending Discord webhook request: %s", ex.getMessage());
        }
      });

    } catch (Exception e) {
      // This catches errors raised before the task is scheduled, such as config or payload
      // construction problems. Errors inside the task are caught by its own handler.
      DebugLog.debugf("Failed to send Discord webhook: %s", e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Maps a message section onto webhook JSON: a username (default "MinePay"), an optional
   * avatar_url and at most one embed from the "embed" subsection. Text fields get placeholders
   * applied. Avatar, thumbnail, image and footer icon URLs are copied verbatim and omitted when
   * empty.
   */
  private static JsonObject buildPayload(ConfigurationSection messageConfig, Map<String, String> placeholders) {
    JsonObject payload = new JsonObject();

    String username = messageConfig.getString("username", "MinePay");
    username = applyPlaceholders(username, placeholders);
    payload.addProperty("username", username);

    String avatarUrl = messageConfig.getString("avatar_url", "");
    if (!avatarUrl.isEmpty()) {
      payload.addProperty("avatar_url", avatarUrl);
    }

    ConfigurationSection embedConfig = messageConfig.getConfigurationSection("embed");
    if (embedConfig != null) {
      JsonObject embed = new JsonObject();

      String title = embedConfig.getString("title", "");
      embed.addProperty("title", applyPlaceholders(title, placeholders));

      String description = embedConfig.getString("description", "");
      embed.addProperty("description", applyPlaceholders(description, placeholders));

      // The color defaults to 3066993 when absent and is sent as a plain integer.
      int color = embedConfig.getInt("color", 3066993);
      embed.addProperty("color", color);

      String thumbnail = embedConfig.getString("thumbnail", "");
      if (!thumbnail.isEmpty()) {
        JsonObject thumbnailObj = new JsonObject();
        thumbnailObj.addProperty("url", thumbnail);
        embed.add("thumbnail", thumbnailObj);
      }

      String image = embedConfig.getString("image", "");
      if (!image.isEmpty()) {
        JsonObject imageObj = new JsonObject();
        imageObj.addProperty("url", image);
        embed.add("image", imageObj);
      }

      // Each list entry that is a map becomes a field, and other entries are skipped. A missing
      // name or value becomes an empty string. inline is parsed from its string form, so anything
      // but "true" (case-insensitive) gives false.
      List<?> fields = embedConfig.getList("fields");
      if (fields != null && !fields.isEmpty()) {
        JsonArray fieldsArray = new JsonArray();
        for (Object fieldObj : fields) {
          if (fieldObj instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<?, Object> fieldMap = (Map<?, Object>) fieldObj;
            JsonObject field = new JsonObject();

            String name = String.valueOf(fieldMap.getOrDefault("name", ""));
            name = applyPlaceholders(name, placeholders);

            String value = String.valueOf(fieldMap.getOrDefault("value", ""));
            value = applyPlaceholders(value, placeholders);

            boolean inline = Boolean.parseBoolean(String.valueOf(fieldMap.getOrDefault("inline", false)));

            field.addProperty("name", name);
            field.addProperty("value", value);
            field.addProperty("inline", inline);

            fieldsArray.add(field);
          }
        }
        // The array is added only when the config list is non-empty, but it can still be empty if
        // no entry was a map.
        embed.add("fields", fieldsArray);
      }

      ConfigurationSection footerConfig = embedConfig.getConfigurationSection("footer");
      if (footerConfig != null) {
        JsonObject footer = new JsonObject();
        String footerText = footerConfig.getString("text", "");
        footer.addProperty("text", applyPlaceholders(footerText, placeholders));

        String footerIcon = footerConfig.getString("icon_url", "");
        if (!footerIcon.isEmpty()) {
          footer.addProperty("icon_url", footerIcon);
        }
        embed.add("footer", footer);
      }

      // Embeds are sent as an array holding exactly this one embed.
      JsonArray embeds = new JsonArray();
      embeds.add(embed);
      payload.add("embeds", embeds);
    }

    return payload;
  }

  /**
   * Replaces every occurrence of each token literally, with no regex. Order follows HashMap
   * iteration, which matters only when a value itself contains another token, e.g. a player name
   * containing "{amount}".
   */
  private static String applyPlaceholders(String text, Map<String, String> placeholders) {
    if (text == null) {
      return "";
    }
    for (Map.Entry<String, String> entry : placeholders.entrySet()) {
      text = text.replace(entry.getKey(), entry.getValue());
    }
    return text;
  }

  /**
   * Returns "No items" for null or empty input and the bare item for a single entry. Larger lists
   * become one bulleted line per item, so [A, B] gives "• A", newline, "• B".
   */
  private static String formatItems(List<String> items) {
    if (items == null || items.isEmpty()) {
      return "No items";
    }

    if (items.size() == 1) {
      return items.get(0);
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < items.size(); i++) {
      if (i > 0) {
        sb.append("\n");
      }
      sb.append("\u2022 ").append(items.get(i));
    }
    return sb.toString();
  }

  private static boolean isNotifyEnabled() {
    return MinePay.getInstance().getConfig().getBoolean("discord.enabled", false);
  }

  private static String getWebhookUrl() {
    return MinePay.getInstance().getConfig().getString("discord.url", "");
  }
}
