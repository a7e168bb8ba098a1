/*
 * Edits the list under "commands" in an item's map on a 54-slot inventory. A glass border
 * surrounds a 7x4 interior that shows 28 command buttons per page, and slots 45, 48, 49, 50 and 53
 * hold back, previous, add, next and save. The constructor copies the loaded list, so edits stay
 * in this menu until save writes a fresh copy into the item map; back goes through onClose without
 * that write. Each changing method edits the list and reopens the menu, and buildContents redraws
 * everything from the list and the current page. getCommandAt and getCommandIndexAt use the same
 * interior slots and page arithmetic as the drawing, so a clicked slot resolves to the command
 * shown there.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for editing item commands (multiple commands per item).
 */
public final class CommandEditorGUI extends BaseMenu {
    /**
     * Handed back to ItemEditorMenu when this menu is left.
     */
    private final String categoryKey;
    /**
     * The item map shared with the item editor; only save writes into it.
     */
    private final Map<String, Object> item;
    /**
     * The working copy that every edit changes.
     */
    private final List<String> commands;
    // The item's index in the category, or -1 for an item not saved yet, as in its editor
    private final int itemIndex;
    /**
     * Zero-based page number, used by drawing, slot lookup and paging alike.
     */
    private int page = 0;

    /**
     * Equal to the number of slots returned by getItemSlots.
     */
    private static final int COMMANDS_PER_PAGE = 28; // 4 rows × 7 columns

    private CommandEditorGUI(Player player, String categoryKey, Map<String, Object> item, int itemIndex) {
        // The title uses the item's "name", or "Item" when that key is absent.
        super(player, ColorUtil.colorize("&6&lEdit Commands: &e" + (String) item.getOrDefault("name", "Item")),
                54, true, CloseAction.CLOSE_GUI);
        this.categoryKey = categoryKey;
        this.item = item;
        this.itemIndex = itemIndex;

        // Load commands
        @SuppressWarnings("unchecked")
        List<String> loadedCommands = (List<String>) item.get("commands");
        // Copied, so edits made here do not touch the item's own list before save.
        this.commands = loadedCommands != null ? new ArrayList<>(loadedCommands) : new ArrayList<>();
    }

    @Override
    protected final void buildContents() {
        // Cleared first so a deleted command or another page leaves nothing behind
        inventory.clear();
        // Fill borders
        ItemStack border = getGrayGlassPane();
        ItemMeta bmeta = border.getItemMeta();
        if (bmeta != null) {
            bmeta.setDisplayName(" ");
            border.setItemMeta(bmeta);
        }

        // Top and bottom borders
        for (int i = 0; i < 9; i++) {
            setSlotItem(i, border);
            setSlotItem(i + 45, border);
        }

        // Side borders
        for (int i = 9; i < 45; i += 9) {
            setSlotItem(i, border);
            setSlotItem(i + 8, border);
        }

        // Clear button slots
        setSlotItem(45, null);
        setSlotItem(49, null);
        setSlotItem(53, null);

        // Calculate pagination
        int totalPages = (int) Math.ceil(commands.size() / (double) COMMANDS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;

        int startIndex = page * COMMANDS_PER_PAGE;
        int endIndex = Math.min(startIndex + COMMANDS_PER_PAGE, commands.size());

        // Display commands
        int[] contentSlots = getItemSlots();
        for (int i = startIndex, slotIndex = 0; i < endIndex && slotIndex < contentSlots.length; i++, slotIndex++) {
            String command = commands.get(i);

            // Numbering is 1-based across the whole list, so the first button on the second page
            // reads "Command #29".
            String name = ColorUtil.colorize("&6&lCommand #" + (i + 1));
            ArrayList<String> lore = new ArrayList<>();
            lore.add(ColorUtil.colorize("&7Command:"));

            // Wrap long commands
            String wrappedCommand = command.length() > 50 ? wrapCommand(command) : command;
            for (String line : wrappedCommand.split("\n")) {
                lore.add(ColorUtil.colorize("&f" + line));
            }

            lore.add("");
            lore.add(ColorUtil.colorize("&a▶ Left click to edit"));
            lore.add(ColorUtil.colorize("&e▶ Shift + Left click to duplicate"));
            lore.add(ColorUtil.colorize("&c▶ Right click to delete"));

            ItemStack commandItem = makeItem(getCommandBlock(), name, lore);
            setSlotItem(contentSlots[slotIndex], commandItem);
        }

        // Navigation buttons
        if (totalPages > 1) {
            // Because page is zero-based, "page" is the 1-based number of the previous page: on
            // page 1 the arrow reads "Page 1 of 2". Likewise page + 2 is the next page's number.
            if (page > 0) {
                String name = ColorUtil.colorize("&e◀ Previous Page");
                List<String> lore = Arrays.asList(
                        ColorUtil.colorize("&7Page " + (page) + " of " + totalPages),
                        "",
                        ColorUtil.colorize("&e▶ Click to go back")
                );
                setSlotItem(48, makeItem(Material.ARROW, name, lore));
            }
            if (page < totalPages - 1) {
                String name = ColorUtil.colorize("&eNext Page ▶");
                List<String> lore = Arrays.asList(
                        ColorUtil.colorize("&7Page " + (page + 2) + " of " + totalPages),
                        "",
                        ColorUtil.colorize("&e▶ Click to continue")
                );
                setSlotItem(50, makeItem(Material.ARROW, name, lore));
            }
        }

        // Back button
        setSlotItem(45, createBackButton());

        // Add command button
        String name = ColorUtil.colorize("&a&l+ Add Command");
        List<String> lore = Arrays.asList(
                ColorUtil.colorize("&7Add a new command to this item"),
                "",
                ColorUtil.colorize("&7Available placeholders:"),
                ColorUtil.colorize("&e%player% &7- Player name"),
                ColorUtil.colorize("&e%uuid% &7- Player UUID"),
                "",
                ColorUtil.colorize("&a▶ Click to add")
        );
        setSlotItem(49, makeItem(Material.EMERALD_BLOCK, name, lore));

        // Save button
        String sname = ColorUtil.colorize("&a&l✓ Save");
        List<String> slore = Arrays.asList(
                ColorUtil.colorize("&7Save all commands"),
                ColorUtil.colorize("&7Commands: &f" + commands.size()),
                "",
                ColorUtil.colorize("&a▶ Click to save")
        );
        ItemStack saveItem = getGreenWool();
        ItemMeta meta = saveItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(sname);
            meta.setLore(slore);
            saveItem.setItemMeta(meta);
        }
        setSlotItem(53, saveItem);
    }

    /**
     * Rows 1 to 4 and columns 1 to 7 of the 9-wide grid give slots 10-16, 19-25, 28-34 and 37-43.
     */
    private static int[] getItemSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row <= 4; row++) {
            for (int col = 1; col <= 7; col++) {
                slots.add(row * 9 + col);
            }
        }
        return slots.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    protected final ItemStack createBackButton() {
        String name = ColorUtil.colorize("&c&lBack");
        List<String> lore = Arrays.asList(
                ColorUtil.colorize("&7Return to item editor"),
                ColorUtil.colorize("&7without saving changes")
        );
        return makeItem(Material.ARROW, name, lore);
    }

    @Override
    public final void onClose() {
        // itemIndex == -1 tells the item editor whether the item is unsaved.
        ItemEditorMenu.open(player, categoryKey, item, itemIndex == -1, itemIndex);
    }

    /**
     * Searches the 28 interior slots. It returns null outside the interior, or when the slot lies
     * past the last command on this page.
     */
    public String getCommandAt(int slot) {
        int[] contentSlots = getItemSlots();
        int index = -1;

        for (int i = 0; i < contentSlots.length; i++) {
            if (contentSlots[i] == slot) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return null;
        }

        int commandIndex = page * COMMANDS_PER_PAGE + index;
        if (commandIndex < commands.size()) {
            return commands.get(commandIndex);
        }

        return null;
    }

    /**
     * Uses the same arithmetic as getCommandAt but returns the list index, or -1 where that method
     * returns null.
     */
    public int getCommandIndexAt(int slot) {
        int[] contentSlots = getItemSlots();
        int index = -1;

        for (int i = 0; i < contentSlots.length; i++) {
            if (contentSlots[i] == slot) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return -1;
        }

        int commandIndex = page * COMMANDS_PER_PAGE + index;
        if (commandIndex < commands.size()) {
            return commandIndex;
        }

        return -1;
    }

    public void addCommand(String command) {
        commands.add(command);
        open();
    }

    /**
     * An index outside the list changes nothing and does not reopen the menu.
     */
    public void setCommand(int index, String command) {
        if (index >= 0 && index < commands.size()) {
            commands.set(index, command);
            open();
        }
    }

    public void removeCommand(int index) {
        if (index >= 0 && index < commands.size()) {
            commands.remove(index);
            // A page left empty by the removal turns back to the last page that has commands
            if (page > 0 && page * COMMANDS_PER_PAGE >= commands.size()) page--;
            open();
        }
    }

    public void duplicateCommand(int index) {
        if (index >= 0 && index < commands.size()) {
            String command = commands.get(index);
            // The copy goes right after the original and shifts later commands up: [a, b]
            // duplicated at 0 becomes [a, a, b].
            commands.add(index + 1, command);
            open();
        }
    }

    public void save() {
        // A fresh copy is stored, so the item map does not share the working list.
        item.put("commands", new ArrayList<>(commands));
        player.sendMessage(ColorUtil.colorize("&a✓ Commands saved! (" + commands.size() + " total)"));
        ItemEditorMenu.open(player, categoryKey, item, itemIndex == -1, itemIndex);
    }

    // ==================== HELPER ====================

    private static String wrapCommand(String command) {
        // Cuts the text into 50-character chunks and puts "\n&7" between them, so 120 characters
        // become 50, 50 and 20. buildContents adds "&f" before each line, so continuation lines
        // start with "&f&7".
        StringBuilder result = new StringBuilder();
        int maxLineLength = 50;

        for (int i = 0; i < command.length(); i += maxLineLength) {
            int end = Math.min(i + maxLineLength, command.length());
            result.append(command, i, end);
            if (end < command.length()) {
                result.append("\n&7");
            }
        }

        return result.toString();
    }

    public void previousPage() {
        if (page > 0) {
            page--;
            open();
        }
    }

    public void nextPage() {
        // Page count computed as in buildContents, so the last page here matches the last page
        // drawn.
        int totalPages = (int) Math.ceil(commands.size() / (double) COMMANDS_PER_PAGE);
        if (totalPages == 0) totalPages = 1;
        if (page < totalPages - 1) {
            page++;
            open();
        }
    }

    /**
     * Each call builds a new editor, so the page starts at 0 and the list is reloaded from the
     * item.
     */
    public static void open(Player player, String categoryKey, Map<String, Object> item, int itemIndex) {
        new CommandEditorGUI(player, categoryKey, item, itemIndex).open();
    }
}
