package bramerel.minepay.gui;

/// An element held by [ObjectArrayStore].
interface StoredElement {}
