/*
 * Lists the actions of the variable editor; GlobalVariableEditorMenu.actionForSlot maps each
 * clicked slot to one of these, and gives NONE for inert slots.
 */
package bramerel.minepay.gui;

/**
 * Actions available in the variable editor.
 */
public enum GlobalVariableEditorAction {
    NONE,
    EDIT_NAME,
    EDIT_DISPLAY_NAME,
    TOGGLE_REQUIRED,
    EDIT_DESCRIPTION,
    EDIT_GUI_TITLE,
    EDIT_GUI_SIZE,
    TOGGLE_FILL_EMPTY,
    EDIT_FILL_MATERIAL,
    MANAGE_OPTIONS,
    ADD_OPTION,
    SAVE,
    DELETE,
    CANCEL
}
