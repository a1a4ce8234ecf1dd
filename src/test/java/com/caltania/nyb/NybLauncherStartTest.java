package com.caltania.nyb;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import id.nybelicro.R;

@RunWith(RobolectricTestRunner.class)
public class NybLauncherStartTest {
    @Before
    public void setUp() {
        NybHost.phone();
    }

    @Test
    public void freshInstallShowsWelcomeWithPhoneChecks() {
        NybLauncherActivity activity = Robolectric.buildActivity(NybLauncherActivity.class).setup().get();
        NybHost.idleUntil("welcome checks", () -> NybHost.visible(activity, R.id.nyb_screen_welcome)
                && NybHost.text(activity, R.id.nyb_check_space).length() > 0);
        System.out.println(NybHost.text(activity, R.id.nyb_check_phone));
        System.out.println(NybHost.text(activity, R.id.nyb_check_gpu));
        System.out.println(NybHost.text(activity, R.id.nyb_check_ram));
        System.out.println(NybHost.text(activity, R.id.nyb_check_space));
        assertTrue(NybHost.text(activity, R.id.nyb_check_phone).contains("✓"));
    }

    @Test
    public void readyFixture() throws Exception {
        NybLauncherActivity activity = NybHost.ready();
        System.out.println(NybHost.text(activity, R.id.nyb_play));
    }
}
