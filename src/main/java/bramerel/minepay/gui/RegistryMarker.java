package bramerel.minepay.gui;

/// Marker interface for registries.
public interface RegistryMarker {}
