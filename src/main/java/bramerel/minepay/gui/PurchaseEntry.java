/*
 * One line of a player's purchase log: item config, category, quantity and unit price. The total
 * is fixed at construction as unitPrice times amount, so 3 at 2.5 gives 7.5.
 */
package bramerel.minepay.gui;

import java.util.Map;

public final class PurchaseEntry {
    public final Map config;
    public final String category;
    public final int amount;
    public final double unitPrice;
    public final double total;

    public PurchaseEntry(Map config, String category, int amount, double unitPrice) {
        this.config = config;
        this.category = category;
        this.amount = amount;
        this.unitPrice = unitPrice;
        this.total = unitPrice * amount;
    }

    public final double getTotal() {
        return this.total;
    }
}
