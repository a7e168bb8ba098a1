package bramerel.minepay.gui;

/**
 * The "/merchant unlink" subcommand. MerchantCommand only constructs it; the subcommand's logic is
 * inline in MerchantCommand.
 */
public final class UnlinkCommand {
}
