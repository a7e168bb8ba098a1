/*
 * One chosen option for a named item variable: the variable name, the option value as text, and
 * its integer price.
 */
package bramerel.minepay.gui;

public final class Selection {
    public String name;
    public String value;
    public int price;

    public Selection(String name, String value, int price) {
        this.name = name;
        this.value = value;
        this.price = price;
    }
}
