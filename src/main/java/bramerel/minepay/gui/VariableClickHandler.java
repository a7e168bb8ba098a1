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
            Player player2 = player;
            ConfigureItemMenu gui2 = gui;
            Player player3 = player;

            // Variables count as required unless "required" is false; the first missing choice
            // stops the check.
            boolean allSelected = true;
            if (gui2.getVariables() != null) {
                for (Map variable : (List<Map>) gui2.getVariables()) {
                    boolean isRequired = variable.containsKey("required")
                            ? (Boolean) variable.get("required") : true;
                    if (!isRequired) continue;

                    String displayName = (String) variable.get("name");
                    if (!SelectionRegistry.isSelected(player3.getUniqueId(), displayName)) {
                        allSelected = false;
                        break;
                    }
                }
            }

            if (!allSelected) {
                player2.sendMessage(ColorUtil.colorize("&c&l✗ &cYou must select all required variables before proceeding!"));
                player2.closeInventory();
                return;
            }

            Map item = gui.getConfig();
            String categoryId = gui.getCategoryId();
            Object priceObj;
            // The price is the item price plus the selection prices, with the discount applied to
            // the whole sum.
            double basePrice = (priceObj = item.get("price")) instanceof Number ? ((Number) priceObj).doubleValue() : 0.0;
            int selectionPrice = SelectionRegistry.getTotalPrice(player.getUniqueId());
            double totalPrice = basePrice + selectionPrice;
            double effectivePrice = DiscountManager.applyDiscount(totalPrice, categoryId, null);

            // Items with a "submenu" go to amount selection instead of straight to confirmation.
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

        Map clickedItem;
        if ((clickedItem = gui.getVariableAt(slot)) != null) {
            int slot2 = slot;
            Map clickedVariable = clickedItem;
            ConfigureItemMenu gui2 = gui;
            // The index passed assumes variable buttons start at raw slot 19.
            new OptionGui(player, gui2.getConfig(), gui2.getCategoryId(), clickedVariable, slot2 - 19).open();
        }
    }
}
