package bramerel.minepay.gui;

/**
 * Enum defining different close/back behaviors for menus.
 */
public enum CloseAction {
    /**
     * Simply close the GUI.
     */
    CLOSE_GUI,

    /**
     *  Return to the category selection screen.
     */
    OPEN_CATEGORIES
}
