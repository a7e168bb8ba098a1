/*
 * Declares an empty final class with no fields or methods.
 */
package bramerel.minepay.gui;

public final class Placeholder {
}
