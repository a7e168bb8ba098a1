package bramerel.minepay.gui;

import java.util.Map;

final class SessionData {

    public Map itemData;
    public String categoryId;
    public int quantity;
    public double totalPrice;
    public boolean purchaseAllowed;
    /**
     * The constructor never sets creatorCode, couponCode, giftMode or giftRecipient, so they start
     * empty or false rather than null.
     */
    public String creatorCode = "";
    public String couponCode = "";
    public boolean giftMode = false;
    public String giftRecipient = "";

    public SessionData(Map itemData, String categoryId, int quantity, double totalPrice, boolean purchaseAllowed) {
        // Keeps the caller's map itself, so later changes to it show here.
        this.itemData = itemData;
        this.categoryId = categoryId;
        this.quantity = quantity;
        this.totalPrice = totalPrice;
        this.purchaseAllowed = purchaseAllowed;
    }
}
