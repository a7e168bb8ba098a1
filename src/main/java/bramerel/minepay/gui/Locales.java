/*
 * Loads message strings from Locales.yml into a static map at class load and on reload, and fills
 * placeholders into them on request. A file in plugins/MinePay takes precedence over the copy
 * bundled in the jar. Only top-level keys are read: list values are joined with newlines, and any
 * other value is stored through String.valueOf. Lookups return the key itself when it is missing,
 * so an absent message shows its key instead of failing.
 */
package bramerel.minepay.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Locales {
  private static final Map<String, String> messages = new HashMap<>();

  static {
    loadLocales();
  }

  @SuppressWarnings("unchecked")
  private static void loadLocales() {
    // Cleared first, so a reload that cannot find or parse the file leaves the map empty or only
    // partly filled.
    messages.clear();

    try {
      // This path is relative to the server's working directory, not derived from the plugin's
      // data folder.
      File pluginFolder = new File("plugins/MinePay");

      File localesFile = new File(pluginFolder, "Locales.yml");
      InputStream input;

      if (localesFile.exists()) {
        input = new FileInputStream(localesFile);
      } else {
        input = Locales.class.getClassLoader().getResourceAsStream("Locales.yml");
      }

      // try closes the stream also when parsing throws
      if (input != null) try (input) {
        Yaml yaml = new Yaml();
        // Nested sections are not flattened, so a map value is stored as its Map string form.
        Map<String, Object> root = (Map<String, Object>) yaml.load(input);

        if (root != null) {
          for (Map.Entry<String, Object> entry : root.entrySet()) {
            Object value = entry.getValue();

            if (value instanceof List) {
              List<?> list = (List<?>) value;
              StringBuilder sb = new StringBuilder();
              for (int i = 0; i < list.size(); i++) {
                sb.append(list.get(i));
                if (i < list.size() - 1) {
                  sb.append("\n");
                }
              }
              messages.put(entry.getKey(), sb.toString());
            } else {
              messages.put(entry.getKey(), String.valueOf(value));
            }
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static String getMessage(String key) {
    return messages.getOrDefault(key, key);
  }

  public static String formatMessage(String key, Map<String, String> placeholders) {
    String message = getMessage(key);

    if (placeholders != null) {
      for (Map.Entry<String, String> entry : placeholders.entrySet()) {
        String value = entry.getValue();

        // Only the "price" value goes through CurrencyFormatter, and only when it parses as a
        // double, e.g. "12.5"; other values are inserted as given.
        if (entry.getKey().equals("price") && isNumeric(value)) {
          value = CurrencyFormatter.formatAmountString(value);
        }

        // Placeholder keys are given without braces; the braces are added here before a literal
        // replace.
        message = message.replace("{" + entry.getKey() + "}", value);
      }
    }

    return message;
  }

  public static String formatMessageWith(String key, String placeholder, String value) {
    Map<String, String> placeholders = new HashMap<>();
    placeholders.put(placeholder, value);
    return formatMessage(key, placeholders);
  }

  public static void reload() {
    loadLocales();
  }

  public static int getMessageCount() {
    return messages.size();
  }

  /**
   * Double.parseDouble also accepts forms such as "NaN", "1e3" or a trailing "d", so these count
   * as numeric.
   */
  private static boolean isNumeric(String str) {
    if (str == null || str.isEmpty()) {
      return false;
    }
    try {
      Double.parseDouble(str);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
