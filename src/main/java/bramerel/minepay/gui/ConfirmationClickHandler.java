/*
 * Turns clicks in the purchase confirmation inventory into actions: code and gift prompts, adding
 * the item to the cart, declining, clearing the cart, or building and sending a payment order.
 * handleClick looks up the player's pending SessionData and maps the raw slot to a button whose
 * position comes from the shop config. Prompts, add-more, a gift without a recipient and clicks on
 * empty slots return early and keep the session registered; other handled buttons unregister it
 * after acting. On confirm, an empty purchase log leads to a single-item order through
 * createPayPalOrder, while a non-empty log gets the current item appended and one combined order
 * built inline. Both order paths resolve item commands through resolveCommands, format money with
 * formatAmount, derive SKUs with toSku and post JSON to the local order endpoint asynchronously,
 * and a successful live response goes to sendApprovalLink, which sends the approval link on the
 * main thread.
 */
package bramerel.minepay.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

import bramerel.minepay.MinePay;

/**
 * Encapsulates event handling for the confirmation inventory UI.  Each click
 * modifies the player's state (e.g. creator code) or eventually triggers
 * a purchase.  Slot positions are read from the GUI config with fallbacks.
 */
public final class ConfirmationClickHandler {
    
    /**
     * Get a confirmation slot from config with fallback
     */
    private static int getConfirmationSlot(String slotKey, int fallback) {
        // Looks up the section gui.confirmation.<slotKey> and reads its slot entry. For example,
        // with no confirm_button section the result is the fallback 11, and a section that exists
        // but has no slot key also yields the fallback through getInt's default argument.
        ConfigurationSection section = MinePay.getShopConfig()
            .getConfigurationSection("gui.confirmation." + slotKey);
        if (section != null) {
            return section.getInt("slot", fallback);
        }
        return fallback;
    }

    /**
     * Handle a click event from the confirmation menu.  The session
     * representing the pending purchase is retrieved from the registry.
     */
    public static void handleClick(Player player, InventoryClickEvent event) {
        // Raw slots number the top inventory first and the player's own inventory after it, so the
        // configured slots are compared as raw indexes. A click in the player's inventory
        // therefore matches no button unless a configured slot happens to equal that raw index.
        int slot = event.getRawSlot();
        // Without a session there is nothing to confirm or price, so the menu is closed at once;
        // nothing is unregistered because no session exists.
        SessionData session = SessionRegistry.find(player.getUniqueId());
        if (session == null) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("no_item_context")));
            player.closeInventory();
            return;
        }
        
        // Get slots from config
        int creatorCodeSlot = getConfirmationSlot("creator_code", 2);
        // Every slot position is read from the shop config on each click. The branches below are
        // tested in a fixed order, so if two keys share a slot the earlier branch wins; a
        // coupon_code slot set to 2, for example, is handled by the creator-code branch instead.
        int couponCodeSlot = getConfirmationSlot("coupon_code", 3);
        int giftCheckboxSlot = getConfirmationSlot("gift_checkbox", 4);
        int giftPlayerSlot = getConfirmationSlot("gift_player", 6);
        int addMoreSlot = getConfirmationSlot("add_more", 8);
        int confirmButtonSlot = getConfirmationSlot("confirm_button", 11);
        int declineButtonSlot = getConfirmationSlot("decline_button", 15);
        int clearCartSlot = getConfirmationSlot("clear_cart", 26);
        
        // Creator code slot
        if (slot == creatorCodeSlot) {
            // Each prompt branch rebuilds a ConfirmationMenu from the session's item, category,
            // quantity and total, and it returns before the unregister at the end of this method,
            // so the session stays registered after this click.
            ConfirmationMenu menu = new ConfirmationMenu(player,
                    session.itemData, session.categoryId, session.quantity, session.totalPrice);
            menu.promptCreatorCode();
            return;
        }
        // Coupon code slot (only when coupons are enabled)
        if (slot == couponCodeSlot && DiscountManager.isCouponsEnabled()) {
            // This branch is reached only when coupons are enabled; with coupons off the slot is
            // tested against the remaining buttons, and if none match, the final else keeps both
            // the menu and the session as they are.
            ConfirmationMenu menu = new ConfirmationMenu(player,
                    session.itemData, session.categoryId, session.quantity, session.totalPrice);
            menu.promptCouponCode();
            return;
        }
        // Gift toggle slot
        if (slot == giftCheckboxSlot) {
            // Toggling is delegated to the rebuilt menu; the handler itself changes no session
            // field here.
            ConfirmationMenu menu = new ConfirmationMenu(player,
                    session.itemData, session.categoryId, session.quantity, session.totalPrice);
            menu.toggleGift();
            return;
        }
        // Gift recipient slot
        if (slot == giftPlayerSlot) {
            ConfirmationMenu menu = new ConfirmationMenu(player,
                    session.itemData, session.categoryId, session.quantity, session.totalPrice);
            menu.promptGiftRecipient();
            return;
        }
        // Add more slot
        if (slot == addMoreSlot) {
            // The cart stores a unit price, derived by dividing the session total by its quantity;
            // a total of 12.00 for 3 units gives 4.00 per unit.
            PurchaseEntry addEntry = new PurchaseEntry(
                session.itemData, 
                session.categoryId, 
                session.quantity, 
                session.totalPrice / session.quantity
            );
            
            // Add to cart
            PurchaseLogs.addEntry(player.getUniqueId(), addEntry);
            
            player.sendMessage(ColorUtil.colorize("&aItem added to cart! " + Locales.getMessage("returning_to_shop")));
            player.closeInventory();
            
            // Reopen the shop menu one tick later
            Bukkit.getScheduler().runTaskLater(MinePay.getInstance(), () -> {
                // Opening the shop menu is deferred by one tick, so it does not happen while the
                // click event for this inventory is still being handled.
                ShopCategoryMenu.open(player);
            }, 1L);
            
            // Returns before the unregister at the end, so the confirmation session stays
            // registered after the item has moved to the cart.
            return;
        }
        // Confirm purchase slot
        if (slot == confirmButtonSlot) {
            // Check if purchases are allowed
            if (!session.purchaseAllowed) {
                // A disallowed purchase closes the menu and drops the player's selections; control
                // then falls through to the unregister at the end of the method.
                player.sendMessage(ColorUtil.colorize(Locales.getMessage("purchase_not_allowed")));
                player.closeInventory();
                SelectionRegistry.clear(player.getUniqueId());
            } else if (session.giftMode && session.giftRecipient.isEmpty()) {
                // Gift is enabled but no recipient is specified
                player.sendMessage(ColorUtil.colorize("&cPlease specify a gift recipient!"));
                return; // the menu stays open, so its session must stay too
            } else {
                // Get the player's purchase log
                PurchaseLog purchaseLog = PurchaseLogs.getLog(player.getUniqueId());
                
                // The cart counts as empty when no log exists or the log has no entries; only then
                // is the current session priced and ordered on its own. Otherwise the current item
                // joins the logged entries and one combined order is sent for all of them.
                if (purchaseLog == null || purchaseLog.getEntries().isEmpty()) {
                    // Single item purchase
                    
                    // For single item, prepare variables for payment order creation
                    final Map<String, Object> finalItem = session.itemData;
                    // The session's values are copied into final locals; the order is built from
                    // these and the total computed below, not from any rebuilt menu.
                    final int finalAmount = session.quantity;
                    final String finalCreatorCode = session.creatorCode;
                    final boolean finalGiftOption = session.giftMode;
                    final String finalRecipient = session.giftRecipient;
                    
                    // Calculate total price for single item
                    SessionData currentSession = SessionRegistry.find(player.getUniqueId());
                    // The session is read again from the registry. If it is gone, the total falls
                    // back to the config price times the quantity, so a price "2.5" and quantity 4
                    // give 10.0, while a missing or unparsable price gives 0.0, which
                    // createPayPalOrder rejects as a non-positive unit price when the quantity is
                    // positive.
                    final double finalTotalPrice = currentSession != null ? currentSession.totalPrice : parsePrice(finalItem) * finalAmount;
                    
                    // singleItemTotal starts as the undiscounted total and is replaced only when
                    // an applicable coupon is found below.
                    double singleItemTotal = finalTotalPrice;
                    
                    // Apply coupon to single item if provided
                    String couponCode = currentSession != null && currentSession.couponCode != null ? currentSession.couponCode : "";
                    
                    if (!couponCode.isEmpty()) {
                        // The category comes from the re-read session, with an empty string when
                        // it is gone; in that case the coupon code is also empty, so this branch
                        // is not reached anyway.
                        String category = currentSession != null ? currentSession.categoryId : "";
                        // The coupon is applied per unit and scaled back up: a total of 10.00 for
                        // 2 units gives a unit price of 5.00, and if applyDiscount returns 4.50
                        // the order total becomes 9.00.
                        if (DiscountManager.isCouponApplicable(couponCode, category)) {
                            double unitPrice = finalTotalPrice / finalAmount;
                            double discountedUnitPrice = DiscountManager.applyDiscount(unitPrice, category, couponCode);
                            singleItemTotal = discountedUnitPrice * finalAmount;
                            DebugLog.debugf("Applied coupon '%s' to single item order: $%.2f -> $%.2f", 
                                couponCode, finalTotalPrice, singleItemTotal);
                        }
                    }
                    
                    // Final safety check before creating order
                    if (singleItemTotal > 1000.00) {
                        // The limit check is a strict greater-than, so a total of exactly 1000.00
                        // still goes through. A rejected single order leaves the cart untouched,
                        // and the session is still unregistered at the end of the method.
                        player.sendMessage(ColorUtil.colorize("&cOrder rejected: Total amount (" + CurrencyFormatter.formatAmount(singleItemTotal) + ") exceeds maximum limit of $1,000.00"));
                        DebugLog.debugf("Order rejected for player %s: Amount $%.2f exceeds $1000 limit", 
                            player.getName(), singleItemTotal);
                    } else {
                        // Extract commands from item context
                        final List<String> finalCommands = new ArrayList<>();
                        // Item commands are resolved for {variable:...} placeholders only; unlike
                        // the cart path, {amount} is not substituted here, so such text reaches
                        // the order request as written. The unchecked cast expects the commands
                        // entry to be a list of strings.
                        if (finalItem.containsKey("commands")) {
                            finalCommands.addAll(resolveCommands(player, (List<String>) finalItem.get("commands")));
                        }
                        
                        // Make PayPal order call for single item
                        createPayPalOrder(player, finalItem, finalAmount, finalCreatorCode, finalGiftOption, 
                            finalRecipient, finalCommands, singleItemTotal);
                    }
                } else {
                    // Add the current item to the cart
                    PurchaseEntry currentEntry = new PurchaseEntry(
                        session.itemData, 
                        session.categoryId, 
                        session.quantity, 
                        session.totalPrice / session.quantity
                    );
                    // The current item is appended to the stored log before any totals are
                    // computed, so the cart order includes it; if no order request is dispatched,
                    // it is removed again at the end of this branch.
                    purchaseLog.add(currentEntry);
                    
                    // Calculate total amount for all items in cart
                    double totalAmount = 0.0;
                    // Only the session's coupon is considered, and it is tested against each
                    // entry's own category, so one code can discount some entries and leave others
                    // at full price.
                    final String finalCouponCode = session.couponCode != null ? session.couponCode : "";
                    
                    for (PurchaseEntry entry : purchaseLog.getEntries()) {
                        // An entry's stored total is used unchanged unless the coupon applies to
                        // its category.
                        double entryTotal = entry.total;
                        
                        // When the coupon applies, the entry contributes its discounted unit price
                        // times its amount; if applyDiscount returns 2.70 for an entry of amount
                        // 2, that entry adds 5.40 to the total.
                        if (!finalCouponCode.isEmpty() && DiscountManager.isCouponApplicable(finalCouponCode, entry.category)) {
                            double discountedUnitPrice = DiscountManager.applyDiscount(entry.unitPrice, entry.category, finalCouponCode);
                            entryTotal = discountedUnitPrice * entry.amount;
                        }
                        
                        totalAmount += entryTotal;
                    }
                    
                    // Set once the order request is sent; until then the cart is kept as it was
                    boolean cartOrderSent = false;
                    // Final safety check before creating order
                    if (totalAmount > 1000.00) {
                        // Rejecting over the limit leaves cartOrderSent false, so only the current
                        // entry is taken back out and the earlier cart contents survive.
                        player.sendMessage(ColorUtil.colorize("&cOrder rejected: Cart total (" + CurrencyFormatter.formatAmount(totalAmount) + ") exceeds maximum limit of $1,000.00"));
                        DebugLog.debugf("Cart order rejected for player %s: Total $%.2f exceeds $1000 limit", 
                            player.getName(), totalAmount);
                    } else {
                        // Create cart order
                        
                        // Determine gift option and creator code
                        final String finalCreatorCode = session.creatorCode;
                        final boolean finalGiftOption = session.giftMode;
                        final String finalRecipient = session.giftRecipient;
                        
                        // Commands from all items in cart
                        final List<String> cartCommands = new ArrayList<>();
                        
                        // Calculate total price for cart items
                        double cartTotal = 0.0;
                        // cartTotal repeats the per-entry coupon pricing used for totalAmount
                        // above, and also records each entry's discounted unit price and total for
                        // the JSON line items.
                        List<Map<String, Object>> cartItems = new ArrayList<>();
                        
                        for (PurchaseEntry entry : purchaseLog.getEntries()) {
                            // Both values start from the entry's stored figures; the coupon branch
                            // replaces them together, so a line item's price and total come from
                            // the same pricing.
                            double entryUnitPrice = entry.unitPrice;
                            double entryTotal = entry.total;
                            
                            // Apply coupon to each entry if applicable
                            if (finalCouponCode != null && !finalCouponCode.isEmpty() && DiscountManager.isCouponApplicable(finalCouponCode, entry.category)) {
                                entryUnitPrice = DiscountManager.applyDiscount(entry.unitPrice, entry.category, finalCouponCode);
                                entryTotal = entryUnitPrice * entry.amount;
                            }
                            
                            cartTotal += entryTotal;
                            
                            // Create cart item data
                            Map<String, Object> cartItem = new HashMap<>();
                            // The JSON loop below casts these values back to String, Integer and
                            // Double, so the name, amount and price must keep those types in this
                            // map.
                            cartItem.put("name", entry.config.get("name"));
                            cartItem.put("price", entryUnitPrice);
                            cartItem.put("amount", entry.amount);
                            cartItem.put("total", entryTotal);
                            cartItem.put("category", entry.category);
                            if (finalCouponCode != null && !finalCouponCode.isEmpty()) {
                                // coupon_applied is recorded only when a coupon code is present,
                                // as a per-entry flag telling whether that entry's category
                                // qualified.
                                cartItem.put("coupon_applied", DiscountManager.isCouponApplicable(finalCouponCode, entry.category));
                            }
                            cartItems.add(cartItem);
                            
                            // Extract commands of this entry
                            if (entry.config.containsKey("commands")) {
                                // In the cart each entry's commands get that entry's own amount: a
                                // command containing {amount} in an entry of amount 3 has 3 put in
                                // its place. Variable placeholders are resolved first, then
                                // {amount}.
                                List<String> entryCommands = resolveCommands(player, (List<String>) entry.config.get("commands"));
                                // Replace {amount} placeholder in each command
                                List<String> processedCommands = new ArrayList<>();
                                for (String command : entryCommands) {
                                    processedCommands.add(command.replace("{amount}", String.valueOf(entry.amount)));
                                }
                                cartCommands.addAll(processedCommands);
                            }
                        }
                        
                        // Extract discord data from cart items
                        final Map<String, Object> discordItem = purchaseLog.getEntries().stream()
                            .filter(entry -> entry.config.containsKey("discord"))
                            .findFirst()
                            .map(entry -> entry.config)
                            .orElse(null);
                        
                        // Make PayPal cart order call
                        createCartOrder:
                        try {
                            // Inside the labeled block, each break createCartOrder skips the rest
                            // of the order building while leaving cartOrderSent false, so the
                            // current entry is removed from the log afterwards; the same holds
                            // when an exception reaches the catch below.
                            final String finalServerIp = WebhookServer.getAddress();
                            // Sandbox mode and the simulation type come from the main plugin
                            // config, with sandbox off and PAYMENT_SUCCESS as defaults.
                            final boolean isSandboxMode = MinePay.getInstance().getConfig().getBoolean("sandbox.enabled", false);
                            final String simulationType = MinePay.getInstance().getConfig().getString("sandbox.simulate", "PAYMENT_SUCCESS");
                            
                            final String finalLocalEndpoint;
                            // The endpoint is a relative path whose server_ip query joins the
                            // webhook address and port with a colon; sandbox mode changes only the
                            // path prefix.
                            if (isSandboxMode) {
                                finalLocalEndpoint = "/paypal/sandbox/create-order?server_ip=" + finalServerIp + ":" + 
                                    WebhookServer.getPort();
                            } else {
                                finalLocalEndpoint = "/paypal/create-order?server_ip=" + finalServerIp + ":" + 
                                    WebhookServer.getPort();
                            }
                            
                            // Debug logging for cart order creation
                            DebugLog.debug("=== PayPal Cart Order Creation Debug ===");
                            DebugLog.debugf("Player: %s", player.getName());
                            DebugLog.debugf("Server IP: %s", finalServerIp);
                            DebugLog.debugf("Cart Items: %d", cartItems.size());
                            DebugLog.debugf("Total Amount: %.2f", cartTotal);
                            DebugLog.debugf("Gift: %s, Recipient: %s", finalGiftOption, finalRecipient);
                            // creatorCode is used with isEmpty directly, so the session is
                            // expected to hold an empty string rather than null when no code is
                            // set.
                            DebugLog.debugf("Creator Code: %s", finalCreatorCode.isEmpty() ? "None" : finalCreatorCode);
                            
                            // A missing webhook address ends the attempt before any JSON is built,
                            // and the cart then keeps its earlier contents.
                            if (finalServerIp == null || finalServerIp.isEmpty()) {
                                DebugLog.debug("ERROR: Server IP is null or empty");
                                player.sendMessage(ColorUtil.colorize("&cServer IP not available. Please try again later."));
                                break createCartOrder;
                            }
                            
                            // An empty item list also ends the attempt without sending a request.
                            if (cartItems.isEmpty()) {
                                DebugLog.debug("ERROR: Cart is empty");
                                player.sendMessage(ColorUtil.colorize("&cCart is empty."));
                                break createCartOrder;
                            }
                            
                            // Create PayPal order data for cart
                            JsonObject orderData = new JsonObject();
                            // The body carries a CAPTURE intent, a paypal payment source with its
                            // experience context, and one purchase unit covering the whole cart.
                            orderData.addProperty("intent", "CAPTURE");
                            
                            // Add payment source for PayPal
                            JsonObject paymentSource = new JsonObject();
                            JsonObject paypalSource = new JsonObject();
                            
                            // Add experience context
                            JsonObject experienceContext = new JsonObject();
                            // The experience context asks for immediate payment, no shipping and a
                            // pay-now action, with a fixed brand name.
                            experienceContext.addProperty("payment_method_preference", "IMMEDIATE_PAYMENT_REQUIRED");
                            experienceContext.addProperty("shipping_preference", "NO_SHIPPING");
                            experienceContext.addProperty("user_action", "PAY_NOW");
                            experienceContext.addProperty("brand_name", "MinePay");
                            paypalSource.add("experience_context", experienceContext);
                            
                            paymentSource.add("paypal", paypalSource);
                            orderData.add("payment_source", paymentSource);
                            
                            JsonArray purchaseUnits = new JsonArray();
                            
                            // Create purchase unit for entire cart
                            JsonObject unit = new JsonObject();
                            
                            // Create amount structure
                            JsonObject amount = new JsonObject();
                            amount.addProperty("currency_code", "USD");
                            // The total and the item_total breakdown carry the same two-decimal
                            // string; a cart total of 12.5 is sent as "12.50" in both places.
                            amount.addProperty("value", formatAmount(cartTotal));
                            
                            // Add breakdown for cart items (only item_total)
                            JsonObject breakdown = new JsonObject();
                            JsonObject itemTotal = new JsonObject();
                            itemTotal.addProperty("currency_code", "USD");
                            itemTotal.addProperty("value", formatAmount(cartTotal));
                            breakdown.add("item_total", itemTotal);
                            amount.add("breakdown", breakdown);
                            
                            unit.add("amount", amount);
                            
                            // Create items array with all cart items
                            JsonArray items = new JsonArray();
                            // Each cart map becomes one line item with a string quantity, a
                            // unit_amount formatted to two decimals, and a SKU derived from the
                            // name.
                            for (Map<String, Object> cartItem : cartItems) {
                                JsonObject item = new JsonObject();
                                String itemName = (String) cartItem.get("name");
                                // These casts rely on the types put into the map above; a null
                                // name is passed through and toSku maps it to unknown_item.
                                int itemAmount = (Integer) cartItem.get("amount");
                                double itemPrice = (Double) cartItem.get("price");
                                
                                item.addProperty("name", itemName);
                                item.addProperty("quantity", String.valueOf(itemAmount));
                                
                                JsonObject unitAmount = new JsonObject();
                                unitAmount.addProperty("currency_code", "USD");
                                unitAmount.addProperty("value", formatAmount(itemPrice));
                                item.add("unit_amount", unitAmount);
                                
                                item.addProperty("sku", toSku(itemName));
                                items.add(item);
                                
                                DebugLog.debugf("Added cart item: %s x%d @ $%.2f", itemName, itemAmount, itemPrice);
                            }
                            unit.add("items", items);
                            
                            // Simple custom_id for cart purchase
                            String customId = String.format("user=%s;server=%s;gift=%s;cart_items=%d",
                                player.getName(), finalServerIp, finalGiftOption, cartItems.size());
                            
                            // Add recipient and creator code if provided
                            if (finalGiftOption && !finalRecipient.isEmpty()) {
                                // custom_id is a semicolon-separated key=value string such as
                                // user=<name>;server=<address>;gift=true;cart_items=2;gift_recipient=<recipient>.
                                // The recipient is appended only in gift mode with a non-empty
                                // name, and the creator code only when it is non-empty.
                                customId += ";gift_recipient=" + finalRecipient;
                            }
                            if (!finalCreatorCode.isEmpty()) {
                                customId += ";creator_code=" + finalCreatorCode;
                            }
                            
                            DebugLog.debugf("Generated cart custom_id: %s", customId);
                            unit.addProperty("custom_id", customId);
                            
                            // Add commands list for all items in cart
                            if (!cartCommands.isEmpty()) {
                                // Commands go at the top level of the order body rather than in
                                // the purchase unit, and the key is left out entirely when no
                                // entry had commands.
                                JsonArray commandsArray = new JsonArray();
                                for (String command : cartCommands) {
                                    commandsArray.add(new JsonPrimitive(command));
                                }
                                orderData.add("commands_list", commandsArray);
                                DebugLog.debugf("Added %d commands to cart request", cartCommands.size());
                            }
                            
                            // Add discord data if Discord integration is enabled (check first before adding unit)
                            if (discordItem != null && discordItem.containsKey("discord")) {
                                // Only the first cart entry whose config has a discord key
                                // supplies this block, so Discord settings of later entries are
                                // not sent. The unchecked cast expects the discord value to be a
                                // map.
                                Map<String, Object> discordConfig = (Map<String, Object>) discordItem.get("discord");
                                String discordId = null;
                                
                                // Check if using DiscordSRV
                                boolean useDiscordSrv = false;
                                // use_discordsrv counts only when it is a real Boolean; a string
                                // such as "true" leaves it false, and the selection registry is
                                // used instead.
                                if (discordConfig.containsKey("use_discordsrv")) {
                                    Object srvValue = discordConfig.get("use_discordsrv");
                                    useDiscordSrv = srvValue instanceof Boolean ? (Boolean) srvValue : false;
                                }
                                
                                // When the player is not linked, the whole cart order is stopped
                                // through the labeled break, so the current entry is taken back
                                // out of the cart.
                                if (useDiscordSrv && DiscordHook.isDiscordHooked()) {
                                    // Use DiscordSRV to get Discord ID
                                    discordId = DiscordHook.getDiscordId(player);
                                    if (discordId == null) {
                                        player.sendMessage(ColorUtil.colorize("&cYour cart contains a Discord rank item, but you are not linked!"));
                                        player.sendMessage(ColorUtil.colorize("&eUse &f/discord link &eto link your account before purchasing."));
                                        DebugLog.debugf("Cart purchase blocked - player %s not linked to Discord", player.getName());
                                        break createCartOrder;
                                    }
                                } else {
                                    // Fallback to selection registry
                                    Selection discord = SelectionRegistry.get(player.getUniqueId(), "discord_id");
                                    // Without the DiscordSRV lookup, the ID comes from the
                                    // player's discord_id selection; if that is missing,
                                    // discord_data is simply omitted and the order still goes
                                    // ahead.
                                    if (discord != null && discord.value != null) {
                                        discordId = discord.value;
                                    }
                                }
                                
                                // discord_data is sent only when an ID was found, with that ID as
                                // its user_id.
                                if (discordId != null) {
                                    JsonObject discordData = new JsonObject();
                                    discordData.addProperty("user_id", discordId);
                                    
                                    // Handle role_to_add
                                    Object addRole = discordConfig.get("role_to_add");
                                    // A single role name and a list of role names both become a
                                    // JSON array, so the receiver gets one shape; any other value
                                    // type leaves the key out.
                                    if (addRole != null) {
                                        if (addRole instanceof String) {
                                            JsonArray roles = new JsonArray();
                                            roles.add((String) addRole);
                                            discordData.add("role_to_add", roles);
                                        } else if (addRole instanceof List) {
                                            JsonArray roles = new JsonArray();
                                            for (Object role : (List<?>) addRole) {
                                                roles.add(role.toString());
                                            }
                                            discordData.add("role_to_add", roles);
                                        }
                                    }
                                    
                                    // Handle role_to_remove
                                    Object removeRole = discordConfig.get("role_to_remove");
                                    // role_to_remove follows the same rule: a string becomes a
                                    // one-element array, a list becomes an array of each element's
                                    // toString, and anything else is skipped.
                                    if (removeRole != null) {
                                        if (removeRole instanceof String) {
                                            JsonArray roles = new JsonArray();
                                            roles.add((String) removeRole);
                                            discordData.add("role_to_remove", roles);
                                        } else if (removeRole instanceof List) {
                                            JsonArray roles = new JsonArray();
                                            for (Object role : (List<?>) removeRole) {
                                                roles.add(role.toString());
                                            }
                                            discordData.add("role_to_remove", roles);
                                        }
                                    }
                                    
                                    orderData.add("discord_data", discordData);
                                    DebugLog.debugf("Added Discord data to cart request for user: %s", discordId);
                                }
                            }
                            
                            // The unit goes into purchase_units only after all its fields are set;
                            // the cart body carries no player_uuid field, unlike the single-item
                            // body.
                            purchaseUnits.add(unit);
                            orderData.add("purchase_units", purchaseUnits);
                            
                            
                            // Add sandbox mode simulation parameters
                            if (isSandboxMode) {
                                // In sandbox mode the body also names the outcome to simulate,
                                // taken from sandbox.simulate.
                                orderData.addProperty("simulate", simulationType);
                                DebugLog.debugf("Sandbox mode enabled - simulate: %s", simulationType);
                            }
                            
                            // Make the API call asynchronously
                            DebugLog.debug("Cart order data created successfully");
                            DebugLog.debugf("Total items in PayPal order: %d", items.size());
                            DebugLog.debugf("Total amount: %s USD", formatAmount(cartTotal));
                            DebugLog.debugf("Making cart API call to: %s", finalLocalEndpoint);
                            // The full body, including command strings and any Discord ID, is
                            // written to the debug log.
                            DebugLog.debugf("Raw JSON being sent: %s", orderData.toString());
                            
                            // postAsync returns a future; the callbacks below run when it
                            // completes, while this method carries on at once and marks the order
                            // as sent.
                            ApiClient.postAsync(finalLocalEndpoint, orderData)
                                .thenAccept(response -> {
                                    DebugLog.debugf("Cart API call completed. Success: %s", response.isSuccess());
                                    DebugLog.debugf("Status code: %d", response.getStatusCode());
                                    DebugLog.debugf("Raw response: %s", response.getBody());
                                    
                                    // A successful live response goes to sendApprovalLink; in
                                    // sandbox mode only a status message is sent, which reports a
                                    // failed simulation for any type other than PAYMENT_SUCCESS.
                                    if (response.isSuccess()) {
                                        DebugLog.debugf("PayPal cart order created successfully for player %s", player.getName());
                                        
                                        if (isSandboxMode) {
                                            player.sendMessage(ColorUtil.colorize("&a✓ Sandbox order processed: " + simulationType));
                                            if ("PAYMENT_SUCCESS".equals(simulationType)) {
                                                player.sendMessage(ColorUtil.colorize("&eCommands will execute automatically (sandbox mode)"));
                                            } else {
                                                player.sendMessage(ColorUtil.colorize("&cPayment simulation failed (sandbox mode)"));
                                            }
                                        } else {
                                            // Parse and process the response data
                                            sendApprovalLink(player, response);
                                        }
                                    } else {
                                        // A failed response reports getMessage to the player, with
                                        // Unknown error in its place when it is null.
                                        String errorMsg = response.getMessage();
                                        DebugLog.debugf("Failed to create PayPal cart order for player %s: %s", player.getName(), errorMsg);
                                        DebugLog.debugf("Full error response: %s", response.getBody());
                                        player.sendMessage(ColorUtil.colorize("&cFailed to create PayPal order: " + (errorMsg != null ? errorMsg : "Unknown error")));
                                    }
                                })
                                .exceptionally(throwable -> {
                                    // Returning null completes the stage normally after the error
                                    // has been reported to the player and the debug log.
                                    DebugLog.debugf("Exception creating PayPal cart order for player %s: %s", player.getName(), throwable.getMessage());
                                    DebugLog.debugf("Exception stack trace:", throwable);
                                    player.sendMessage(ColorUtil.colorize("&cError creating PayPal order: " + throwable.getMessage()));
                                    return null;
                                });
                            // The flag is set once the request has been dispatched, not when it
                            // succeeds, so a later failure in the callbacks does not bring the
                            // cart back.
                            cartOrderSent = true;
                            
                        } catch (Exception ex) {
                            // Any exception while building the body, such as a failed cast of a
                            // cart value, ends up here and leaves cartOrderSent false.
                            DebugLog.debugf("Exception in makePayPalOrderCallForCart for player %s: %s", player.getName(), ex.getMessage());
                            DebugLog.debugf("Exception stack trace:", ex);
                            player.sendMessage(ColorUtil.colorize("&cFailed to create PayPal order: " + ex.getMessage()));
                        }
                        
                        // The count includes the current entry appended above, and the value shown
                        // is the discounted cartTotal.
                        int totalItems = purchaseLog.getEntries().size();
                        if (cartOrderSent) player.sendMessage(ColorUtil.colorize("&aProcessing cart: &f" + totalItems + 
                                " items, total value: &e" + CurrencyFormatter.formatAmount(cartTotal)));
                    }
                    
                    // Clear the log once the order is sent; otherwise take back only the current item
                    if (cartOrderSent) PurchaseLogs.clear(player.getUniqueId());
                    else purchaseLog.remove(currentEntry);
                }
                
                // Display creator code if applied
                if (!session.creatorCode.isEmpty()) {
                    // This message follows both the single and the cart path, including an order
                    // rejected by the limit check.
                    player.sendMessage(ColorUtil.colorize("&eCreator code applied: " + session.creatorCode));
                }
                // The menu is closed after the order request has been started; the session is then
                // unregistered at the end of the method.
                player.closeInventory();
            }
        } else if (slot == declineButtonSlot) {
            // Decline purchase slot
            if (session.quantity > 1) {
                // Declining goes back to amount selection when more than one unit was chosen,
                // otherwise to the item's category; the session is then unregistered.
                AmountSelectGui.open(player, session.itemData, session.categoryId);
            } else {
                CategoryGui.open(player, session.categoryId);
            }
        } else if (slot == clearCartSlot) {
            // Clear cart slot
            PurchaseLogs.clear(player.getUniqueId());
            // Both the cart log and the player's selections are dropped, so command variables
            // chosen earlier no longer apply to later purchases.
            SelectionRegistry.clear(player.getUniqueId());
            player.sendMessage(ColorUtil.colorize("&aYour shopping cart has been cleared!"));
            player.closeInventory();
        } else {
            return; // no button: the menu stays open, so its session must stay too
        }
        // Clear session after handling
        SessionRegistry.unregister(player.getUniqueId());
    }
    
    /**
     * Resolve command variables using SelectionRegistry data
     * Converts commands with {variable:key} placeholders to actual selected values
     * 
     * @param player The player to resolve variables for
     * @param commands List of command strings containing potential variable placeholders
     * @return List of commands with variables resolved to actual values
     */
    private static List<String> resolveCommands(Player player, List<String> commands) {
        // A new list is returned in every case, so callers can add to it without touching the list
        // held in the item config.
        List<String> resolvedCommands = new ArrayList<>();
        
        // Get all selections for this player
        Map<String, Selection> selections = SelectionRegistry.getAll(player.getUniqueId());
        
        // With no selections the commands are copied unchanged, so any {variable:...} placeholders
        // stay in the output.
        if (selections == null || selections.isEmpty()) {
            // No selections available, return original commands
            return new ArrayList<>(commands);
        }
        
        // Process each command
        for (String command : commands) {
            String resolvedCommand = command;
            
            // Replace variables of format {variable:key}
            for (Selection selection : selections.values()) {
                // Every selection is tried on every command and replaces all occurrences; with a
                // selection named rank and value vip, give {variable:rank} becomes give vip. Each
                // value must be non-null, since String.replace throws a NullPointerException on a
                // null replacement.
                String placeholder = "{variable:" + selection.name + "}";
                resolvedCommand = resolvedCommand.replace(placeholder, selection.value);
                // This logs each attempted replacement, whether or not the placeholder occurred in
                // the command.
                DebugLog.debugf("Replaced %s with %s in command", placeholder, selection.value);
            }
            
            resolvedCommands.add(resolvedCommand);
        }
        
        DebugLog.debugf("Processed %d commands with variable replacements for player %s", 
            resolvedCommands.size(), player.getName());
        
        return resolvedCommands;
    }
    
    /**
     * Creates and executes a PayPal order call with all necessary data
     * 
     * @param player The player making the purchase
     * @param item The item being purchased
     * @param amount The quantity being purchased
     * @param creatorCode The creator code (if any)
     * @param isGift Whether it's a gift purchase
     * @param giftRecipient The gift recipient (if gift is active)
     * @param commands The commands to execute
     * @param totalAmount The total amount being charged
     */
    private static void createPayPalOrder(Player player, Map<String, Object> item, int amount, 
                                        String creatorCode, boolean isGift, String giftRecipient, 
                                        List<String> commands, double totalAmount) {
        try {
            // Unlike the cart path, this method stops with early returns; it changes no cart
            // state, so stopping early only leaves a message and debug output.
            final String serverIp = WebhookServer.getAddress();
            final boolean isSandboxMode = MinePay.getInstance().getConfig().getBoolean("sandbox.enabled", false);
            final String simulationType = MinePay.getInstance().getConfig().getString("sandbox.simulate", "PAYMENT_SUCCESS");
            
            final String localEndpoint;
            // The endpoint follows the same rule as the cart path: a relative path with server_ip
            // set to address and port, and a sandbox prefix when enabled.
            if (isSandboxMode) {
                localEndpoint = "/paypal/sandbox/create-order?server_ip=" + serverIp + ":" + 
                    WebhookServer.getPort();
            } else {
                localEndpoint = "/paypal/create-order?server_ip=" + serverIp + ":" + 
                    WebhookServer.getPort();
            }
            
            
            DebugLog.debug("=== PayPal Order Creation Debug ===");
            DebugLog.debugf("Player: %s", player.getName());
            DebugLog.debugf("Server IP: %s", serverIp);
            DebugLog.debugf("Endpoint: %s", localEndpoint);
            DebugLog.debugf("Gift: %s, Recipient: %s", isGift, giftRecipient);
            DebugLog.debugf("Creator Code: %s", creatorCode.isEmpty() ? "None" : creatorCode);
            
            // Calculate unit price from the passed total (already includes coupon discounts) for PayPal breakdown
            double unitPrice = totalAmount / amount;
            
            // The unit price is the already discounted total divided by the quantity, so 9.00 for
            // 2 units gives 4.50; formatAmount then rounds each figure to two decimals on its own.
            DebugLog.debugf("Using passed total price: unit=%.2f, total=%.2f", unitPrice, totalAmount);
            
            DebugLog.debugf("Item: %s, Amount: %d", item.get("name"), amount);
            
            DebugLog.debugf("Unit Price: %.2f (calculated from context), Item Total: %.2f, Total: %.2f (before backend platform fee)", 
                unitPrice, totalAmount, totalAmount);
                
            DebugLog.debugf("PayPal Formatted Amounts - Total: %s, Item Total: %s, Unit Price: %s",
                formatAmount(totalAmount), formatAmount(totalAmount), formatAmount(unitPrice));
            
            
            // These checks run after the debug output, so the values of a rejected order still
            // appear in the log.
            if (serverIp == null || serverIp.isEmpty()) {
                DebugLog.debug("ERROR: Server IP is null or empty");
                player.sendMessage(ColorUtil.colorize("&cServer IP not available. Please try again later."));
                return;
            }
            
            // A null item name is rejected here, before toSku could turn it into unknown_item.
            if (item.get("name") == null) {
                DebugLog.debug("ERROR: Item name is null");
                player.sendMessage(ColorUtil.colorize("&cItem data is invalid. Please try again."));
                return;
            }
            
            // This rejects a zero price, such as the 0.0 that parsePrice returns for a missing
            // price, as well as a negative result from a discount.
            if (unitPrice <= 0) {
                DebugLog.debugf("ERROR: Invalid unit price: %.2f", unitPrice);
                player.sendMessage(ColorUtil.colorize("&cItem price is invalid. Please contact an admin."));
                return;
            }
            
             
            // Create PayPal order data
            JsonObject orderData = new JsonObject();
            orderData.addProperty("intent", "CAPTURE");
            
            // Add payment source for PayPal
            JsonObject paymentSource = new JsonObject();
            JsonObject paypalSource = new JsonObject();
            
            // Add experience context
            JsonObject experienceContext = new JsonObject();
            experienceContext.addProperty("payment_method_preference", "IMMEDIATE_PAYMENT_REQUIRED");
            experienceContext.addProperty("shipping_preference", "NO_SHIPPING");
            experienceContext.addProperty("user_action", "PAY_NOW");
            experienceContext.addProperty("brand_name", "MinePay");
            paypalSource.add("experience_context", experienceContext);
            
            paymentSource.add("paypal", paypalSource);
            orderData.add("payment_source", paymentSource);
            
            JsonArray purchaseUnits = new JsonArray();
            
            // Create purchase unit
            JsonObject unit = new JsonObject();
            
            // Create amount structure
            JsonObject amountJson = new JsonObject();
            amountJson.addProperty("currency_code", "USD");
            // The amount value and the item_total breakdown carry the same formatted total, while
            // unit_amount below is the per-unit share.
            amountJson.addProperty("value", formatAmount(totalAmount));
            
            // Add breakdown
            JsonObject breakdown = new JsonObject();
            JsonObject itemTotalBreakdown = new JsonObject();
            itemTotalBreakdown.addProperty("currency_code", "USD");
            itemTotalBreakdown.addProperty("value", formatAmount(totalAmount));
            breakdown.add("item_total", itemTotalBreakdown);
            amountJson.add("breakdown", breakdown);
            
            unit.add("amount", amountJson);
            
            // Create items array
            JsonArray items = new JsonArray();
            JsonObject itemObj = new JsonObject();
            itemObj.addProperty("name", (String) item.get("name"));
            // The quantity is sent as a string, matching the cart path.
            itemObj.addProperty("quantity", String.valueOf(amount));
            
            JsonObject unitAmount = new JsonObject();
            unitAmount.addProperty("currency_code", "USD");
            unitAmount.addProperty("value", formatAmount(unitPrice));
            itemObj.add("unit_amount", unitAmount);
            
            // The SKU is derived from the item name, so Gold Rank becomes gold_rank.
            itemObj.addProperty("sku", toSku((String) item.get("name")));
            items.add(itemObj);
            unit.add("items", items);
            
            // Simple custom_id format
            String customId = String.format("user=%s;server=%s;gift=%s;amount=%d",
                player.getName(), serverIp, isGift, amount);
            
            // Add recipient and creator code if provided
            if (isGift && !giftRecipient.isEmpty()) {
                // Here the fourth key is amount, the quantity, instead of the cart's cart_items
                // count, as in user=<name>;server=<address>;gift=false;amount=2.
                customId += ";gift_recipient=" + giftRecipient;
            }
            if (!creatorCode.isEmpty()) {
                customId += ";creator_code=" + creatorCode;
            }
            
            DebugLog.debugf("Generated simple custom_id: %s", customId);
            unit.addProperty("custom_id", customId);
            
            // Add commands list if provided
            if (commands != null && !commands.isEmpty()) {
                // A null or empty command list leaves commands_list out of the body.
                JsonArray commandsArray = new JsonArray();
                for (String command : commands) {
                    commandsArray.add(new JsonPrimitive(command));
                }
                orderData.add("commands_list", commandsArray);
                DebugLog.debugf("Added %d commands to request", commands.size());
            }
            
            // Add discord data if Discord integration is enabled (check first before adding unit)
            if (item.containsKey("discord")) {
                // The Discord handling matches the cart path, except that the item's own discord
                // map is used and an unlinked player is stopped with a return.
                Map<String, Object> discordConfig = (Map<String, Object>) item.get("discord");
                String discordId = null;
                
                // Check if using DiscordSRV
                boolean useDiscordSrv = false;
                if (discordConfig.containsKey("use_discordsrv")) {
                    Object srvValue = discordConfig.get("use_discordsrv");
                    useDiscordSrv = srvValue instanceof Boolean ? (Boolean) srvValue : false;
                }
                
                if (useDiscordSrv && DiscordHook.isDiscordHooked()) {
                    // Use DiscordSRV to get Discord ID
                    discordId = DiscordHook.getDiscordId(player);
                    if (discordId == null) {
                        player.sendMessage(ColorUtil.colorize("&cYou must link your Discord account to purchase this item!"));
                        player.sendMessage(ColorUtil.colorize("&eUse &f/discord link &eto link your account."));
                        DebugLog.debugf("Purchase blocked - player %s not linked to Discord", player.getName());
                        return;
                    }
                    DebugLog.debugf("Using Discord ID from DiscordSRV for %s: %s", player.getName(), discordId);
                } else {
                    // Fallback to selection registry
                    Selection discord = SelectionRegistry.get(player.getUniqueId(), "discord_id");
                    if (discord != null && discord.value != null) {
                        discordId = discord.value;
                    }
                }
                
                if (discordId != null) {
                    JsonObject discordData = new JsonObject();
                    discordData.addProperty("user_id", discordId);
                    
                    // Handle role_to_add
                    Object addRole = discordConfig.get("role_to_add");
                    if (addRole != null) {
                        if (addRole instanceof String) {
                            JsonArray roles = new JsonArray();
                            roles.add((String) addRole);
                            discordData.add("role_to_add", roles);
                        } else if (addRole instanceof List) {
                            JsonArray roles = new JsonArray();
                            for (Object role : (List<?>) addRole) {
                                roles.add(role.toString());
                            }
                            discordData.add("role_to_add", roles);
                        }
                    }
                    
                    // Handle role_to_remove
                    Object removeRole = discordConfig.get("role_to_remove");
                    if (removeRole != null) {
                        if (removeRole instanceof String) {
                            JsonArray roles = new JsonArray();
                            roles.add((String) removeRole);
                            discordData.add("role_to_remove", roles);
                        } else if (removeRole instanceof List) {
                            JsonArray roles = new JsonArray();
                            for (Object role : (List<?>) removeRole) {
                                roles.add(role.toString());
                            }
                            discordData.add("role_to_remove", roles);
                        }
                    }
                    
                    orderData.add("discord_data", discordData);
                    DebugLog.debugf("Added Discord data to request for user: %s", discordId);
                }
            }
            
            // Add player UUID for webhook processing
            orderData.addProperty("player_uuid", player.getUniqueId().toString());
            
            // Add sandbox mode simulation parameters
            if (isSandboxMode) {
                orderData.addProperty("simulate", simulationType);
                DebugLog.debugf("Sandbox mode enabled - simulate: %s", simulationType);
            }
            
            // The purchase unit is attached last, after the Discord data, player_uuid and
            // simulation settings have gone into the top-level body.
            purchaseUnits.add(unit);
            orderData.add("purchase_units", purchaseUnits);
            
            
            DebugLog.debug("Order data created successfully");
            DebugLog.debugf("Purchase units count: %d", purchaseUnits.size());
            DebugLog.debugf("Total amount: %s USD", formatAmount(totalAmount));
            
            // Additional debug logs for order structure
            DebugLog.debug("=== Order Data Structure ===");
            // The structure is read back from the built JSON, so the log shows the values actually
            // placed in the body.
            DebugLog.debugf("Intent: %s", orderData.get("intent").getAsString());
            JsonArray purchaseUnitsArray = orderData.getAsJsonArray("purchase_units");
            if (purchaseUnitsArray != null && purchaseUnitsArray.size() > 0) {
                JsonObject firstUnit = purchaseUnitsArray.get(0).getAsJsonObject();
                JsonObject amountObj = firstUnit.getAsJsonObject("amount");
                if (amountObj != null) {
                    DebugLog.debugf("Amount value in structure: %s", amountObj.get("value").getAsString());
                    JsonObject breakdownObj = amountObj.getAsJsonObject("breakdown");
                    if (breakdownObj != null) {
                        JsonObject itemTotalObj = breakdownObj.getAsJsonObject("item_total");
                        if (itemTotalObj != null) {
                            DebugLog.debugf("Item total value in structure: %s", itemTotalObj.get("value").getAsString());
                        }
                    }
                }
            }
            
            DebugLog.debugf("Making API call to: %s", localEndpoint);
            DebugLog.debugf("Commands being sent: %d", commands != null ? commands.size() : 0);
            DebugLog.debugf("Raw JSON being sent: %s", orderData.toString());
            
            // Make the API call asynchronously
            ApiClient.postAsync(localEndpoint, orderData)
                .thenAccept(response -> {
                    // These callbacks run when the future completes, after this method has already
                    // returned.
                    DebugLog.debugf("API call completed. Success: %s", response.isSuccess());
                    DebugLog.debugf("Status code: %d", response.getStatusCode());
                    DebugLog.debugf("Raw response: %s", response.getBody());
                    
                    // The response handling matches the cart path: live success leads to
                    // sendApprovalLink, while sandbox success only reports the simulation type.
                    if (response.isSuccess()) {
                        DebugLog.debugf("PayPal order created successfully for player %s", player.getName());
                        
                        if (isSandboxMode) {
                            player.sendMessage(ColorUtil.colorize("&a✓ Sandbox order processed: " + simulationType));
                            if ("PAYMENT_SUCCESS".equals(simulationType)) {
                                player.sendMessage(ColorUtil.colorize("&eCommands will execute automatically (sandbox mode)"));
                            } else {
                                player.sendMessage(ColorUtil.colorize("&cPayment simulation failed (sandbox mode)"));
                            }
                        } else {
                            // Parse and process the response data
                            sendApprovalLink(player, response);
                        }
                    } else {
                        String errorMsg = response.getMessage();
                        DebugLog.debugf("Failed to create PayPal order for player %s: %s", player.getName(), errorMsg);
                        DebugLog.debugf("Full error response: %s", response.getBody());
                        player.sendMessage(ColorUtil.colorize("&cFailed to create PayPal order: " + (errorMsg != null ? errorMsg : "Unknown error")));
                    }
                })
                .exceptionally(throwable -> {
                    DebugLog.debugf("Exception creating PayPal order for player %s: %s", player.getName(), throwable.getMessage());
                    DebugLog.debugf("Exception stack trace:", throwable);
                    player.sendMessage(ColorUtil.colorize("&cError creating PayPal order: " + throwable.getMessage()));
                    return null;
                });
            
        } catch (Exception ex) {
            // A failure while building the body, such as an item name that is not a String in the
            // cast, is caught here and reported to the player.
            DebugLog.debugf("Exception in makePayPalOrderCall for player %s: %s", player.getName(), ex.getMessage());
            DebugLog.debugf("Exception stack trace:", ex);
            player.sendMessage(ColorUtil.colorize("&cFailed to create PayPal order: " + ex.getMessage()));
        }
    }
    
    /**
     * Safely parse price from item map
     * @param item The item map containing price
     * @return The parsed price as double
     */
    private static double parsePrice(Map<String, Object> item) {
        // Only Double, Integer and String values are read; a Long, a Float, any other type, a
        // missing key and an unparsable string such as "abc" all give 0.0.
        Object priceObj = item.get("price");
        if (priceObj instanceof Double) {
            return (Double) priceObj;
        } else if (priceObj instanceof Integer) {
            return ((Integer) priceObj).doubleValue();
        } else if (priceObj instanceof String) {
            try {
                // A string such as "4.99" parses to 4.99.
                return Double.parseDouble((String) priceObj);
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /**
     * Converts an item name to SKU format (lowercase, no special characters, spaces to underscores)
     * @param itemName The original item name
     * @return SKU formatted string
     */
    private static String toSku(String itemName) {
        // Null or blank names map to unknown_item, so the line item still gets a SKU.
        if (itemName == null || itemName.trim().isEmpty()) {
            return "unknown_item";
        }
        
        // Worked trace: "  Gold Rank+ " lowers to "  gold rank+ ", loses the plus sign to give "
        // gold rank ", and each run of spaces then becomes one underscore, giving "_gold_rank_",
        // which trim leaves as it is. Characters outside a-z, 0-9 and whitespace, accented letters
        // included, are removed.
        return itemName.toLowerCase()
                .replaceAll("[^a-z0-9\\s]", "")  // Remove non-alphanumeric chars except spaces
                .replaceAll("\\s+", "_")         // Replace one or more spaces with single underscore
                .trim();                         // Remove leading/trailing spaces
    }
    
    /**
     * Formats amount with exactly 2 decimal places for PayPal API
     * @param amount The amount to format
     * @return Formatted string with 2 decimal places
     */
    private static String formatAmount(double amount) {
        // valueOf goes through the double's shortest decimal string, so 2.675 becomes exactly
        // 2.675 and HALF_UP yields 2.68, while 12.5 becomes 12.50; toString keeps the two-decimal
        // scale.
        BigDecimal decimal = BigDecimal.valueOf(amount);
        decimal = decimal.setScale(2, RoundingMode.HALF_UP);
        return decimal.toString();
    }
    
    /**
     * Parses the PayPal response and sends formatted messages to the player
     */
    private static void sendApprovalLink(Player player, ApiResponse response) {
        // Only the parsing of the response is inside this try; the messages are sent later by the
        // scheduled task, which runs outside it.
        try {
            // Get the data from the ApiResponse
            JsonObject responseData = response.getData();
            
            if (responseData == null) {
                player.sendMessage(ColorUtil.colorize("&cInvalid PayPal response format."));
                return;
            }
            
            // Extract order ID
            String orderId = responseData.has("id") ? responseData.get("id").getAsString() : null;
            
            // Find approval link
            String paypalLink = null;
            // A missing links key and an empty links array end with the same message; a non-object
            // element makes getAsJsonObject throw, which the catch below reports.
            if (responseData.has("links")) {
                JsonArray links = responseData.getAsJsonArray("links");
                if (links != null && links.size() > 0) {
                    DebugLog.debugf("PayPal response links found: %d", links.size());
                    
                    // Log every link of the response
                    for (int i = 0; i < links.size(); i++) {
                        // The first loop only logs each link; the choice of link is made in the
                        // second loop.
                        JsonObject link = links.get(i).getAsJsonObject();
                        String rel = link.has("rel") ? link.get("rel").getAsString() : null;
                        String method = link.has("method") ? link.get("method").getAsString() : null;
                        String href = link.has("href") ? link.get("href").getAsString() : null;
                        
                        DebugLog.debugf("Link %d: rel=%s, method=%s, href=%s", i, rel, method, href);
                    }
                    
                    // Take the first approve or payer-action GET link
                    for (int i = 0; i < links.size(); i++) {
                        JsonObject link = links.get(i).getAsJsonObject();
                        String rel = link.has("rel") ? link.get("rel").getAsString() : null;
                        String method = link.has("method") ? link.get("method").getAsString() : null;
                        
                        // The first link with rel approve or payer-action and method GET wins; a
                        // match without an href leaves paypalLink null and leads to the not-found
                        // message.
                        if (("approve".equals(rel) || "payer-action".equals(rel)) && "GET".equals(method)) {
                            paypalLink = link.has("href") ? link.get("href").getAsString() : null;
                            break;
                        }
                    }
                    
                    // No usable approval link found
                    if (paypalLink == null) {
                        DebugLog.debug("No approval link found in PayPal response");
                        player.sendMessage(ColorUtil.colorize("&cPayPal approval link not found."));
                        return;
                    }
                    
                    // Log the found approval URL
                    DebugLog.debugf("Found PayPal approval URL: %s", paypalLink);
                } else {
                    player.sendMessage(ColorUtil.colorize("&cNo PayPal approval link found."));
                    return;
                }
            } else {
                player.sendMessage(ColorUtil.colorize("&cNo PayPal approval link found."));
                return;
            }
            
            // Finalize paypalLink for lambda usage
            final String finalPayPalLink = paypalLink;
            
            // Send messages on the main thread to avoid async Bukkit API calls
            Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> {
                // Now send the formatted message based on language file
                String orderMessage = Locales.getMessage("paypal_order_message");
                // This task runs on the server's main thread, where Bukkit calls such as
                // sendMessage belong, since this method is reached from the future's callback.
                String linkText = Locales.getMessage("paypal_click_link");
                String hoverText = Locales.getMessage("paypal_click_hover");
                
                // Replace placeholders in the message and process line by line
                orderMessage = orderMessage.replace("{order_id}", orderId);
                // Both the {order_id} and %order_id% forms are replaced, and likewise both forms
                // of the link placeholder.
                orderMessage = orderMessage.replace("%order_id%", orderId);
                orderMessage = orderMessage.replace("{link}", finalPayPalLink);
                orderMessage = orderMessage.replace("%link%", finalPayPalLink);
                
                // Split the message into lines
                String[] lines = orderMessage.split("\n");
                
                for (String line : lines) {
                    // A line that is exactly <clickable_link> is replaced by a component that
                    // opens the link on click and shows the hover text; every other line is sent
                    // as colorized text. A message with a header line, <clickable_link> and a
                    // footer line therefore sends three messages, the middle one clickable.
                    if (line.equals("<clickable_link>")) {
                        // Send clickable link
                    TextComponent clickableLink = new TextComponent(ColorUtil.colorize(linkText));
                    clickableLink.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, finalPayPalLink));
                    clickableLink.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, 
                        new Content[]{new Text(ColorUtil.colorize(hoverText))}));
                    player.spigot().sendMessage(clickableLink);
                    } else {
                        // Send the line with color codes processed
                        player.sendMessage(ColorUtil.colorize(line));
                    }
                }
            });
            
        } catch (Exception e) {
            // Parsing failures, such as a non-string id, end here with a generic message to the
            // player and a debug entry.
            DebugLog.debugf("Failed to parse PayPal response for player %s: %s", player.getName(), e.getMessage());
            player.sendMessage(ColorUtil.colorize("&cFailed to process PayPal order response."));
        }
    }
}
