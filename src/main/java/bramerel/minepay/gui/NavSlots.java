/*
 * Immutable holder for three navigation slot indexes, filled by GuiLayout.getNavSlots.
 */
package bramerel.minepay.gui;

public final class NavSlots {
  public final int slotLeft;
  public final int slotMiddle;
  public final int slotRight;

  public NavSlots(int slotLeft, int slotMiddle, int slotRight) {
    this.slotLeft = slotLeft;
    this.slotMiddle = slotMiddle;
    this.slotRight = slotRight;
  }
}
