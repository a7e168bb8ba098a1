/*
 * Reacts to players joining. It schedules delivery of the player's pending rewards 40 ticks later.
 * For operators it also schedules a check 60 ticks later. That check warns, with a clickable
 * registration link, when no server token is stored, and then runs the plugin update check.
 */
package bramerel.minepay.gui;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

import bramerel.minepay.MinePay;

/**
 * Handles player join events
 */
public final class PlayerJoinListener implements Listener {

    /**
     * MONITOR priority runs this after listeners at every other priority have handled the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public final void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Deliver any pending rewards for this player
        Bukkit.getScheduler().runTaskLater(MinePay.getInstance(), () -> {
            // Runs on the server thread 40 ticks after the join, which is two seconds at 20 ticks
            // per second.
            PendingRewards.deliverPendingRewards(player);
        }, 40L); // 2 seconds delay

        // Check for OP players - ensure server is setup and check for updates
        if (player.isOp()) {
            // Operator status is read at join time. The token check runs 60 ticks later, after the
            // reward task.
            Bukkit.getScheduler().runTaskLater(MinePay.getInstance(), () -> {
                // Check for server token
                String token = ServerToken.loadToken();
                // A null or empty token shows the setup instructions. The update check below runs
                // either way.
                if (token == null || token.isEmpty()) {
                    player.sendMessage(ColorUtil.colorize("&c&l⚠ MinePay Warning"));
                    player.sendMessage(
                            ColorUtil.colorize("&7No server token found! Please setup your server:"));
                    player.sendMessage(
                            ColorUtil.colorize("&e/minepay setup &7to begin the setup process."));
                    player.sendMessage("");
                    String registerUrl = "https://store-portal.example/register";
                    if (!registerUrl.startsWith("http")) {
                        registerUrl = "https://" + registerUrl;
                    }

                    // The link is a chat component with an open-URL click action and hover text.
                    // It is sent through spigot() because a plain string message cannot carry
                    // click events.
                    TextComponent visitMsg =
                            new TextComponent(ColorUtil.colorize("&7Or visit: "));
                    TextComponent link =
                            new TextComponent(ColorUtil.colorize("&b&l&n" + registerUrl));
                    link.setClickEvent(
                            new ClickEvent(ClickEvent.Action.OPEN_URL, registerUrl));
                    link.setHoverEvent(
                            new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    new Content[] {new Text(ColorUtil
                                            .colorize("&aClick to open in your browser!"))}));
                    visitMsg.addExtra(link);
                    player.spigot().sendMessage(visitMsg);
                }

                // Check for plugin updates
                UpdateChecker.checkForUpdates(player);
            }, 60L); // 3 seconds delay
        }
    }
}
