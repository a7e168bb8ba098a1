/*
 * An ordered list of PurchaseEntry records with sums over them. getEntries returns a new list, so
 * changes to it do not reach the log.
 */
package bramerel.minepay.gui;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseLog {
    private final List<PurchaseEntry> entries = new ArrayList<>();

    public final void add(PurchaseEntry entry) {
        this.entries.add(entry);
    }

    public final void remove(PurchaseEntry entry) {
        this.entries.remove(entry);
    }

    public final List<PurchaseEntry> getEntries() {
        return new ArrayList<>(this.entries);
    }

    public final double getTotal() {
        return this.entries.stream().mapToDouble(PurchaseEntry::getTotal).sum();
    }

    /**
     * With no coupon, this returns the plain sum of the stored totals. Otherwise, entries in
     * categories the coupon applies to are re-priced per unit through DiscountManager with the
     * coupon, then multiplied by amount; other entries keep their stored total.
     */
    public final double getTotalFor(String couponCode) {
        if (couponCode == null || couponCode.isEmpty()) {
            return getTotal();
        }
        double total = 0.0D;
        for (PurchaseEntry entry : this.entries) {
            if (DiscountManager.isCouponApplicable(couponCode, entry.category)) {
                total += DiscountManager.applyDiscount(entry.unitPrice, entry.category, couponCode)
                         * entry.amount;
            } else {
                total += entry.total;
            }
        }
        return total;
    }

    public final void clear() {
        this.entries.clear();
    }
}
