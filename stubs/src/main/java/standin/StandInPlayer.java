// Stands in for the Minecraft server's player: a standin implementation of org.bukkit.entity.Player, driven by tests and the console host.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** A player of the stand-in server. Besides the Player API it offers the actions tests take (see StandInServer). */
public final class StandInPlayer implements Player {
    /** A message the player received: its plain text (colours stripped) and the click actions of its components. */
    public static final class Message {
        public final String text;
        public final List<String> clicks;

        Message(String text, List<String> clicks) {
            this.text = text;
            this.clicks = clicks;
        }

        /** The URLs of its OPEN_URL click events. */
        public List<String> urls() {
            List<String> urls = new ArrayList<>();
            for (String c : clicks) if (c.startsWith("open ")) urls.add(c.substring(5));
            return urls;
        }

        @Override public String toString() { return text; }
    }

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Set<String> permissions = Collections.synchronizedSet(new HashSet<>());
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private final List<Sound> sounds = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean op;
    volatile boolean online;
    private volatile InventoryView view;

    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    // ---------------- Player API ----------------

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean isOp() { return op; }
    /**
     * Ops hold every node here. In Bukkit a node's declared default decides, so an op can lack a
     * default-false node and a non-op holds default-true ones.
     */
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }
    @Override public PlayerInventory getInventory() { return inventory; }
    /**
     * Always this one fixed spot, unlike Bukkit, where it is the player's current position.
     */
    @Override public Location getLocation() { return new Location(0.5, 64, 0.5); }
    /**
     * Null when nothing is open, unlike Bukkit, which then gives the player's own inventory view.
     */
    @Override public InventoryView getOpenInventory() { return view; }

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) record(line, List.of());
    }

    @Override
    public void sendMessage(String... lines) {
        for (String line : lines) sendMessage(line);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder text = new StringBuilder();
                List<String> clicks = new ArrayList<>();
                for (BaseComponent c : components) {
                    text.append(c.toPlainText());
                    collectClicks(c, clicks);
                }
                record(text.toString(), clicks);
            }
        };
    }

    private static void collectClicks(BaseComponent c, List<String> out) {
        ClickEvent click = c.getClickEvent();
        if (click != null) {
            String verb = click.getAction() == ClickEvent.Action.OPEN_URL ? "open"
                    : click.getAction() == ClickEvent.Action.RUN_COMMAND ? "run"
                    : click.getAction() == ClickEvent.Action.SUGGEST_COMMAND ? "suggest" : click.getAction().name().toLowerCase();
            String entry = verb + " " + click.getValue();
            if (!out.contains(entry)) out.add(entry);
        }
        if (c.getExtra() != null) for (BaseComponent extra : c.getExtra()) collectClicks(extra, out);
    }

    private void record(String text, List<String> clicks) {
        Message m = new Message(ChatColor.stripColor(text), clicks);
        messages.add(m);
        StringBuilder line = new StringBuilder("[" + name + "] " + m.text);
        for (String c : clicks) line.append(" <").append(c).append(">");
        server.print(line.toString());
    }

    /**
     * Location, volume and pitch are ignored; only the sound is recorded.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
        server.print("[" + name + " sound] " + sound);
    }

    /**
     * No InventoryOpenEvent is fired, so unlike Bukkit no handler can cancel the open and null is
     * never returned.
     */
    @Override
    public InventoryView openInventory(Inventory inv) {
        if (view != null) closeInventory();
        view = new InventoryView(inv, this, inv.getTitle());
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView closing = view;
        if (closing == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (view == closing) view = null;
    }

    // ---------------- test / host actions ----------------

    public void setOp(boolean op) { this.op = op; }

    /** Grants one permission node. */
    public void grant(String node) { permissions.add(node); }

    /** Runs a command line as this player ("merchant help" or "/merchant help"). */
    public boolean command(String line) { return server.dispatchCommand(this, line); }

    /** The tab completions for a partly typed command line ("merchant ad"; a trailing space completes the next argument). */
    public List<String> tab(String line) { return server.tabComplete(this, line); }

    /** Chats (AsyncPlayerChatEvent on a chat thread; returns once the handlers are done). */
    public void chat(String text) { server.chat(this, text); }

    public InventoryClickEvent click(int rawSlot) { return click(rawSlot, ClickType.LEFT, null); }

    public InventoryClickEvent click(int rawSlot, ClickType type) { return click(rawSlot, type, null); }

    /** Clicks a raw slot of the open view with the item on the cursor for this click (may be null); returns the event after the handlers. */
    public InventoryClickEvent click(int rawSlot, ClickType type, ItemStack cursor) {
        InventoryView v = view;
        if (v == null) throw new IllegalStateException(name + " has no open inventory");
        v.setCursor(cursor);
        InventoryClickEvent event = new InventoryClickEvent(v, rawSlot, type);
        try {
            server.getPluginManager().callEvent(event);
        } finally {
            v.setCursor(null);
        }
        return event;
    }

    /** Closes the open view (InventoryCloseEvent). */
    public void close() { closeInventory(); }

    /** The open view's title, or null. */
    public String title() {
        InventoryView v = view;
        return v == null ? null : v.getTitle();
    }

    /** The item in a raw slot of the open view, or null. */
    public ItemStack item(int rawSlot) {
        InventoryView v = view;
        return v == null ? null : v.getItem(rawSlot);
    }

    /** The first raw slot of the open view whose display name (colours stripped) contains the text, or -1. */
    public int slotNamed(String text) {
        InventoryView v = view;
        if (v != null) {
            for (int raw = 0; raw < v.countSlots(); raw++) {
                ItemStack it = v.getItem(raw);
                if (it != null && it.hasItemMeta() && ChatColor.stripColor(it.getItemMeta().getDisplayName()).contains(text)) return raw;
            }
        }
        return -1;
    }

    /** The open view as the host's "inv" prints it: the title, then `SLOT MATERIAL "name" | lore | lore` per filled slot. */
    public List<String> describeView() {
        List<String> lines = new ArrayList<>();
        InventoryView v = view;
        if (v == null) {
            lines.add("(no open inventory)");
            return lines;
        }
        lines.add(ChatColor.stripColor(v.getTitle()));
        for (int raw = 0; raw < v.countSlots(); raw++) {
            ItemStack it = v.getItem(raw);
            if (it != null) lines.add(raw + " " + describe(it));
        }
        return lines;
    }

    static String describe(ItemStack it) {
        StringBuilder b = new StringBuilder(it.getType().name());
        if (it.getAmount() != 1) b.append(" x").append(it.getAmount());
        ItemMeta meta = it.getItemMeta();
        if (meta != null && meta.hasDisplayName()) b.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) for (String l : meta.getLore()) b.append(" | ").append(ChatColor.stripColor(l));
        return b.toString();
    }

    /** Puts n items of a material into the player's inventory; returns how many did not fit. */
    public int give(Material material, int n) {
        int left = 0;
        for (ItemStack rest : inventory.addItem(new ItemStack(material, n)).values()) left += rest.getAmount();
        return left;
    }

    /** The plain texts of the messages received so far. */
    public List<String> messages() {
        synchronized (messages) {
            List<String> out = new ArrayList<>();
            for (Message m : messages) out.add(m.text);
            return out;
        }
    }

    /** The messages received so far, with their click actions. */
    public List<Message> messageLog() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Every OPEN_URL link received so far. */
    public List<String> urls() {
        List<String> out = new ArrayList<>();
        for (Message m : messageLog()) out.addAll(m.urls());
        return out;
    }

    /** True when a received message contains the text. */
    public boolean received(String text) {
        for (String m : messages()) if (m.contains(text)) return true;
        return false;
    }

    public void clearMessages() { messages.clear(); }

    public List<Sound> sounds() { return new ArrayList<>(sounds); }

    @Override public String toString() { return "StandInPlayer{" + name + "}"; }
}
