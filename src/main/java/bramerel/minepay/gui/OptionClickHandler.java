/*
 * Handles a click in an OptionGui. The event is cancelled so nothing moves. The clicked option's
 * value and integer price are recorded as the player's choice for the variable named by the menu's
 * "name", and the choice is confirmed in chat. ConfigureItemMenu then reopens for the same item
 * and category. A click on a slot with no option only cancels the event.
 */
package bramerel.minepay.gui;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

public final class OptionClickHandler {

    public static void handleClick(InventoryClickEvent event, OptionGui gui) {
        event.setCancelled(true);
        Player player = (Player) event.getWhoClicked();
        Map clickedOption;
        if ((clickedOption = gui.findOptionAt(event.getRawSlot())) != null) {
            String variableName = (String) gui.getConfig().get("name");
            String optionValue = clickedOption.get("value") != null
                    ? String.valueOf(clickedOption.get("value")) : "";
            int optionPrice = 0;
            Object priceObj;
            // intValue truncates fractional prices, so 2.75 is stored as 2. A missing or
            // non-numeric price counts as 0.
            if ((priceObj = clickedOption.get("price")) instanceof Number) {
                optionPrice = ((Number) priceObj).intValue();
            }

            SelectionRegistry.select(player.getUniqueId(), variableName, optionValue, optionPrice);
            String optionDisplayName;
            if ((optionDisplayName = (String) clickedOption.get("display_name")) == null) {
                optionDisplayName = optionValue;
            }
            String variableDisplayName = (String) gui.getConfig().get("display_name");
            player.sendMessage(ColorUtil.colorize("&a&l✓ &aSelected &f" + optionDisplayName
                                                 + " &afor &f" + variableDisplayName));
            new ConfigureItemMenu(player, gui.getItem(), gui.getCategoryId()).open();
        }
    }
}
