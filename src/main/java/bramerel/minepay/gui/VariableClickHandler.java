/*
 * Handles clicks in ConfigureItemMenu. A click on the confirm slot checks that every required
 * variable has a selection; a variable is required unless "required" is false. If any is missing,
 * the player gets an error and the menu closes. Otherwise, items with a "submenu" key go to
 * AmountSelectGui, and all others open ConfirmationMenu with quantity 1. A click on a variable
 * slot opens that variable's OptionGui.
 */
package bramerel.minepay.gui;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class VariableClickHandler {

    public static void handleClick(InventoryClickEvent event, ConfigureItemMenu gui) {
        int slot;
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        if (ConfigureItemMenu.isConfirmSlot(slot = event.getRawSlot())) {
            boolean allSelected = true;
            if (gui.getVariables() != null) {
                for (Map variable : (List<Map>) gui.getVariables()) {
                    boolean isRequired = variable.containsKey("required")
                            ? (Boolean) variable.get("required") : true;
                    if (!isRequired) continue;

                    String variableName = (String) variable.get("name");
                    if (!SelectionRegistry.isSelected(player.getUniqueId(), variableName)) {
                        allSelected = false;
                        break;
                    }
                }
            }

            if (!allSelected) {
                player.sendMessage(ColorUtil.colorize("&c&l✗ &cYou must select all required variables before proceeding!"));
                player.closeInventory();
                return;
            }

            Map item = gui.getConfig();
            String categoryId = gui.getCategoryId();
            Object priceObj;
            double basePrice = (priceObj = item.get("price")) instanceof Number ? ((Number) priceObj).doubleValue() : 0.0;
            int selectionPrice = SelectionRegistry.getTotalPrice(player.getUniqueId());
            // The price is the item's base price plus the sum of every selection stored for the
            // player, then discounted by category. For example, base 10 with selections 2 and 3
            // gives 15 before the discount.
            double totalPrice = basePrice + selectionPrice;
            double effectivePrice = DiscountManager.applyDiscount(totalPrice, categoryId, null);

            if (item.containsKey("submenu")) {
                new AmountSelectGui(player, item, categoryId).open();
                return;
            }

            BaseMenu confirmGui = new ConfirmationMenu(player, item, categoryId, 1, effectivePrice);
            if (SessionRegistry.find(player.getUniqueId()) != null) {
                SelectionRegistry.getAll(player.getUniqueId());
            }
            confirmGui.open();
            return;
        }

        Map clickedVariable;
        if ((clickedVariable = gui.getVariableAt(slot)) != null) {
            // The OptionGui index is the slot minus 19, so a variable in slot 19 gets index 0.
            new OptionGui(player, gui.getConfig(), gui.getCategoryId(), clickedVariable, slot - 19).open();
        }
    }
}
