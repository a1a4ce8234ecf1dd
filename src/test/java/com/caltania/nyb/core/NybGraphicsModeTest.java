/*
 * Checks the string rules of NybGraphicsMode. It covers how a mode selector is normalized and
 * labelled, and which driver pair, environment variables, wrapper config and driver config a mode
 * writes from a container's current values. It also covers how modeOf reads those values back, and
 * the round-trip test ties the writers to that reader.
 */
package com.caltania.nyb.core;

import static com.caltania.nyb.core.NybGraphicsMode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Graphics mode rules: the selector values and what each writes into and reads from a container. */
public class NybGraphicsModeTest {
    @Test
    public void onlyTheThreeModesAreKnownAndTheRestIsCustom() {
        // Matching ignores case and outer spaces and returns the shared constant itself; unknown
        // text and null both become the empty custom mode.
        assertSame(VULKAN, normalize(" Vulkan "));
        assertEquals("", normalize("dxvk"));
        assertEquals("", normalize(null));
        assertEquals("Custom (Advanced settings)", label("dxvk"));
    }

    @Test
    public void vulkanKeepsVortekOnlyWhenAlreadySet() {
        // Only the exact word vortek before the comma counts, so vortekx falls back to
        // turnip,gladio; with the flag false the pair is vortek,gladio even from turnip,gladio.
        assertEquals("vortek,gladio", graphicsDriver("vulkan", true, "vortek,gladio"));
        assertEquals("vortek,gladio", graphicsDriver("vulkan", true, "vortek"));
        assertEquals("turnip,gladio", graphicsDriver("vulkan", true, "vortekx"));
        assertEquals("vortek,gladio", graphicsDriver("vulkan", false, "turnip,gladio"));
        assertEquals("none,virgl", graphicsDriver("software", true, "vortek,gladio"));
        assertEquals("none,virgl", graphicsDriver("", true, null));
    }

    @Test
    public void galliumDriverIsRemovedAndSoftpipeAddedLastForSoftware() {
        // Every GALLIUM_DRIVER entry goes, with or without a value, and the double space closes
        // up; only software then appends softpipe last.
        assertEquals("A=1 B=2 GALLIUM_DRIVER=softpipe",
                envVars("A=1 GALLIUM_DRIVER=llvmpipe  B=2 GALLIUM_DRIVER", "software"));
        assertEquals("A=1 B=2", envVars("A=1 GALLIUM_DRIVER=llvmpipe B=2", "opengl"));
        assertEquals("", envVars(null, "vulkan"));
    }

    @Test
    public void wrapperConfigKeepsOnlyTheSameWrappersKeysAndForcedVideoMemory() {
        // The part before '|' holds wrapper keys. Opengl with the flag sets VideoMemorySize from
        // 256 to 512, software without it drops the key, vulkan empties wined3d's part, and a
        // missing part after '|' is added empty.
        assertEquals("a=1,VideoMemorySize=512|x", dxwrapperConfig("a=1,VideoMemorySize=256|x", "wined3d", "opengl", true));
        assertEquals("a=1|x", dxwrapperConfig("a=1,VideoMemorySize=256|x", "wined3d", "software", false));
        assertEquals("|x", dxwrapperConfig("a=1|x", "wined3d", "vulkan", true));
        assertEquals("a=1|", dxwrapperConfig("a=1", "dxvk", "vulkan", false));
    }

    @Test
    public void driverConfigClearsTheSectionOfEachDriverThatChanged() {
        // Section i belongs to driver i of the pair: a changed first driver clears f, a changed
        // second clears s, and a null old pair clears both.
        assertEquals("f|s|t", graphicsDriverConfig("f|s|t", "turnip,gladio", "turnip,gladio"));
        assertEquals("|s", graphicsDriverConfig("f|s", "turnip,gladio", "vortek,gladio"));
        assertEquals("f|", graphicsDriverConfig("f|s", "turnip,gladio", "turnip,virgl"));
        assertEquals("|", graphicsDriverConfig("f|s", null, "turnip,gladio"));
    }

    @Test
    public void eachModeReadsBackAndMixedSettingsReadAsCustom() {
        for (String mode : ALL) {
            assertEquals(mode, modeOf(graphicsDriver(mode, true, null), dxWrapper(mode), envVars("A=1", mode)));
        }
        // Mixed values read as custom, and none,zink with wined3d does too, while a bare virgl
        // with wined3d still reads as OPENGL.
        assertEquals("", modeOf("turnip,gladio", "dxvk", "GALLIUM_DRIVER=softpipe"));
        assertEquals(OPENGL, modeOf("virgl", "wined3d", null));
        assertEquals("", modeOf("none,zink", "wined3d", null));
    }

    @Test
    public void lowMemoryIsBelowFourPointSixDecimalGigabytesWhenKnown() {
        // 4,599,999,999 bytes is low and 4,600,000,000 is not; 0, an unknown size, is never low.
        assertTrue(isLowMemoryPhone(4_599_999_999L));
        assertFalse(isLowMemoryPhone(4_600_000_000L));
        assertFalse(isLowMemoryPhone(0));
    }
}
