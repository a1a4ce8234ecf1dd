/*
 * Stand-in for the Caltania engine's WineThemeManager: the desktop theme values a container stores
 * ("theme,background type,accent colour").
 */
package com.caltania.core;

public abstract class WineThemeManager {
    public enum Theme { LIGHT, DARK }

    public enum BackgroundType { IMAGE, COLOR }

    public static final String DEFAULT_DESKTOP_THEME = Theme.LIGHT + "," + BackgroundType.IMAGE + ",#0277bd";
}
