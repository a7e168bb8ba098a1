package bramerel.minepay.gui;

/**
 * Superclass of the "/merchant" subcommands that have their own class.
 */
public abstract class SubCommand {
}
