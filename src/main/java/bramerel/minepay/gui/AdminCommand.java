package bramerel.minepay.gui;

/**
 * The "/merchant admin" subcommand. MerchantCommand only constructs it; the subcommand's logic is
 * inline in MerchantCommand.
 */
public final class AdminCommand {
}
