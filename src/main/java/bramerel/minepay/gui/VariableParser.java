/*
 * Replaces each {variable:name} in the text with the value this player selected for that name,
 * looked up in SelectionRegistry. A name with no selection becomes {MISSING:name} and a warning is
 * logged.
 */
package bramerel.minepay.gui;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class VariableParser {
  /**
   * The name runs up to the first closing brace, so names cannot contain "}".
   */
  private static final Pattern variablePattern = Pattern.compile("\\{variable:([^}]+)\\}");
  
  public static String replaceVariables(String command, UUID playerUUID) {
    if (command == null || command.isEmpty())
      return command; 
    Matcher matcher = variablePattern.matcher(command);
    StringBuffer result = new StringBuffer();
    while (matcher.find()) {
      String variableName = matcher.group(1);
      Selection selection = SelectionRegistry.get(playerUUID, variableName);
      String replacement;
      if (selection != null) {
        replacement = selection.value;
      } else {
        DebugLog.warn("Variable placeholder {variable:" + variableName + "} found but no selection exists for player " + playerUUID);
        replacement = "{MISSING:" + variableName + "}";
      } 
      // quoteReplacement makes "$" and "\" in the value literal; without it "$5" would be read as
      // a group reference.
      matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
    } 
    matcher.appendTail(result);
    return result.toString();
  }
}
