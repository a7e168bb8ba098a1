package bramerel.minepay.gui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runtime exception that records a code and a detail alongside its message
 */
public final class PaymentException extends RuntimeException {
    private final String code;
    private final String detail;

    /**
     * Package-private, so only classes in this package create these. Code and detail are kept but
     * not exposed by this class.
     */
    PaymentException(@NotNull final String code, @NotNull final String detail,
            @Nullable final String message) {
        super(message);
        this.code = code;
        this.detail = detail;
    }
}
