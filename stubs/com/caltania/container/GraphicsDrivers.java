/*
 * Stand-in for the Caltania engine's GraphicsDrivers: the default graphics driver for the phone's
 * GPU, Turnip on an Adreno GPU and Vortek on any other.
 */
package com.caltania.container;

import android.content.Context;

import com.caltania.core.GPUHelper;

import java.util.Locale;

public abstract class GraphicsDrivers {
    public static String getDefaultDriver(Context context) {
        return GPUHelper.glGetRenderer(context).toLowerCase(Locale.ENGLISH).contains("adreno")
            ? "turnip,gladio" : "vortek,gladio";
    }
}
