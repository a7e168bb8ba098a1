package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop item being edited in ItemEditorMenu. The fields hold the values the editor manages;
 * rawData keeps the whole map the item was read from.
 */
public final class ItemConfig {
    public String name;
    public String material = "PAPER";
    /**
     * A double, so fractional prices such as 1.5 are kept.
     */
    public double price = 1.0;
    public int amount = 1;
    public List<String> description = new ArrayList<>();
    public List<String> commands = new ArrayList<>();
    public String permission = "";
    public int cooldown = 0;
    public boolean hasSubmenu = false;
    /**
     * Written out as is whenever hasSubmenu is set, even when it is null.
     */
    public Map<String, Object> submenu;
    public boolean enchanted = false;
    // -1 means no fixed slot
    public int slot = -1;
    public int page = 1;
    /**
     * Every key of the item's config map, including the ones the editor does not manage
     * (variables, requirements, discord).
     */
    public Map<String, Object> rawData = new HashMap<>();

    /**
     * Every other field starts at its default. rawData starts empty, so getMap() of a new item
     * holds only the managed keys.
     */
    public ItemConfig(String name) {
        this.name = name;
    }

    /**
     * The item as a config map: rawData with the fields written over it, so keys the editor does
     * not manage carry over on save. A new map each call; nested values are shared with rawData.
     */
    public Map<String, Object> getMap() {
        // A shallow copy, so putting or removing keys here leaves rawData's own keys unchanged.
        Map<String, Object> map = new HashMap<>(rawData);
        map.put("name", name);
        map.put("material", material);
        // The material already holds any "nbt-" item, so a stored "nbt" key would only override it.
        map.remove("nbt");
        map.put("price", price);
        map.put("amount", amount);
        // description and commands go in as the same list objects. A change to those lists after
        // getMap() also shows in the returned map.
        map.put("description", description);
        map.put("commands", commands);
        map.put("permission", permission);
        map.put("cooldown", cooldown);
        // The editor reads hasSubmenu from the key's presence, so the key is dropped when disabled.
        if (hasSubmenu) {
            map.put("submenu", submenu);
        } else {
            map.remove("submenu");
        }
        map.put("enchanted", enchanted);
        map.put("slot", slot);
        map.put("page", page);
        return map;
    }
}
