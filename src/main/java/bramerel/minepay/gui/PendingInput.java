/*
 * Holds the callbacks for one awaited chat answer. TextInputPrompt.send registers it per player
 * and handleChat reads it back; onCancel may be null.
 */
package bramerel.minepay.gui;

import java.util.function.Consumer;

final class PendingInput {

    public final Consumer<String> onSubmit;
    public final Runnable onCancel;
    private TextInputPrompt prompt;

    public PendingInput(Consumer<String> onSubmit, Runnable onCancel, TextInputPrompt prompt) {
        this.onSubmit = onSubmit;
        this.onCancel = onCancel;
        this.prompt = prompt;
    }
}
