/*
 * Integer codes for the selection menu's button kinds; values returns a copy so callers cannot
 * change ALL.
 */
package bramerel.minepay.gui;

public final class SlotButton {
    public static final int DEFAULT = 1;
    public static final int SAVE = 2;
    public static final int CANCEL = 3;
    private static final int[] ALL = {DEFAULT, SAVE, CANCEL};

    public static int[] values() {
        return ALL.clone();
    }
}
