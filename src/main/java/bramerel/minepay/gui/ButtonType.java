package bramerel.minepay.gui;

/**
 * Buttons of the category editor (AdminCategoryEditorGUI).
 */
public enum ButtonType {
    /**
     * Returned for slots that carry no button, so the click handler's switch falls to default.
     */
    NONE,
    /**
     * Each TOGGLE_ constant below matches one boolean of CategoryConfig: enabled, enchanted and
     * adminOnly.
     */
    EDIT_NAME,
    EDIT_TITLE,
    EDIT_LORE,
    EDIT_MATERIAL,
    EDIT_SLOT,
    EDIT_PAGE,
    EDIT_BACKGROUND_FILLER,
    TOGGLE_ENABLED,
    TOGGLE_ENCHANTED,
    TOGGLE_ADMIN_ONLY,
    BROWSE_ITEMS,
    SAVE,
    CANCEL,
    RESET,
    PREVIEW
}
