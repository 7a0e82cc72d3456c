package com.tortenia.kkbox.ui;

/**
 * Marker subtype of Renderer; it adds no methods.
 */
public interface SecondaryRenderer extends Renderer {
}
