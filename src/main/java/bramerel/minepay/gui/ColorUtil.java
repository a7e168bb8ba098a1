/*
 * Prepares display text by first trying to resolve it as a placeholder through PlaceholderRegistry
 * and PlaceholderResolver. It then converts "&#RRGGBB" hex codes and standard '&' codes into
 * Minecraft section-sign color codes.
 */
package bramerel.minepay.gui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

public final class ColorUtil {
    
    public static String colorize(String text) {
        try {
            PlaceholderRef ref = PlaceholderRegistry.getInstance().parse(text);
            String resolved = PlaceholderResolver.getInstance().resolve(ref);
            // A null or empty resolution, or any exception while parsing or resolving, falls
            // through to colorizing the raw text.
            if (resolved != null && !resolved.isEmpty()) {
                return translateHexColors(resolved);
            }
        } catch (Exception e) {
        }
        
        return translateHexColors(text);
    }
    
    // Turns "&#RRGGBB" into the section-sign hex form, then translates '&' codes
    private static String translateHexColors(String text) {
        Pattern hexPattern = Pattern.compile("&#([A-Fa-f0-9]{6})");
        Matcher matcher = hexPattern.matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());

        while (matcher.find()) {
            String group = matcher.group(1);
            // For "&#FF8800Hi", the replacement is "§x§F§F§8§8§0§0", and appendTail then adds
            // "Hi". The replacement holds only '§' and hex digits, so appendReplacement inserts it
            // literally.
            StringBuilder converted = new StringBuilder("§x");
            for (char c : group.toCharArray()) {
                converted.append("§").append(c);
            }
            matcher.appendReplacement(buffer, converted.toString());
        }

        matcher.appendTail(buffer);
        String hexText = buffer.toString();

        return ChatColor.translateAlternateColorCodes('&', hexText);
    }
}
