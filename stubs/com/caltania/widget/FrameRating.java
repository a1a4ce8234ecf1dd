/*
 * Stand-in for the Caltania engine's FrameRating (the frame rate overlay): only its mode, whose
 * ordinal a container stores as hudMode.
 */
package com.caltania.widget;

public abstract class FrameRating {
    public enum Mode { DISABLED }
}
