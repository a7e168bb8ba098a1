// Stands in for the Minecraft server's console: starts the stand-in server in a working folder and reads one action a line from stdin.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * {@code java -cp "stubs/target/classes:stubs/target/lib/*" standin.ConsoleHost [WORKDIR [PLUGIN.jar ...]]}
 * (WORKDIR defaults to run/; given jars are copied into WORKDIR/plugins/ first). Ticks 20 times a
 * second; each tick runs the due tasks, then at most one console line (see standin.md §2). When
 * stdin is piped, each line is echoed as "> LINE". EOF acts as stop.
 */
public final class ConsoleHost {
    private static final String EOF = new String("EOF");

    public static void main(String[] args) throws Exception {
        Path work = Paths.get(args.length > 0 ? args[0] : "run");
        Files.createDirectories(work.resolve("plugins"));
        for (int i = 1; i < args.length; i++) {
            Path jar = Paths.get(args[i]);
            Files.copy(jar, work.resolve("plugins").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        StandInServer server = StandInServer.startHost(work);
        boolean echo = System.console() == null;
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception e) {
                server.print("[server] console read failed: " + e);
            }
            lines.add(EOF);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        long waitTicks = 0;
        long next = System.nanoTime();
        while (true) {
            server.tick();
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                String line = lines.poll();
                if (line == EOF) break;
                if (line != null && !line.isBlank()) {
                    if (echo) server.print("> " + line);
                    if (line.trim().equals("stop")) break;
                    try {
                        waitTicks = run(server, line.stripLeading());
                    } catch (Exception e) {
                        server.print("[server] error: " + e);
                    }
                }
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; returns the ticks to wait before the next. */
    private static long run(StandInServer server, String line) {
        String[] w = line.trim().split(" +");
        // "wait N", "join NAME [op]", "perm NAME NODE" and "quit NAME" are host actions that a
        // vanilla console lacks: they hold back console input for N ticks, or make a simulated
        // player join, gain a permission node or leave without any network client.
        switch (w[0]) {
            case "wait":
                return Long.parseLong(w[1]);
            case "join":
                server.join(w[1], w.length > 2 && w[2].equals("op"));
                return 0;
            case "perm":
                player(server, w[1]).grant(w[2]);
                return 0;
            case "quit":
                server.quit(w[1]);
                return 0;
            default:
        }
        StandInPlayer p = w.length > 1 ? (StandInPlayer) server.getPlayerExact(w[0]) : null;
        String rest = w.length > 1 ? line.substring(line.indexOf(' ') + 1).stripLeading() : "";
        // A line acts as a player only when its first word names an online player and its second
        // is a slash command or a listed action; a real console cannot type as a player, so any
        // other line goes to server.console.
        boolean action = w.length > 1 && (w[1].startsWith("/") || w[1].matches("tab|say|click|close|inv|give"));
        if (!action) {
            server.console(line);
            return 0;
        }
        if (p == null) {
            server.print("[server] " + w[0] + " is not online");
            return 0;
        }
        String tag = "[" + p.getName() + " " + w[1] + "] ";
        switch (w[1]) {
            case "tab":
                server.print(tag + String.join(", ", p.tab(rest.substring(4))));
                break;
            case "say":
                p.chat(rest.substring(4).trim());
                break;
            case "click": {
                ClickType type = ClickType.LEFT;
                ItemStack cursor = null;
                for (int i = 3; i < w.length; i++) {
                    if (w[i].equals("with") && i + 1 < w.length) cursor = new ItemStack(material(w[++i]));
                    else type = ClickType.valueOf(w[i].toUpperCase());
                }
                p.click(Integer.parseInt(w[2]), type, cursor);
                break;
            }
            case "close":
                p.close();
                break;
            case "inv":
                for (String l : p.describeView()) server.print(tag + l);
                break;
            case "give": {
                Material m = material(w[2]);
                int n = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                int left = p.give(m, n);
                server.print("[server] gave " + (n - left) + " " + m + " to " + p.getName() + (left > 0 ? " (" + left + " did not fit)" : ""));
                break;
            }
            default:
                p.command(rest.trim());
        }
        return 0;
    }

    private static StandInPlayer player(StandInServer server, String name) {
        return (StandInPlayer) server.getOfflinePlayer(name);
    }

    private static Material material(String name) {
        Material m = Material.matchMaterial(name);
        if (m == null) throw new IllegalArgumentException("unknown material " + name);
        return m;
    }
}
