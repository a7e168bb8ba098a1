package bramerel.minepay.gui;

import java.util.ArrayList;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Handles clicks in SelectVariableMenu.
 */
public final class SelectVariableClickHandler {

    /**
     * Navigation slots are checked first, then Save and Cancel, then the variable shown in the
     * clicked slot.
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();
        BaseMenu menu = BaseMenu.getOpenMenu(player);

        if (!(menu instanceof SelectVariableMenu)) return;
        SelectVariableMenu select = (SelectVariableMenu) menu;
        // Cancelling only once the open menu is known to be SelectVariableMenu leaves clicks in
        // other menus untouched.
        event.setCancelled(true);

        // Navigation
        if (select.isNavigationSlot(slot)) {
            select.handleNavigationClick(slot);
            return;
        }

        // The button type is checked before the variable lookup, so the Save and Cancel slots
        // never toggle a variable.
        int type = SelectVariableMenu.typeForSlot(slot);
        if (type == SlotButton.SAVE) {
            // The selection becomes the item's "variables" list; the item is only written to the
            // shop when the item editor saves it.
            select.getItem().rawData.put("variables", new ArrayList<>(select.getSelected()));
            player.closeInventory();
            player.sendMessage(ColorUtil.colorize("&a✓ Variables saved!"));
            // Return to item editor; index -1 marks an item that is not in the shop yet
            ItemEditorMenu.open(player, select.getCategory(), select.getItem(),
                select.getItemIndex() == -1, select.getItemIndex());
            return;
        }
        // Cancel reopens the editor without writing "variables", so the item keeps the list it had
        // before this menu opened.
        if (type == SlotButton.CANCEL) {
            player.closeInventory();
            player.sendMessage(ColorUtil.colorize("&7Changes discarded"));
            ItemEditorMenu.open(player, select.getCategory(), select.getItem(),
                select.getItemIndex() == -1, select.getItemIndex());
            return;
        }

        // Variable clicked
        String varName = select.variableAt(slot);
        // A slot that shows no variable gives null, and the already cancelled click does nothing
        // more.
        if (varName != null) {
            select.toggleVariable(varName);
        }
    }
}
