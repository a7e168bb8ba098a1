package bramerel.minepay.gui;

import org.jetbrains.annotations.ApiStatus;

/// Marker interface that is not meant to be extended by API users.
@ApiStatus.NonExtendable public interface NonExtendableRegistry extends RegistryMarker {}
