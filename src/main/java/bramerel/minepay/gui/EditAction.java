/*
 * The click outcomes of the variable editor, with NONE for slots that do nothing.
 */
package bramerel.minepay.gui;

public enum EditAction {
    NONE,
    EDIT_NAME,
    EDIT_DESCRIPTION,
    EDIT_TYPE,
    EDIT_OPTIONS,
    SAVE,
    CANCEL,
    DELETE
}
