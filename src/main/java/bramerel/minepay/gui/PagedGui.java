/*
 * Base for menus that spread a list over several pages. The constructors take the list, turning
 * null into an empty list, and read the page size, inventory size and navigation slots from
 * GuiLayout. buildContents clears the inventory, draws the current page through the subclass's
 * createItem, then places the page-info and arrow buttons. Click handlers call isNavigationSlot
 * and then handleNavigationClick, which moves currentPage and calls open() again.
 */
package bramerel.minepay.gui;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public abstract class PagedGui extends BaseMenu {
    
    protected final List<?> items;
    /**
     * Zero-based page index; the page-info item shows it plus one.
     */
    protected int currentPage = 0;
    /**
     * Set once from the list size at construction, so later changes to the list's size do not
     * change the page count.
     */
    protected int pageCount;
    protected final int itemsPerPage;
    
    // Navigation button slots
    private NavSlots layout;
    
    public PagedGui(Player player, String title, List<?> items) {
        super(player, title, GuiLayout.getInventorySize());
        this.items = items != null ? items : Collections.emptyList();
        this.itemsPerPage = GuiLayout.getSlotCount();
        this.layout = GuiLayout.getNavSlots();
        // There is always at least one page. For example, 0 items gives 1 page, and 45 items at 28
        // per page gives ceil(1.607) = 2 pages.
        this.pageCount = Math.max(1, (int) Math.ceil((double) this.items.size() / itemsPerPage));
    }
    
    public PagedGui(Player player, String title, List<?> items, CloseAction closeAction) {
        super(player, title, GuiLayout.getInventorySize(), true, closeAction);
        this.items = items != null ? items : Collections.emptyList();
        this.itemsPerPage = GuiLayout.getSlotCount();
        this.layout = GuiLayout.getNavSlots();
        this.pageCount = Math.max(1, (int) Math.ceil((double) this.items.size() / itemsPerPage));
    }
    
    public PagedGui(Player player, String title, Map<String, String> placeholders, List<?> items, CloseAction closeAction) {
        super(player, title, placeholders, GuiLayout.getInventorySize(), true, closeAction);
        this.items = items != null ? items : Collections.emptyList();
        this.itemsPerPage = GuiLayout.getSlotCount();
        this.layout = GuiLayout.getNavSlots();
        this.pageCount = Math.max(1, (int) Math.ceil((double) this.items.size() / itemsPerPage));
    }
    
    @Override
    protected final void buildContents() {
        // The inventory is cleared first so items and arrows from the previous page do not remain.
        inventory.clear();    
        renderItems();
        addNavigationButtons();
    }
    
    /**
     * Renders current page items
     * Override this method to customize how items are rendered
     */
    protected void renderItems() {
        // Page index 1 at 28 per page covers indices 28 to 55, cut short at the list size. The
        // loop also stops when the spaced slots run out, so entries beyond the available slots are
        // not shown.
        int startIndex = currentPage * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, items.size());
        List<Integer> availableSlots = GuiLayout.spaceSlots(GuiLayout.getContentSlots());

        for (int i = startIndex, slotIdx = 0; i < endIndex && slotIdx < availableSlots.size(); i++, slotIdx++) {
            int slot = availableSlots.get(slotIdx);
            ItemStack displayItem = createItem(items.get(i));
            // A null from createItem leaves the slot empty but still uses up that slot position.
            if (displayItem != null) {
                setSlotItem(slot, displayItem);
            }
        }
    }
    
    /**
     * Creates an ItemStack for a given item in the list
     * @param item The item from the items list
     * @return The ItemStack to display
     */
    protected abstract ItemStack createItem(Object item);
    
    protected void addNavigationButtons() {
        // Previous page button
        if (currentPage > 0) {
            setSlotItem(layout.slotLeft, makeItem(Material.ARROW, 
                Locales.getMessage("previous_page"), 
                Arrays.asList(Locales.getMessage("previous_page_hint"))));
        }
        
        // Page indicator
        Map<String, String> pageInfo = new HashMap<>();
        // The page number is shown 1-based, next to the total pages and the item count.
        pageInfo.put("current", String.valueOf(currentPage + 1));
        pageInfo.put("total", String.valueOf(pageCount));
        pageInfo.put("items", String.valueOf(items.size()));
        setSlotItem(layout.slotMiddle, makeItem(Material.PAPER,
            Locales.formatMessage("page_info", pageInfo),
            Arrays.asList(Locales.formatMessage("page_info_hint", pageInfo))));
        
        // Next page button
        if (currentPage < pageCount - 1) {
            // Each arrow appears only when there is a page in that direction, so a single page
            // shows just the page-info paper.
            setSlotItem(layout.slotRight, makeItem(Material.ARROW,
                Locales.getMessage("next_page"),
                Arrays.asList(Locales.getMessage("next_page_hint"))));
        }
    }
    
    /**
     * Checks if a slot is a navigation button
     * 
     * @param slot The slot to check
     * @return true if the slot is a navigation button
     */
    public final boolean isNavigationSlot(int slot) {
        // The middle info slot also counts, so clicks on it are treated as navigation but change
        // nothing.
        return slot == layout.slotLeft || slot == layout.slotRight || slot == layout.slotMiddle;
    }
    
    /**
     * Handles navigation button clicks
     * 
     * @param slot The slot that was clicked
     */
    public final void handleNavigationClick(int slot) {
        // Going back only happens above page 0, so a click on the empty left slot of the first
        // page is ignored.
        if (slot == layout.slotLeft) {
            if (currentPage > 0) {
                currentPage--;
                open();
            }
        } else if (slot == layout.slotRight && currentPage < pageCount - 1) {
            currentPage++;
            open();
        }
    }
}
