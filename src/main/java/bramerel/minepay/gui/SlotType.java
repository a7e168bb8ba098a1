/*
 * Integer codes that VariableEditorMenu.getSlotAction returns to classify a clicked slot; values()
 * returns a clone, so callers cannot change the shared array.
 */
package bramerel.minepay.gui;

/**
 * Slot action types returned by the variable editor menu.
 */
public final class SlotType {
    public static final int SLOT_DEFAULT = 1;
    public static final int SLOT_HEADER = 2;
    public static final int SLOT_VARIABLE = 3;
    public static final int SLOT_ADD = 4;
    public static final int SLOT_SAVE = 5;
    public static final int SLOT_BACK = 6;

    private static final int[] SLOT_TYPES = new int[]{
        SLOT_DEFAULT, SLOT_HEADER, SLOT_VARIABLE, SLOT_ADD, SLOT_SAVE, SLOT_BACK
    };

    public static int[] values() {
        return SLOT_TYPES.clone();
    }
}
