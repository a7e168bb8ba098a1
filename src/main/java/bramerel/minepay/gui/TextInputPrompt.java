/*
 * Collects one line of chat text from a player in place of a GUI input. send registers a
 * PendingInput under the player's id, closes their inventory and prints the title, description and
 * instructions. handleChat consumes the next chat message from a player who has a pending prompt.
 * "cancel" in any letter case runs onCancel, blank input keeps waiting, and any other text is
 * trimmed and passed to onSubmit. Both callbacks are scheduled on the server thread, and the
 * prompt is removed in both cases.
 */
package bramerel.minepay.gui;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;

import bramerel.minepay.MinePay;

public final class TextInputPrompt {
    private final Player player;
    private final String title;
    private final String description;
    private final Consumer<String> onSubmit;
    private final Runnable onCancel;

    public TextInputPrompt(Player player, String title, String description, Consumer<String> onSubmit, Runnable onCancel) {
        this.player = player;
        this.title = title;
        this.description = description;
        this.onSubmit = onSubmit;
        this.onCancel = onCancel;
    }

    public final void send() {
        PendingInputs.register(this.player.getUniqueId(), new PendingInput(this.onSubmit, this.onCancel, this));
        this.player.closeInventory();
        this.player.sendMessage("");
        // Ampersands are stripped from the title, so only the bold yellow prefix colours it.
        this.player.sendMessage(ColorUtil.colorize("&e&l" + this.title.replace("&", "")));
        this.player.sendMessage(ColorUtil.colorize("&7" + this.description));
        this.player.sendMessage("");
        this.player.sendMessage(ColorUtil.colorize(Locales.getMessage("text_input_instructions")));
        this.player.sendMessage("");
    }

    public static void handleChat(Player player, AsyncPlayerChatEvent event) {
        PendingInput pendingInput;
        if ((pendingInput = PendingInputs.get(player.getUniqueId())) == null) {
            return;
        }

        // Cancelling the chat event keeps the answer out of normal chat.
        event.setCancelled(true);
        String input = event.getMessage().trim();

        if (input.equalsIgnoreCase("cancel")) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("text_input_cancelled")));
            if (pendingInput.onCancel != null) {
                Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> pendingInput.onCancel.run());
            }
            PendingInputs.unregister(player.getUniqueId());
            return;
        }

        // Blank input leaves the prompt registered, so the player's next message is still taken as
        // the answer.
        if (input.isEmpty()) {
            player.sendMessage(ColorUtil.colorize(Locales.getMessage("text_input_empty")));
            return;
        }

        player.sendMessage(ColorUtil.colorize(
                Locales.getMessage("text_input_received").replace("{input}", input)));

        // Chat arrives off the main thread; hand the input back on the server thread
        Bukkit.getScheduler().runTask(MinePay.getInstance(), () -> pendingInput.onSubmit.accept(input));
        PendingInputs.unregister(player.getUniqueId());
    }

    /**
     * This form has no cancel callback, so typing "cancel" only sends the cancelled message and
     * removes the prompt.
     */
    public static void prompt(Player player, String title, String description, Consumer<String> onSubmit) {
        new TextInputPrompt(player, title, description, onSubmit, null).send();
    }
}
