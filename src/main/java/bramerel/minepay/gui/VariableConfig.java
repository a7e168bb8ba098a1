/*
 * Reads one named entry under "variables" from the plugin's variables config and returns it as
 * plain nested maps and lists. It returns null when the config is not loaded, the section is
 * missing, or the name is not a section there, and only the first two cases log a warning.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

import bramerel.minepay.MinePay;

public final class VariableConfig {
  @SuppressWarnings("unchecked")
  public static Map getVariable(String variableName) {
    if (MinePay.getVariablesConfig() == null) {
      DebugLog.warn("Variables config not loaded!");
      return null;
    } 
    ConfigurationSection variablesSection = MinePay.getVariablesConfig().getConfigurationSection("variables");
    if (variablesSection == null) {
      DebugLog.warn("No 'variables' section found in variables.yml");
      return null;
    } 
    ConfigurationSection variableSection = variablesSection.getConfigurationSection(variableName);
    if (variableSection == null)
      return null; 
    return toMap(variableSection);
  }
  
  /**
   * getKeys(false) gives only direct children, and deeper sections are converted by recursion.
   * Lists are rebuilt with any section items turned into maps, so "rank: {default: a, options: [a,
   * b]}" becomes {default=a, options=[a, b]}. Other values are stored as they are.
   */
  private static Map toMap(ConfigurationSection section) {
    Map map = new HashMap();
    for (String key : section.getKeys(false)) {
      Object value = section.get(key);
      if (value instanceof ConfigurationSection) {
        map.put(key, toMap((ConfigurationSection)value));
        continue;
      } 
      if (value instanceof List) {
        List<?> list = (List)value;
        List<Object> processedList = new ArrayList();
        for (Object item : list) {
          if (item instanceof ConfigurationSection) {
            processedList.add(toMap((ConfigurationSection)item));
            continue;
          } 
          processedList.add(item);
        } 
        map.put(key, processedList);
        continue;
      } 
      map.put(key, value);
    } 
    return map;
  }
}
