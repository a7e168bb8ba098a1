/*
 * Holds static currency formatting state read from the "currency" key of the shop config: an
 * upper-cased code, a display symbol chosen from it, and a locale-based DecimalFormat whose symbol
 * is replaced by that display symbol. The static initializer loads it once, and
 * loadCurrencySettings or reloadCurrency rebuilds it after config changes. formatAmount and
 * formatAmountString read the shared fields and retry loading when the formatter was never built.
 */
package bramerel.minepay.gui;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import bramerel.minepay.MinePay;

/**
 * Builds a currency formatter from the "currency" setting in Shop.yml. State is static and
 * is rebuilt on reload.
 */
public final class CurrencyFormatter {
    
    private static String currencyCode = "USD";
    private static String currencySymbol = "$";
    private static DecimalFormat decimalFormat;
    
    static {
        // If the plugin instance or shop config is not yet available when the class loads, loading
        // returns early and decimalFormat stays null until formatAmount retries.
        loadCurrencySettings();
    }
    
    public static void loadCurrencySettings() {
        try {
            if (MinePay.getInstance() == null || MinePay.getShopConfig() == null) {
                return;
            }
            
            // Both the default "usd" and any configured value are upper-cased, so "eur" matches
            // the "EUR" case below.
            currencyCode = MinePay.getShopConfig().getString("currency", "usd").toUpperCase();
            
            switch (currencyCode) {
                case "USD":
                case "CAD":
                case "AUD":
                    currencySymbol = "$";
                    break;
                case "EUR":
                    currencySymbol = "€";
                    break;
                case "GBP":
                    currencySymbol = "£";
                    break;
                case "JPY":
                    currencySymbol = "¥";
                    break;
                case "CNY":
                    currencySymbol = "¥";
                    break;
                case "INR":
                    currencySymbol = "₹";
                    break;
                case "KRW":
                    currencySymbol = "₩";
                    break;
                case "BRL":
                    currencySymbol = "R$";
                    break;
                case "MXN":
                    currencySymbol = "$";
                    break;
                case "CHF":
                    currencySymbol = "CHF ";
                    break;
                case "SEK":
                    currencySymbol = "kr";
                    break;
                case "NOK":
                    currencySymbol = "kr";
                    break;
                case "DKK":
                    currencySymbol = "kr";
                    break;
                case "RUB":
                    currencySymbol = "₽";
                    break;
                default:
                    // Unlisted codes become their own symbol plus a space: "PLN" gives "PLN ". The
                    // formatter then falls back to the US locale's grouping and decimals.
                    currencySymbol = currencyCode + " ";
                    break;
            }
            
            applyDecimalFormat();
        } catch (Exception e) {
            currencyCode = "USD";
            currencySymbol = "$";
            applyDecimalFormat();
        }
    }
    
    private static void applyDecimalFormat() {
        try {
            // The locale sets grouping, the decimal separator, fraction digits and symbol
            // placement; only the symbol itself is swapped. For USD, 1234.5 formats as
            // "$1,234.50".
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(getCurrencyLocale(currencyCode));
            if (numberFormat instanceof DecimalFormat) {
                decimalFormat = (DecimalFormat) numberFormat;
                // getDecimalFormatSymbols returns a copy, so the changed symbols are set back
                DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                symbols.setCurrencySymbol(currencySymbol);
                decimalFormat.setDecimalFormatSymbols(symbols);
            } else {
                // This plain pattern carries no currency symbol at all.
                decimalFormat = new DecimalFormat("#,##0.00");
            }
        } catch (Exception e) {
            decimalFormat = new DecimalFormat("#,##0.00");
        }
    }
    
    private static Locale getCurrencyLocale(String currency) {
        switch (currency) {
            case "USD":
                return Locale.US;
            case "EUR":
                return Locale.GERMANY;
            case "GBP":
                return Locale.UK;
            case "JPY":
                return Locale.JAPAN;
            case "CAD":
                return Locale.CANADA;
            case "CHF":
                return Locale.forLanguageTag("de-CH");
            case "CNY":
                return Locale.CHINA;
            case "KRW":
                return Locale.KOREA;
            case "SEK":
                return Locale.forLanguageTag("sv-SE");
            case "NOK":
                return Locale.forLanguageTag("no-NO");
            case "DKK":
                return Locale.forLanguageTag("da-DK");
            default:
                return Locale.US;
        }
    }
    
    public static String formatAmount(double amount) {
        // Retries loading for the case where the static initializer ran before the config existed.
        if (decimalFormat == null) {
            loadCurrencySettings();
        }
        
        try {
            return decimalFormat.format(amount);
        } catch (Exception e) {
            return currencySymbol + String.format("%.2f", amount);
        }
    }
    
    public static String formatAmountString(String amountStr) {
        try {
            double amount = Double.parseDouble(amountStr);
            return formatAmount(amount);
        } catch (NumberFormatException e) {
            // Text that is not a number is returned unchanged with the symbol prefixed, so "abc"
            // becomes "$abc" under USD.
            return currencySymbol + amountStr;
        }
    }
    
    public static void reloadCurrency() {
        loadCurrencySettings();
    }
}
