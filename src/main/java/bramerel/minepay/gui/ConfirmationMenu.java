/*
 * Builds a 27-slot purchase confirmation menu for one item and quantity, and keeps the player's
 * choices in a per-player SessionData looked up by UUID in SessionRegistry. buildContents reads
 * the "gui.confirmation" config and fills slots for the creator code, coupon, gift toggle, gift
 * recipient, add-more, item summary, confirm, decline and clear-cart buttons. The summary's prices
 * come from DiscountManager and the cart totals from PurchaseLogs. The prompt and toggle methods
 * write player input into the session and then call open() again, so the menu is shown with the
 * new session values. At the end of each build, the item, price and requirement outcome are
 * written back into the session, and a session is created if none exists yet.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import bramerel.minepay.MinePay;

/**
 * Confirmation screen: shows item purchase details (price, confirm/decline buttons).
 * Supports creator codes, coupons, and gifting.
 */
public final class ConfirmationMenu extends BaseMenu {

    /**
     * Raw item config map read by key: "name", "material", "nbt" and "requirements" are used here,
     * and it is passed whole to RequirementChecker and stored in the session.
     */
    private final Map itemData;
    private final String categoryId;
    private final int quantity;
    /**
     * Price passed in by the caller, before any coupon. The store-sale math below treats it as
     * already reduced by the category discount.
     */
    private final double totalPrice;

    /**
     * Fetched again on every call rather than cached, so each step sees the session as it is now.
     * It returns null until a session has been registered for this player.
     */
    private SessionData getSession() {
        return SessionRegistry.find(player.getUniqueId());
    }

    public ConfirmationMenu(Player player, Map itemData, String categoryId,
                            int quantity, double totalPrice) {
        // 27 slots give three rows of nine, so slot 13 (the item summary) is the center and slot
        // 26 is the last slot.
        super(player, "confirmation_title", 27, true, CloseAction.CLOSE_GUI);
        this.itemData = itemData;
        this.categoryId = categoryId;
        this.quantity = quantity;
        this.totalPrice = totalPrice;

        DebugLog.debugf("ConfirmationGUI created - Item: %s, Amount: %d, TotalPrice: %.2f",
                itemData.get("name"), quantity, totalPrice);
    }

    @Override
    protected final void buildContents() {
        // When this section is missing, every config-gated button below is skipped. Only the item
        // summary and the cart-dependent clear-cart button are still placed.
        ConfigurationSection confirmSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation");
        // Computed once and reused by the gift toggle, so the toggle's look and its reset of gift
        // mode agree within one build.
        boolean canGift = canGift();

        // Creator code item
        if (confirmSection != null && confirmSection.getBoolean("creator_code.enabled", true)) {
            ConfigurationSection creatorSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.creator_code");
            SessionData session = getSession();
            // With no session yet, the code counts as empty and the "enter code" lore is shown.
            String creatorCode = session != null ? session.creatorCode : "";
            String creatorMaterialName = creatorSection != null ? creatorSection.getString("material", "WRITABLE_BOOK") : "WRITABLE_BOOK";
            String creatorDisplayName = creatorSection != null ? creatorSection.getString("display_name", "&e&lCreator Code") : "&e&lCreator Code";
            
            List creatorLore = new ArrayList<>();
            if (creatorCode.isEmpty()) {
                // Lore comes from config when the section exists. The built-in defaults are used
                // only when the whole section is missing, not when a single key is absent.
                List emptyLore = creatorSection != null ? creatorSection.getStringList("lore") : Arrays.asList("", "&7Click to enter creator code", "&8(Optional)");
                for (Object line : emptyLore) {
                    creatorLore.add(ColorUtil.colorize((String) line));
                }
            } else {
                List codeLore = creatorSection != null ? creatorSection.getStringList("lore_with_code") : Arrays.asList("", "&aCreator: &f{code}", "&7Click to change");
                for (Object line : codeLore) {
                    // The {code} placeholder is replaced before colorizing, so color codes typed
                    // inside a creator code are also turned into colors.
                    creatorLore.add(ColorUtil.colorize(((String) line).replace("{code}", creatorCode)));
                }
            }
            Material creatorMaterial = Material.matchMaterial(creatorMaterialName);
            // matchMaterial returns null for unknown names, so a typo in config falls back to the
            // writable-book helper instead of failing.
            if (creatorMaterial == null) creatorMaterial = getWritableBook();
            ItemStack creatorCodeItem = makeItem(creatorMaterial, ColorUtil.colorize(creatorDisplayName), creatorLore);
            setSlotItem(confirmSection.getInt("creator_code.slot", 2), creatorCodeItem);
        }

        // Coupon code item (only if coupons are enabled)
        if (DiscountManager.isCouponsEnabled() && confirmSection != null && confirmSection.getBoolean("coupon_code.enabled", true)) {
            ConfigurationSection couponSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.coupon_code");
            SessionData session = getSession();
            String couponCode = session != null ? session.couponCode : "";
            Material couponMaterial = Material.matchMaterial(couponSection != null ? couponSection.getString("material", "PAPER") : "PAPER");
            if (couponMaterial == null) couponMaterial = Material.PAPER;
            String couponDisplayName = couponSection != null ? couponSection.getString("display_name", "&d&lCoupon Code") : "&d&lCoupon Code";
            List couponLore = new ArrayList<>();

            if (couponCode.isEmpty()) {
                List emptyLore = couponSection != null ? couponSection.getStringList("lore") : Arrays.asList("", "&7Click to enter coupon code", "&8(Optional)");
                for (Object line : emptyLore) {
                    couponLore.add(ColorUtil.colorize((String) line));
                }
            } else {
                // Validity and category fit are checked separately, which gives three lore
                // variants: valid and applicable (shows the discount), valid but wrong category,
                // and invalid.
                boolean valid = DiscountManager.isValidCoupon(couponCode);
                boolean applicable = DiscountManager.isCouponApplicable(couponCode, categoryId);
                if (valid && applicable) {
                    int discount = DiscountManager.getCouponDiscount(couponCode);
                    List validLore = couponSection != null ? couponSection.getStringList("lore_with_valid_code") : Arrays.asList("", "&aCoupon: &f{code}", "&aDiscount: &e{discount}%", "&7Click to change");
                    for (Object line : validLore) {
                        couponLore.add(ColorUtil.colorize(((String) line)
                                .replace("{code}", couponCode)
                                .replace("{discount}", String.valueOf(discount))));
                    }
                } else if (valid) {
                    List invalidLore = couponSection != null ? couponSection.getStringList("lore_with_invalid_category") : Arrays.asList("", "&cNot valid for this category: &f{code}", "&7Click to change");
                    for (Object line : invalidLore) {
                        couponLore.add(ColorUtil.colorize(((String) line).replace("{code}", couponCode)));
                    }
                } else {
                    List invalidLore = couponSection != null ? couponSection.getStringList("lore_with_invalid_code") : Arrays.asList("", "&cInvalid: &f{code}", "&7Click to change");
                    for (Object line : invalidLore) {
                        couponLore.add(ColorUtil.colorize(((String) line).replace("{code}", couponCode)));
                    }
                }
            }
            ItemStack couponItem = makeItem(couponMaterial, ColorUtil.colorize(couponDisplayName), couponLore);
            // Default slot 3 sits next to the creator code (2) and the gift toggle (4) on the top
            // row.
            setSlotItem(confirmSection.getInt("coupon_code.slot", 3), couponItem);
        }

        // Gift toggle
        if (confirmSection != null && confirmSection.getBoolean("gift_checkbox.enabled", true)) {
            ConfigurationSection giftSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.gift_checkbox");
            SessionData session = getSession();
            // Gift mode defaults to off when there is no session.
            boolean enabled = session != null ? session.giftMode : false;
            // When gifting has become blocked, for example because the cart now holds an item with
            // requirements, gift mode and the recipient are cleared in the session. This runs
            // before the recipient block below, so that slot is hidden in the same build.
            if (!canGift && enabled) {
                if (session != null) {
                    session.giftMode = false;
                    session.giftRecipient = "";
                }
                enabled = false;
            }

            String matName;
            String dispName;
            List<String> giftLoreRaw;
            // Three states: blocked (a barrier by default), on (lime dye) and off (gray dye).
            // Blocked is checked first, so it wins even if the session still says gift mode was
            // on.
            if (!canGift) {
                matName = giftSection != null ? giftSection.getString("material_blocked", "BARRIER") : "BARRIER";
                dispName = giftSection != null ? giftSection.getString("display_name_blocked", "&c&lGift ✗") : "&c&lGift ✗";
                giftLoreRaw = giftSection != null ? giftSection.getStringList("lore_blocked") : Arrays.asList("", "&cGifting not available", "&7Items with requirements cannot be gifted");
            } else if (enabled) {
                matName = giftSection != null ? giftSection.getString("material_enabled", "LIME_DYE") : "LIME_DYE";
                dispName = giftSection != null ? giftSection.getString("display_name_enabled", "&a&lGift ✓") : "&a&lGift ✓";
                giftLoreRaw = giftSection != null ? giftSection.getStringList("lore_enabled") : Arrays.asList("", "&7Click to disable gift mode", "&eThis purchase will be sent as a gift");
            } else {
                matName = giftSection != null ? giftSection.getString("material_disabled", "GRAY_DYE") : "GRAY_DYE";
                dispName = giftSection != null ? giftSection.getString("display_name_disabled", "&7&lGift") : "&7&lGift";
                giftLoreRaw = giftSection != null ? giftSection.getStringList("lore_disabled") : Arrays.asList("", "&7Click to enable gift mode", "&7Purchase for yourself");
            }
            String finalDispName = ColorUtil.colorize(dispName);
            List giftLore = new ArrayList<>();
            for (Object line : giftLoreRaw) {
                giftLore.add(ColorUtil.colorize((String) line));
            }
            Material giftMat = Material.matchMaterial(matName);
            if (giftMat == null) {
                // The hardcoded fallback follows the same three states when the configured
                // material name does not resolve.
                giftMat = !canGift ? Material.BARRIER : (enabled ? getLimeDye() : getGrayDye());
            }
            ItemStack giftToggle = makeItem(giftMat, finalDispName, giftLore);
            setSlotItem(confirmSection.getInt("gift_checkbox.slot", 4), giftToggle);
        }

        // Gift recipient (shown when gift mode is enabled)
        SessionData session = getSession();
        // The recipient slot appears only while gift mode is active. Turning gift mode off also
        // clears the recipient, so a stale recipient is never shown.
        if (session != null && session.giftMode && confirmSection != null && confirmSection.getBoolean("gift_player.enabled", true)) {
            ConfigurationSection recipientSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.gift_player");
            // The session is looked up again here, although the condition above already required
            // it to be non-null.
            SessionData recipientSession = getSession();
            String giftRecipient = recipientSession != null ? recipientSession.giftRecipient : "";
            String recipientMaterialName = recipientSection != null ? recipientSection.getString("material", "PLAYER_HEAD") : "PLAYER_HEAD";
            String recipientDisplayName = recipientSection != null ? recipientSection.getString("display_name", "&d&lGift Recipient") : "&d&lGift Recipient";
            ItemStack recipientItem;
            // An empty recipient shows a plain head with "required" lore. A named recipient shows a
            // skull owned by that name.
            if (giftRecipient.isEmpty()) {
                // An empty recipient keeps the plain configurable material. Only a named recipient
                // becomes an owned skull through createSkullItem, which always uses the
                // player-head material.
                List recipientLoreRaw = recipientSection != null ? recipientSection.getStringList("lore_empty") : Arrays.asList("", "&7Click to enter player name", "&cRequired for gifts");
                List giftRecipLore = new ArrayList<>();
                for (Object line : recipientLoreRaw) {
                    giftRecipLore.add(ColorUtil.colorize((String) line));
                }
                Material headMat = Material.matchMaterial(recipientMaterialName);
                if (headMat == null) headMat = getPlayerHead();
                recipientItem = makeItem(headMat, ColorUtil.colorize(recipientDisplayName), giftRecipLore);
            } else {
                List recipientLoreRaw = recipientSection != null ? recipientSection.getStringList("lore_with_player") : Arrays.asList("", "&aRecipient: &f{player}", "&7Click to change");
                List giftRecipLore = new ArrayList<>();
                for (Object line : recipientLoreRaw) {
                    giftRecipLore.add(ColorUtil.colorize(((String) line).replace("{player}", giftRecipient)));
                }
                // A named recipient always becomes a player head, whatever "material" is set to in
                // config.
                recipientItem = createSkullItem(giftRecipient, ColorUtil.colorize(recipientDisplayName), giftRecipLore);
            }
            setSlotItem(confirmSection.getInt("gift_player.slot", 6), recipientItem);
        }

        // Add more items
        if (confirmSection != null && confirmSection.getBoolean("add_more.enabled", true)) {
            ConfigurationSection addMoreSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.add_more");
            String addMoreMaterialName = addMoreSection != null ? addMoreSection.getString("material", "CHEST_MINECART") : "CHEST_MINECART";
            String addMoreDisplayName = addMoreSection != null ? addMoreSection.getString("display_name", Locales.getMessage("add_more_items_title")) : Locales.getMessage("add_more_items_title");
            // Cart figures come from PurchaseLogs by the player's UUID. The total is computed with
            // the coupon that applies to this item's category, or with an empty string when none
            // applies.
            int cartCount = PurchaseLogs.getCount(player.getUniqueId());
            String couponCode = getAppliedCoupon();
            double cartTotal = PurchaseLogs.getTotalFor(player.getUniqueId(), couponCode);
            List addMoreLore = new ArrayList<>();
            // With an empty cart the count and total lines are left out, and the "lore_no_cart"
            // variant is used.
            if (cartCount > 0) {
                List cartLoreRaw = addMoreSection != null ? addMoreSection.getStringList("lore") : Arrays.asList("", "&eCurrent Cart: &f{cart_count} items", "&eCart Total: &a{cart_total}", "", "&7Click to return to shop", "&7and add more items to your order", "", "&eYour current selection will be preserved!");
                for (Object line : cartLoreRaw) {
                    addMoreLore.add(ColorUtil.colorize(((String) line)
                            .replace("{cart_count}", String.valueOf(cartCount))
                            .replace("{cart_total}", CurrencyFormatter.formatAmount(cartTotal))));
                }
            } else {
                List noCartRaw = addMoreSection != null ? addMoreSection.getStringList("lore_no_cart") : Arrays.asList("", "&7Click to return to shop", "&7and add more items to your order", "", "&eYour current selection will be preserved!");
                for (Object line : noCartRaw) {
                    addMoreLore.add(ColorUtil.colorize((String) line));
                }
            }
            Material addMoreMat = Material.matchMaterial(addMoreMaterialName);
            if (addMoreMat == null) addMoreMat = getChestMinecart();
            ItemStack addMoreItem = makeItem(addMoreMat, ColorUtil.colorize(addMoreDisplayName), addMoreLore);
            setSlotItem(confirmSection.getInt("add_more.slot", 8), addMoreItem);
        }

        // Item display (center)
        String materialKey = (String) itemData.getOrDefault("material", "STONE");
        if (itemData.containsKey("nbt")) {
            String nbt = (String) itemData.get("nbt");
            if (nbt != null && !nbt.isEmpty()) {
                materialKey = "nbt-" + nbt;
            }
        }
        // The default name is looked up from the final materialKey, so an nbt item gets its
        // display name from the prefixed key.
        String itemName = (String) itemData.getOrDefault("name", ItemFactory.getDisplayName(materialKey));
        // Empty when there is no session code or the code does not apply to this category, so
        // every coupon check below turns off together.
        String appliedCoupon = getAppliedCoupon();
        // Builds a title such as "Diamond x3"; the name may carry color codes.
        String displayName = ColorUtil.colorize(itemName + " x" + quantity);

        double finalPrice = this.totalPrice;
        if (!appliedCoupon.isEmpty()) {
            int discount = DiscountManager.getCouponDiscount(appliedCoupon);
            if (discount > 0 && DiscountManager.isCouponApplicable(appliedCoupon, categoryId)) {
                // The coupon is applied on top of the price that was passed in, by DiscountManager's
                // rules as the order is charged. For example, 90.00 with a 20% coupon gives 90 × 0.8
                // = 72.00. Only a positive discount that applies to this category changes the price.
                finalPrice = DiscountManager.applyDiscount(this.totalPrice, categoryId, appliedCoupon);
            }
        }

        DebugLog.debugf("ConfirmationGUI price display - PassedTotal: %.2f, FinalTotal: %.2f, Coupon: %s",
            this.totalPrice, finalPrice, appliedCoupon);

        List<String> lore = new ArrayList<>();
        lore.add("");
        // basePrice reverses the store sale to recover the undiscounted price. For example, 80.00
        // with a 20% category discount gives 80 / (1 - 0.20) = 100.00. With no sale, or a zero
        // price, it stays equal to totalPrice.
        double basePrice = this.totalPrice;
        int categoryDiscount = DiscountManager.getCategoryDiscount(categoryId);
        if (categoryDiscount > 0 && this.totalPrice > 0) {
            basePrice = this.totalPrice / (1 - categoryDiscount / 100.0);
        }
        // The struck-through original price appears only when the coupon actually lowered the
        // price. A coupon with a 0% result shows the single price line.
        if (!appliedCoupon.isEmpty() && finalPrice < this.totalPrice) {
            String originalPrice = CurrencyFormatter.formatAmount(this.totalPrice);
            String priceAfterCoupon = CurrencyFormatter.formatAmount(finalPrice);
            lore.add(ColorUtil.colorize("&7&m" + originalPrice));
            lore.add(ColorUtil.colorize("&aPrice: &e" + priceAfterCoupon));
        } else {
            lore.add(ColorUtil.colorize("&aPrice: &e" + CurrencyFormatter.formatAmount(finalPrice)));
        }
        lore.add(ColorUtil.colorize("&bAmount: &f" + quantity));
        lore.add("");

        // This is true only when the division above ran, because only then can basePrice exceed
        // totalPrice.
        boolean isOnSale = (this.totalPrice < basePrice);
        // Matches the strike-through condition above, so the coupon line and the crossed-out price
        // always appear together.
        boolean hasCoupon = !appliedCoupon.isEmpty() && finalPrice < this.totalPrice;
        if (isOnSale || hasCoupon) {
            lore.add(ColorUtil.colorize("&6Active Discounts:"));
            if (isOnSale && categoryDiscount > 0) {
                lore.add(ColorUtil.colorize("&a✓ Store Sale: &e" + categoryDiscount + "% off"));
            }
            if (hasCoupon) {
                int couponDiscount = DiscountManager.getCouponDiscount(appliedCoupon);
                lore.add(ColorUtil.colorize("&a✓ Coupon: &e" + couponDiscount + "% off"));
            }
            // Savings are measured against the pre-sale base, so the store sale and the coupon are
            // combined. For example, base 100.00 and final 72.00 give "You save 28.00 (28.0%)".
            if (basePrice > finalPrice) {
                lore.add(ColorUtil.colorize("&7You save: &a" +
                    CurrencyFormatter.formatAmount(basePrice - finalPrice) +
                    " &7(&e" + String.format("%.1f", ((basePrice - finalPrice) / basePrice) * 100) + "%&7)"));
            }
        }
        lore.add("");

        int cartItemCount = PurchaseLogs.getCount(player.getUniqueId());
        // The cart section appears only when the cart holds entries. The final total adds the
        // coupon-adjusted cart total to this item's final price.
        if (cartItemCount > 0) {
            double cartBaseTotal = PurchaseLogs.getTotal(player.getUniqueId());
            double cartTotalWithDiscount = PurchaseLogs.getTotalFor(player.getUniqueId(), appliedCoupon);
            lore.add(ColorUtil.colorize("&6=== Shopping Cart ==="));
            lore.add(ColorUtil.colorize("&eCart Items: &f" + cartItemCount));
            // The undiscounted cart total is struck through only when the coupon lowers the cart.
            // Both branches show the discounted total, which is the same figure when nothing
            // changes.
            if (!appliedCoupon.isEmpty() && cartTotalWithDiscount < cartBaseTotal) {
                lore.add(ColorUtil.colorize("&7&mCart: " +
                    CurrencyFormatter.formatAmount(cartBaseTotal)));
                lore.add(ColorUtil.colorize("&eCart Total: &a" +
                    CurrencyFormatter.formatAmount(cartTotalWithDiscount)));
            } else {
                lore.add(ColorUtil.colorize("&eCart Total: &a" +
                    CurrencyFormatter.formatAmount(cartTotalWithDiscount)));
            }
            lore.add(ColorUtil.colorize("&eFinal Total: &a" +
                CurrencyFormatter.formatAmount(cartTotalWithDiscount + finalPrice)));
            lore.add("");
        }

        // When there are no messages, "No requirements" is shown whether or not the purchase is
        // allowed. The allowed/blocked wording is used only when the checker returned messages.
        RequirementsResult result = RequirementChecker.checkRequirements(player, itemData);
        if (result.hasMessages()) {
            if (result.isAllowed()) {
                lore.add(ColorUtil.colorize("&a✓ You meet all requirements"));
            } else {
                lore.add(ColorUtil.colorize("&c✗ Requirements not met"));
            }
        } else {
            lore.add(ColorUtil.colorize("&7No requirements"));
        }

        ItemStack infoItem = createItem(materialKey, displayName, lore);
        // Slot 13 is fixed and not read from config, unlike the other buttons.
        setSlotItem(13, infoItem);

        // Confirm button
        RequirementsResult confirmRequirementsResult = RequirementChecker.checkRequirements(player, itemData);
        if (confirmSection != null && confirmSection.getBoolean("confirm_button.enabled", true)) {
            ConfigurationSection confirmButtonSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.confirm_button");
            // The configured material is picked by the requirement outcome: "material_allowed"
            // (green wool by default) or "material_blocked" (gray wool).
            Material confirmMat = Material.matchMaterial(confirmRequirementsResult.isAllowed() ? (confirmButtonSection != null ? confirmButtonSection.getString("material_allowed", "GREEN_WOOL") : "GREEN_WOOL") : (confirmButtonSection != null ? confirmButtonSection.getString("material_blocked", "GRAY_WOOL") : "GRAY_WOOL"));
            ItemStack confirmButton;
            if (confirmMat == null) {
                confirmButton = confirmRequirementsResult.isAllowed() ? getGreenWool() : getGrayWool();
            } else {
                confirmButton = new ItemStack(confirmMat);
            }
            String confirmName;
            List<String> confirmLore = new ArrayList<>();
            if (confirmRequirementsResult.isAllowed()) {
                confirmName = ColorUtil.colorize(Locales.getMessage("confirm_purchase"));
                confirmLore.add("");
                confirmLore.add(ColorUtil.colorize(Locales.getMessage("confirm_purchase_hint")));
            } else {
                confirmName = ColorUtil.colorize(Locales.getMessage("cannot_purchase"));
                confirmLore.add("");
                confirmLore.add(ColorUtil.colorize(Locales.getMessage("requirements_not_met")));
            }
            // getItemMeta returns null for materials without meta, such as AIR. In that case the
            // button keeps its plain default appearance.
            ItemMeta confirmMeta = confirmButton.getItemMeta();
            if (confirmMeta != null) {
                confirmMeta.setDisplayName(confirmName);
                confirmMeta.setLore(confirmLore);
                confirmButton.setItemMeta(confirmMeta);
            }
            setSlotItem(confirmSection.getInt("confirm_button.slot", 11), confirmButton);
        }

        // Decline button
        if (confirmSection != null && confirmSection.getBoolean("decline_button.enabled", true)) {
            ConfigurationSection declineSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.decline_button");
            // The decline button has no variants; only its material and slot come from config,
            // while its name and hint come from Locales.
            Material declineMat = Material.matchMaterial(declineSection != null ? declineSection.getString("material", "RED_WOOL") : "RED_WOOL");
            ItemStack declineButton;
            if (declineMat == null) {
                declineButton = getRedWool();
            } else {
                declineButton = new ItemStack(declineMat);
            }
            String declineName = ColorUtil.colorize(Locales.getMessage("decline_purchase"));
            List<String> declineLore = new ArrayList<>();
            declineLore.add("");
            declineLore.add(ColorUtil.colorize(Locales.getMessage("decline_purchase_hint")));
            ItemMeta declineMeta = declineButton.getItemMeta();
            if (declineMeta != null) {
                declineMeta.setDisplayName(declineName);
                declineMeta.setLore(declineLore);
                declineButton.setItemMeta(declineMeta);
            }
            setSlotItem(confirmSection.getInt("decline_button.slot", 15), declineButton);
        }

        // Clear cart button
        if (PurchaseLogs.getCount(player.getUniqueId()) > 0) {
            ConfigurationSection clearSection = MinePay.getShopConfig().getConfigurationSection("gui.confirmation.clear_cart");
            String clearMat = clearSection != null ? clearSection.getString("material", "BARRIER") : "BARRIER";
            String clearName = clearSection != null ? clearSection.getString("display_name", "&c&lClear Cart") : "&c&lClear Cart";
            int count = PurchaseLogs.getCount(player.getUniqueId());
            String coupon = getAppliedCoupon();
            // Uses the same coupon-adjusted total as the add-more lore, so both buttons show the
            // same cart total.
            double total = PurchaseLogs.getTotalFor(player.getUniqueId(), coupon);
            List clearLoreRaw = clearSection != null ? clearSection.getStringList("lore") : Arrays.asList("", "&eCart Items: &f{cart_count}", "&eCart Total: &a{cart_total}", "", "&7Click to clear your cart", "&7and close this menu", "", "&c&lWarning: This cannot be undone!");
            List clearLore = new ArrayList<>();
            for (Object line : clearLoreRaw) {
                clearLore.add(ColorUtil.colorize(((String) line)
                        .replace("{cart_count}", String.valueOf(count))
                        .replace("{cart_total}", CurrencyFormatter.formatAmount(total))));
            }
            Material mat = Material.matchMaterial(clearMat);
            if (mat == null) mat = Material.BARRIER;
            ItemStack clearItem = makeItem(mat, ColorUtil.colorize(clearName), clearLore);
            setSlotItem(confirmSection != null ? confirmSection.getInt("clear_cart.slot", 26) : 26, clearItem);
        }

        // Register session data
        session = SessionRegistry.find(player.getUniqueId());
        if (session != null) {
            session.itemData = itemData;
            session.categoryId = categoryId;
            session.quantity = quantity;
            session.totalPrice = totalPrice;
            // Saves the item, price and requirement outcome in the session, so code that reads the
            // session after this build sees this item.
            session.purchaseAllowed = confirmRequirementsResult.isAllowed();
            // A coupon that no longer validates is removed only after its lore was built. The
            // current build shows it as invalid, and the next build shows the empty-code lore.
            if (session.couponCode != null && !session.couponCode.isEmpty()) {
                if (!DiscountManager.isValidCoupon(session.couponCode)) {
                    session.couponCode = "";
                }
            }
        } else {
            // The first build registers the session. Before that, every lookup above returned
            // null, so the codes were empty and gift mode was off.
            session = new SessionData(itemData, categoryId, quantity, totalPrice, confirmRequirementsResult.isAllowed());
            SessionRegistry.register(player.getUniqueId(), session);
        }
    }

    /**
     * Builds a player head with the given name and lore and tries to set its owner by player name.
     * A false return or an exception is only logged, so a name that cannot be resolved still
     * produces a named head.
     */
    private static ItemStack createSkullItem(String playerName, String name, List<String> lore) {
        ItemStack skull = new ItemStack(getPlayerHead());
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            try {
                boolean setOwnerSuccess = meta.setOwner(playerName);
                if (!setOwnerSuccess) {
                    DebugLog.debug("Failed to set skull owner for player: " + playerName);
                }
            } catch (Exception e) {
                DebugLog.debug("Exception setting skull owner for player: " + playerName);

            }
            // Meta is applied even when setting the owner failed, so the display name and lore
            // still show.
            skull.setItemMeta(meta);
        }
        return skull;
    }

    // === INPUT PROMPTS ===

    public final void promptCreatorCode() {
        // The callback runs with whatever text the player enters through promptText.
        promptText(
            Locales.getMessage("creator_code_prompt"),
            Locales.getMessage("creator_code_placeholder"),
            new Consumer<String>() {
                @Override
                public void accept(String input) {
                    SessionData session = getSession();
                    if (session != null) {
                        // Only trimmed, not uppercased, so creator codes keep the player's case.
                        session.creatorCode = input.trim();
                        player.sendMessage(ColorUtil.colorize("&aCreator code set to: &f" + session.creatorCode));
                    }
                    // Reopens even when there is no session, in which case the input is dropped.
                    open();
                }
            }
        );
    }

    /**
     * Same prompt-then-reopen flow as the creator code, with feedback that follows the coupon
     * checks.
     */
    public final void promptCouponCode() {
        promptText(
            Locales.getMessage("coupon_code_prompt"),
            Locales.getMessage("coupon_code_placeholder"),
            new Consumer<String>() {
                @Override
                public void accept(String input) {
                    SessionData session = getSession();
                    if (session != null) {
                        // Coupons are trimmed and uppercased before storing, so "save10 " is
                        // stored and checked as "SAVE10".
                        String couponCode = input.trim().toUpperCase();
                        // The code is stored even when invalid or not applicable. The feedback
                        // message and the menu lore then show it as invalid, and the next build
                        // clears it from the session if it still does not validate.
                        session.couponCode = couponCode;
                        if (couponCode.isEmpty()) {
                            player.sendMessage(ColorUtil.colorize("&7Coupon code cleared"));
                        } else if (DiscountManager.isValidCoupon(couponCode)) {
                            if (DiscountManager.isCouponApplicable(couponCode, categoryId)) {
                                int discount = DiscountManager.getCouponDiscount(couponCode);
                                player.sendMessage(ColorUtil.colorize("&aCoupon code applied: &f" + couponCode + " &7(&e" + discount + "% off&7)"));
                            } else {
                                player.sendMessage(ColorUtil.colorize("&cCoupon code &f" + couponCode + " &cis not valid for this category"));
                            }
                        } else {
                            player.sendMessage(ColorUtil.colorize("&cInvalid coupon code: &f" + couponCode));
                        }
                    }
                    open();
                }
            }
        );
    }

    public final void toggleGift() {
        // When gifting is blocked, this only sends a message and returns without reopening.
        if (!canGift()) {
            player.sendMessage(ColorUtil.colorize("&cGifting is not available for items with requirements!"));
            return;
        }
        SessionData session = getSession();
        if (session != null) {
            session.giftMode = !session.giftMode;
            // Turning gift mode off also clears the recipient, so turning it back on asks for a
            // fresh name.
            if (!session.giftMode) {
                session.giftRecipient = "";
            }
        }
        open();
    }

    /**
     * Stores the trimmed name. A name that cannot be resolved still shows, because createSkullItem
     * only logs a failed owner lookup.
     */
    public final void promptGiftRecipient() {
        promptText(
            Locales.getMessage("gift_recipient_prompt"),
            Locales.getMessage("gift_recipient_placeholder"),
            new Consumer<String>() {
                @Override
                public void accept(String input) {
                    SessionData session = getSession();
                    if (session != null) {
                        // An input of only spaces trims to empty, which brings back the "enter
                        // player name" lore on the next build.
                        session.giftRecipient = input.trim();
                        player.sendMessage(ColorUtil.colorize("&aGift recipient set to: &f" + session.giftRecipient));
                    }
                    open();
                }
            }
        );
    }

    /**
     * Returns the session coupon only if it applies to this category, and "" otherwise. Validity
     * is left to DiscountManager.isCouponApplicable and is not checked here.
     */
    private String getAppliedCoupon() {
        SessionData session = getSession();
        if (session != null && session.couponCode != null && !session.couponCode.isEmpty()) {
            if (DiscountManager.isCouponApplicable(session.couponCode, categoryId)) {
                return session.couponCode;
            }
        }
        return "";
    }

    /** Items with requirements, in this item or anywhere in the cart, cannot be gifted. */
    private boolean canGift() {
        // The presence of the "requirements" key is enough to block gifting, whatever its value.
        // Every entry in the player's cart is checked the same way.
        if (itemData.containsKey("requirements")) return false;
        PurchaseLog purchaseLog = PurchaseLogs.getLog(player.getUniqueId());
        if (purchaseLog != null) {
            for (PurchaseEntry entry : purchaseLog.getEntries()) {
                if (entry.config.containsKey("requirements")) return false;
            }
        }
        return true;
    }

    // === STATIC LAUNCHER ===

    public static void open(Player player, Map itemData, String categoryId, int quantity, double totalPrice) {
        // Convenience entry point that builds a new menu for the given item, quantity and price
        // and opens it at once.
        new ConfirmationMenu(player, itemData, categoryId, quantity, totalPrice).open();
    }
}
