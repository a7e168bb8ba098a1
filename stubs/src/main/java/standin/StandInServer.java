// Stands in for the Minecraft server that hosts the plug-in: the standin implementation of org.bukkit.Server.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server. It loads plug-ins from plugin.yml, runs their commands, events and
 * scheduled tasks, and keeps players who are driven by tests or by {@link ConsoleHost}. Output
 * (colour codes stripped) is one line each: {@code [NAME] text} for a message to a player (a
 * clickable component adds {@code <open URL>}), {@code [PLUGIN] text} for a plug-in's log,
 * {@code [console] text} for a message to the console, {@code [server] ran: LINE} for a dispatched
 * line no plug-in owns.
 *
 * <p>Test API (the thread that calls {@code start} is the server's main thread; sync tasks run
 * only inside {@code tick}):
 * <pre>
 * StandInServer server = StandInServer.start(Path workDir); // plug-ins of the classpath's plugin.yml, enabled;
 *                                                           // data folders under workDir/plugins/NAME
 * Plugin       server.plugin(String name)                   // the loaded plug-in, or null
 * StandInPlayer p = server.join(String name, boolean op);   // PlayerJoinEvent
 * void         server.quit(String name)
 * boolean      server.console(String line)                   // the console runs a command line
 * void         server.tick() / server.tick(int n)            // n ticks: due sync tasks run on this thread
 * boolean      server.tickUntil(BooleanSupplier done, long timeoutMillis) // ticks (with short sleeps, so async
 *                                                           // tasks and HTTP threads progress) until done
 * List&lt;String&gt; server.output()                           // every output line so far; server.clearOutput()
 * List&lt;String&gt; server.consoleMessages()                  // the texts sent to the console
 * List&lt;Throwable&gt; server.errors()                        // exceptions logged by plug-ins, handlers, tasks
 * void         server.stop()                                 // onDisable, tasks cancelled
 *
 * p.grant(String node); p.setOp(boolean op)
 * boolean      p.command(String line)                        // "merchant help" (a leading / is allowed)
 * List&lt;String&gt; p.tab(String line)                         // "merchant " completes the first argument
 * void         p.chat(String text)                           // AsyncPlayerChatEvent on a chat thread, waited for;
 *                                                           // then tick() to run what the handlers handed to the main thread
 * InventoryClickEvent p.click(int rawSlot [, ClickType type [, ItemStack cursor]])
 * void         p.close()                                     // InventoryCloseEvent
 * String       p.title(); ItemStack p.item(int rawSlot); int p.slotNamed(String text)
 * List&lt;String&gt; p.describeView()                           // title, then SLOT MATERIAL "name" | lore ...
 * InventoryView p.getOpenInventory(); PlayerInventory p.getInventory()
 * int          p.give(Material m, int n)                     // returns how many did not fit
 * List&lt;String&gt; p.messages(); boolean p.received(String part); List&lt;String&gt; p.urls();
 * List&lt;StandInPlayer.Message&gt; p.messageLog(); p.clearMessages(); List&lt;Sound&gt; p.sounds()
 * </pre>
 * Clicks fire the event only: the stand-in moves no items, and the cursor item lasts for that one
 * click. {@code p.getOpenInventory()} is null while no inventory is open. Commands, clicks, closes
 * and other sync events must come from the main thread (the stand-in throws, as a server does).
 * System property {@code standin.echo=false} keeps a test's output off System.out.
 */
public final class StandInServer implements Server {
    private final Path workDir;
    private final boolean echo;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final List<String> consoleMessages = Collections.synchronizedList(new ArrayList<>());
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger;
    private final Console console = new Console();
    private volatile Thread mainThread = Thread.currentThread();
    private volatile boolean stopped;

    private StandInServer(Path workDir, boolean echo) {
        this.workDir = workDir.toAbsolutePath();
        this.echo = echo;
        this.logger = newLogger("server");
        Bukkit.setServer(this);
    }

    /** Starts a server in workDir with the plug-ins whose plugin.yml is on the calling thread's classpath, enabled. */
    public static StandInServer start(Path workDir) {
        StandInServer server = new StandInServer(workDir, !"false".equals(System.getProperty("standin.echo")));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("plugin.yml"))) server.load(url, loader);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.enableAll();
        return server;
    }

    /** Starts a server in workDir with every plug-in jar in workDir/plugins/, enabled (the console host's start). */
    public static StandInServer startHost(Path workDir) throws IOException {
        StandInServer server = new StandInServer(workDir, true);
        Path dir = server.workDir.resolve("plugins");
        Files.createDirectories(dir);
        List<Path> jars;
        try (Stream<Path> files = Files.list(dir)) {
            jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        if (jars.isEmpty()) server.print("[server] no plug-in jars in " + dir);
        for (Path jar : jars) {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInServer.class.getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) server.print("[server] " + jar.getFileName() + " has no plugin.yml");
            else server.load(yml, loader);
        }
        server.enableAll();
        return server;
    }

    private void load(URL pluginYml, ClassLoader loader) {
        PluginDescriptionFile desc;
        try {
            URLConnection c = pluginYml.openConnection();
            c.setUseCaches(false);
            try (InputStream in = c.getInputStream()) {
                desc = new PluginDescriptionFile(in);
            }
            JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, desc, workDir.resolve("plugins").resolve(desc.getName()).toFile(), loader, newLogger(desc.getName()));
            pluginManager.addPlugin(plugin);
            plugins.add(plugin);
            for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(e.getKey(), plugin);
                Map<String, Object> props = e.getValue();
                List<String> aliases = new ArrayList<>();
                if (props.get("aliases") instanceof List) for (Object a : (List<?>) props.get("aliases")) aliases.add(String.valueOf(a));
                else if (props.get("aliases") != null) aliases.add(props.get("aliases").toString());
                command.setAliases(aliases);
                command.setUsage(props.get("usage") == null ? null : props.get("usage").toString());
                command.setDescription(props.get("description") == null ? null : props.get("description").toString());
                String name = e.getKey().toLowerCase(Locale.ROOT);
                commands.putIfAbsent(name, command);
                commands.put(desc.getName().toLowerCase(Locale.ROOT) + ":" + name, command);
                for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load plug-in from " + pluginYml, e);
        }
    }

    private void enableAll() {
        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
                disable(plugin);
            }
        }
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables the plug-ins (last loaded first) and stops the scheduler. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        for (int i = plugins.size() - 1; i >= 0; i--) disable(plugins.get(i));
        scheduler.shutdown();
        print("[server] stopped");
    }

    // ---------------- output ----------------

    /** Prints one output line (colour codes stripped). */
    void print(String line) {
        String clean = ChatColor.stripColor(line);
        output.add(clean);
        if (echo) {
            System.out.println(clean);
            System.out.flush();
        }
    }

    private Logger newLogger(String prefix) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                print("[" + prefix + "] " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    errors.add(record.getThrown());
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    for (String l : trace.toString().split("\\R")) print("[" + prefix + "] " + l);
                }
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return log;
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() { output.clear(); }

    public List<String> consoleMessages() {
        synchronized (consoleMessages) {
            return new ArrayList<>(consoleMessages);
        }
    }

    public List<Throwable> errors() {
        synchronized (errors) {
            return new ArrayList<>(errors);
        }
    }

    public Path workDir() { return workDir; }

    public Plugin plugin(String name) { return pluginManager.getPlugin(name); }

    // ---------------- players and actions ----------------

    /** A player joins (PlayerJoinEvent); op gives every permission. A player who was here before keeps their permissions. */
    public StandInPlayer join(String name, boolean op) {
        StandInPlayer p = known.computeIfAbsent(offlineId(name), id -> new StandInPlayer(this, name, id));
        if (op) p.setOp(true);
        p.online = true;
        online.put(name.toLowerCase(Locale.ROOT), p);
        PlayerJoinEvent event = new PlayerJoinEvent(p, ChatColor.YELLOW + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null) print("[server] " + event.getJoinMessage());
        return p;
    }

    /** The player leaves (an open inventory is closed first). */
    public void quit(String name) {
        // No PlayerQuitEvent is fired here, unlike a server, so quit handlers in plug-ins never
        // run in this stub.
        StandInPlayer p = online.remove(name.toLowerCase(Locale.ROOT));
        if (p == null) return;
        p.closeInventory();
        p.online = false;
        print("[server] " + p.getName() + " left the game");
    }

    /** The console runs a command line. */
    public boolean console(String line) { return dispatchCommand(console, line); }

    /** The tab completions of a partly typed command line, or an empty list when no plug-in owns it. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) return new ArrayList<>();
        String[] args = parts.length > 1 ? java.util.Arrays.copyOfRange(parts, 1, parts.length) : new String[]{""};
        try {
            return command.tabComplete(sender, parts[0], args);
        } catch (Throwable t) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, t);
            return new ArrayList<>();
        }
    }

    /** The player chats: AsyncPlayerChatEvent on a chat thread (waited for); unless cancelled, every recipient gets "<NAME> text". */
    void chat(StandInPlayer p, String text) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, text, new LinkedHashSet<>(getOnlinePlayers()));
        Thread chat = new Thread(() -> pluginManager.callEvent(event), "Async Chat Thread - " + p.getName());
        chat.start();
        try {
            // The caller waits here until every chat handler has returned. On a server the chat
            // event fires off the main thread and nothing waits for it. Here tests can check the
            // event's effects as soon as chat returns.
            chat.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (event.isCancelled()) return;
        String line = String.format(event.getFormat(), p.getName(), event.getMessage());
        for (Player r : event.getRecipients()) r.sendMessage(line);
    }

    /** Advances one tick: due sync tasks run on the calling thread, which becomes the main thread. */
    public void tick() {
        // Unlike a server, whose main thread is fixed, each call moves the main thread to the
        // calling thread, so isPrimaryThread and the check in dispatchCommand follow whichever
        // thread ticked last.
        mainThread = Thread.currentThread();
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    /** Ticks until done is true (sleeping 10 ms between ticks); false after timeoutMillis. */
    public boolean tickUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            tick();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------- Server API ----------------

    @Override public String getName() { return "StandIn"; }
    /**
     * Always gives this fixed text, unlike a server, which reports its own build.
     */
    @Override public String getVersion() { return "standin"; }
    @Override public Logger getLogger() { return logger; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    /** The online player of that name, or else the one whose name starts with it (shortest). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        Player found = null;
        String lower = name.toLowerCase(Locale.ROOT);
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && (found == null || p.getName().length() < found.getName().length())) found = p;
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer p = known.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    @Override
    public Player getPlayerExact(String name) { return online.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        return p != null ? p : known.computeIfAbsent(offlineId(name), id -> new StandInPlayer(this, name, id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer p = known.get(id);
        return p != null ? p : new StandInPlayer(this, null, id);
    }

    /** Runs the plug-in command the line's label (or alias) names; any other line is printed as "[server] ran: LINE". */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (!isPrimaryThread()) throw new IllegalStateException("Asynchronous command dispatch!");
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = parts.length == 0 ? null : commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            // A line no plug-in owns is only printed. The sender gets no unknown-command message,
            // unlike on a server.
            print("[server] ran: " + line);
            return false;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, parts[0], args);
        } catch (Throwable t) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + parts[0] + "' in plugin " + command.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** A chest inventory; its size must be a multiple of 9 from 9 to 54. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new Inventory(owner, size, title == null ? "Chest" : title);
    }

    /** The console: its messages print as "[console] text". */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            for (String line : String.valueOf(message).split("\n", -1)) {
                consoleMessages.add(ChatColor.stripColor(line));
                print("[console] " + line);
            }
        }

        @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
        @Override public String getName() { return "CONSOLE"; }
        @Override public boolean isOp() { return true; }
        @Override public boolean hasPermission(String name) { return true; }
    }
}
