/*
 * Checks that a NybDownloadStatus comes back with every field equal after a trip through Intent
 * extras and after a trip through SharedPreferences. Both checks compare the text that fields
 * builds. The tests also fix the defaults that absent or unrecognized values load as: IDLE, zero
 * counts, etaSeconds -1 and empty strings.
 */
package com.caltania.nyb.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;

import com.caltania.nyb.data.NybDownloadStatus.Error;
import com.caltania.nyb.data.NybDownloadStatus.Job;
import com.caltania.nyb.data.NybDownloadStatus.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A job status sent through an Intent and kept in SharedPreferences comes back whole; gaps take the defaults. */
@RunWith(RobolectricTestRunner.class)
public class NybDownloadStatusTest {
    /**
     * Every field differs from its default, and the byte counts such as 5_000_000_000 exceed
     * Integer.MAX_VALUE, so a field cut to int or not carried makes the comparison fail.
     */
    private static final NybDownloadStatus S = new NybDownloadStatus(State.WAITING_WIFI, Job.CHECK,
            Error.SERVER_CHANGED, 5_000_000_000L, 6_000_000_000L, 7, 9, 1234, 3601, 4_200_000_000L,
            "data.grf", "waiting", "/sdcard/Download/NybelicRO", 1_700_000_000_000L);

    /**
     * The three strings are bracketed so an empty one shows as "[]"; one assertEquals on two of
     * these strings compares all fields at once.
     */
    private static String fields(NybDownloadStatus s) {
        return s.state + " " + s.job + " " + s.error + " " + s.bytesDone + " " + s.bytesTotal + " " + s.filesDone
                + " " + s.filesTotal + " " + s.bytesPerSecond + " " + s.etaSeconds + " " + s.neededBytes + " ["
                + s.currentName + "] [" + s.message + "] [" + s.gameDir + "] " + s.timeMillis;
    }

    @Test
    public void roundTripsThroughAnIntent() {
        assertEquals(fields(S), fields(NybDownloadStatus.fromIntent(S.toIntent(new Intent("nyb.status")))));
        // An intent with a job but no state extra gives null, not a default status.
        assertNull(NybDownloadStatus.fromIntent(new Intent().putExtra("nyb_status_job", "CHECK")));
        // The unrecognized state name SLEEPING loads as IDLE while the given job CHECK is kept,
        // and every absent extra takes its default.
        NybDownloadStatus odd = NybDownloadStatus.fromIntent(new Intent()
                .putExtra("nyb_status_state", "SLEEPING").putExtra("nyb_status_job", "CHECK"));
        assertEquals("IDLE CHECK NONE 0 0 0 0 0 -1 0 [] [] [] 0", fields(odd));
    }

    @Test
    public void roundTripsThroughPreferences() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("nyb_test", 0);
        NybDownloadStatus fresh = NybDownloadStatus.load(prefs);
        // A fresh load's timeMillis is not asserted, so the regex drops the last number; the job
        // defaults to NONE here.
        assertEquals("IDLE NONE NONE 0 0 0 0 0 -1 0 [] [] []", fields(fresh).replaceAll(" \\d+$", ""));
        SharedPreferences.Editor editor = prefs.edit();
        S.save(editor);
        // commit writes synchronously, so the load below sees these values.
        editor.commit();
        assertEquals(fields(S), fields(NybDownloadStatus.load(prefs)));
        // Only the error entry changes, and the name DISK loads back as Error.NONE.
        prefs.edit().putString("nyb_status_error", "DISK").commit();
        assertEquals(Error.NONE, NybDownloadStatus.load(prefs).error);
    }
}
