package bramerel.minepay.gui;

/**
 * The "/merchant setup" subcommand. MerchantCommand only constructs it; the subcommand's logic is
 * inline in MerchantCommand.
 */
public final class SetupCommand {
}
