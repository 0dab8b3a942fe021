package com.brisatix.estar.models;

/**
 * The outline a WaveView fills with water.
 */
public enum WaveShape {
    /**
     * CIRCLE uses the largest circle centred in the view; SQUARE fills the whole view.
     */
    CIRCLE, SQUARE
}
