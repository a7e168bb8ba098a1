package bramerel.minepay.gui;

/**
 * Actions of the item editor's buttons, returned by ItemEditorMenu.slotToAction.
 */
public enum EditorAction {
    /**
     * The result for slots that have no button.
     */
    NONE,
    EDIT_NAME,
    EDIT_MATERIAL,
    EDIT_PRICE,
    EDIT_AMOUNT,
    EDIT_DESCRIPTION,
    EDIT_VARIABLES,
    EDIT_COMMANDS,
    EDIT_REQUIREMENTS,
    EDIT_SUBMENU,
    EDIT_COOLDOWN,
    EDIT_PERMISSION,
    EDIT_ENCHANTED,
    EDIT_SLOT,
    EDIT_PAGE,
    /**
     * SAVE and the constants after it act on the item as a whole rather than on one field.
     */
    SAVE,
    CANCEL,
    RESET,
    TEST,
    DUPLICATE,
    DELETE
}
