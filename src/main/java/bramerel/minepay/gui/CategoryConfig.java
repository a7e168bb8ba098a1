package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The category being edited in AdminCategoryEditorGUI. The initial values are the ones a new
 * category starts with; AdminCategoryEditorClickHandler.handleSave writes the fields back.
 */
public final class CategoryConfig {
    /**
     * The category's key. When a rename changes it, the previous key is kept in oldName so that
     * handleSave can move the entry.
     */
    public String name;
    // Set only by a rename; handleSave then moves the category from oldName to name.
    public String oldName;
    public String title;
    public List<String> lore = new ArrayList<>();
    /**
     * Kept as a material name in text, not as a Material, so it is written back as the same
     * string.
     */
    public String material = "CHEST";
    // -1 means automatic placement.
    public int slot = -1;
    public int page = 1;
    // An empty string means no filler.
    public String backgroundFiller = "";
    public boolean enabled = true;
    public boolean enchanted = false;
    public boolean adminOnly = false;
}
