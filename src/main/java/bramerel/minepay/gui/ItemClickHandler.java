package bramerel.minepay.gui;

import java.util.Map;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Handles clicks in category GUI
 */
public final class ItemClickHandler {

    public static void handleItemClick(Player player, InventoryClickEvent event) {
        int slot = event.getRawSlot();

        BaseMenu activeGUI = BaseMenu.getOpenMenu(player);
        if (activeGUI instanceof CategoryGui) {
            CategoryGui gui;

            // Check if it's a navigation button
            if ((gui = (CategoryGui) activeGUI).isNavigationSlot(slot)) {
            	gui.handleNavigationClick(slot);
                return;
            }

            // Get item config for the clicked slot
            Map<String, Object> itemData = gui.getConfigAt(slot);
            // A null result means the slot holds no item config, such as filler or an empty slot.
            DebugLog.debugf("ItemClickHandler - Slot: %d, ItemData: %s", slot, itemData != null ? "found" : "null");

            if (itemData != null) {
                String categoryId = gui.getCategoryId();
                
                // Check requirements before proceeding
                if (!RequirementChecker.checkRequirements(player, itemData).isAllowed()) {
                    // Requirements not met
                    try {
                        // Sound names differ between server versions; the first name is tried,
                        // then the second, and if neither exists no sound plays.
                        player.playSound(player.getLocation(), Sound.valueOf("ENTITY_VILLAGER_NO"), 0.5f, 0.95f);
                    } catch (IllegalArgumentException e) {
                        try {
                            player.playSound(player.getLocation(), Sound.valueOf("VILLAGER_NO"), 0.5f, 0.95f);
                        } catch (IllegalArgumentException ex) {
                        }
                    }
                    
                    // Send message
                    player.sendMessage(ColorUtil.colorize(Locales.getMessage("requirements_not_met")));
                    return;
                }
                
                // If item has variables, open configuration GUI
                if (itemData.containsKey("variables")) {
                    // Clear any previous selection state
                    SelectionRegistry.clear(player.getUniqueId());
                    
                    ConfigureItemMenu customizeGUI = new ConfigureItemMenu(player, itemData, categoryId);
                    customizeGUI.open();
                    return;
                }

                // If item has a submenu, open the submenu GUI
                if (itemData.containsKey("submenu")) {
                    AmountSelectGui.open(player, itemData, categoryId);
                    return;
                }
                
                // No variables and no submenu, proceed with regular confirmation
                // Get base price and apply discount
                double basePrice = 1.0;
                if (itemData.get("price") instanceof Number) {
                    basePrice = ((Number) itemData.get("price")).doubleValue();
                }
                
                // Apply discount
                double effectivePrice = DiscountManager.applyDiscount(basePrice, categoryId, null);
                
                // Open confirmation GUI with quantity 1
                ConfirmationMenu.open(player, itemData, categoryId, 1, effectivePrice);
            }
        }
    }
}
