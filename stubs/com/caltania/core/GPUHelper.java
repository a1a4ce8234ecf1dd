/*
 * Stand-in for the Caltania engine's GPUHelper. The engine asks OpenGL for the renderer name;
 * there is no GPU here, so the name is the system property "nyb.stub.gpu" ("" when unset).
 */
package com.caltania.core;

import android.content.Context;

public abstract class GPUHelper {
    public static String glGetRenderer(Context context) {
        return System.getProperty("nyb.stub.gpu", "");
    }
}
