// Stands in for the Bukkit server API: org.bukkit.plugin.PluginDescriptionFile (what plugin.yml says).
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final String description;
    private final List<String> authors = new ArrayList<>();
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // Bad or incomplete data gives an unchecked IllegalArgumentException here, while Bukkit's
        // constructor throws its checked InvalidDescriptionException and also rejects names with
        // characters outside its allowed set.
        if (!(data instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        Map<String, Object> map = (Map<String, Object>) data;
        this.name = req(map, "name");
        this.version = req(map, "version");
        this.main = req(map, "main");
        this.description = map.get("description") == null ? null : map.get("description").toString();
        if (map.get("author") != null) authors.add(map.get("author").toString());
        if (map.get("authors") instanceof List) for (Object a : (List<?>) map.get("authors")) authors.add(String.valueOf(a));
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) props.put(String.valueOf(p.getKey()), p.getValue());
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
    }

    private static String req(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        return v.toString();
    }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getDescription() { return description; }
    public String getFullName() { return name + " v" + version; }
    /** Command name to its properties (aliases, usage, description, permission). */
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
}
