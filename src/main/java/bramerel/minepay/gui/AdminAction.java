/*
 * Actions a slot in the admin main menu can map to; NONE covers slots without a button.
 */
package bramerel.minepay.gui;

/**
 * Admin menu action types.
 */
public enum AdminAction {
    NONE,
    CATEGORY_MANAGEMENT,
    NEW_CATEGORY,
    DELETE_CATEGORY,
    VARIABLES_MANAGEMENT,
    NEW_VARIABLE,
    EDIT_VARIABLE,
    RELOAD_CONFIG,
    VIEW_CONFIG,
    BACKUP_CONFIG,
    PREVIEW_SHOP
}
